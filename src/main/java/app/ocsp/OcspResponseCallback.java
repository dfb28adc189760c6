package app.ocsp;

import org.bouncycastle.cert.ocsp.OCSPResp;
import com.ixvano.android.ocsplib.exception.OcspRequestException;

/**
 * A callback that signals to the requester that a response has been received or
 * an error has occurred.
 */
final class OcspResponseCallback implements OcspUtil.SocketRequestThread.ResponseListener {
	public final void onResponse(int nonce, OCSPResp response, OcspRequestException exception) {
		OcspUtil.sessionTag(nonce);
		OcspUtil.PendingRequest pending;
		synchronized (OcspUtil.pendingRequests) {
			// The map is read under its own lock, and the state fields are changed under
			// pending.lock.
			pending = OcspUtil.pendingRequests.get(nonce);
		}
		// A response for an unknown or finished nonce is dropped.
		if (pending == null) {
			OcspUtil.sessionTag(nonce);
			return;
		}
		synchronized (pending.lock) {
			pending.pendingThreads--;
			// Store the current response
			pending.response = response;
			pending.exception = exception;
			// Each result overwrites the last. The requester wakes on a response or when the last
			// thread reports.
			if (response == null && pending.pendingThreads > 0) {
				if (exception != null) {
					OcspUtil.sessionTag(nonce);
					exception.getMessage();
				}
			} 
			else {
				// We've received a response or all threads have reported an error, signal the requester
				OcspUtil.sessionTag(nonce);
				pending.lock.notify();
			}
		}
	}
}
