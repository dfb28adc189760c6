/*
 * A Runnable that marks its TextView as selected; DescriptionPresenter posts it after a delay to
 * start the title's marquee.
 */
package presenters;

import android.widget.TextView;

final class MarqueeStarter implements Runnable {

    final TextView titleView;

    MarqueeStarter(final TextView titleView) {
        this.titleView = titleView;
    }

    @Override
    public final void run() {
        titleView.setSelected(true);
    }

}
