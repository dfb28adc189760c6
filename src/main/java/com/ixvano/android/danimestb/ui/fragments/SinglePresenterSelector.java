/*
 * PresenterSelector that hands out a new HeaderPresenter for any item, ignoring the item's type.
 */
package com.ixvano.android.danimestb.ui.fragments;

import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.PresenterSelector;

import presenters.HeaderPresenter;

/** どの項目にも同じ種類のPresenterを返すPresenterSelector */
final class SinglePresenterSelector extends PresenterSelector {
    @Override
    public final Presenter getPresenter(final Object item) {
        return new HeaderPresenter();
    }
}
