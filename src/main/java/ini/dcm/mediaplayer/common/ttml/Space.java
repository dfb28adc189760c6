package ini.dcm.mediaplayer.common.ttml;

/** Values of xml:space. */
enum Space {
	DEFAULT,
	PRESERVE
}
