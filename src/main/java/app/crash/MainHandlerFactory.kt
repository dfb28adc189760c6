/*
 * Builds a Handler on a given Looper, preferring an asynchronous one. On API 28 and later it calls
 * the static Handler.createAsync through reflection; below that it looks up the (Looper, Callback,
 * Boolean) constructor and falls back to a plain Handler if it is missing. The main-looper
 * dispatcher is built once, when the object initializes.
 */
package app.crash

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Choreographer
import androidx.annotation.VisibleForTesting

/**
 * コルーチン用のメインHandlerを生成するクラス
 */
object MainHandlerFactory {
    /**
     * Any exception while building the handler or dispatcher leaves mainDispatcher null.
     */
    private val mainDispatcher = runCatching {
        HandlerBackedDispatcher(createMainHandler(Looper.getMainLooper()))
        }.getOrNull()

    @VisibleForTesting
    fun createMainHandler(looper: Looper): Handler =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                Handler::class.java.getDeclaredMethod("createAsync", Looper::class.java)
                    .invoke(null, looper) as Handler

        } else {
            // 非同期Handler用のコンストラクタが無いときは通常のHandlerを使用する
            val constructor = try {
                   Handler::class.java.getDeclaredConstructor(Looper::class.java,
                       Handler.Callback::class.java,Boolean::class.java)
            } catch (e: NoSuchMethodException) {
                null
            }
            // The final true asks for asynchronous messages, and the callback stays null.
            constructor?.newInstance(looper, null ,true)
                ?:Handler(looper)
        }

    @Volatile
    private var choreographer: Choreographer? = null

}
