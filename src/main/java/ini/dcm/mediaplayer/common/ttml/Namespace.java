package ini.dcm.mediaplayer.common.ttml;

/**
 * Carries nothing beyond BaseElement, and TtmlDocument casts parseElement results to it.
 */
class Namespace extends BaseElement {

	// Namespace is a no-op class that corresponds to namespace in the xml feed or stream
	public Namespace(){
		
	}
	
}
