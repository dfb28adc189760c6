// Stand-in for Google's PAL SDK (not served by any registry): makes each nonce here as a random
// URL-safe token (no call to Google), cut to the request's length limit.
package com.google.ads.interactivemedia.pal;

import android.content.Context;
import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.security.SecureRandom;

public final class NonceLoader {
    private final SecureRandom random = new SecureRandom();

    public NonceLoader(Context context, ConsentSettings consentSettings) {
    }

    public Task<NonceManager> loadNonceManager(NonceRequest request) {
        byte[] bytes = new byte[48];
        random.nextBytes(bytes);
        String nonce = Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        if (request.nonceLengthLimit != null && request.nonceLengthLimit < nonce.length()) {
            nonce = nonce.substring(0, Math.max(0, request.nonceLengthLimit));
        }
        return Tasks.forResult(new NonceManager(nonce));
    }
}
