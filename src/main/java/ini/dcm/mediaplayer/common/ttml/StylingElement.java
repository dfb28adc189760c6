package ini.dcm.mediaplayer.common.ttml;

/**
 * Element holding the attributes of the TTML styling namespace.
 */
class StylingElement extends BaseElement {
    public StylingElement() {
    }
}
