// Stand-in for the IMA SDK (not served by any registry): a companion ad slot, holding its container,
// size and click listeners; the stand-in shows no companion ads in it.
package com.google.ads.interactivemedia.v3.api;

import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public final class CompanionAdSlot {
    private ViewGroup container;
    private int width;
    private int height;
    private final List<ClickListener> clickListeners = new ArrayList<>();

    CompanionAdSlot() {
    }

    public void setContainer(ViewGroup container) {
        this.container = container;
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void addClickListener(ClickListener listener) {
        clickListeners.add(listener);
    }

    public interface ClickListener {
        void onCompanionAdClick();
    }
}
