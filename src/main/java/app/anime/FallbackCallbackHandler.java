/*
 * Adapts a command listener to a ResultCallback. On success it forwards the WorkList at argument
 * index 1. On failure it forwards a new empty WorkList, so callbacks get a list to iterate either
 * way.
 */
package app.anime;

import com.ixvano.android.danimestb.command.Command;

final class FallbackCallbackHandler implements Command.CommandListener {

    final SearchItemBase.ResultCallback listener;

    FallbackCallbackHandler(SearchItemBase.ResultCallback listener) {
        this.listener = listener;
    }

    @Override
    public void onResult(Command.CommandResult result) {
        WorkList conts;
        if (result.isSuccess()) {
            conts = (WorkList) result.arg(1);
        } else {
            conts = new WorkList();
        }
        listener.onResult(result, conts);
    }

}
