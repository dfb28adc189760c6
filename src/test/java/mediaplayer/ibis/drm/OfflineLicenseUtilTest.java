/*
 * Stores one licence under a URL and a key set id, then reads it back through a second
 * OfflineLicenseUtil to show that the data outlives the instance. It then removes the licence by
 * URL and expects loading by key set id to give null.
 */
package mediaplayer.ibis.drm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class OfflineLicenseUtilTest {

    @Test
    public void storedLicenceIsFoundByItsKeySetIdUntilItsUrlIsRemoved() {
        OfflineLicenseUtil store = new OfflineLicenseUtil(RuntimeEnvironment.getApplication());
        byte[] keySetId = {1, 2, 3};
        byte[] content = {9, 8, 7, 6};
        store.storeLicense("http://127.0.0.1/licence", keySetId, content);

        // A new instance reads the same preferences.
        assertArrayEquals(content, new OfflineLicenseUtil(RuntimeEnvironment.getApplication()).loadLicense(keySetId));
        store.removeLicense("http://127.0.0.1/licence");
        // Removal is keyed by URL but loading by key set id, so this checks that the store keeps
        // the two linked.
        assertNull(store.loadLicense(keySetId));
    }
}
