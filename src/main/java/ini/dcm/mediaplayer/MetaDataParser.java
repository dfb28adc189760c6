package ini.dcm.mediaplayer;

import ini.dcm.mediaplayer.metadata.MetaData;

import java.util.Map;

/**
 * Metadata of a content read without playing it: the session, each track and the DRM init data of
 * the manifest (scheme UUID to Base64 PSSH).
 */
public interface MetaDataParser {
    Map<String, String> getManifestDrmInitData();

    MetaData getMetaData();

    int getTrackCount();

    MetaData getTrackMetaData(int index);

    void release();
}
