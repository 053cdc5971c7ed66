package com.torlavel.challenge.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * The programs list: a ListView (one program per full-width row, top to bottom) whose item margin
 * is blank space between the rows.
 */
public class TwoWayView extends ListView {

    public TwoWayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // No divider is drawn; the divider height alone spaces the rows.
        setDivider(null);
    }

    public int getItemMargin() {
        return getDividerHeight();
    }

    public void setItemMargin(int itemMargin) {
        setDividerHeight(itemMargin);
    }
}
