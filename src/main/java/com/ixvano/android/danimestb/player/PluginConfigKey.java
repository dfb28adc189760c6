/*
 * Defines the keys for the plugin's configuration entries, each built by prefixing its suffix with
 * "plugin.qoe." and returned by toString.
 */
package com.ixvano.android.danimestb.player;

import androidx.annotation.NonNull;

/**
 * プラグインに渡す引数のキーの定義
 *
 */
enum PluginConfigKey {
    /** アプリ名のキー */
    APP_NAME("app.name"),
    /** アプリバージョンのキー */
    APP_VERSION("app.version"),
    /** ユーザー情報のキー */
    USER_INFO("userInfo");

    private final String key;

    PluginConfigKey(String sub) {

        // For example, APP_NAME yields "plugin.qoe.app.name".
        key = String.format("%s.%s", "plugin.qoe", sub);
    }

    @Override
    @NonNull
    public final String toString() {

        return key;
    }
}
