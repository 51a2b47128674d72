package com.ixronix.ul;

import java.util.BitSet;

/**
 * The output patterns of a digital alarm: the port state while no alarm is active and while one
 * is. Dio_Module checks both against the port width.
 */
class DoAlarmSettings
{
	BitSet normalStateOutput;
	BitSet alarmStateOutput;
}
