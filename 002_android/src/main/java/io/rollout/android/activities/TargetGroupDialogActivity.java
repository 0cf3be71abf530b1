/*
 * Shows a Yes/No dialog asking to join the target group named by the intent's targetGroupName
 * extra. Each button broadcasts its own action string and finishes the activity, so the answer
 * reaches whichever receiver is registered for those actions.
 */
package io.rollout.android.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

/**
 * Asks the user to join the target group named by the "targetGroupName" extra, broadcasts the
 * answer to TargetGroupPair and finishes.
 */
public class TargetGroupDialogActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String targetGroupName = getIntent().getStringExtra("targetGroupName");
        // The dialog cannot be cancelled, so it closes only through Yes or No, each of which sends
        // a broadcast.
        new AlertDialog.Builder(this)
                .setTitle("Target group")
                .setMessage("Join the target group " + targetGroupName + "?")
                .setCancelable(false)
                .setPositiveButton("Yes", answer("io.rollout.android.activities.targetGroupResultYes"))
                .setNegativeButton("No", answer("io.rollout.android.activities.targetGroupResultNo"))
                .show();
    }

    /**
     * The listener sends an intent with only the given action and no extras, then finishes the
     * activity.
     */
    private DialogInterface.OnClickListener answer(final String action) {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                sendBroadcast(new Intent(action));
                finish();
            }
        };
    }
}
