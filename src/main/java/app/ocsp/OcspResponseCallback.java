package app.ocsp;

import app.response.OcspResponse;
import com.ixvano.android.ocsplib.exception.OcspRequestException;

/**
 * A callback that signals to the requester that a response has been received or
 * an error has occurred.
 */
final class OcspResponseCallback implements OcspClient.SocketRequestThread.ResponseListener {
	public final void onResponse(int nonce, OcspResponse response, OcspRequestException exception) {
		OcspClient.writeLog(nonce);
		OcspClient.RequestState pending;
		synchronized (OcspClient.pendingRequests) {
			// The map is read under its own lock, and the state fields are changed under
			// pending.lock.
			pending = (OcspClient.RequestState) OcspClient.pendingRequests.get(nonce);
		}
		// A response for an unknown or finished nonce is dropped.
		if (pending == null) {
			OcspClient.writeLog(nonce);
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
					OcspClient.writeLog(nonce);
					exception.getMessage();
				}
			} 
			else {
				// We've received a response or all threads have reported an error, signal the requester
				OcspClient.writeLog(nonce);
				pending.lock.notify();
			}
		}
	}
}
