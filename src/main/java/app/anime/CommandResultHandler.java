/*
 * Adapts a command listener to a ResultCallback. On every result it casts the command argument at
 * index 1 to a WorkList and forwards it with the result, without checking for success.
 */
package app.anime;

import com.ixvano.android.danimestb.command.Command;

final class CommandResultHandler implements Command.CommandListener {

    final SearchItemBase.ResultCallback listener;

    CommandResultHandler(SearchItemBase.ResultCallback listener) {
        this.listener = listener;
    }

    @Override
    public void onResult(Command.CommandResult result) {
        WorkList conts = (WorkList) result.arg(1);
        listener.onResult(result, conts);
    }

}
