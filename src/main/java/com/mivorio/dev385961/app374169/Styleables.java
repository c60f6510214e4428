package com.mivorio.dev385961.app374169;

/**
 * The attribute sets of the app's custom views, each sorted by attribute id as
 * obtainStyledAttributes requires; the views read them by index.
 */
final class Styleables {
    private Styleables() {
    }

    static final class Styleable {
        /** fit, height ratio, parent, width ratio */
        static final int[] AspectRatioImageView = {R.attr.arFit, R.attr.arHeightRatio, R.attr.arParent, R.attr.arWidthRatio};
        static final int[] SlidingPanel = {R.attr.panelDuration};
        static final int[] TintableImageView = {R.attr.tivTint};
    }
}
