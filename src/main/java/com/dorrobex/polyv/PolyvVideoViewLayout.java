/*
 * A RelativeLayout with only the two standard constructors, so it can be created in code or from
 * XML.
 */
package com.dorrobex.polyv;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class PolyvVideoViewLayout extends RelativeLayout {

    public PolyvVideoViewLayout(Context context) {
        super(context);
    }

    public PolyvVideoViewLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

}
