// Stand-in for the support library's list layout manager (not served by any registry): c(true)
// makes the list measure its whole content, so that it sits inside an outer scrolling parent.
package android.support.v7.widget;

public class er {
    boolean measuresWholeContent;

    public void c(boolean enabled) {
        measuresWholeContent = enabled;
    }
}
