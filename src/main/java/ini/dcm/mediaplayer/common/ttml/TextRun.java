package ini.dcm.mediaplayer.common.ttml;

/**
 * Text of a paragraph with the indexes of the metadata, block and inline that came before it
 * (-1 for none).
 */
class TextRun {

	protected final String text;
	protected final int metadataIndex;
	protected final int blockIndex;
	protected final int inlineIndex;

	public TextRun(String text, int metadataIndex, int blockIndex, int inlineIndex) {
		this.text = text;
		this.metadataIndex = metadataIndex;
		this.blockIndex = blockIndex;
		this.inlineIndex = inlineIndex;
	}

	@Override
	public String toString() {
		return text;
	}
}
