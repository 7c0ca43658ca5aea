package com.ixlerel.dev364091.app614400;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * The galleries' pager. The galleries clear its active item whenever another page is selected.
 */
public class PhotoViewPager extends ViewPager {

    /** The item of the current page that is being worked with, if any. */
    View activeItem;

    /**
     * Both constructors are needed. The one taking attributes is used when the pager is inflated
     * from a layout.
     */
    public PhotoViewPager(Context context) {
        super(context);
    }

    public PhotoViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
