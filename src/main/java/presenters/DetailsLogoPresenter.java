/*
 * Shows the details row's image as a fixed-size, centre-cropped logo in a full-width details
 * overview. LogoViewHolder exposes the inherited parent presenter and parent holder fields.
 * Binding uses them to tell the parent row presenter that the logo is bound, but only when the row
 * actually has an image.
 */
package presenters;

import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.leanback.widget.DetailsOverviewLogoPresenter;
import androidx.leanback.widget.DetailsOverviewRow;
import androidx.leanback.widget.FullWidthDetailsOverviewRowPresenter;
import androidx.leanback.widget.Presenter;

public final class DetailsLogoPresenter extends DetailsOverviewLogoPresenter {

    @Override
    public final Presenter.ViewHolder onCreateViewHolder(final ViewGroup parent) {
        final ImageView view = (ImageView) LayoutInflater.from(parent.getContext()).inflate(2131558478, parent, false);
        final Resources resources = parent.getResources();
        // Width and height come from two dimension resources and replace whatever sizing the
        // inflated layout had.
        final ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(resources.getDimensionPixelSize(2131165273), resources.getDimensionPixelSize(2131165272));
        view.setLayoutParams(params);
        view.setScaleType(ImageView.ScaleType.CENTER_CROP);

        return new LogoViewHolder(view);
    }

    @Override
    public final void onBindViewHolder(final Presenter.ViewHolder viewHolder, final Object item) {
        // The cast assumes the item is a DetailsOverviewRow; a row without a drawable leaves the
        // logo image empty.
        final DetailsOverviewRow row = (DetailsOverviewRow) item;
        ((ImageView) viewHolder.view).setImageDrawable(row.getImageDrawable());

        final LogoViewHolder logoViewHolder = (LogoViewHolder) viewHolder;
        // The parent is notified only when Leanback reports that the holder is bound to an image.
        // With no drawable, binding just clears the logo.
        if (isBoundToImage(logoViewHolder, row)) {
            logoViewHolder.getParentPresenter().notifyOnBindLogo(logoViewHolder.getParentViewHolder());
        }
    }

    final static class LogoViewHolder extends DetailsOverviewLogoPresenter.ViewHolder {
        public LogoViewHolder(final ImageView view) {
            super(view);
        }

        @Override
        public final FullWidthDetailsOverviewRowPresenter getParentPresenter() {
            return mParentPresenter;
        }

        @Override
        public final FullWidthDetailsOverviewRowPresenter.ViewHolder getParentViewHolder() {
            return mParentViewHolder;
        }

    }

}
