/*
 * A ViewPager subclass whose two constructors pass straight to the parent, one for creation in
 * code and one for XML inflation.
 */
package com.calterix.ringtonemanagerlite.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

/**
 * The intro's pager. Swipes move between pages as in any ViewPager.
 */
public class MyViewPager extends ViewPager {

    public MyViewPager(Context context) {
        super(context);
    }

    public MyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
