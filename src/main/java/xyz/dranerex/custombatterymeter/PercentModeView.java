/*
 * Two-checkbox control for the percent display mode, saved as an int under a preference key: 0
 * when auto is checked, 1 when show is checked, and otherwise 2. The show box is hidden while auto
 * mode is on. setSharedPreferences must come before setKey, and every checkbox event saves at
 * once.
 */
package xyz.dranerex.custombatterymeter;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

public class PercentModeView extends LinearLayout implements CompoundButton.OnCheckedChangeListener {

    private Context context;
    private CheckBox autoCheck, showCheck;

    private ValueListener listener;

    private String key;
    private SharedPreferences preferences;
    private int mode;

    public PercentModeView(Context context) {
        super(context);
        initViews(context);
    }

    public PercentModeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public PercentModeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context);
    }

    private void updateVisibility() {
        showCheck.setVisibility(mode == 0 ? GONE : VISIBLE);
    }

    private void initViews(Context context) {
        this.context = context;
        inflate(context, R.layout.percentmode, this);

        autoCheck = (CheckBox) findViewById(R.id.check_auto);
        showCheck = (CheckBox) findViewById(R.id.check_show);

        autoCheck.setOnCheckedChangeListener(this);
        showCheck.setOnCheckedChangeListener(this);
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
        final int previousValue = mode;
        // Auto takes priority over show: auto checked gives 0 whatever show is, and auto off with
        // show off gives 2.
        mode = autoCheck.isChecked() ? 0 : showCheck.isChecked() ? 1 : 2;

        updateVisibility();

        // Saves on every checkbox event, including events raised by setKey's setChecked calls, but
        // the listener hears only real changes.
        preferences.edit().putInt(key, mode).apply();
        if (mode != previousValue && listener != null) {
            listener.onValueChanged(mode);
        }
    }

    /**
     * Loads the mode (default 0), then sets visibility and both boxes. setChecked may re-enter
     * onCheckedChanged, which recomputes mode from the boxes and saves it; for stored values 0–2
     * the boxes end up matching, so the final value equals the loaded one.
     */
    public void setKey(String key) {
        this.key = key;
        mode = preferences.getInt(this.key, 0);
        updateVisibility();
        autoCheck.setChecked(mode == 0);
        showCheck.setChecked(mode == 1);
    }

    /**
     * Reports the current mode at once; the listener must be non-null.
     */
    public void setListener(ValueListener listener) {
        this.listener = listener;
        this.listener.onValueChanged(mode);
    }

    public void setSharedPreferences(SharedPreferences preferences) {
        this.preferences = preferences;
    }
}
