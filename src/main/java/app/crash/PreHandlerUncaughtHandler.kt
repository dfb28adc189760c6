/*
 * Forwards uncaught coroutine exceptions to the platform's pre-handler, which it gets from
 * Thread.getUncaughtExceptionPreHandler. It does this only on API 26 and 27. The reflective lookup
 * runs once, and its result is cached in preHandler.
 */
package app.crash

import android.os.Build
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import java.lang.reflect.Method
import java.lang.reflect.Modifier

/**
 * 実装的にはAndroidの内部で使用されているUncaughtExceptionPreHandlerを
 * コルーチンの例外ハンドラーとして使用
 */
class PreHandlerUncaughtHandler:AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
    /**
     * The object itself acts as the "not looked up yet" marker, so that a cached null (lookup
     * failed) can be told apart from no lookup at all.
     */
    @Volatile
    private var preHandler: Any? = this

    override fun handleException(context: CoroutineContext, exception: Throwable) {
        // This lets through only O and O_MR1 (API 26 and 27); every other version returns without
        // doing anything.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O ||
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return
        }

        // 未取得のときだけリフレクションで取得し、失敗した結果(null)もキャッシュする
        val cached = preHandler
        val handler = if (cached !== this) {
            cached as Method?
        } else {
            (try {
                Thread::class.java
                    .getDeclaredMethod("getUncaughtExceptionPreHandler")
                    .takeIf {
                        // A method that is not public static counts as absent, and null is cached
                        // for it.
                        Modifier.isPublic(it.modifiers) && Modifier.isStatic(it.modifiers)
                    }
            } catch (throwable: Throwable) {
                null
            }).also {
                preHandler = it
            }
        }

        // The method is static, so it is invoked with a null receiver; a result that is not an
        // UncaughtExceptionHandler skips forwarding.
        val androidPreHandler = handler?.invoke(null) as? Thread.UncaughtExceptionHandler

        androidPreHandler?.uncaughtException(Thread.currentThread(), exception)
    }

}
