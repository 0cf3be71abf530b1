/*
 * Detects a test-device pairing id on the clipboard and reports the device to a pairing URL.
 * isReadyToPair reads the first clipboard item and, when it starts with the prefix, stores the
 * rest as pairingId, which getPairingId returns; pairingId stays null until that call. pair clears
 * the clipboard and builds a JSON body of the distinct id and device properties on the calling
 * thread. It then POSTs the body on a new thread and calls the handler there once the attempt
 * ends.
 */
package io.rollout.android.client;

import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import io.rollout.android.reporting.AndroidDeviceProperties;
import io.rollout.logging.Logging;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Pairs this device as a test device with the server, when the clipboard offers a pairing id.
 */
public class TestDevicePair {

    /**
     * Called on the pairing thread, not the caller's, once per pair call, whether or not the
     * server answered.
     */
    public interface Handler {
        void onCompletion();
    }

    /**
     * For "Rollout_testDevicePairingId= pair-7 " the id becomes "pair-7"; text after the prefix
     * that trims to nothing makes isReadyToPair return false.
     */
    private static final String PAIRING_TEST_DEVICE_TEXT = "Rollout_testDevicePairingId=";

    private Application app;
    private AndroidDeviceProperties deviceProperties;
    private String pairingId;

    public TestDevicePair(Application app, AndroidDeviceProperties deviceProperties) {
        this.app = app;
        this.deviceProperties = deviceProperties;
    }

    private ClipboardManager clipboard() {
        return (ClipboardManager) app.getApplicationContext().getSystemService(Context.CLIPBOARD_SERVICE);
    }

    public boolean isReadyToPair() {
        ClipboardManager clipboard = clipboard();
        if (clipboard == null || clipboard.getPrimaryClip() == null || clipboard.getPrimaryClip().getItemCount() == 0) {
            return false;
        }
        CharSequence text = clipboard.getPrimaryClip().getItemAt(0).getText();
        if (text == null || !text.toString().startsWith(PAIRING_TEST_DEVICE_TEXT)) {
            return false;
        }
        pairingId = text.toString().substring(PAIRING_TEST_DEVICE_TEXT.length()).trim();
        return !pairingId.isEmpty();
    }

    public String getPairingId() {
        return pairingId;
    }

    /**
     * Sends the distinct id and the device properties to the url off the main thread, then
     * completes whether the server answered or the request failed.
     */
    public void pair(final String url, final Handler handler) {
        // An empty clip no longer starts with the prefix, so the next isReadyToPair returns false
        // and the same id is not paired twice.
        clipboard().setPrimaryClip(ClipData.newPlainText("", ""));
        final JSONObject device = new JSONObject();
        try {
            JSONObject properties = new JSONObject(deviceProperties.getQueryStringParts());
            device.put("distinctId", deviceProperties.getDistinctId());
            device.put("properties", properties);
        } catch (JSONException e) {
            Logging.getLogger().error("Could not describe the test device", e);
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json");
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(device.toString().getBytes(StandardCharsets.UTF_8));
                    }
                    // Any HTTP status, error codes included, counts as an answer; only an
                    // IOException goes to the catch, and that includes a malformed url.
                    Logging.getLogger().debug("Test device pairing answered %d", connection.getResponseCode());
                } catch (IOException e) {
                    Logging.getLogger().error("Test device pairing failed", e);
                }
                handler.onCompletion();
            }
        }).start();
    }
}
