/*
 * Builds one combined CueStyle for a track by merging styles into a single accumulator, and fills
 * a GenreNode's own style from named entries of a style map. mergeGenres merges the node's style
 * first and then each listed genre's style in array order, and it never returns null.
 * attachChildren stores a newly created style back on the node, so later calls see it.
 */
package app.genre;

import java.util.HashMap;
import java.util.Map;

final class GenreMerger {

    public static CueStyle mergeGenres(CueStyle styleGenreAttr, GenreNode genreNode,
            String[] genres, Map<String, CueStyle> styleGenres, int resolution) {
        // The style passed in is itself the accumulator, so when it is non-null the merges below
        // change the caller's object.
        CueStyle trackDefaultStyle = styleGenreAttr;
        if (genreNode != null && genreNode.style != null) {
            // 個別ジャンルのスタイルを追加
            if (trackDefaultStyle == null) {
                trackDefaultStyle = new CueStyle();
            }
            trackDefaultStyle.merge(genreNode.style, resolution, true);
        }
        if (genres != null) {
            // 作品ジャンルのスタイルを追加
            for (String genre : genres) {
                // Genres missing from the map are skipped, and a null genres array leaves the
                // result as built so far.
                if (styleGenres.containsKey(genre)) {
                    CueStyle genreStyle = styleGenres.get(genre);
                    if (trackDefaultStyle == null) {
                        trackDefaultStyle = new CueStyle();
                    }
                    trackDefaultStyle.merge(genreStyle, resolution, false);
                }
            }
        }
        if (trackDefaultStyle == null) {
            trackDefaultStyle = new CueStyle();
        }
        return trackDefaultStyle;
    }

    public static void attachChildren(GenreNode genreNode, HashMap<String, CueStyle> styleMap) {
        CueStyle style = genreNode.style;
        if (genreNode.names != null) {
            for (String name : genreNode.names) {
                if (styleMap.containsKey(name)) {
                    CueStyle child = styleMap.get(name);
                    if (style == null) {
                        style = new CueStyle();
                        genreNode.style = style;
                    }
                    // The resolution is fixed at 2 here, unlike mergeGenres, which takes it from
                    // its caller.
                    style.merge(child, 2, true);
                }
            }
        }
    }
}
