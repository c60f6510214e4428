/*
 * Adds nothing to ViewPager beyond its two constructors; the one taking an AttributeSet lets the
 * pager be inflated from a layout file.
 */
package com.mivorio.dev385961.app374169;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/** The pager of the photo viewer, one photo a page. */
public class PhotoViewPager extends ViewPager {
    public PhotoViewPager(Context context) {
        super(context);
    }

    public PhotoViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
