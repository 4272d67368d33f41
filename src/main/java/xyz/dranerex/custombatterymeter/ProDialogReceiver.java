/*
 * Broadcast receiver that shows an error dialog with the not-pro message on the owning activity
 * when a broadcast arrives.
 */
package xyz.dranerex.custombatterymeter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v7.app.AlertDialog;

class ProDialogReceiver extends BroadcastReceiver {

    final MainActivity activity;
    public AlertDialog dialog;

    ProDialogReceiver(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Keeps at most one dialog on screen: a new one is built only when none exists or the last
        // one was dismissed, so repeated broadcasts do not stack dialogs.
        if (dialog == null || !dialog.isShowing()) {
            dialog = new AlertDialog.Builder(activity)
                    .setTitle(R.string.error)
                    .setMessage(R.string.not_pro)
                    .setPositiveButton(R.string.ok, null)
                    .show();
        }
    }
}
