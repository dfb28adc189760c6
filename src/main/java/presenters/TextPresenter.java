/*
 * Shows plain strings as fixed-size, centred text tiles whose background follows the shared
 * palette for selected and unselected states. The view is built in code, with its size taken from
 * two dimension resources. Binding only sets the text, so every item must be a String.
 */
package presenters;

import android.content.res.Resources;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

public final class TextPresenter extends BaseFragmentPresenter {

    public TextPresenter(final Fragment fragment) {
        super(fragment);
    }

    @Override
    public final ViewHolder onCreateViewHolder(final ViewGroup parent) {
        final TextView textView = new AppCompatTextView(parent.getContext()) {
            @Override
            public void setSelected(final boolean selected) {
                // Repaints on every selection change, before the base class handles the new state.
                setBackgroundColor(getBackgroundColor(selected));
                super.setSelected(selected);
            }
        };
        final Resources res = parent.getResources();
        final int width = res.getDimensionPixelSize(2131165555);
        final int height = res.getDimensionPixelSize(2131165554);
        textView.setLayoutParams(new ViewGroup.LayoutParams(width, height));
        textView.setFocusable(true);
        textView.setFocusableInTouchMode(true);
        textView.setTextColor(ContextCompat.getColor(getHostActivity(), 2131099706));
        textView.setGravity(Gravity.CENTER);

        // Starts the tile in the unselected colour, since setSelected may not be called before the
        // tile is first drawn.
        textView.setBackgroundColor(getBackgroundColor(false));

        return new ViewHolder(textView);
    }

    @Override
    public final void onBindViewHolder(final ViewHolder viewHolder, final Object item) {
        final TextView textView = (TextView) viewHolder.view;
        // A non-String item throws ClassCastException; a null item sets null text, which a
        // TextView shows as empty.
        final String text = (String) item;
        textView.setText(text);
    }

    @Override
    public final void onUnbindViewHolder(final ViewHolder viewHolder) {
    }

}
