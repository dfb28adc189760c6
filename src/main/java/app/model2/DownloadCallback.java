package app.model2;

/**
 * Told whether the server allows the playback that ResumeInfoManager started; a batch of
 * resume-info requests also reports its progress here.
 */
public interface DownloadCallback {
    void onSuccess();

    void onError();

    default void downloadStarted(int number) {
    }

    default void download(int number, int result) {
    }
}
