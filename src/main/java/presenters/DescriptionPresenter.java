/*
 * Writes a TitleDetail's name into the details description title. Two seconds later, a
 * MarqueeStarter posted to the main looper selects the title view, which a TextView needs before
 * it can start a marquee.
 */
package presenters;

import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import androidx.leanback.widget.AbstractDetailsDescriptionPresenter;

import app.model.TitleDetail;

public final class DescriptionPresenter extends AbstractDetailsDescriptionPresenter {

    @Override
    protected final void onBindDescription(final ViewHolder vh, final Object item) {
        final TitleDetail titleDetail = (TitleDetail) item;

        // A null item leaves the existing title text untouched and schedules nothing.
        if (titleDetail != null) {
            vh.getTitle().setText(titleDetail.titleName);

            final TextView titleView = vh.getTitle();
            new Handler(Looper.getMainLooper()).postDelayed(new MarqueeStarter(titleView), 2_000);
        }
    }

}
