/*
 * Builds a two-entry map whose "id" is the media's sourceName and whose "title" is its sourceUrl.
 */
package com.ixvano.android.danimestb.player;

import java.util.HashMap;

/**
 * アイテムのIDとタイトルを保持するマップ。
 *
 */
final class ItemInfoMap extends HashMap<String, String> {
    ItemInfoMap(final PlayerPresenter.MediaSource media) {
        put("id", media.sourceName);
        put("title", media.sourceUrl);
    }
}
