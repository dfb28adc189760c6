package ini.dcm.mediaplayer.metadata;

/**
 * Key/value metadata of a session or one track, as the player reports it.
 */
public interface MetaData {
    boolean containsKey(String key);

    byte[] getByteBuffer(String key);

    byte[] getByteBuffer(String mimeCodec, String id);

    float getFloat(String key);

    int getInteger(String key);

    long getLong(String key);

    String getString(String key);

    String getString(String key, String language);

    String[] getStringArray(String key);
}
