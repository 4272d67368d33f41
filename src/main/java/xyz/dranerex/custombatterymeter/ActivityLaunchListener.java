/*
 * Click handler that starts whatever intent the owning MainActivity builds with getLaunchIntent,
 * launched from that same activity.
 */
package xyz.dranerex.custombatterymeter;

import android.view.View;

class ActivityLaunchListener implements View.OnClickListener {

    final MainActivity activity;

    ActivityLaunchListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.startActivity(activity.getLaunchIntent());
    }
}
