/*
 * Supplies an item-selection listener for leanback rows whose callback ignores every selection, so
 * selecting an item in a row triggers no action here.
 */
package com.ixvano.android.danimestb.ui.fragments;

import androidx.leanback.widget.OnItemViewSelectedListener;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;

/** A nop item selected listener. */
final class ItemSelectedListener implements OnItemViewSelectedListener {
  @Override
  public void onItemSelected(
      Presenter.ViewHolder itemViewHolder,
      Object item,
      RowPresenter.ViewHolder rowViewHolder,
      Row row) {}
}
