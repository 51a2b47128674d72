package com.ixronix.ul;

/**
 * Receives the bulk requests that the transfer thread of a UsbDaqDevice completes; a request
 * carries its RequestCompletion as its client data.
 */
interface RequestCompletion
{
	void RequestCompletionRoutine(McUsbRequest request);
}
