/*
 * A list row presenter that runs the standard bind and then moves the row's grid selection to the
 * fixed position given at construction. Every row it binds therefore selects the same index.
 */
package presenters;

import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.RowPresenter;

public final class SelectedRowPresenter extends ListRowPresenter {

    private final int position;

    public SelectedRowPresenter(final int position) {
        super();
        this.position = position;
    }

    @Override
    protected final void onBindRowViewHolder(final RowPresenter.ViewHolder vh, final Object item) {
        super.onBindRowViewHolder(vh, item);
        ((ListRowPresenter.ViewHolder) vh).getGridView().setSelectedPosition(position);
    }

}
