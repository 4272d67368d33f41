/*
 * Callback that receives one int value through onValueChanged.
 */
package xyz.dranerex.custombatterymeter;

public interface ValueListener {
    void onValueChanged(int value);
}
