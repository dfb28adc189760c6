package app.crash

import kotlinx.coroutines.Delay
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.MainCoroutineDispatcher

/**
 * Handlerを使うメインディスパッチャーの基底クラス
 */
@OptIn(InternalCoroutinesApi::class)
sealed class AbstractHandlerBase: MainCoroutineDispatcher(), Delay
