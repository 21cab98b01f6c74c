/*
 * Shows how near one chosen Bluetooth device is by turning its signal strength readings into a
 * hot, warmer or cold label, a coloured meter text and a progress bar. onCreate reads the device
 * from the launching intent. onResume starts a ten-second staleness check and registers a receiver
 * for new-device broadcasts, and onPause undoes both, so the two must stay paired. Each matching
 * broadcast updates the last-seen time, feeds the RSSI into a running average of up to five
 * readings, and redraws the meter. A review prompt and ad loading round out the screen.
 */
package com.zaltelio.devicefinder;

import android.bluetooth.BluetoothDevice;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class TrackDeviceActivity extends AppCompatActivity {

    private final static String TAG = TrackDeviceActivity.class.getCanonicalName();

    /**
     * Short date with medium time, used for the device's stored last-seen value and for each later
     * broadcast.
     */
    private final DateFormat mLastSeenDateTimeDateFormat = SimpleDateFormat.getDateTimeInstance(SimpleDateFormat.SHORT, SimpleDateFormat.MEDIUM);

    private MyBluetoothDevice mDevice;
    /**
     * calculateProximityWithRSSI appends one reading per broadcast and empties the list once it
     * holds five, so it never holds more than five.
     */
    private LinkedList<Integer> RSSIHistory = new LinkedList<>();

    /**
     * A single background thread runs the staleness check; the future is kept so a resume or pause
     * can cancel the previous run.
     */
    ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    ScheduledFuture<?> scheduledFuture = null;

    /**
     * Stays null until the first matching broadcast; until then the staleness check measures from
     * resumeTime instead.
     */
    private Date lastSeen;
    private Date resumeTime;
    private ProgressBar mProgressBar;

    private InterstitialAd mInterstitialAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_track_device);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        FloatingActionButton fab = findViewById(R.id.fab);

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(TrackDeviceActivity.this, InstructionsActivity.class);
                // Passes true for the same extra that onCreate reads, so a screen opened this way
                // skips loading the banner.
                intent.putExtra("alreadyMadePurchase", true);
                startActivity(intent);
            }
        });


        Intent intent = getIntent();
        // The launcher must supply a MyBluetoothDevice under this key; its name becomes the title
        // and its stored last-seen time fills the label before any broadcast arrives.
        mDevice = intent.getParcelableExtra("selectedDevice");
        this.setTitle(mDevice.getName());

        TextView lastSeen = findViewById(R.id.track_device_last_seen_textview);
        lastSeen.setText(mLastSeenDateTimeDateFormat.format(mDevice.getLastSeen()));


        mProgressBar = findViewById(R.id.track_device_meter_progress_bar);

        // A missing extra counts as false, so the banner loads unless the launcher passes true.
        boolean alreadyMadePurchase = getIntent().getBooleanExtra("alreadyMadePurchase", false);
        if (!alreadyMadePurchase) {
            // Load Ad
            AdView mAdView = findViewById(R.id.adView);
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Cancelling the earlier future keeps only one periodic check alive across repeated
        // resumes.
        if (scheduledFuture != null) {
            scheduledFuture.cancel(true);
        }
        // Gives the staleness check a starting point when no signal has been seen yet.
        resumeTime = new Date();
        // Every 10 seconds, reset the meter if no signal has been seen for a minute
        scheduledFuture = scheduler.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                // Toasts and view changes must run on the main thread, so the check is posted
                // there from the scheduler thread.
                runOnUiThread(new Runnable(){
                    public void run(){
                        // Stale means more than 60000 ms since the last reading, or since resume
                        // if there is none. Example: after resuming at t with no reading, the
                        // checks up to t+60s pass, and the t+70s check shows the toast and resets
                        // the meter, repeating every 10 s.
                        boolean runClearDataTask = (lastSeen == null && (resumeTime.getTime() + 60000) < System.currentTimeMillis())
                                || (lastSeen != null && ((lastSeen.getTime() + 60000) < System.currentTimeMillis()));

                        if (runClearDataTask) {
                            Toast.makeText(TrackDeviceActivity.this, R.string.no_signal_from_fitbit, Toast.LENGTH_LONG).show();
                            TextView meter = findViewById(R.id.track_device_meter_textview);
                            meter.setText(R.string.track_device_meter);
                            meter.setTextColor(Color.BLACK);
                        }
                    }
                });
            }
        }, 0L, 10L, TimeUnit.SECONDS);


        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.example.bluetooth.le.ACTION_NEW_DEVICE");
        // Registered here and unregistered in onPause; the two must stay matched because
        // unregistering a receiver that is not registered throws.
        registerReceiver(bluetoothLeUpdateReceiver, intentFilter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(bluetoothLeUpdateReceiver);

        if (scheduledFuture != null) {
            scheduledFuture.cancel(true);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // shutdownNow ends the scheduler thread for good, and the executor accepts no new tasks
        // afterwards.
        scheduler.shutdownNow();
    }

    private final BroadcastReceiver bluetoothLeUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.example.bluetooth.le.ACTION_NEW_DEVICE".equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                // Broadcasts for other devices are ignored, so only the tracked device moves the
                // meter.
                if (!device.equals(mDevice.getDevice())) {
                    return;
                }

                // The RSSI arrives as a string extra and is parsed as a decimal int below.
                String rssi = intent.getStringExtra(BluetoothDevice.EXTRA_RSSI);
                lastSeen = new Date();
                // The local TextView shadows the field, so the next line reaches the field through
                // TrackDeviceActivity.this.
                TextView lastSeen = findViewById(R.id.track_device_last_seen_textview);
                lastSeen.setText(mLastSeenDateTimeDateFormat.format(TrackDeviceActivity.this.lastSeen));


                String guessResult = calculateProximityWithRSSI(Integer.parseInt(rssi));

                if (guessResult != null) {

                    TextView meterTextView = findViewById(R.id.track_device_meter_textview);
                    // The colour is picked by comparing the label with the same resources
                    // calculateProximityWithRSSI returns, so the two must stay in step.
                    if (guessResult.equals(getResources().getString(R.string.cold))) {
                        meterTextView.setTextColor(Color.BLUE);
                    } else if (guessResult.equals(getResources().getString(R.string.warmer))) {
                        meterTextView.setTextColor(Color.rgb(165,42,42));
                    } else if (guessResult.equals(getResources().getString(R.string.hot))) {
                        meterTextView.setTextColor(Color.RED);
                    }

                    meterTextView.setText(guessResult);

                    // Uses the current reading, not the average. Example: an RSSI of -60 gives |60
                    // - 127| = 67, and 67 / 87 * 100 ≈ 77.0, so the progress is 77.
                    double percentage = 1.0 * Math.abs(Math.abs(Integer.parseInt(rssi)) - 127) / 87 * 100.0;
                    mProgressBar.setProgress((int) percentage);
                }
            }
        }
    };

    public void onFoundMyBandClicked(View v) {
        // Prompt if they'd like to leave us a review. :)
        new AlertDialog.Builder(this)
                .setTitle(getResources().getString(R.string.track_device_found_dialog_title))
                .setMessage(getResources().getString(R.string.track_device_found_dialog_message))
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Open Google Play Store so user can leave us a review
                        Uri uri = Uri.parse("market://details?id=" + getPackageName());
                        // Tries the store app's scheme first; the catch falls back to the web page
                        // when no activity handles it.
                        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                        // To count with Play market back stack, After pressing back button,
                        // to taken back to our application, we need to add following flags to intent.
                        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                                Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET |
                                Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                        try {
                            startActivity(goToMarket);
                        } catch (ActivityNotFoundException e) {
                            startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
                        }
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                    }
                })
                .setIcon(android.R.drawable.ic_dialog_info).show();
    }

    /**
     * Appends the reading, averages the current window, then maps the result: above -70 is hot,
     * above -85 is warmer, otherwise cold. Example: -60, -75 and -80 average about -71.7, so
     * warmer; exactly -70 is also warmer.
     */
    private String calculateProximityWithRSSI(int RSSI) {

        Log.i(TAG, "RSSI:" + RSSI);

        RSSIHistory.add(RSSI);
        int sum = 0;
        for (Integer value : RSSIHistory) {
            sum += value;
        }
        double RSSIaverage = 1.0 * sum / RSSIHistory.size();
        // The average is computed before clearing, so the fifth reading counts all five, and the
        // next reading starts a fresh window of one.
        if (RSSIHistory.size() == 5) {
            RSSIHistory.clear();
        }

        if (RSSIaverage > -70) {
            return getResources().getString(R.string.hot);
        } else if (RSSIaverage > -85) {
            return getResources().getString(R.string.warmer);
        } else {
            return getResources().getString(R.string.cold);
        }
    }

    /**
     * The listener requests a new ad after a failed load or a close, so a fresh ad is pending for
     * the next show.
     */
    private InterstitialAd newInterstitialAd() {
        InterstitialAd interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.interstitial_ad_unit_id));
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                loadInterstitial();
            }

            @Override
            public void onAdClosed() {
                loadInterstitial();
            }
        });
        return interstitialAd;
    }

    private void showInterstitial() {
        // Show the ad
        mInterstitialAd.show();
    }

    /**
     * Both this and showInterstitial act on mInterstitialAd, so it must first hold an instance
     * built by newInterstitialAd.
     */
    private void loadInterstitial() {
        // Load a new ad
        AdRequest adRequest = new AdRequest.Builder()
                .setRequestAgent("android_studio:ad_template")
                .build();

        mInterstitialAd.loadAd(adRequest);
    }
}
