package ini.dcm.mediaplayer.ibis;

/**
 * Measures the time playback stays paused (a pause starts it, the resume stops it).
 */
class PauseTimer extends Stopwatch {
}
