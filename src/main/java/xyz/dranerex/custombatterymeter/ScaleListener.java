/*
 * Callback that receives a new meter scale as a fraction, where 1.0 means 100.
 */
package xyz.dranerex.custombatterymeter;

public interface ScaleListener {
    void onScaleChanged(float value);
}
