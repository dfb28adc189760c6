/*
 * A MediaCardView built with a fixed style. On every selection change it asks its PosterPresenter
 * to recolour it before the base class records the new state.
 */
package presenters;

import android.content.Context;
import android.view.ContextThemeWrapper;

import views.MediaCardView;

final class SelectableCardView extends MediaCardView {

    final PosterPresenter presenter;

    SelectableCardView(final PosterPresenter presenter, final Context context) {
        super(new ContextThemeWrapper(context, 2131755175));
        this.presenter = presenter;
    }

    @Override
    public final void setSelected(final boolean selected) {
        presenter.applyBackground(this, selected);
        super.setSelected(selected);
    }

}
