/*
 * Leanback guided step listing the choices for one playback setting: video quality when stepType
 * is 1, otherwise seek step levels. The first action is an info-only header, and the others form
 * one check set with the current value checked. A click stores the id, writes it into the parent
 * settings fragment's quality, fastForward or rewind field, as chosen by
 * SeekSteps.getLevelAt(stepType), refreshes that row's description there, and pops the back stack.
 * The parent is only updated when setListener was called beforehand; onDestroy drops the listener.
 */
package com.ixvano.android.danimestb.ui.fragments;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.leanback.app.GuidedStepSupportFragment;
import androidx.leanback.transition.FadeAndShortSlide;
import androidx.leanback.widget.GuidedAction;
import androidx.leanback.widget.GuidedActionsStylist;

import app.player.SeekSteps;
import app.player.VideoQuality;
import app.text.Labeled;
import app.util.ArrayHelper;
import app.tracking.ScreenTracker;
import settings.ActionIdResolver;

import com.ixvano.android.danimestb.R;

import java.util.List;

public final class PlaySettingStepFragment extends GuidedStepSupportFragment implements Labeled {
    /**
     * Held as the base interface and cast to the settings panel's listener on click; null until
     * setListener and again after onDestroy.
     */
    private ActionSelectionListener listener;
    /**
     * Id of the checked choice, a quality rank or a normalized seek level; it is overwritten on
     * click.
     */
    private int selectedOption;
    private final int stepType;
    private String description;

    interface ActionSelectionListener {
    }

    /**
     * The settings panel's listener for the values picked here.
     */
    interface PlaySettingListener extends ActionSelectionListener {
        void selectQuality(int quality);

        void selectFastForward(int stepLevel);

        void selectRewind(int stepLevel);
    }

    PlaySettingStepFragment(int type, int currentStepValue) {
        this.stepType = type;
        this.selectedOption = currentStepValue;
    }

    PlaySettingStepFragment(int type, int currentStepValue, String description) {
        this(type, currentStepValue);
        this.description = description;
    }

    /**
     * The id is read back on click. checkSetId 10 groups all choices so only one is checked. Only
     * the checked choice is focusable at first, so focus lands on the current value.
     */
    private GuidedAction createChoiceAction(int id, String title, boolean checked) {
        return ((GuidedAction.Builder) ((GuidedAction.Builder) ((GuidedAction.Builder) new GuidedAction.Builder(getActivity())
                .id((long) id)
                .title(title)
                .checked(checked)
                .enabled(true))
                .focusable(checked))
                .checkSetId(10))
                .build();
    }

    /**
     * Header row with id 0; it cannot be focused or picked.
     */
    private GuidedAction createInfoAction(String title, String description) {
        return ((GuidedAction.Builder) ((GuidedAction.Builder) new GuidedAction.Builder(getActivity())
                .id(0)
                .title(title)
                .description(description)
                .focusable(false))
                .infoOnly(true))
                .build();
    }

    @Override
    public String getLabel() {
        // getLevelAt maps stepType to 0, 1 or 2 (quality, fast forward, rewind); any other result
        // gives no label.
        switch (SeekSteps.getLevelAt(this.stepType)) {
            case 0:
                return "PlaySetting_Quality";
            case 1:
                return "PlaySetting_FF";
            case 2:
                return "PlaySetting_RF";
            default:
                return null;
        }
    }

    public void setListener(PlaybackOverlayFragment.PlaySettingFragment.PlaySettingListener playSettingListener) {
        this.listener = playSettingListener;
    }

    @Override
    public void onCreateActions(@NonNull List<GuidedAction> list, Bundle bundle) {
        if (this.stepType == 1) {
            list.add(createInfoAction(getString(2131689691), this.description));
            // Choices are listed from highest to lowest, each with its rank as id; the one whose
            // rank equals selectedOption is checked.
            for (VideoQuality videoQuality : new VideoQuality[]{VideoQuality.HIGHEST, VideoQuality.HIGH, VideoQuality.MIDDLE, VideoQuality.LOW, VideoQuality.LOWEST}) {
                list.add(createChoiceAction(videoQuality.getRank(), getString(videoQuality.getLabelResId()), videoQuality.getRank() == this.selectedOption));
            }
            return;
        }
        list.add(createInfoAction(ActionIdResolver.titleFor(this.stepType), ""));
        // Each choice id is the normalized level, so selectedOption is compared with the
        // normalized value, not the raw level.
        for (int level : SeekSteps.copyLevels(4)) {
            list.add(createChoiceAction(SeekSteps.normalizeLevel(level), SeekSteps.getStepLabel(level)
            , SeekSteps.normalizeLevel(level) == this.selectedOption));
        }
    }

    @Override
    public GuidedActionsStylist onCreateActionsStylist() {
        return new GuidedActionsStylist() {
            @Override
            public void onBindViewHolder(GuidedActionsStylist.ViewHolder holder, GuidedAction action) {
                // After every row bind, the fragment's root view is asked to take focus.
                super.onBindViewHolder(holder, action);
                View v = PlaySettingStepFragment.this.getView();
                if (v != null) {
                    v.requestFocus();
                }
            }
        };
    }

    @Override
    public void onDestroy() {
        // Clearing the listener means a click arriving after destruction cannot write into the
        // parent settings fragment.
        this.listener = null;
        super.onDestroy();
    }

    @Override
    public void onGuidedActionClicked(GuidedAction guidedAction) {
        if (this.listener != null) {
            int id = (int) guidedAction.getId();
            this.selectedOption = id;
           
            // The cast holds only if setListener was given the settings panel's listener type.
            PlaybackOverlayFragment.PlaySettingFragment.PlaySettingListener listener = (PlaybackOverlayFragment.PlaySettingFragment.PlaySettingListener) 
                        this.listener;
            int i = this.stepType;
            int index = SeekSteps.getLevelAt(i);
            PlaybackOverlayFragment.PlaySettingFragment settingsFragment = listener.settingsFragment;
            if (index == 0) {
                settingsFragment.quality = id;
                // Quality ids are ranks, and rank minus one indexes VideoQuality.values(): id 1
                // reads values()[0]. An out-of-range index gives null, and the label falls back to
                // HIGHEST.
                VideoQuality quality = (VideoQuality) ArrayHelper.getOrNull(VideoQuality.values(), settingsFragment.quality - 1);
                String qualityLabel = (quality == null ? VideoQuality.HIGHEST : quality).toString();
                // positionOf(stepType) finds the parent's row for this setting, whose description
                // is then replaced with the new label.
                GuidedAction qualityAction = (GuidedAction) settingsFragment.getActions().get(ActionIdResolver.positionOf(i));
                qualityAction.setDescription(qualityLabel);
            } else if (index == 1) {
                settingsFragment.fastForward = id;
                // The stored id is mapped back to its level to get the display label.
                String fastForwardLabel = SeekSteps.getStepLabel(SeekSteps.findLevel(settingsFragment.fastForward));
                GuidedAction fastForwardAction = (GuidedAction) settingsFragment.getActions().get(ActionIdResolver.positionOf(i));
                fastForwardAction.setDescription(fastForwardLabel);
            } else if (index == 2) {
                settingsFragment.rewind = id;
                String rewindLabel = SeekSteps.getStepLabel(SeekSteps.findLevel(settingsFragment.rewind));
                GuidedAction rewindAction = (GuidedAction) settingsFragment.getActions().get(ActionIdResolver.positionOf(i));
                rewindAction.setDescription(rewindLabel);
            }
           
        }
        // Runs whether or not a listener was set, so a click always closes this step.
        getParentFragmentManager().popBackStack();
    }

    @Override
    public void onGuidedActionFocused(GuidedAction guidedAction) {
        // Row 0 is the header. Its description is made opaque, recoloured and given the title's
        // size; getTextSize returns pixels and unit 0 is COMPLEX_UNIT_PX, so the size is copied
        // exactly.
        if (getActionItemView(0) != null && getContext() != null) {
            TextView title = (TextView) getActionItemView(0).findViewById(R.id.guidedactions_item_title);
            TextView description = (TextView) getActionItemView(0).findViewById(R.id.guidedactions_item_description);
            description.setAlpha(1.0f);
            description.setTextColor(ContextCompat.getColor(getContext(), 2131099731));
            description.setTextSize(0, title.getTextSize());
        }
        // From index 1 on, every choice row becomes focusable, undoing the
        // focusable-only-if-checked setting from createChoiceAction once any action has focus.
        for (int i = 1; i < getActions().size(); i++) {
            if (getActionItemView(i) != null) {
                getActionItemView(i).setFocusable(true);
            }
        }
    }

    @Override
    @SuppressLint("RestrictedApi")
    protected void onProvideFragmentTransitions() {
        super.onProvideFragmentTransitions();
        // Entering and leaving both use the same fade with a short slide from the end edge.
        setEnterTransition(new FadeAndShortSlide(Gravity.END));
        setExitTransition(new FadeAndShortSlide(Gravity.END));
    }

    @Override
    public int onProvideTheme() {
        return 2131755173;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reported on every resume, not only on first creation.
        ScreenTracker.trackScreen(this);
    }
}
