package com.ixronix.ul;

/**
 * Kinds of digital output alarm. Dio_Module only passes the type through and checks it for null;
 * no device in this library offers alarms, so no kind is listed.
 */
enum AlarmType
{
}
