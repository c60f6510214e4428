package com.mivorio.dev385961.app374169;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * An ImageView that sizes itself to its drawable's intrinsic aspect ratio. It can also cap the
 * space it uses at a fraction of one ancestor's size.
 */
public class AspectRatioImageView extends ImageView {

    /*** MEMBER VARIABLES ***/

    private final boolean fitToWidth;
    private final boolean fitToHeight;
    private final int parentId;
    private final double widthRatio;
    private final double heightRatio;

    /*** CONSTRUCTOR ***/

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // Bitmask: bit 1 fits to width and bit 2 fits to height. With both bits set, the drawable
        // is scaled to fit inside both dimensions.
        int i = a.getInt(R.styleable.AspectRatioImageView_arFit, 0);
        this.fitToWidth = (i & 1) == 1;
        this.fitToHeight = (i & 2) == 2;
        // -1 means no ancestor is searched for. The cap below also needs at least one ratio other
        // than 1.0.
        this.parentId = a.getResourceId(R.styleable.AspectRatioImageView_arParent, -1);
        this.widthRatio = a.getFloat(R.styleable.AspectRatioImageView_arWidthRatio, 1.0f);
        this.heightRatio = a.getFloat(R.styleable.AspectRatioImageView_arHeightRatio, 1.0f);
        a.recycle();
    }

    /*** OVERRIDDEN METHODS ***/

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int paddingBorders = this.getPaddingLeft() + this.getPaddingRight();
        int paddingTopBottom = this.getPaddingTop() + this.getPaddingBottom();

        // Content size left after padding. This can be zero or negative when the spec size is 0 or
        // smaller than the padding.
        double widthSizeWithPadding = MeasureSpec.getSize(widthMeasureSpec) - paddingBorders;
        double heightSizeWithPadding = MeasureSpec.getSize(heightMeasureSpec) - paddingTopBottom;

        // if a parent is specified that we want to be less than, check that it exists
        // and if so, set our width and/or height to be at most the specified ratio times the
        // parent's width and/or height
        if ((parentId != -1) && ((this.widthRatio != 1.0) || (this.heightRatio != 1.0))) {
            // Walks up the hierarchy and stops at the first view with a matching id. If no
            // ancestor matches, no cap is applied.
            View parent = (this.getParent() instanceof View) ? (View)this.getParent() : null;
            while (parent != null) {
                if (parent.getId() == parentId) {
                    ViewGroup.LayoutParams parentLayoutParams = parent.getLayoutParams();
                    if (parentLayoutParams != null) {
                        // A fixed layout size is used when set; otherwise the last measured size
                        // is used. For example, a width of 400 with widthRatio 0.5 and 20 px of
                        // padding gives a cap of 180. A cap of zero or less is ignored.
                        double parentWidth = ((parentLayoutParams.width > 0) ? parentLayoutParams.width
                                : parent.getMeasuredWidth()) * widthRatio - paddingBorders;
                        double parentHeight = ((parentLayoutParams.height > 0) ? parentLayoutParams.height
                                : parent.getMeasuredHeight()) * heightRatio - paddingTopBottom;
                        if ((parentWidth > 0) && (widthSizeWithPadding > parentWidth)) {
                            widthSizeWithPadding = parentWidth;
                        }
                        if ((parentHeight > 0) && (heightSizeWithPadding > parentHeight)) {
                            heightSizeWithPadding = parentHeight;
                        }
                    }
                    break;
                }
                parent = (parent.getParent() instanceof View) ? (View)parent.getParent() : null;
            }
        }

        Drawable drawable = this.getDrawable();
        if (drawable != null) {
            if (fitToWidth && fitToHeight) {
                // we are going to ignore the MeasureSpec constraints because we intend to resize the
                // dimensions of this ImageView to match the dimensions of the Drawable it contains

                double iw = (double)drawable.getIntrinsicWidth();
                double ih = (double)drawable.getIntrinsicHeight();
                if ((iw > 0) && (ih > 0)) {
                    // now scale iw and ih to be no bigger than the available space
                    double widthScaleFactor = widthSizeWithPadding / iw;
                    // Taking the smaller factor keeps the whole drawable inside the space. For
                    // example, a 200x100 drawable in 300x300 gives factors 1.5 and 3, so it is
                    // scaled by 1.5 to 300x150. A spec size of 0, or one smaller than the padding,
                    // gives a factor of 0, leaving only the padding.
                    double heightScaleFactor = heightSizeWithPadding / ih;
                    double scaleFactor = Math.max(0, Math.min(widthScaleFactor, heightScaleFactor));
                    iw = iw * scaleFactor;
                    ih = ih * scaleFactor;

                    // Round to the nearest pixel, add the padding back, and force the result with
                    // EXACTLY.
                    int w = (int)(iw + 0.5) + paddingBorders;
                    int h = (int)(ih + 0.5) + paddingTopBottom;
                    super.onMeasure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
                }
                else {
                    // defer to default behavior
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else if (fitToWidth) {
                // scale to width using drawable's intrinsic aspect ratio
                double iw = (double)drawable.getIntrinsicWidth();
                // getIntrinsicWidth returns -1 for drawables with no intrinsic size, so zero or
                // less falls back to default measuring.
                if (iw > 0) {
                    double ih = (double)drawable.getIntrinsicHeight();
                    double w = widthSizeWithPadding;
                    // For example, a 300 px wide content area with a 200x100 drawable gives a
                    // height of 150. The width uses the padded and possibly capped size, while the
                    // width spec itself is passed on unchanged.
                    double h = w * ih/iw;

                    int hWithPadding = (int)(h + 0.5) + paddingTopBottom;
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(hWithPadding, MeasureSpec.EXACTLY));
                }
                else {
                    // defer to default behavior
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else if (fitToHeight) {
                // scale to height using drawable's intrinsic aspect ratio
                double ih = (double)drawable.getIntrinsicHeight();
                if (ih > 0) {
                    double iw = (double)drawable.getIntrinsicWidth();
                    double h = heightSizeWithPadding;
                    double w = h * iw/ih;

                    // Same rounding as above, with the horizontal padding added back.
                    int wWithPadding = (int)(w + 0.5) + paddingBorders;
                    super.onMeasure(MeasureSpec.makeMeasureSpec(wWithPadding, MeasureSpec.EXACTLY),
                            heightMeasureSpec);
                }
                else {
                    // defer to default behavior
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else {
                // defer to default behavior
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }
        else {
            // defer to default behavior
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

}
