/*
 * Draws headers for list rows and fades them by selection level. Creation reads the unselected
 * alpha fraction and inflates the header at that alpha. Binding shows the header's custom name if
 * one is set, otherwise its regular name. onSelectLevelChanged scales alpha between that fraction
 * and 1.
 */
package presenters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.RowHeaderPresenter;

public final class HeaderPresenter extends RowHeaderPresenter {

    /**
     * One value is shared by all headers from this presenter and is reloaded on each holder
     * creation.
     */
    private float unselectedAlpha;

    @Override
    public final Presenter.ViewHolder onCreateViewHolder(final ViewGroup parent) {
        unselectedAlpha = parent.getResources().getFraction(2131296256, 1, 1);
        final View view = View.inflate(parent.getContext(), 2131558459, null);
        view.setAlpha(unselectedAlpha);

        return new ViewHolder(view);
    }

    @Override
    public final void onBindViewHolder(final Presenter.ViewHolder viewHolder, final Object item) {
        // Assumes the item is a ListRow whose header is a NamedHeaderItem; anything else throws
        // ClassCastException.
        final NamedHeaderItem headerItem = (NamedHeaderItem) ((ListRow) item).getHeaderItem();

        final View rootView = viewHolder.view;
        rootView.setFocusable(true);

        final TextView headerTextView = rootView.findViewById(2131362024);
        headerTextView.setText(headerItem.customName != null ? headerItem.customName : headerItem.getName());
    }

    @Override
    public final void onUnbindViewHolder(final Presenter.ViewHolder viewHolder) {
    }

    @Override
    protected final void onSelectLevelChanged(final ViewHolder holder) {
        // Linear interpolation. With an unselectedAlpha of 0.5, select level 0 gives 0.5, level
        // 0.5 gives 0.75, and level 1 gives 1.0.
        holder.view.setAlpha(unselectedAlpha + (holder.getSelectLevel() * (1.0f - unselectedAlpha)));
    }

    public final static class NamedHeaderItem extends HeaderItem {

        /**
         * When null, binding falls back to the name passed to HeaderItem.
         */
        private String customName;

        public NamedHeaderItem(final String name) {
            super(name);
        }

        public final void setCustomName(final String customName) {
            this.customName = customName;
        }

    }

}
