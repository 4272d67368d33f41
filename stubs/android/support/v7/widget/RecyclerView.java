// Stand-in for the support library's RecyclerView (not served by any registry): the framework's
// ListView, which the framework's preference fragment fills.
package android.support.v7.widget;

import android.content.Context;
import android.widget.ListView;

public class RecyclerView extends ListView {
    private er layoutManager;

    public RecyclerView(Context context) {
        super(context);
    }

    public void setLayoutManager(er layoutManager) {
        this.layoutManager = layoutManager;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (layoutManager != null && layoutManager.measuresWholeContent) {
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
