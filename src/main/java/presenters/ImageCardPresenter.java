/*
 * Shows cards with a title from a string resource and an image resource loaded by Picasso, and
 * stores the bound item as the card's tag. Selection recolours the card and one child view and
 * resets the title to single-line end ellipsis. After a one-second delay, a selected card switches
 * its title to a marquee; deselecting cancels any pending switch.
 */
package presenters;

import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.leanback.widget.ImageCardView;

import com.squareup.picasso.Picasso;

public final class ImageCardPresenter extends BaseFragmentPresenter {

    public ImageCardPresenter(final Fragment fragment) {
        super(fragment);
    }

    @Override
    public final ViewHolder onCreateViewHolder(final ViewGroup parent) {
        final ImageCardView imageCardView = new ImageCardView(new ContextThemeWrapper(getHostActivity(), 2131755178)) {

            // Assigned in setSelected before the runnable is ever posted, so marqueeRunnable
            // always finds it set.
            private TextView titleView;

            private final Runnable marqueeRunnable = new Runnable() {
                @Override
                public void run() {
                    titleView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                }
            };

            @Override
            public void setSelected(final boolean selected) {
                setBackgroundColor(getBackgroundColor(selected));
                findViewById(2131362055).setBackgroundColor(getBackgroundColor(selected));

                titleView = findViewById(2131362252);
                titleView.setSingleLine(true);
                // Every selection change resets the ellipsis to END. Deselected titles stop
                // scrolling, and selected ones stay truncated until the delay expires.
                titleView.setEllipsize(TextUtils.TruncateAt.END);
                if (selected) {
                    titleView.postDelayed(marqueeRunnable, 1_000);
                } else {
                    // Removes a pending switch so that quickly passing focus over a card does not
                    // start a marquee on a card that is no longer selected.
                    titleView.removeCallbacks(marqueeRunnable);
                }

                super.setSelected(selected);
            }

        };
        imageCardView.setBackgroundColor(getBackgroundColor(false));
        imageCardView.findViewById(2131362055).setBackgroundColor(getBackgroundColor(false));

        return new ViewHolder(imageCardView);
    }

    @Override
    public final void onBindViewHolder(final ViewHolder viewHolder, final Object item) {
        final ImageCardView imageCardView = (ImageCardView) viewHolder.view;
        final TitleImageItem titleImageItem = (TitleImageItem) item;

        // The tag holds the bound TitleImageItem and is replaced on each bind.
        imageCardView.setTag(titleImageItem);
        imageCardView.setTitleText(getHostActivity().getResources().getString(titleImageItem.titleResId));
        Picasso.with(getHostActivity()).load(titleImageItem.imageResId).into(imageCardView.getMainImageView());
    }

    @Override
    public final void onUnbindViewHolder(final ViewHolder viewHolder) {
    }

    public static final class TitleImageItem implements Identifiable {
        private final int titleResId;
        private final int imageResId;

        public TitleImageItem(final int titleResourceId, final int imageResourceId) {
            super();
            titleResId = titleResourceId;
            imageResId = imageResourceId;
        }

        @Override
        public final int getId() {
            // Identity is the title resource ID, so two items with the same title report the same
            // ID.
            return titleResId;
        }
    }

}
