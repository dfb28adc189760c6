/*
 * Renders ContentItem2 episodes on SelectableCardView cards, whose setSelected calls back into
 * applyBackground here. Binding copies the episode title and text, the thumbnail URL and two badge
 * flags. Images load through Picasso, resized to the card dimensions, with a cached placeholder as
 * the error image. A null URL cancels any pending load and clears the image.
 */
package presenters;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import app.model.ContentItem2;
import views.MediaCardView;

/**
 * Items must be ContentItem2 episodes. The title comes from episodeTitle and the description from episodeText,
 * which is the reverse of ContentCardPresenter.
 */
public final class PosterPresenter extends BaseFragmentPresenter {

    /**
     * Loaded from the host fragment's resources on each holder creation; null before the first
     * one.
     */
    private Drawable placeholderDrawable;

    /**
     * A constant true, so extras are always shown and both badges are updated on every bind.
     */
    private final boolean showDetails = true;

    public PosterPresenter(final Fragment fragment) {
        super(fragment);
    }

    @Override
    public final ViewHolder onCreateViewHolder(final ViewGroup parent) {
        placeholderDrawable = ResourcesCompat.getDrawable(getHostResources(), 2131230939, null);
        final SelectableCardView cardView = new SelectableCardView(this, parent.getContext());

        cardView.setFocusable(true);
        cardView.setFocusableInTouchMode(true);

        final Resources res = parent.getResources();
        final int width = res.getDimensionPixelSize(2131165570);
        final int height = res.getDimensionPixelSize(2131165569);
        cardView.setMainImageDimensions(width, height);

        applyBackground(cardView, false);

        return new ViewHolder(cardView);
    }

    @Override
    public final void onBindViewHolder(final ViewHolder viewHolder, final Object item) {
        // Unchecked cast: any item other than ContentItem2 throws ClassCastException.
        final ContentItem2 contentItem = (ContentItem2) item;
        final String title = contentItem.episodeTitle;
        final String description = contentItem.episodeText;
        final String imageUrl = contentItem.thumbnailUrl;
        final boolean primaryBadge = contentItem.downloaded;
        final boolean secondaryBadge = contentItem.animeSong;

        final MediaCardView cardView = (MediaCardView) viewHolder.view;

        cardView.setTitleText(title);
        cardView.setContentText(description);

        if (imageUrl != null) {
            final RequestCreator request = Picasso.with(viewHolder.view.getContext()).load(imageUrl);
            // Uses the same dimension resources as setMainImageDimensions, so the decoded image
            // matches the card's image size.
            request.resizeDimen(2131165570, 2131165569);
            request.centerCrop();
            request.error(placeholderDrawable);
            request.into(cardView.getMainImageView());
        } else {
            // Cancelling first stops an earlier request for this recycled view from landing after
            // the image is cleared.
            Picasso.with(viewHolder.view.getContext()).cancelRequest(cardView.getMainImageView());
            cardView.setMainImage(null);
        }

        cardView.setExtrasVisible(showDetails);
        if (showDetails) {
            cardView.setPrimaryBadgeVisible(primaryBadge);
            cardView.setSecondaryBadgeVisible(secondaryBadge);
        }
    }

    @Override
    public final void onUnbindViewHolder(final ViewHolder viewHolder) {
        final MediaCardView cardView = (MediaCardView) viewHolder.view;
        cardView.setBadgeImage(null);
        cardView.setMainImage(null);
    }

    /**
     * Because it is protected, SelectableCardView in the same package can call it. It paints the
     * root and two inner views, and both IDs must be present in the card layout.
     */
    protected final void applyBackground(final View view, final boolean isSelected) {
        view.setBackgroundColor(getBackgroundColor(isSelected));
        view.findViewById(2131362055).setBackgroundColor(getBackgroundColor(isSelected));
        view.findViewById(2131362199).setBackgroundColor(getBackgroundColor(isSelected));
    }

}
