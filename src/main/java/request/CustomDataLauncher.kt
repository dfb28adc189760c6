package request

import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.ixvano.android.danimestb.data.PreparingCustomDataError
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import app.model.PlaybackInfo

/**
 * カスタムデータの取得処理をメインスレッドで非同期実行する
 * @param fragment 呼び出し元のFragment
 * @param videoFileData カスタムデータ取得に必要な動画情報を含む PlaybackInfo型
 * @param overlayCallback 取得したカスタムデータを受け取るコールバック
 * @param errorHandler 取得失敗時のコールバック
 */
fun requestCustomData(fragment: Fragment, videoFileData: PlaybackInfo, overlayCallback: (String) -> Unit, errorHandler: (PreparingCustomDataError) -> Unit) {
    // The Main dispatcher keeps both callbacks on the main thread. lifecycleScope cancels the work
    // when the fragment is destroyed, and then neither callback runs.
    fragment.lifecycleScope.launch(Dispatchers.Main) {
        val result = runCatching {
            // An empty videoFiles has no manifest to read the key id from, so it fails as that
            // step and reaches errorHandler.
            (videoFileData.videoFiles.firstOrNull() ?: throw PreparingCustomDataError.StatusFailedGetKid()).let {
                val manifestFile = GetManifestFileRequest(it.url).execute().getOrThrow()
                val keyId = manifestFile.extractKeyId().getOrThrow()
                GetCustomDataRequest(videoFileData.customDataUrl, keyId, videoFileData.oneTimeKey).execute().getOrThrow()
            }
        }

        // runCatching also catches CancellationException, so it is checked here to stop without
        // calling back.
        result.exceptionOrNull()?.let {
            when (it) {
                is PreparingCustomDataError -> {
                    return@launch errorHandler(it)
                }
                is CancellationException -> {
                    // キャンセル時は何もしない
                    return@launch
                }
                else -> {
                    // 想定外の例外は再送出する
                    it.toString()
                    throw it
                }
            }
        }

        // 取得成功時
        overlayCallback(result.getOrThrow())
    }
}
