/*
 * Delivers a one-time-password result: code -1 calls onFailure, any other code passes the code,
 * password and serial to onOneTimePassword, and a null listener is skipped.
 */
package app.idservice;

final class OtpResultTask implements Runnable {
    final IdServiceManager.ResultListener listener;
    final int resultCode;
    final String otp;
    final String otpSerial;

    OtpResultTask(IdServiceManager.ResultListener listener, int resultCode, String otp, String otpSerial) {
        this.listener = listener;
        this.resultCode = resultCode;
        this.otp = otp;
        this.otpSerial = otpSerial;
    }

    @Override
    public void run() {
        if (this.listener != null) {
            int i = this.resultCode;
            if (i == -1) {
                this.listener.onFailure();
            } else {
                this.listener.onOneTimePassword(i, this.otp, this.otpSerial);
            }
        }
    }
}
