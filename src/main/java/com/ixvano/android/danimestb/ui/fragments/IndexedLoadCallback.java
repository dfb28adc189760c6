/*
 * On a successful command result, reads an Integer status from argument slot 2 and passes it, with
 * the overview row and detail, to updateMylistAction; failures change nothing.
 */
package com.ixvano.android.danimestb.ui.fragments;

import com.ixvano.android.danimestb.command.Command;

final class IndexedLoadCallback implements Command.CommandListener {
    final TitleDetailFragment fragment;

    IndexedLoadCallback(final TitleDetailFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onResult(final Command.CommandResult result) {
        if (result.isSuccess()) {
            final Integer status = (Integer) result.arg(2);
            fragment.updateMylistAction(fragment.overviewRow, fragment.detail, status);
        }
    }
}
