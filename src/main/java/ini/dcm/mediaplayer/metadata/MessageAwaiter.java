/*
 * Sends a Message whose obj is replaced by a reply Handler, then blocks the sender until a
 * non-null obj is posted back to that handler or cancelAll runs. Each call has its own short-lived
 * HandlerThread for the reply, and pendingHandlers lists the calls still waiting so cancelAll can
 * wake them.
 */
package ini.dcm.mediaplayer.metadata;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;

public class MessageAwaiter {

    private final ArrayList<ResponseHandler> pendingHandlers = new ArrayList<>();
    private final Object pendingLock = new Object();

    /**
     * Holds one call's reply: response is the posted obj, and done marks cancellation.
     */
    private static class ResponseHandler extends Handler {

        private final Object lock;
        public boolean done;
        public Object response;

        @Override
        public void handleMessage(Message msg) {
            response = msg.obj;
            synchronized (lock) {
                lock.notifyAll();
            }
        }

        private ResponseHandler(Looper looper, Object lock) {
            super(looper);
            this.lock = lock;
        }
    }

    public Object sendAndAwait(final Message message) {
        HandlerThread awaiterThread = new HandlerThread("sendMessageAndAwaitResponse");
        final Object lock = new Object();

        awaiterThread.start();

        final ResponseHandler handler = new ResponseHandler(awaiterThread.getLooper(), lock);
        synchronized (pendingLock) {
            pendingHandlers.add(handler);
        }
        // Any obj already on the message is overwritten; the receiver must answer through this
        // handler.
        message.obj = handler;
        message.sendToTarget();

        Object response = null;
        synchronized (lock) {
            // Polls every 10 ms as well as waking on notify, and ignores interrupts. A null reply
            // obj does not end the wait, so only a non-null reply or cancelAll returns; after
            // cancellation the result is null.
            while (response == null && !handler.done) {
                try {
                    lock.wait(10l);
                    response = handler.response;
                } catch (InterruptedException e) {
                    // keep waiting
                }
            }
        }
        awaiterThread.quit();
        synchronized (pendingLock) {
            pendingHandlers.remove(handler);
        }
        return response;
    }

    public void cancelAll() {
        synchronized (pendingLock) {
            for (ResponseHandler handler : pendingHandlers) {
                synchronized (handler.lock) {
                    handler.done = true;
                    handler.lock.notifyAll();
                }
            }
        }

    }
}
