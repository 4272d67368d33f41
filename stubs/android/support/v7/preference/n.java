// Stand-in for the support library's preference click listener (not served by any registry).
package android.support.v7.preference;

public interface n {
    boolean a(Preference preference);
}
