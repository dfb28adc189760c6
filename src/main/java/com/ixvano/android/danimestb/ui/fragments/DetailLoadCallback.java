/*
 * Takes the related-contents result that RowsLoadCallback requests and, on success, hands the
 * RelatedCategories in argument slot 1 to TitleDetailFragment.addSeriesRows; a failed result is
 * dropped without feedback.
 */
package com.ixvano.android.danimestb.ui.fragments;

import com.ixvano.android.danimestb.command.Command;

import app.model.RelatedCategories;

final class DetailLoadCallback implements Command.CommandListener {
    final TitleDetailFragment fragment;

    DetailLoadCallback(final TitleDetailFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onResult(final Command.CommandResult result) {
        if (result.isSuccess()) {
            final RelatedCategories categories = (RelatedCategories) result.arg(1);
            TitleDetailFragment.addSeriesRows(fragment, categories);
        }
    }
}
