/*
 * Detects a target-group pairing link on the clipboard and, once the user confirms it, hands its
 * token to the archiver. isPairingTargetGroup reads the first clipboard item, removes the marker
 * text, Base64-decodes the rest into a JSON object and stores its name and token in fields.
 * pairTargetGroup relies on those fields: showDialog passes the stored name to
 * TargetGroupDialogActivity, and the yes receiver archives the stored token. Both receivers are
 * kept in fields so that whichever fires can unregister both before calling the handler.
 */
package io.rollout.android.client;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import io.rollout.android.activities.TargetGroupDialogActivity;
import io.rollout.experiments.TargetGroupLinkArchiver;
import io.rollout.utils.Base64;

import org.json.JSONException;
import org.json.JSONObject;

public class TargetGroupPair {

    /**
     * Callback run once the dialog has been answered, for both a yes and a no answer.
     */
    public interface Handler {
        void onCompletion();
    }

    private Application app;
    private TargetGroupLinkArchiver targetGroupLinkArchiver;
    private String targetGroupName;
    /**
     * Token from the decoded link's "token" key; set only during a clipboard check and passed to
     * the archiver on a yes answer.
     */
    private String targetGroupLinkId;
    /**
     * Set in showDialog so that each receiver's onReceive can unregister both of them.
     */
    private BroadcastReceiver yesResponse;
    private BroadcastReceiver noResponse;

    /**
     * The clipboard text must contain this marker, and every occurrence of it is removed before
     * decoding.
     */
    private static final String PAIRING_DEVICE_TEXT = "Rollout_tgPairingId=";
    private static final String PAIRING_DEVICE_JSON_NAME = "name";
    private static final String PAIRING_DEVICE_JSON_TOKEN = "token";


    public TargetGroupPair(TargetGroupLinkArchiver targetGroupLinkArchiver, Application app) {
        this.targetGroupLinkArchiver = targetGroupLinkArchiver;
        this.app = app;
    }

    public boolean isPairingTargetGroup() {
        return getPairingTargetGroup();
    }

    /**
     * Returns false when there is no clipboard, no clip, an empty clip, a first item without text,
     * text without the marker, or a payload that fails Base64 or JSON parsing.
     */
    private boolean getPairingTargetGroup() {
        ClipboardManager clipboard = (ClipboardManager) app.getApplicationContext().
                getSystemService(Context.CLIPBOARD_SERVICE);

        if (clipboard != null && clipboard.getPrimaryClip() != null) {
            int itemsCount = clipboard.getPrimaryClip().getItemCount();
            if (itemsCount == 0)
                return false;

            ClipData.Item item = clipboard.getPrimaryClip().getItemAt(0);
            if (item == null || item.getText() == null) {
                return false;
            }

            String data = item.getText().toString();

            // is a Rollout link
            if (data.contains(PAIRING_DEVICE_TEXT)) {
                // Only the marker is removed, so any other text around it stays in data and goes
                // to the decoder.
                data = data.replace(PAIRING_DEVICE_TEXT, "");
            } else {
                return false;
            }

            JSONObject jsonObject;
            try {
                // new String(byte[]) decodes the bytes with the platform default charset.
                String decodedData = new String(Base64.decode(data, 0));

                jsonObject = new JSONObject(decodedData);
                targetGroupName = jsonObject.getString(PAIRING_DEVICE_JSON_NAME);
                targetGroupLinkId = jsonObject.getString(PAIRING_DEVICE_JSON_TOKEN);

            } catch (JSONException e) {
                // getString throws JSONException when the name or token key is missing.
                return false;

            } catch (IllegalArgumentException exception) {
                //decode may throw this
                return false;
            }

            // the data was extracted, so reset the clipboard
            clipboard.setPrimaryClip(ClipData.newPlainText("",""));
            return true;

        }
        return false;
    }

    /**
     * Needs the fields set by a prior true result from isPairingTargetGroup. A yes answer archives
     * targetGroupLinkId and then calls the handler; a no answer only calls the handler.
     */
    public void pairTargetGroup(final Handler handler)  {
        showDialog(new BroadcastReceiver() {
                       @Override
                       public void onReceive(Context context, Intent intent) {
                           // Both receivers are unregistered first, so a later broadcast of either
                           // action cannot run the handler a second time.
                           app.getApplicationContext().unregisterReceiver(yesResponse);
                           app.getApplicationContext().unregisterReceiver(noResponse);
                           targetGroupLinkArchiver.addTargetGroupLink(targetGroupLinkId);
                           handler.onCompletion();
                       }
                   },
                new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        app.getApplicationContext().unregisterReceiver(yesResponse);
                        app.getApplicationContext().unregisterReceiver(noResponse);
                        handler.onCompletion();
                    }
                });
    }

    protected void showDialog(BroadcastReceiver yesResponse, BroadcastReceiver noResponse) {
        this.yesResponse = yesResponse;
        this.noResponse = noResponse;
        // Registered on the application context, and each receiver fires only on its own action
        // string, which keeps the yes and no paths apart.
        app.getApplicationContext().registerReceiver(yesResponse, new IntentFilter("io.rollout.android.activities.targetGroupResultYes"));
        app.getApplicationContext().registerReceiver(noResponse, new IntentFilter("io.rollout.android.activities.targetGroupResultNo"));

        Intent intent = new Intent(app.getApplicationContext(), TargetGroupDialogActivity.class);
        intent.putExtra("targetGroupName", targetGroupName);
        // FLAG_ACTIVITY_NEW_TASK is required because startActivity is called on the application
        // context rather than on an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        app.getApplicationContext().startActivity(intent);
    }
}
