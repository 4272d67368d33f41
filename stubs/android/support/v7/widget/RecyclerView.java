// Stand-in for the support library's RecyclerView (not served by any registry): the framework's
// ListView, which the framework's preference fragment fills.
package android.support.v7.widget;

import android.content.Context;
import android.widget.ListView;

public class RecyclerView extends ListView {
    private LayoutManager layoutManager;

    /**
     * setAutoMeasureEnabled(true) makes the list measure its whole content, so that it sits inside
     * an outer scrolling parent.
     */
    public static class LayoutManager {
        boolean autoMeasure;

        public void setAutoMeasureEnabled(boolean enabled) {
            autoMeasure = enabled;
        }
    }

    public RecyclerView(Context context) {
        super(context);
    }

    public void setLayoutManager(LayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (layoutManager != null && layoutManager.autoMeasure) {
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
