package ini.dcm.mediaplayer.common.ttml;

import java.util.Vector;

/**
 * A content block with its own metadata attributes, metadata children and nested blocks.
 */
abstract class Block extends ContentBlock {

	protected BlockType blockType;
	protected MetadataElement metadataElement;
	protected Vector<Metadata> metadataBlocks;
	protected Vector<ContentBlock> contentBlocks;
}
