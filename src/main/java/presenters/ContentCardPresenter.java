/*
 * Renders ContentItem2 entries as MediaCardView cards showing a title, an optional description, a
 * Picasso-loaded thumbnail and up to three badges. onCreateViewHolder builds a card whose
 * setSelected override recolours the card and two child views, and it caches the placeholder
 * image. onBindViewHolder derives the text and badge flags from the item and starts the image
 * load. The setters change fields that are read later: showContent and showExtras at each bind,
 * and contentLines only at creation.
 */
package presenters;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import app.model.ContentItem2;
import views.MediaCardView;

public final class ContentCardPresenter extends BaseFragmentPresenter {

    /**
     * Read only in onCreateViewHolder, so a change affects cards created afterwards, not cards
     * already in use.
     */
    private int contentLines = 1;

    /**
     * Read at every bind; when false, the card's content text is set to null.
     */
    private boolean showContent = true;

    private boolean showExtras = true;

    /**
     * Reassigned on every holder creation and used as Picasso's error image; it is null until the
     * first card is created.
     */
    private Drawable placeholderDrawable;

    public ContentCardPresenter(final Fragment fragment) {
        super(fragment);
    }

    public final void setShowContent(final boolean show) {
        showContent = show;
    }

    public final void setShowExtras(final boolean show) {
        showExtras = show;
    }

    public final void setContentLines(final int lines) {
        contentLines = lines;
    }

    @Override
    public final ViewHolder onCreateViewHolder(final ViewGroup parent) {
        placeholderDrawable = ResourcesCompat.getDrawable(parent.getResources(), 2131230939, null);
        // The setSelected override repaints the backgrounds before the base class handles the new
        // selection state.
        final MediaCardView cardView = new MediaCardView(parent.getContext()) {
            @Override
            public void setSelected(final boolean selected) {
                applyBackground(this, selected);
                super.setSelected(selected);
            }
        };
        cardView.setFocusable(true);
        cardView.setFocusableInTouchMode(true);
        cardView.setContentLines(contentLines);

        final Resources res = parent.getResources();
        final int width = res.getDimensionPixelSize(2131165570);
        final int height = res.getDimensionPixelSize(2131165569);
        cardView.setMainImageDimensions(width, height);

        // Starts the card in the unselected colours, since setSelected may not be called before
        // the card is first shown.
        applyBackground(cardView, false);

        return new ViewHolder(cardView);
    }

    @Override
    public final void onBindViewHolder(final ViewHolder viewHolder, final Object item) {
        final String title;
        final String description;
        final String imageUrl;
        final boolean primaryBadge;
        final boolean secondaryBadge;
        // Only items whose contentType is "title" can turn this on; every other path leaves it
        // false.
        boolean preReleaseBadge = false;
        if (item instanceof ContentItem2) {
            final ContentItem2 contentItem2 = (ContentItem2) item;
            title = contentItem2.titleName;
            imageUrl = contentItem2.thumbnailUrl;
            primaryBadge = contentItem2.downloaded;
            String desc = "";
            boolean animeSong = contentItem2.animeSong;
            // An episode's description is "episodeText episodeTitle", built only when both are
            // non-null. For example, "Ep 3" and "Storm" give "Ep 3 Storm"; otherwise the
            // description stays "".
            if (TextUtils.equals(contentItem2.contentType, "episode")) {
                if (contentItem2.episodeTitle != null && contentItem2.episodeText != null) {
                    desc = contentItem2.episodeText + " " + contentItem2.episodeTitle;
                }
            } else {
                // For items that are not episodes, a remarks value of "1" shows the note ("" when
                // the note is null) and forces the secondary badge on even when animeSong is
                // false.
                if (TextUtils.equals(contentItem2.remarks, "1")) {
                    desc = contentItem2.note != null ? contentItem2.note : "";
                    animeSong = true;
                }
            }
            description = desc;
            secondaryBadge = animeSong;
            if (TextUtils.equals(contentItem2.contentType, "title")) {
                preReleaseBadge = contentItem2.isAgeLimited();
            }
        } else if (item instanceof ContentItem2) {
            final ContentItem2 contentItem = (ContentItem2) item;
            // Here the title comes from episodeText, which is the reverse of
            // PosterPresenter.
            title = contentItem.episodeText;
            description = contentItem.episodeTitle;
            imageUrl = contentItem.thumbnailUrl;
            primaryBadge = contentItem.downloaded;
            secondaryBadge = contentItem.animeSong;
        } else {
            // Any other item type gets a blank card: no title, an empty description, no image, and
            // no badges.
            title = null;
            description = "";
            imageUrl = null;
            primaryBadge = false;
            secondaryBadge = false;
        }

        final MediaCardView cardView = (MediaCardView) viewHolder.view;

        cardView.setTitleText(title);
        if (showContent) {
            cardView.setContentText(description);
        } else {
            cardView.setContentText(null);
        }

        if (imageUrl != null) {
            final RequestCreator request = Picasso.with(viewHolder.view.getContext()).load(imageUrl);
            // The resize uses the same dimension resources as the card's main image, so the
            // decoded bitmap matches the view size.
            request.resizeDimen(2131165570, 2131165569);
            request.centerCrop();
            request.error(placeholderDrawable);
            request.into(cardView.getMainImageView());
        } else {
            // Cancelling first stops an earlier in-flight load for this recycled view from landing
            // after the image has been cleared.
            Picasso.with(viewHolder.view.getContext()).cancelRequest(cardView.getMainImageView());
            cardView.setMainImage(null);
        }

        cardView.setExtrasVisible(showExtras);
        // Badge visibility is updated only while extras are shown; when extras are hidden, the
        // badges keep their previous state.
        if (showExtras) {
            cardView.setPrimaryBadgeVisible(primaryBadge);
            cardView.setSecondaryBadgeVisible(secondaryBadge);
            cardView.setPreReleaseBadgeVisible(preReleaseBadge);
        }
    }

    @Override
    public final void onUnbindViewHolder(final ViewHolder viewHolder) {
        final MediaCardView imageCardView = (MediaCardView) viewHolder.view;
        // Clears the badge and main image so a recycled card does not briefly show the previous
        // item's pictures.
        imageCardView.setBadgeImage(null);
        imageCardView.setMainImage(null);
    }

    /**
     * Gives the card root and two inner views the same colour. Both IDs must exist in the card's
     * layout, or findViewById returns null and the call throws.
     */
    protected final void applyBackground(final View view, final boolean isSelected) {
        view.setBackgroundColor(getBackgroundColor(isSelected));
        view.findViewById(2131362055).setBackgroundColor(getBackgroundColor(isSelected));
        view.findViewById(2131362199).setBackgroundColor(getBackgroundColor(isSelected));
    }

}
