package ini.dcm.mediaplayer.ibis.qoe;

/**
 * The media and network types that QoE reports name.
 */
public final class Types {
    public enum MediaType { audio, video, text, unknown }

    public enum NetworkType { _2G, _3G, LTE, _5G, WiFi, ethernet, unknown }
}
