package com.mivorio.dev385961.app374169;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

/**
 * A panel docked to the bottom that slides in from below and slides and fades out. Showing it
 * replaces its layout params with RelativeLayout ones, so its parent has to be a RelativeLayout.
 */
public class SlidingPanel extends LinearLayout {
    /**
     * The duration, in milliseconds, of the sliding animation used when
     * the panel is shown or hidden.
     */
    private int duration = 300;

    /**
     * Toggles whether the panel is shown or not.
     */
    private boolean shown = false;

    /**
     * A fade animation played together with the slide while the panel is hidden.
     */
    private Animation fadeAnimation = null;
    /**
     * A translate animation doesn't move the view itself. The panel is therefore only set GONE
     * once the hide animation ends, because setting it earlier would hide it before the slide
     * could be seen. A panel shown again meanwhile stays visible.
     */
    Animation.AnimationListener hideListener = new Animation.AnimationListener() {
        public final void onAnimationStart(Animation animation) {}
        public final void onAnimationRepeat(Animation animation) {}

        public final void onAnimationEnd(Animation animation){
            if (!shown) {
                setVisibility(GONE);
            }
        }
    };

    public SlidingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
        // The duration comes from the panelDuration attribute and falls back to 300
        // ms when that attribute is not set.
        duration = a.getInt(R.styleable.SlidingPanel_panelDuration, 300);

        a.recycle();
        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
    }

    /**
     * Shows or hides this sliding panel.
     * Animates the panel sliding up/down unless specified otherwise.
     * @param showPanel If true, shows the panel; if false, hides it.
     * @param animate If true, will animate the panel sliding up/down;
     *                otherwise the panel will just disappear/show.
     */
    public final void setPanelShown(boolean showPanel, boolean animate) {
        // A call asking for the current state is ignored, so no animation restarts.
        if(showPanel == shown)
            return;

        // Check if the panel is currently visible on screen.
        boolean bShow = getLocalVisibleRect(new Rect());

        TranslateAnimation defaultAnimation = null;
        AnimationSet animationSet = new AnimationSet(true);

        // The flag changes before any animation starts, so a call made while a hide animation is
        // running is compared with the new state.
        shown = showPanel;

        if(shown){
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            setLayoutParams(params);
            setVisibility(View.VISIBLE);
            if(animate){
                // The panel starts one panel height below where it rests. A 120 px panel slides
                // from y=+120 to 0. If it has never been laid out, its height is 0 and it simply
                // appears.
                defaultAnimation = new TranslateAnimation(
                        Animation.ABSOLUTE, 0,
                        Animation.ABSOLUTE, 0,
                        Animation.ABSOLUTE, getHeight(),
                        Animation.ABSOLUTE, 0);
            }
        }
        else{
            // The panel is set GONE at once when there is no animation or when it isn't on screen,
            // since there is nothing to watch.
            if(!animate || !bShow){
                setVisibility(View.GONE);
            }
            else {
                defaultAnimation = new TranslateAnimation(
                        Animation.ABSOLUTE, 0,
                        Animation.ABSOLUTE, 0,
                        Animation.ABSOLUTE, 0,
                        Animation.ABSOLUTE, getHeight());
                defaultAnimation.setAnimationListener(hideListener);

                // Add a fading animation.
                animationSet.addAnimation(fadeAnimation);
            }
        }

        // defaultAnimation stays null on the immediate paths above, so nothing starts there. The
        // fade added for hiding only runs through this block.
        if(animate && defaultAnimation != null){
            animationSet.addAnimation(defaultAnimation);
            // The set's duration and interpolator are applied to its children as well, including
            // the loaded fade.
            animationSet.setDuration(duration);
            animationSet.setInterpolator(new AccelerateInterpolator(1.0f));
            startAnimation(animationSet);
        }
    }

    static class SavedState extends BaseSavedState {
        int value;

        private SavedState(Parcel in) {
            super(in);
            value = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(value);
        }

        //required field that makes Parcelables from a Parcel
        public static final Parcelable.Creator<SavedState> CREATOR =
                new Parcelable.Creator<SavedState>() {
                    public SavedState createFromParcel(Parcel in) {
                        return new SavedState(in);
                    }
                    public SavedState[] newArray(int size) {
                        return new SavedState[size];
                    }
                };
    }
}
