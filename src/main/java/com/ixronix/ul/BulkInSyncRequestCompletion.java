package com.ixronix.ul;

import java.nio.ByteBuffer;

/**
 * Receives each buffer that a BulkInSyncTransferThread reads, with the number of bytes read.
 */
interface BulkInSyncRequestCompletion
{
	void BulkInRequestCompletionRoutine(ByteBuffer dataBuffer, int dataBufferSize);
}
