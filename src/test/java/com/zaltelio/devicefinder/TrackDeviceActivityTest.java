/*
 * Robolectric tests for TrackDeviceActivity, the screen that follows one chosen device by its
 * signal strength. Each test opens the screen through open(), which passes a MyBluetoothDevice
 * parcel and, if asked, the purchase flag. The tests then drive it with broadcast readings, clicks
 * and the passing of time. The main looper is idled after every broadcast or click, so the work
 * these queue has run before the asserts check views, toasts, dialogs and started intents.
 */
package com.zaltelio.devicefinder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.DateFormat;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class TrackDeviceActivityTest {

    /**
     * Broadcast action that reading() uses to deliver a signal reading to the open activity.
     */
    private static final String ACTION_NEW_DEVICE = "com.example.bluetooth.le.ACTION_NEW_DEVICE";
    /**
     * Fixed last-seen time, so the first test can format its expected text from the same value.
     */
    private static final Date LAST_SEEN = new Date(1700000000000L);

    private final BluetoothDevice band = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:AA:BB");

    /**
     * setup() takes the activity through create, start and resume. The purchase extra is added
     * only when it is true, so the false case relies on the activity treating a missing extra as
     * not purchased.
     */
    private TrackDeviceActivity open(boolean alreadyMadePurchase) {
        Intent intent = new Intent(Intent.ACTION_MAIN)
                .putExtra("selectedDevice", new MyBluetoothDevice(band, "My band", LAST_SEEN));
        if (alreadyMadePurchase) {
            intent.putExtra("alreadyMadePurchase", true);
        }
        return Robolectric.buildActivity(TrackDeviceActivity.class, intent).setup().get();
    }

    private void reading(TrackDeviceActivity activity, BluetoothDevice device, String rssi) {
        // The RSSI is sent as a String extra together with the device. Idling afterwards lets the
        // receiver run before the caller asserts.
        activity.sendBroadcast(new Intent(ACTION_NEW_DEVICE)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_RSSI, rssi));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private TextView text(TrackDeviceActivity activity, int id) {
        return activity.findViewById(id);
    }

    /**
     * Checks the three parts of the meter together: the word shown, its text colour and the
     * progress bar value.
     */
    private void assertMeter(TrackDeviceActivity activity, int word, int color, int progress) {
        TextView meter = text(activity, R.id.track_device_meter_textview);
        assertEquals(activity.getString(word), meter.getText().toString());
        assertEquals(color, meter.getCurrentTextColor());
        assertEquals(progress, ((ProgressBar) activity.findViewById(R.id.track_device_meter_progress_bar)).getProgress());
    }

    @Test
    public void opensOnSelectedDeviceWithBannerUnlessPurchased() {
        TrackDeviceActivity activity = open(false);
        assertEquals("My band", activity.getSupportActionBar().getTitle().toString());
        // The last-seen time is shown as a short date with a medium time in the default locale.
        assertEquals(DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM).format(LAST_SEEN),
                text(activity, R.id.track_device_last_seen_textview).getText().toString());
        assertMeter(activity, R.string.track_device_meter, Color.BLACK, 0);
        assertEquals("Ad", text(activity, R.id.adView).getText().toString());

        assertEquals("", text(open(true), R.id.adView).getText().toString());
    }

    @Test
    public void readingOfTrackedDeviceSetsMeterAndLastSeen() {
        TrackDeviceActivity activity = open(false);
        String given = text(activity, R.id.track_device_last_seen_textview).getText().toString();
        reading(activity, band, "-50");
        assertMeter(activity, R.string.hot, Color.RED, 88);
        // Any reading of the tracked device stamps a new last-seen time, so the text only needs to
        // differ from the one built from LAST_SEEN.
        assertNotEquals(given, text(activity, R.id.track_device_last_seen_textview).getText().toString());
    }

    @Test
    public void averageSinceLastClearPicksWordAndExactThresholdsFallLower() {
        TrackDeviceActivity activity = open(false);
        // History after two readings is (-60 + -80) / 2 = -70, and with -115 added it is (-60 - 80
        // - 115) / 3 = -85. Both averages land exactly on a boundary and are expected to take the
        // colder of the two words.
        reading(activity, band, "-60");
        reading(activity, band, "-80"); // average -70
        assertMeter(activity, R.string.warmer, Color.rgb(165, 42, 42), 54);
        reading(activity, band, "-115"); // average -85
        // The expected progress goes with the newest reading, not the average: -115 gives 13 here,
        // while -90 alone later gives 42.
        assertMeter(activity, R.string.cold, Color.BLUE, 13);
        reading(activity, band, "-40");
        reading(activity, band, "-40"); // fifth reading: the history clears
        reading(activity, band, "-90"); // alone: -90, not the average -70.8 of six
        // On its own, -90 is below the -85 boundary, so it is cold too.
        assertMeter(activity, R.string.cold, Color.BLUE, 42);
    }

    @Test
    public void readingOfAnotherDeviceChangesNothing() {
        TrackDeviceActivity activity = open(false);
        String given = text(activity, R.id.track_device_last_seen_textview).getText().toString();
        // A reading from a device with a different address must leave the meter at its starting
        // word, colour and zero progress, and must keep the last-seen text.
        reading(activity, BluetoothAdapter.getDefaultAdapter().getRemoteDevice("66:77:88:99:CC:DD"), "-50");
        assertMeter(activity, R.string.track_device_meter, Color.BLACK, 0);
        assertEquals(given, text(activity, R.id.track_device_last_seen_textview).getText().toString());
    }

    @Test
    public void aMinuteWithoutReadingResetsMeter() throws InterruptedException {
        TrackDeviceActivity activity = open(false);
        reading(activity, band, "-50");
        // This is a real sleep. The timeout runs on the activity's own scheduler thread, which
        // Robolectric's main-looper clock does not drive, so just over a minute of wall time must
        // pass. Idling afterwards runs whatever the timeout handed to the main thread.
        Thread.sleep(61000);
        shadowOf(Looper.getMainLooper()).idle();
        // On timeout a toast is expected, and the meter word and colour go back to their starting
        // values.
        assertEquals(activity.getString(R.string.no_signal_from_fitbit), ShadowToast.getTextOfLatestToast());
        assertEquals(activity.getString(R.string.track_device_meter),
                text(activity, R.id.track_device_meter_textview).getText().toString());
        assertEquals(Color.BLACK, text(activity, R.id.track_device_meter_textview).getCurrentTextColor());
        // Destroying the screen stops its scheduler thread.
        assertTrue(Robolectric.buildActivity(TrackDeviceActivity.class, activity.getIntent())
                .setup().destroy().get().scheduler.isShutdown());
    }

    @Test
    public void fabOpensInstructions() {
        TrackDeviceActivity activity = open(false);
        activity.findViewById(R.id.fab).performClick();
        // getNextStartedActivity hands back the started intents oldest first and removes the one
        // it returns.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(InstructionsActivity.class.getName(), started.getComponent().getClassName());
        // The instructions intent is expected to carry the purchase flag as true, even for a
        // screen opened with open(false).
        assertTrue(started.getBooleanExtra("alreadyMadePurchase", false));

        InstructionsActivity instructions = Robolectric.buildActivity(InstructionsActivity.class, started).setup().get();
        // InstructionsActivity sets a bare TextView as its content, so that view is the first
        // child of android.R.id.content.
        ViewGroup content = instructions.findViewById(android.R.id.content);
        assertEquals(instructions.getString(R.string.instructions),
                ((TextView) content.getChildAt(0)).getText().toString());
    }

    /**
     * Clicks a dialog button, then idles the looper so the button's handler and anything it posts
     * have run.
     */
    private void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private AlertDialog foundIt(TrackDeviceActivity activity) {
        // The click handler is called directly with a null view, which works only while it does
        // not read its view argument.
        activity.onFoundMyBandClicked(null);
        // The latest dialog must be the support-library AlertDialog, or the cast fails.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    @Test
    public void foundItYesOpensStoreAndNoCloses() {
        TrackDeviceActivity activity = open(false);
        click(foundIt(activity), AlertDialog.BUTTON_POSITIVE);
        // Yes is expected to open the store app's page for this package.
        assertEquals(Uri.parse("market://details?id=com.zaltelio.devicefinder"),
                shadowOf(activity).getNextStartedActivity().getData());

        AlertDialog dialog = foundIt(activity);
        click(dialog, AlertDialog.BUTTON_NEGATIVE);
        assertFalse(dialog.isShowing());
        // The intent from Yes was already taken off the queue above, so null here shows that No
        // started nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void foundItYesFallsBackToWebWhenNoStoreApp() {
        TrackDeviceActivity activity = open(false);
        Uri web = Uri.parse("http://play.google.com/store/apps/details?id=com.zaltelio.devicefinder");
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        // Only the web page gets a resolving activity. With checkActivities(true), Robolectric
        // throws ActivityNotFoundException for the store intent, which nothing resolves, so Yes
        // must fall back to this page.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, web), browser);
        shadowOf(activity.getApplication()).checkActivities(true);

        click(foundIt(activity), AlertDialog.BUTTON_POSITIVE);
        assertEquals(web, shadowOf(activity).getNextStartedActivity().getData());
    }
}
