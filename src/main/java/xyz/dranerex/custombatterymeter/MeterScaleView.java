/*
 * Scale picker that keeps a numeric text field and a 0–150 seek bar in step and stores the result
 * as progress divided by 100 under a preference key. Text edits move the seek bar, and the seek
 * bar's progress callback does the work: it updates the text unless the edit came from there,
 * notifies the listener and saves. setSharedPreferences must be called before setKey, which reads
 * the saved scale.
 */
package xyz.dranerex.custombatterymeter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

public class MeterScaleView extends LinearLayout implements TextWatcher, SeekBar.OnSeekBarChangeListener {

    private Context context;
    private TextView progressText;
    private SeekBar scaleSeek;
    /**
     * Current scale as progress/100, so progress 125 gives 1.25; it starts at 1.
     */
    private float scale = 1f;
    /**
     * Set when a text edit moves the seek bar, so onProgressChanged does not rewrite the text
     * being typed.
     */
    private boolean fromText;

    private ScaleListener listener;

    private String key;
    private SharedPreferences preferences;

    public MeterScaleView(Context context) {
        super(context);
        initViews(context);
    }

    public MeterScaleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public MeterScaleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context);
    }

    private void initViews(Context context) {
        this.context = context;
        inflate(context, R.layout.scale, this);

        progressText = (TextView) findViewById(R.id.seek_progress);
        progressText.addTextChangedListener(this);
        scaleSeek = (SeekBar) findViewById(R.id.scale_seek);
        scaleSeek.setMax(150);
        scaleSeek.setOnSeekBarChangeListener(this);
    }

    @Override
    public void afterTextChanged(Editable editable) {
        try {
            final int value = Integer.parseInt(editable.toString());
            // Moves the seek bar only for a new value of at most 150, and the catch swallows text
            // that does not parse; for example, typing 80 while scale is 1.0 sets progress 80.
            if ((value / 100f) != scale && value <= 150) {
                fromText = true;
                scaleSeek.setProgress(value);
            }
        } catch (Exception ex) {}
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        // Ignored
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        // Ignored
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        final float oldValue = scale;
        if (!fromText) {
            progressText.setText(String.valueOf(progress));
        }
        // Cleared on every call, so the flag covers only the one progress change caused by the
        // text edit.
        fromText = false;
        scale = progress / 100f;
        // Listener and preferences are touched only on a real change, so setting the same progress
        // again neither notifies nor saves.
        if (scale != oldValue) {
            if (listener != null) {
                listener.onScaleChanged(scale);
            }
            if (preferences != null) {
                preferences.edit().putFloat(key, scale).apply();
            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {}

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {}

    /**
     * Needs preferences to be set already. It loads the saved scale (default 1); for example, 0.9
     * becomes progress 90 on both the seek bar and the text. Because scale is assigned before
     * setProgress, the callback that follows sees no change and does not save again.
     */
    public void setKey(String key) {
        this.key = key;
        scale = preferences.getFloat(this.key, 1f);
        final int progress = (int) (scale * 100);
        scaleSeek.setProgress(progress);
        progressText.setText(String.valueOf(progress));
    }

    /**
     * Reports the current scale at once so the listener starts in step; the listener must be
     * non-null.
     */
    public void setListener(ScaleListener listener) {
        this.listener = listener;
        this.listener.onScaleChanged(scale);
    }

    public void setSharedPreferences(SharedPreferences preferences) {
        this.preferences = preferences;
    }
}
