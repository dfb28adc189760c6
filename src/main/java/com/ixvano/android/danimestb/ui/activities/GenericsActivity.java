/*
 * Generic host whose layout and fragment both come from the launching intent. "layout_res_id"
 * picks the layout, with a default when it is absent. "fragment" names the fragment class, which
 * receives a copy of all intent extras as its arguments. The same layout id selects the tracking
 * label. "transition_top", true by default, selects a fixed pair of transition animations.
 */
package com.ixvano.android.danimestb.ui.activities;

import android.content.Intent;
import android.os.Bundle;

import app.base.BaseFragmentActivity;
import app.text.Labeled;
import app.tracking.ScreenTracker;

/**
 * 汎用的なフラグメントの表示に使うActivity。
 * フラグメントのクラスはintentからフラグメントクラス名を取り出して指定し、直下にリプレースする。
 */
public class GenericsActivity extends BaseFragmentActivity implements Labeled {
    @Override
    public final String getLabel() {
        // Layout ids come in pairs that share one label; the default layout and any unlisted id
        // give a null label.
        final int layout = getIntent().getIntExtra("layout_res_id", 2131558440);
        switch (layout) {
        case 2131558441:
        case 2131558442:
            return "Info";
        case 2131558435:
        case 2131558436:
            return "SubLogin_Cancel";
        case 2131558438:
        case 2131558439:
            return "QA";
        case 2131558430:
        case 2131558431:
            return "SubLogin_Parental";
        default:
            return null;
        }
    }

    @Override
    protected final int[] getTransitionAnimations() {
        // An absent extra counts as true, so a caller must pass false explicitly to get the base
        // class's animations.
        if(getIntent().getBooleanExtra("transition_top", true)) {
            return new int[]{2130772000, 2130771995};
        }
        return super.getTransitionAnimations();
    }

    @Override
    protected final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Intent intent = getIntent();
        final int layout = intent.getIntExtra("layout_res_id", 2131558440);
        setContentView(layout);
        // Only on first creation: after recreation the fragment manager restores the existing
        // fragment, so replacing it again would throw away the restored state.
        if (savedInstanceState == null) {
            final Bundle extras = new Bundle();
            // getExtras is null when the intent carries no extras, and the fragment then gets an
            // empty Bundle.
            if (intent.getExtras() != null) {
                extras.putAll(intent.getExtras());
            }
            final String fragmentClass = intent.getStringExtra("fragment");
            // Without a class name, only the layout is shown and no fragment is added.
            if (fragmentClass != null) {
                replaceFragment(fragmentClass, "generics", extras);
            }
        }
    }

    @Override
    protected final void onResume() {
        super.onResume();
        ScreenTracker.trackScreen(this); // スクリーンの計測
    }
}
