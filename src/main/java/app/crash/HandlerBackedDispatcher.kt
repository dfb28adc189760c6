package app.crash

import android.os.Handler
import kotlinx.coroutines.android.HandlerDispatcher
import kotlinx.coroutines.android.asCoroutineDispatcher

/**
 * [handler] 上でコルーチンを動かすディスパッチャー (kotlinx-coroutines-android のものを使う)。
 */
fun HandlerBackedDispatcher(handler: Handler): HandlerDispatcher = handler.asCoroutineDispatcher()
