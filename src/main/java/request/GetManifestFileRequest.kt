/*
 * Fetches the manifest at url on the IO dispatcher and wraps its body in a ManifestFile, so the
 * key id can be read from it. A failed status becomes StatusFailedGetKid with its summary.
 */
package request

import com.ixvano.android.danimestb.data.ManifestFile
import com.ixvano.android.danimestb.data.PreparingCustomDataError
import app.http.HttpClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class GetManifestFileRequest (
    private val url: String
) {

    /**
     * キーIDを取得するためのmanifest再取得処理を非同期で実行する
     */
    suspend fun execute(): Result<ManifestFile> = runCatching {
        withContext(Dispatchers.IO) {
            val request = HttpClient.Request2(url, 1, null, "application/json; charset=utf-8", false)
            val response = HttpClient().executeSync(request)

            if (!response.isSuccess) {
                throw PreparingCustomDataError.StatusFailedGetKid(response.statusSummary)
            }

            // A null body throws here, and the exception is returned as a failed Result.
            ManifestFile(response.body!!)
        }
    }

}
