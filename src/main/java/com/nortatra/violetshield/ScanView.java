/*
 * Runs a two-step random-count scan paced by single-byte markers from a BLE device, then opens
 * ScanResultView with the top element ids. Library ids come from the database, or element ids for
 * the libraries passed in the intent. A 'G' marker starts a background worker that keeps picking a
 * random index and incrementing its count, while 'R', 'B' or a random stop after a run of 'G's
 * ends it. On the main thread, counts are scaled between the smallest and largest count and items
 * at or above the threshold are kept. Library winners load their elements for the second scan, and
 * element winners become the final result. The volatile flags and snapshots are shared by the BLE
 * callbacks, the single worker thread and the main-thread posts.
 */
package com.nortatra.violetshield;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Registered as the service's BLE callback in onServiceConnected and unregistered in onDestroy.
 */
public class ScanView extends AppCompatActivity implements BluetoothLeService.BleCallback {

    private static final String TAG = "ScanView";

    /**
     * Thresholds are positions between the smallest and largest count, from 0 to 100, not shares
     * of the total.
     */
    private static final int LIBRARY_PERCENT_THRESHOLD = 70;
    private static final int ELEMENT_PERCENT_THRESHOLD = 70;
    /**
     * Upper bound on how many element ids are passed to the result screen.
     */
    private static final int MAX_ELEMENT_RESULTS = 15;

    // Consecutive GREEN signals after which each run may end at random.
    private static final int MAX_CONSECUTIVE_G = 8;

    /**
     * Set once the bound service connects and cleared on unbind or destroy, so every use is
     * null-checked.
     */
    private BluetoothLeService mBluetoothLeService;
    private String bleaddr;
    private TextView statscan;
    private ImageView gifImageView;
    private SysFunc.LoadingDialog loadingDialog;
    private final Handler mainThreadHandler = new Handler(Looper.getMainLooper());

    /**
     * libraryIds is filled by pullLibrary, and elementIds is appended to by pullElement once for
     * each library.
     */
    private final ArrayList<String> libraryIds = new ArrayList<>();
    private final ArrayList<String> elementIds = new ArrayList<>();
    /**
     * Libraries that passed the first step, collected by processLibraryResult.
     */
    private final ArrayList<String> selectedLibraryIds = new ArrayList<>();

    private enum ScanKind {
        LIBRARY,
        ELEMENT
    }

    /**
     * Pairs an id with its pick count; sortedResults only creates items whose count is above zero.
     */
    private static final class ResultItem {
        final String id;
        final long count;

        ResultItem(final String id, final long count) {
            this.id = id;
            this.count = count;
        }
    }

    private final SecureRandom secureRandom = new SecureRandom();
    private final EntropyMixer entropyMixer = new EntropyMixer();
    private ExecutorService scanExecutor;

    /**
     * Ids copied at scan start; the worker's counts are indexed in this order, so processing maps
     * counts[i] to activeIds[i].
     */
    private String[] activeIds = new String[0];
    /**
     * Volatile because the worker writes these snapshots and finishActiveScanAndProcess reads them
     * from another thread.
     */
    private volatile long[] activeCountsSnapshot = new long[0];
    private volatile long activeTotalSnapshot = 0;

    /**
     * scanActive keeps the worker loop running, and workerRunning stays true until the worker has
     * published its counts.
     */
    private volatile boolean scanActive = false;
    private volatile boolean workerRunning = false;
    /**
     * finishing marks a requested finish that has not been processed yet, and finalizing marks
     * that the element result is being delivered or the activity is being destroyed.
     */
    private volatile boolean finishing = false;
    private volatile boolean finalizing = false;
    private volatile boolean suppressDisconnectToast = false;

    /**
     * false means the next scan covers libraries, and true means it covers elements.
     */
    private boolean secondStep = false;
    private int consecutiveGCount = 0;
    /**
     * Starts at -1 so the first setGifState call always loads an animation.
     */
    private int currentGifState = -1;
    private volatile ScanKind activeScanKind = ScanKind.LIBRARY;

    /**
     * Keeps a 64-bit state that is stirred with xor, shift, rotate and multiply steps and expanded
     * into 32-byte seeds; its methods are synchronized so that callers on different threads do not
     * interleave their updates of state.
     */
    private static final class EntropyMixer {
        private long state = 0x9E3779B97F4A7C15L;

        synchronized void mixLong(final long value) {
            state ^= value + 0x9E3779B97F4A7C15L + (state << 6) + (state >>> 2);
            state ^= Long.rotateLeft(state, 17);
            state *= 0xBF58476D1CE4E5B9L;
            state ^= state >>> 31;
        }

        synchronized void mixByte(final byte value) {
            mixLong(value & 0xFFL);
        }

        /**
         * Folds the current time and thread id into the state, then derives four longs from it and
         * writes them big-endian into a 32-byte seed.
         */
        synchronized byte[] snapshotSeed() {
            final long nanos = System.nanoTime();
            final long threadId = Thread.currentThread().getId();

            mixLong(nanos);
            mixLong(threadId);

            final long a = state;
            final long b = Long.rotateLeft(state ^ nanos, 29);
            final long c = Long.rotateLeft(state ^ threadId, 43);
            final long d = nanos ^ state ^ (threadId << 32);

            final byte[] seed = new byte[32];
            putLong(seed, 0, a);
            putLong(seed, 8, b);
            putLong(seed, 16, c);
            putLong(seed, 24, d);
            return seed;
        }

        /**
         * Writes the most significant byte first; for example, value 1 gives seven zero bytes
         * followed by 0x01.
         */
        private static void putLong(final byte[] target, final int offset, final long value) {
            target[offset] = (byte) (value >>> 56);
            target[offset + 1] = (byte) (value >>> 48);
            target[offset + 2] = (byte) (value >>> 40);
            target[offset + 3] = (byte) (value >>> 32);
            target[offset + 4] = (byte) (value >>> 24);
            target[offset + 5] = (byte) (value >>> 16);
            target[offset + 6] = (byte) (value >>> 8);
            target[offset + 7] = (byte) value;
        }
    }

    /**
     * The worker only calls this with a non-empty id list, because startScanWorker returns early
     * when the list is empty.
     */
    private int nextPureRandomIndex(final int size) {
        if (size <= 0) {
            throw new IllegalArgumentException("size must be positive");
        }
        return secureRandom.nextInt(size);
    }

    /**
     * Returns 1, 2 or 3 with equal odds; handleGreenSignalFast treats anything above 1 as a stop,
     * which is a 2-in-3 chance.
     */
    private int nextPureRandom1To3() {
        // Fresh probability draw: reseed first, then consult the pure RNG.
        mixEnvironmentalEntropy();
        return secureRandom.nextInt(3) + 1;
    }

    private void mixEnvironmentalEntropy() {
        entropyMixer.mixLong(System.nanoTime());
        entropyMixer.mixLong(Thread.currentThread().getId());

        // Only adds timing entropy; the security source remains SecureRandom.
        secureRandom.setSeed(entropyMixer.snapshotSeed());
    }

    /**
     * Like mixEnvironmentalEntropy, but also folds in the first byte of each BLE packet.
     */
    private void mixBleEntropy(final byte markerByte) {
        entropyMixer.mixLong(System.nanoTime());
        entropyMixer.mixLong(Thread.currentThread().getId());
        entropyMixer.mixByte(markerByte);
        secureRandom.setSeed(entropyMixer.snapshotSeed());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A single thread, so at most one scan worker runs at a time.
        scanExecutor = Executors.newSingleThreadExecutor();
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        SharedPreferences sharedPrefMain = getApplicationContext().getSharedPreferences("setting", MODE_PRIVATE);
        bleaddr = sharedPrefMain.getString("blesaddr", "0");
        SysFunc.setLang(this, sharedPrefMain.getInt("lang", 0));

        setContentView(R.layout.activity_scanning);

        mixEnvironmentalEntropy();

        final Intent intent = getIntent();
        // A func of 0 runs the library step first; otherwise the step starts with elements of the
        // libraries listed in listscan, and if that list is null nothing is loaded and the first
        // scan ends with the failure toast.
        final int scanningData = intent.getIntExtra("func", 0);
        final ArrayList<String> resultLibrary = intent.getStringArrayListExtra("listscan");

        if (scanningData == 0) {
            secondStep = false;
            pullLibrary();
        } else if (resultLibrary != null) {
            secondStep = true;
            for (String library : resultLibrary) {
                pullElement(library);
            }
        }

        statscan = findViewById(R.id.intepurt);
        gifImageView = findViewById(R.id.gifImageView);
        // State 0 shows the loading animation until the device sends a marker.
        setGifState(0);

        loadingDialog = new SysFunc.LoadingDialog(this);
        // Cancelling the loading dialog leaves the scan the same way as the back button does.
        loadingDialog.setOnCancelListener(dialog -> goPresetAndFinish());
        loadingDialog.showDialog();

        bindService(new Intent(this, BluetoothLeService.class),
                serviceConnection, BIND_AUTO_CREATE);

        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                goPresetAndFinish();
            }
        });
    }

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();

            // Without a ready Bluetooth adapter the activity reports failure and leaves before any
            // callback is registered.
            if (!mBluetoothLeService.isBluetoothReady()) {
                Toast.makeText(ScanView.this, R.string.failtoconnectdevice, Toast.LENGTH_LONG).show();
                goPresetAndFinish();
                return;
            }

            mixEnvironmentalEntropy();
            // The callback is registered before connecting so that connection events reach this
            // activity.
            mBluetoothLeService.setBleCallback(ScanView.this);
            mBluetoothLeService.connect(bleaddr);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mBluetoothLeService = null;
        }
    };

    @Override
    public void onConnected() {
        mixEnvironmentalEntropy();
        // Dialog work is posted to the main thread because this callback may arrive on another
        // thread.
        mainThreadHandler.post(() -> {
            if (loadingDialog != null) {
                loadingDialog.dismissDialog();
            }
        });
    }

    @Override
    public void onServicesDiscovered() {
        mixEnvironmentalEntropy();
        if (mBluetoothLeService != null) {
            // Notifications are what deliver marker bytes to onDataAvailable.
            mBluetoothLeService.enableNotifications();
        }
    }

    @Override
    public void onDataAvailable(byte[] values) {
        // Once finalizing is set, incoming data is dropped so that nothing restarts or reprocesses
        // a scan.
        if (values == null || values.length == 0 || finalizing) {
            return;
        }

        mixBleEntropy(values[0]);

        final char marker = (char) values[0];

        if (marker == 'G') {
            handleGreenSignalFast();
            mainThreadHandler.post(() -> {
                statscan.setText(R.string.scanning);
                setGifState(3);
            });
            return;
        }

        // Read before stopping, because stopScanImmediately clears scanActive and the check below
        // would otherwise always be false.
        final boolean wasScanningBeforeInterrupt = scanActive;
        stopScanImmediately();
        // The next 'G' run counts from scratch.
        consecutiveGCount = 0;

        if (marker == 'R') {
            mainThreadHandler.post(() -> {
                statscan.setText(R.string.wait);
                setGifState(1);
            });
            if (wasScanningBeforeInterrupt) {
                finishActiveScanAndProcess();
            }
        } else if (marker == 'B') {
            mainThreadHandler.post(() -> {
                statscan.setText(R.string.wait);
                setGifState(2);
            });
            if (wasScanningBeforeInterrupt) {
                finishActiveScanAndProcess();
            }
        } else {
            mainThreadHandler.post(() -> {
                statscan.setText(R.string.wait);
                setGifState(0);
            });
        }
    }

    private void handleGreenSignalFast() {
        // While a finished scan's result waits to be processed, GREEN starts nothing; the result
        // may still switch the step and reload the element list.
        if (finalizing || finishing) {
            return;
        }

        // A GREEN while no worker runs starts the scan; later GREENs only count up.
        if (scanActive || workerRunning) {
            consecutiveGCount++;

            // After MAX_CONSECUTIVE_G consecutive GREENs, finish with a 2-in-3 chance.
            if (consecutiveGCount >= MAX_CONSECUTIVE_G) {
                final int decision = nextPureRandom1To3();
                if (decision > 1) {
                    stopScanImmediately();
                    consecutiveGCount = 0;
                    finishActiveScanAndProcess();
                    return;
                }
                // Otherwise keep scanning and restart the count.
                consecutiveGCount = 1;
            }
            return;
        }

        // Worked example: the first 'G' sets the count to 1 and starts the worker, the next seven
        // 'G's raise it to 8 and trigger a draw, and a draw of 1 resets it to 1, so seven more
        // 'G's follow before the next draw.
        consecutiveGCount = 1;
        startScanWorker(secondStep ? ScanKind.ELEMENT : ScanKind.LIBRARY);
    }

    private void startScanWorker(final ScanKind kind) {
        // Guards against a second worker and against starting after the element result has begun.
        if (workerRunning || scanActive || finalizing) {
            return;
        }

        activeScanKind = kind;
        mixEnvironmentalEntropy();

        if (kind == ScanKind.LIBRARY) {
            // An empty list, for example after a failed database load, ends the activity from the
            // main thread.
            if (libraryIds.isEmpty()) {
                mainThreadHandler.post(() -> {
                    Toast.makeText(ScanView.this, getString(R.string.operationfail), Toast.LENGTH_LONG).show();
                    goPresetAndFinish();
                });
                return;
            }
            activeIds = libraryIds.toArray(new String[0]);
        } else {
            if (elementIds.isEmpty()) {
                mainThreadHandler.post(() -> {
                    Toast.makeText(ScanView.this, getString(R.string.operationfail), Toast.LENGTH_LONG).show();
                    goPresetAndFinish();
                });
                return;
            }
            activeIds = elementIds.toArray(new String[0]);
        }

        // Cleared so that a finish read before the worker publishes cannot pick up the previous
        // scan's counts.
        activeCountsSnapshot = new long[activeIds.length];
        activeTotalSnapshot = 0L;
        scanActive = true;
        workerRunning = true;

        final int itemCount = activeIds.length;
        // Only element scans count a total; library scans report zero.
        final boolean collectTotal = kind == ScanKind.ELEMENT;

        scanExecutor.execute(() -> {
            final long[] counts = new long[itemCount];
            long total = 0L;

            // Spins until scanActive is cleared, with one uniform pick per pass; for example, nine
            // passes over three ids might leave counts of [4, 2, 3], and for elements the total
            // equals the sum of the counts.
            while (scanActive) {
                counts[nextPureRandomIndex(itemCount)]++;
                if (collectTotal) {
                    total++;
                }
            }

            // Counts are published before workerRunning is cleared, so a finish that sees
            // workerRunning as false reads this scan's final counts.
            activeCountsSnapshot = counts;
            activeTotalSnapshot = total;
            workerRunning = false;

            // A finish request made while the worker was still running left finishing set and
            // returned early; the worker delivers the result here instead, so each finish is
            // processed exactly once on the main thread. finishing stays set until it is.
            if (finishing) {
                final long finalTotal = total;
                mainThreadHandler.post(() -> processStoppedScan(kind, counts, finalTotal));
            }
        });
    }

    private void stopScanImmediately() {
        scanActive = false;
    }

    private void finishActiveScanAndProcess() {
        if (finalizing) {
            return;
        }

        // Set finishing before stopping the scan so that a worker leaving its loop sees the
        // request; if the worker is already done, the snapshot is posted directly. finishing is
        // cleared once the library result is processed.
        finishing = true;
        stopScanImmediately();
        mixEnvironmentalEntropy();

        // The worker is still leaving its loop and will post the result itself once it sees
        // finishing.
        if (workerRunning) {
            return;
        }

        final ScanKind kind = activeScanKind;
        final long[] counts = activeCountsSnapshot;
        final long total = activeTotalSnapshot;

        mainThreadHandler.post(() -> processStoppedScan(kind, counts, total));
    }

    private void processStoppedScan(final ScanKind kind, final long[] counts, final long total) {
        // A result that arrives after the activity started closing is dropped.
        if (isFinishing() || isDestroyed()) {
            return;
        }

        if (kind == ScanKind.LIBRARY) {
            processLibraryResult(counts);
        } else {
            processElementResult(counts, total);
        }
    }

    private void processLibraryResult(final long[] counts) {
        // From here on, a 'G' starts an element scan.
        secondStep = true;
        selectedLibraryIds.clear();
        elementIds.clear();

        final ArrayList<ResultItem> results = sortedResults(activeIds, counts);
        if (results.isEmpty()) {
            Toast.makeText(ScanView.this, getString(R.string.operationfail), Toast.LENGTH_LONG).show();
            goPresetAndFinish();
            return;
        }

        final long max = results.get(0).count;
        final long min = results.get(results.size() - 1).count;
        final long range = max - min;

        for (ResultItem item : results) {
            // Worked example: counts of [50, 40, 20] give min 20 and range 30, so 50 scores 100
            // and 40 scores 66 and stops the loop; a single result has range 0 and scores 100.
            final long percent = range == 0L ? 100L : ((item.count - min) * 100L) / range;
            if (percent < LIBRARY_PERCENT_THRESHOLD) {
                // The results are sorted in descending order, so every later item would also fall
                // below the threshold.
                break;
            }
            selectedLibraryIds.add(item.id);
        }

        if (selectedLibraryIds.isEmpty()) {
            Toast.makeText(ScanView.this, getString(R.string.operationfail), Toast.LENGTH_LONG).show();
            goPresetAndFinish();
            return;
        }

        for (String library : selectedLibraryIds) {
            pullElement(library);
        }

        // State is reset only after elements load; clearing finishing lets the next 'G' start the
        // element scan.
        consecutiveGCount = 0;
        scanActive = false;
        workerRunning = false;
        finishing = false;
        statscan.setText(R.string.wait);
    }

    private void processElementResult(final long[] counts, final long total) {
        if (finalizing) {
            return;
        }

        // finalizing is set first so that later data and repeated finishes are ignored, and the
        // toast is suppressed because the disconnect below is intended.
        finalizing = true;
        suppressDisconnectToast = true;

        final ArrayList<ResultItem> results = sortedResults(activeIds, counts);
        if (results.isEmpty()) {
            Toast.makeText(ScanView.this, getString(R.string.operationfail), Toast.LENGTH_LONG).show();
            goPresetAndFinish();
            return;
        }

        final long max = results.get(0).count;
        final long min = results.get(results.size() - 1).count;
        final long range = max - min;

        final ArrayList<String> finalIds = new ArrayList<>();
        final ArrayList<Long> finalPercents = new ArrayList<>();

        for (ResultItem item : results) {
            // Same scaling as the library step, but the loop also stops after MAX_ELEMENT_RESULTS
            // items.
            final long percent = range == 0L ? 100L : ((item.count - min) * 100L) / range;
            if (percent < ELEMENT_PERCENT_THRESHOLD) {
                break;
            }

            finalIds.add(item.id);
            finalPercents.add(percent);

            if (finalIds.size() >= MAX_ELEMENT_RESULTS) {
                break;
            }
        }

        // The percentages are unboxed into a long[] so they can be put into the intent as a single
        // extra.
        final long[] finalPercentArray = new long[finalPercents.size()];
        for (int i = 0; i < finalPercents.size(); i++) {
            finalPercentArray[i] = finalPercents.get(i);
        }

        if (mBluetoothLeService != null) {
            // The device is released before the result screen opens.
            mBluetoothLeService.disconnect();
        }

        final Intent intent = new Intent(ScanView.this, ScanResultView.class);
        intent.putExtra("totalsc", total);
        intent.putStringArrayListExtra("resultele", finalIds);
        intent.putExtra("indexkey", finalPercentArray);
        startActivity(intent);
        finish();
    }

    /**
     * ids and counts are parallel arrays; dropping zero counts makes min the smallest non-zero
     * count, and the stable List.sort keeps equal counts in id order.
     */
    private ArrayList<ResultItem> sortedResults(final String[] ids, final long[] counts) {
        final ArrayList<ResultItem> results = new ArrayList<>(ids.length);

        for (int i = 0; i < ids.length; i++) {
            final long count = counts[i];
            if (count > 0L) {
                results.add(new ResultItem(ids[i], count));
            }
        }

        results.sort((o1, o2) -> Long.compare(o2.count, o1.count));
        return results;
    }

    /**
     * Loads the first column of every library row; on failure the error is logged and the list may
     * stay empty, which leads to the failure toast on the next 'G'.
     */
    private void pullLibrary() {
        libraryIds.clear();

        try (DBLibrary dbHelpers = new DBLibrary(this);
             SQLiteDatabase db = dbHelpers.getWritableDatabase();
             Cursor cursor = db.rawQuery("SELECT * FROM library", null)) {

            while (cursor.moveToNext()) {
                libraryIds.add(cursor.getString(0));
            }

        } catch (Exception e) {
            Log.e(TAG, "Library load failed", e);
        }
    }

    /**
     * Appends the first column of each item row whose lib_id matches the argument under LIKE; on
     * failure only a log entry is written.
     */
    private void pullElement(final String elementId) {
        try (DBLibrary dbHelpers = new DBLibrary(this);
             SQLiteDatabase db = dbHelpers.getWritableDatabase();
             Cursor cursor = db.rawQuery("SELECT * FROM item WHERE lib_id LIKE ?", new String[]{elementId})) {

            while (cursor.moveToNext()) {
                elementIds.add(cursor.getString(0));
            }

        } catch (Exception e) {
            Log.e(TAG, "Element load failed for library " + elementId, e);
        }
    }

    private void setGifState(final int state) {
        // Skips reloading when the state is unchanged, because every 'G' marker asks for state 3
        // again.
        if (gifImageView == null || currentGifState == state) {
            return;
        }

        currentGifState = state;

        final int resId;
        switch (state) {
            case 1:
                resId = R.drawable.scngifred;
                break;
            case 2:
                resId = R.drawable.scngifblue;
                break;
            case 3:
                resId = R.drawable.scngifgreen;
                break;
            case 0:
            default:
                resId = R.drawable.loadingww;
                break;
        }

        Glide.with(this)
                .asGif()
                .load(resId)
                .into(gifImageView);
    }

    private void goPresetAndFinish() {
        // Set before leaving so that the resulting disconnect does not show the failure toast or
        // navigate a second time.
        suppressDisconnectToast = true;
        stopScanImmediately();
        startActivity(new Intent(this, PresetView.class));
        finish();
    }

    @Override
    public void onDisconnected() {
        mixEnvironmentalEntropy();
        // A lost link stops any running worker; with finishing unset, its counts are discarded.
        stopScanImmediately();

        mainThreadHandler.post(() -> {
            // Only an unexpected disconnect is reported; intended exits have already set the flag.
            if (suppressDisconnectToast || isFinishing() || isDestroyed()) {
                return;
            }

            suppressDisconnectToast = true;
            Toast.makeText(ScanView.this, getString(R.string.failtoconnectdevice), Toast.LENGTH_LONG).show();
            goPresetAndFinish();
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        mixEnvironmentalEntropy();
        // Reconnects when returning to the foreground if the service is bound but the link has
        // dropped.
        if (mBluetoothLeService != null && !mBluetoothLeService.isConnected()) {
            mBluetoothLeService.connect(bleaddr);
        }
    }

    @Override
    protected void onDestroy() {
        stopScanImmediately();
        // finalizing is set so that data still arriving during teardown is ignored.
        finalizing = true;
        suppressDisconnectToast = true;

        if (loadingDialog != null) {
            loadingDialog.dismissDialog();
            loadingDialog = null;
        }

        if (mBluetoothLeService != null) {
            mBluetoothLeService.setBleCallback(null);
            mBluetoothLeService = null;
        }
        // Bound in onCreate, whether or not the service has connected since.
        try {
            unbindService(serviceConnection);
        } catch (IllegalArgumentException ignored) {
            // Service is no longer bound.
        }

        if (scanExecutor != null) {
            // The worker loop itself ends through scanActive, which was cleared at the top of this
            // method.
            scanExecutor.shutdownNow();
            scanExecutor = null;
        }

        getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onDestroy();
    }
}
