// Stand-in for the Apache MINA 1.x network library, written for this project from its callers.
package org.apache.mina.common.support;

import org.apache.mina.common.IoFilter;

/**
 * Follows the writes of a session: a request is queued (session.write), bytes of it are written to the
 * transport, and it completes. The request passed is always the one session.write made.
 */
public interface IWriteListener
{
	void onQueWriteRequest(IoFilter.WriteRequest request);

	void onWriteWriteRequest(IoFilter.WriteRequest request, long bytesWritten);

	void onCompleteWriteRequest(IoFilter.WriteRequest request);
}
