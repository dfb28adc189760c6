/*
 * Delivers a local-ID result: code -1 calls onFailure, any other code goes to onLocalId with the
 * flag, and a null listener is skipped.
 */
package app.idservice;

final class LocalIdResultTask implements Runnable {
    final IdServiceManager.ResultListener listener;
    final int resultCode;
    final boolean flag;

    LocalIdResultTask(IdServiceManager.ResultListener listener, int resultCode, boolean flag) {
        this.listener = listener;
        this.resultCode = resultCode;
        this.flag = flag;
    }

    @Override
    public void run() {
        if (this.listener != null) {
            int i = this.resultCode;
            if (i == -1) {
                this.listener.onFailure();
            } else {
                this.listener.onLocalId(i, this.flag);
            }
        }
    }
}
