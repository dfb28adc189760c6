package app.screen

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * 画面オンオフのレシーバー
 * @param callback 動作する内容
 */
class ScreenStateReceiver internal constructor(private val callback:()->Unit) :BroadcastReceiver(){
    /**
     * 画面オンオフハンドラー
     * @param context コンテキスト
     * @param intent インテント
     */
    override fun onReceive(context: Context, intent: Intent) {
        // Any delivered intent runs the callback; the action is chosen by the filter used at
        // registration.
        callback()
    }
}
