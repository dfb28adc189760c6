package ini.dcm.mediaplayer.common.ttml;

/**
 * Carries nothing beyond BaseElement. Callers cast parseElement results for the metadata namespace
 * to it.
 */
class MetadataElement extends BaseElement {

	// MetadataElement is a no-op class that corresponds to metadata element in the xml feed or stream
	public MetadataElement(){
		
	}
	
}
