/*
 * Shows image-only cards that switch between two drawable resources as they gain and lose focus.
 * Each FocusImageItem carries a focused resource ID and a default resource ID. Binding shows the
 * default image, then installs a focus listener that first calls the card's earlier listener and
 * then picks the matching image. The selection state recolours the card through the shared base
 * palette.
 */
package presenters;

import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.leanback.widget.ImageCardView;

public final class FocusImagePresenter extends BaseFragmentPresenter {

    public FocusImagePresenter(final Fragment fragment) {
        super(fragment);
    }

    @Override
    public final ViewHolder onCreateViewHolder(final ViewGroup parent) {
        // The themed context makes the card take its style from the given style resource rather
        // than the parent's theme.
        final ImageCardView imageCardView = new ImageCardView(new ContextThemeWrapper(getHostActivity(), 2131755181), null, 0) {
            @Override
            public void setSelected(final boolean selected) {
                setBackgroundColor(getBackgroundColor(selected));
                super.setSelected(selected);
            }
        };
        imageCardView.setFocusable(true);
        imageCardView.setFocusableInTouchMode(true);
        imageCardView.setBackgroundColor(getBackgroundColor(false));

        return new ViewHolder(imageCardView);
    }

    @Override
    public final void onBindViewHolder(final ViewHolder viewHolder, final Object item) {
        final FocusImageItem focusImageItem = (FocusImageItem) item;
        final ImageCardView imageCardView = (ImageCardView) viewHolder.view;

        // The current listener is captured before it is replaced, so focus events still reach it.
        // Each rebind wraps whatever listener is installed at that moment.
        final View.OnFocusChangeListener previousListener = imageCardView.getOnFocusChangeListener();

        imageCardView.setMainImage(ResourcesCompat.getDrawable(getHostResources(), focusImageItem.defaultImageResId, null));
        imageCardView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public final void onFocusChange(final View view, final boolean hasFocus) {
                previousListener.onFocusChange(view, hasFocus);
                // Gaining focus loads focusedImageResId and losing it loads defaultImageResId. The
                // drawable is fetched again from the host resources on every change.
                imageCardView.setMainImage(ResourcesCompat.getDrawable(getHostResources(), hasFocus ? focusImageItem.focusedImageResId : focusImageItem.defaultImageResId, null));
            }
        });
    }

    @Override
    public final void onUnbindViewHolder(final ViewHolder viewHolder) {
        final ImageCardView imageCardView = (ImageCardView) viewHolder.view;
        imageCardView.setBadgeImage(null);
        imageCardView.setMainImage(null);
    }

    public static final class FocusImageItem implements Identifiable {
        private final int focusedImageResId;
        private final int defaultImageResId;

        public FocusImageItem(final int focusedImageResourceId, final int defaultImageResourceId) {
            super();
            focusedImageResId = focusedImageResourceId;
            defaultImageResId = defaultImageResourceId;
        }

        @Override
        public final int getId() {
            // Identity is the focused resource ID, so two items that share a focused image report
            // the same ID.
            return focusedImageResId;
        }
    }

}
