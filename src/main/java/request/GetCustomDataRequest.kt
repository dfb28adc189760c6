/*
 * Sends the key id and one-time key to the custom data URL on the IO dispatcher and returns the
 * "tokenInfo" string from the JSON response. A failed status, a missing JSON object or an empty
 * token becomes StatusFailedGetCustomData, and runCatching returns every error as a failed Result
 * instead of throwing.
 */
package request

import android.text.TextUtils
import com.ixvano.android.danimestb.data.PreparingCustomDataError
import app.http.HttpClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class GetCustomDataRequest(
    private val customDataUrl: String,
    private val keyId: String,
    private val oneTimeKey: String,
) {

    /**
     * 非同期で取得したカスタムデータ文字列を返す
     */
    suspend fun execute(): Result<String> = runCatching {
        withContext(Dispatchers.IO) {
            val requestBody = "keyId=$keyId" + "&oneTimeKey=${oneTimeKey}"
            val contentType = "application/json; charset=utf-8"
            val request = HttpClient.Request2(customDataUrl, 1, requestBody, contentType, true)
            // executeSync blocks, which is why it runs inside withContext(IO).
            val response = HttpClient().executeSync(request)

            if (!response.isSuccess) {
                // The status summary is carried so the caller's error handler can see it.
                throw PreparingCustomDataError.StatusFailedGetCustomData(response.statusSummary)
            }

            val tokenInfo = try {
                // A null jsonObject throws here, and the catch turns that into
                // StatusFailedGetCustomData(null).
                response.jsonObject!!.optString("tokenInfo")
            } catch (e: Exception) {
                e.toString()
                throw PreparingCustomDataError.StatusFailedGetCustomData(null)
            }
            // An empty token is treated as a failure with no status summary.
            if (TextUtils.isEmpty(tokenInfo)) {
                throw PreparingCustomDataError.StatusFailedGetCustomData(null)
            }
            tokenInfo
        }
    }
}
