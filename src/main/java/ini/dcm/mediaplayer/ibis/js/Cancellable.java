package ini.dcm.mediaplayer.ibis.js;

/**
 * Represent the work that can be cancelled.
 */
public interface Cancellable {
  /** Cancel this cancellable asynchronous work. */
  void cancel();
}
