package ini.dcm.mediaplayer.common.ttml;

/** Kinds of content block in a TTML body. */
enum BlockType {
	DIV,
	P
}
