/*
 * Renders ContentItem2 entries as image cards. Disabled items show their own title and thumbnail,
 * enabled items show a fixed string and a local drawable, and other item types get a blank card.
 * Titles stay on one line and switch to a marquee one second after selection; deselecting cancels
 * the switch. applyBackground colours the root from its own pair of colour resources and the inner
 * view from the base palette.
 */
package presenters;

import android.content.res.Resources;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.leanback.widget.ImageCardView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import app.model.ContentItem2;

public final class ItemCardPresenter extends BaseFragmentPresenter {

    public ItemCardPresenter(final Fragment fragment) {
        super(fragment);
    }

    @Override
    public final ViewHolder onCreateViewHolder(final ViewGroup parent) {
        final ImageCardView imageCardView = new ImageCardView(new ContextThemeWrapper(getHostActivity(), 2131755370), null, 0) {

            private TextView titleView;

            private final Runnable marqueeRunnable = new Runnable() {
                @Override
                public void run() {
                    titleView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                }
            };

            @Override
            public void setSelected(final boolean selected) {
                applyBackground(this, selected);

                titleView = findViewById(2131362252);
                titleView.setSingleLine(true);
                titleView.setEllipsize(TextUtils.TruncateAt.END);
                if (selected) {
                    titleView.postDelayed(marqueeRunnable, 1_000);
                } else {
                    titleView.removeCallbacks(marqueeRunnable);
                }

                super.setSelected(selected);
            }

        };

        // The title is also configured here because setSelected may not run before the first
        // display; this keeps titles single-line from the start.
        final TextView titleView = imageCardView.findViewById(2131362252);
        titleView.setSingleLine(true);
        titleView.setEllipsize(TextUtils.TruncateAt.END);

        imageCardView.setFocusable(true);
        imageCardView.setFocusableInTouchMode(true);

        final Resources res = parent.getResources();
        final int width = res.getDimensionPixelSize(2131165298);
        final int height = res.getDimensionPixelSize(2131165297);
        imageCardView.setMainImageDimensions(width, height);

        applyBackground(imageCardView, false);

        return new ViewHolder(imageCardView);
    }

    @Override
    public final void onBindViewHolder(final ViewHolder viewHolder, final Object item) {
        final String title;
        final String imageUrl;
        final boolean showTelevisionDrawable;
        if (item instanceof ContentItem2) {
            final ContentItem2 contentItem2 = (ContentItem2) item;
            final boolean enabled = contentItem2.enabled;
            // Only a disabled item shows its own title and thumbnail. An enabled item shows a
            // fixed string resource with the local drawable and loads no URL.
            if (!enabled) {
                title = contentItem2.titleName;
                imageUrl = contentItem2.thumbnailUrl;
                showTelevisionDrawable = false;
            } else {
                title = getHostResources().getString(2131689731);
                imageUrl = null;
                showTelevisionDrawable = true;
            }
        } else {
            title = null;
            imageUrl = null;
            showTelevisionDrawable = false;
        }

        final ImageCardView imageCardView = (ImageCardView) viewHolder.view;
        imageCardView.setTitleText(title);
        if (showTelevisionDrawable) {
            // Loads the local drawable resource with no resizing and no error image.
            Picasso.with(viewHolder.view.getContext()).load(2131230938).into(imageCardView.getMainImageView());
        } else if (imageUrl != null) {
            final RequestCreator request = Picasso.with(viewHolder.view.getContext()).load(imageUrl);
            request.resizeDimen(2131165298, 2131165297);
            request.centerCrop();
            // The error fallback here is a drawable resource ID, not a cached Drawable as in the
            // other card presenters.
            request.error(2131230939);
            request.into(imageCardView.getMainImageView());
        } else {
            // Cancelling before clearing stops an earlier load for this recycled view from
            // overwriting the empty image.
            Picasso.with(viewHolder.view.getContext()).cancelRequest(imageCardView.getMainImageView());
            imageCardView.setMainImage(null);
        }
    }

    @Override
    public final void onUnbindViewHolder(final ViewHolder viewHolder) {
        final ImageCardView imageCardView = (ImageCardView) viewHolder.view;
        imageCardView.setBadgeImage(null);
        imageCardView.setMainImage(null);
    }

    protected final void applyBackground(final View view, final boolean isSelected) {
        // The root colour comes from two colour resources looked up on every call, separate from
        // the base palette used for the inner view, so the two can differ.
        view.setBackgroundColor(ContextCompat.getColor(getHostActivity(), isSelected ? 2131099811 : 2131099705));
        view.findViewById(2131362055).setBackgroundColor(getBackgroundColor(isSelected));
    }

}
