package com.mivorio.dev385961.app374169;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that tints its drawable with a ColorStateList through a color filter, and reapplies
 * the tint when the drawable state changes.
 */
public class TintableImageView extends ImageView {
    private ColorStateList tintList;
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

    public TintableImageView(Context context, AttributeSet attrs){
        super(context, attrs);
        initTint(context, attrs, 0);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyleAttr){
        super(context, attrs, defStyleAttr);
        initTint(context, attrs, defStyleAttr);
    }


    private void initTint(Context context, AttributeSet attrs, int defStyle){
        if( null == context ) return;
        // A missing color resource raises NotFoundException, which is swallowed here. The view is
        // then left with no tint and no filter.
        try{
            TintTypedArray a = TintTypedArray.obtainStyledAttributes(context,
                    attrs, R.styleable.TintableImageView, defStyle, 0);

            // The tint may name a color resource or hold an inline color. A resource ID is
            // resolved through AppCompatResources; otherwise the inline value is read.
            int tintColorID = a.getResourceId(R.styleable.TintableImageView_tivTint, 0);
            if(tintColorID != 0)
                tintList = AppCompatResources.getColorStateList(context, tintColorID);
            else
                tintList = a.getColorStateList(R.styleable.TintableImageView_tivTint);

            a.recycle();
            applyTint();
        } catch(Resources.NotFoundException x) {}
        // No need to apply tint, returning
    }

    /**
     * Applies the color tint.
     */
    private void applyTint(){
        // Use the tint color for the current drawable state.
        if(tintList != null)
            setColorFilter(
                    tintList.getColorForState(getDrawableState(), 0), tintMode);
    }

    /**
     * Sets the tint to be used by the Image View.
     * @param tint The new tint.
     */
    public final void setTint(ColorStateList tint, PorterDuff.Mode tintMode) {
        tintList = tint;
        this.tintMode = tintMode;

        // A null tint clears the filter instead of leaving the previous color in place.
        if (tintList != null) {
            super.setColorFilter(
                    tintList.getColorForState(getDrawableState(), 0), tintMode);
            invalidate();
        } else {
            super.clearColorFilter();
        }
    }

    /**
     * Only a stateful list can give a different color for a new state, so a plain color is not
     * applied again.
     */
    @Override protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Drawable state has changed, we need to update our tint.
        if(tintList != null && tintList.isStateful())
            applyTint();
    }
}
