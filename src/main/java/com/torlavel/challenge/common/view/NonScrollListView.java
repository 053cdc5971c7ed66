/*
 * A ListView measured tall enough to lay out every row, so that it does not scroll itself.
 */
package com.torlavel.challenge.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class NonScrollListView extends ListView {
    public NonScrollListView(Context context) {
        super(context);
    }

    public NonScrollListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NonScrollListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // Stop scroll in listview
    int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        // Measure at full height so all items are displayed
    super.onMeasure(widthMeasureSpec, expandSpec);
    // Writes the full measured height into the layout params, which must already exist, as they do
    // once the view has a parent.
    android.view.ViewGroup.LayoutParams params = getLayoutParams();
    params.height = getMeasuredHeight();
    }
}
