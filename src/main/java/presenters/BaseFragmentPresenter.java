/*
 * Base for presenters tied to a fragment. It gives subclasses the host activity and resources,
 * plus a two-colour background palette for selected and unselected states.
 */
package presenters;

import android.content.res.Resources;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.leanback.widget.Presenter;

public abstract class BaseFragmentPresenter extends Presenter {

    /**
     * Both colours are static, so every subclass instance shares them. Each constructor reloads
     * both from the host activity, and the most recent load wins.
     */
    private static int selectedColor;

    private final Fragment fragment;

    private static int defaultColor;

    /**
     * The fragment must be attached here, because getActivity() supplies the context that
     * ContextCompat.getColor reads from.
     */
    public BaseFragmentPresenter(final Fragment fragment) {
        this.fragment = fragment;
        defaultColor = ContextCompat.getColor(getHostActivity(), 2131099704);
        selectedColor = ContextCompat.getColor(getHostActivity(), 2131099810);
    }

    protected static int getBackgroundColor(final boolean isSelected) {
        return isSelected ? selectedColor : defaultColor;
    }

    protected final FragmentActivity getHostActivity() {
        return fragment.getActivity();
    }

    protected final Resources getHostResources() {
        return fragment.getResources();
    }

    public interface Identifiable {
        int getId();
    }

}
