/*
 * Fills the title and subtitle of the playback description from the glue passed as the item,
 * clearing both when the glue reports no valid media so a rebound view keeps no leftover text.
 */
package app.playback;

import androidx.leanback.media.PlaybackControlGlue;
import androidx.leanback.widget.AbstractDetailsDescriptionPresenter;

final class DescriptionPresenter extends AbstractDetailsDescriptionPresenter {
    DescriptionPresenter() {
    }

    @Override
    protected void onBindDescription(AbstractDetailsDescriptionPresenter.ViewHolder viewHolder, Object itemData) {
        // The item must be a PlaybackControlGlue; any other type throws ClassCastException.
        PlaybackControlGlue glue = (PlaybackControlGlue) itemData;
        if (glue.hasValidMedia()) {
            viewHolder.getTitle().setText(glue.getMediaTitle());
            viewHolder.getSubtitle().setText(glue.getMediaSubtitle());

        } else {
            viewHolder.getTitle().setText("");
            viewHolder.getSubtitle().setText("");
        }
    }
}
