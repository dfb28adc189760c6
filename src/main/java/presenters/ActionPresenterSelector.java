/*
 * Supplies Leanback with one presenter for every action item, whatever the item is.
 * ActionPresenter inflates one layout per action, and ActionViewHolder caches its icon, label and
 * container views. Binding copies the Action's icon and first label into those views and sets a
 * content description on the container. Clicks go to the container view rather than the root.
 * Unbinding clears the icon, label and description so recycled views carry no old data.
 */
package presenters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.leanback.widget.Action;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.PresenterSelector;

public final class ActionPresenterSelector extends PresenterSelector {

    /**
     * One shared instance is returned for any item, so every action uses a single view type.
     */
    private final Presenter presenter = new ActionPresenter();

    /**
     * getPresenters needs this array form; it holds the same instance that getPresenter returns.
     */
    private final Presenter[] presenters = {presenter};

    @Override
    public final Presenter getPresenter(final Object item) {
        return presenter;
    }

    @Override
    public final Presenter[] getPresenters() {
        return presenters;
    }

    final static class ActionViewHolder extends Presenter.ViewHolder {

        final ImageView iconView;
        final TextView labelView;

        final View containerView;

        public ActionViewHolder(final View view) {
            super(view);
            // Views are looked up once at creation so binding avoids repeated findViewById calls.
            // labelView is null-checked on every use, so a layout without it is tolerated.
            // iconView and containerView are dereferenced unconditionally and must be present.
            iconView = view.findViewById(2131362028);
            labelView = view.findViewById(2131362059);
            containerView = view.findViewById(2131361898);
        }

    }

    final static class ActionPresenter extends Presenter {

        private final int layoutResId = 2131558469;

        @Override
        public final void onBindViewHolder(final ViewHolder holder, final Object item) {
            // Both casts assume the item is an Action and the holder came from onCreateViewHolder;
            // anything else throws ClassCastException.
            final Action action = (Action) item;
            final ActionViewHolder actionViewHolder = (ActionViewHolder) holder;

            actionViewHolder.iconView.setImageDrawable(action.getIcon());

            if (actionViewHolder.labelView != null) {
                actionViewHolder.labelView.setText(action.getLabel1());
            }

            // Falls back to label1 when label2 is null or empty. With label1 "Play", a label2 of
            // "" gives "Play", while a label2 of "Resume" gives "Resume".
            final CharSequence description;
            if (TextUtils.isEmpty(action.getLabel2())) {
                description = action.getLabel1();
            } else {
                description = action.getLabel2();
            }
            final View container = actionViewHolder.containerView;
            // The description is updated and announced only when it changes, so rebinding with the
            // same text raises no new accessibility focus event.
            if (!TextUtils.equals(container.getContentDescription(), description)) {
                container.setContentDescription(description);
                container.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED);
            }
        }

        @Override
        public final ViewHolder onCreateViewHolder(final ViewGroup parent) {
            final Context context = parent.getContext();
            final LayoutInflater inflater = LayoutInflater.from(context);
            final View view = inflater.inflate(layoutResId, parent, false);

            return new ActionViewHolder(view);
        }

        @Override
        public final void onUnbindViewHolder(final ViewHolder holder) {
            final ActionViewHolder actionViewHolder = (ActionViewHolder) holder;
            actionViewHolder.iconView.setImageDrawable(null);

            if (actionViewHolder.labelView != null) {
                actionViewHolder.labelView.setText(null);
            }
            actionViewHolder.containerView.setContentDescription(null);
        }

        @Override
        public final void setOnClickListener(final ViewHolder holder, final View.OnClickListener listener) {
            final ActionViewHolder actionViewHolder = (ActionViewHolder) holder;
            // The listener goes on the container, so taps on the root outside the container do not
            // fire it.
            actionViewHolder.containerView.setOnClickListener(listener);
        }

    }

}
