/*
 * Handles taps on the app's snapshot notifications. It first clears every notification the app has
 * posted, then acts on the intent action. The delete action removes the snapshot file named in an
 * extra. The gallery action opens an image viewer. The snapshot action opens that one file for
 * viewing. Unknown or null actions only clear the notifications.
 */
package com.zentetor.mobile;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

public class NotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationManager notificationManagerManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Runs before the action check, so even an intent with no action dismisses every
        // notification.
        notificationManagerManager.cancelAll();
        String action = intent.getAction();
        if (action != null) {
            // Action names and the extra key are read from string resources, so they must match
            // the values in the intents that reach this receiver.
            if (action.equals(FLIRMobileApplication.getInstance().getString(R.string.delete_action_notification))) {
                String snapshotFileName = intent.getStringExtra(FLIRMobileApplication.getInstance().getString(R.string.snapshot_file_notification));
                // A missing or empty file name is ignored instead of building a File from it.
                if (snapshotFileName != null && !snapshotFileName.equals("")) {
                    File snapshotFile = new File(snapshotFileName);
                    if (snapshotFile.exists()) {
                        snapshotFile.delete();
                    }
                }
            } else if (action.equals(FLIRMobileApplication.getInstance().getString(R.string.gallery_action_notification))) {
                Intent intentView = new Intent(Intent.ACTION_VIEW);
                // A receiver has no activity task of its own, so starting an activity from this
                // context needs a new task.
                intentView.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Only a MIME type is set, with no data, so the system picks any app that views
                // images.
                intentView.setType("image/*");
                context.startActivity(intentView);
            } else if (action.equals(FLIRMobileApplication.getInstance().getString(R.string.snapshot_action_notification))) {
                String snapshotFileName = intent.getStringExtra(FLIRMobileApplication.getInstance().getString(R.string.snapshot_file_notification));
                if (snapshotFileName != null && !snapshotFileName.equals("")) {
                    File snapshotFile = new File(snapshotFileName);
                    if (snapshotFile.exists()) {
                        Intent intentView = new Intent(Intent.ACTION_VIEW);
                        intentView.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // The URI is built by joining a fixed file scheme prefix to the File's
                        // path string.
                        intentView.setDataAndType(Uri.parse("file:///" + snapshotFile), "image/*");
                        context.startActivity(intentView);
                    }
                }
            }
        }
    }
}
