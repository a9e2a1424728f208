/*
 * Keeps one Bluetooth LE connection to a scooter display alive as a foreground service and drives
 * the display from navigation data once a second. A connect intent starts `connect` on the single
 * worker thread. It opens a GATT session, authenticates with a saved or fresh pairing key, and
 * then builds a `NavigationLoop` bound to that client. `tick`, the UI-facing commands and the
 * disconnect path all queue onto that same worker, so `NavigationLoop`, `ManualSender` and
 * `testUntil` are only used from one thread. Connection state is published through static volatile
 * fields, and `finish` or `onDestroy` end the service once `closing` is set.
 */
package de.lanvebex.maps;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Base64;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/** Einzige App-Instanz der GATT-Verbindung; Kopplungskey ist auf dem Gerät gespeichert. */
public final class ConnectService extends Service {
    /**
     * Work queued by `command`, run on the worker with the current client; any exception it throws
     * is logged, not rethrown.
     */
    interface Job { void run(NinebotClient client) throws Exception; }

    /**
     * `instance` is set in `onCreate` and cleared in `onDestroy`, so it is null while no service
     * runs; the other static fields publish state to other threads, since `onBind` offers no
     * binding.
     */
    static volatile ConnectService instance;
    static volatile boolean connected;
    static volatile String status = "Nicht verbunden.";
    static volatile String deviceName = "";
    static volatile boolean armed = true;
    static volatile boolean manualActive;
    static volatile String manualStatus = "Manuelles Senden aus.";

    /**
     * Shared log buffer, guarded by the class lock that `log` and `logs` both take.
     */
    private static final StringBuilder LOG = new StringBuilder();

    /**
     * Masks any run of 32 or more hex digits, prefixes a timestamp and trims old lines. For
     * example, at 28,001 chars it deletes through the first newline at or after index 4,001,
     * leaving just under 24,000 chars that start on a line boundary.
     */
    static synchronized void log(String text) {
        String clean = text.replaceAll("(?i)[0-9a-f]{32,}", "[entfernt]");
        LOG.append(new SimpleDateFormat("HH:mm:ss.SSS", Locale.ROOT)
            .format(new Date())).append(" ").append(clean).append('\n');
        if (LOG.length() > 28_000) LOG.delete(0, LOG.indexOf("\n", LOG.length() - 24_000) + 1);
    }

    static synchronized String logs() { return LOG.toString(); }

    /**
     * Returns early when nothing changes, so repeated calls log once. Enabling it while the
     * service runs hands over from manual sending to Maps through `useMaps`.
     */
    static void arm(boolean enabled) {
        if (armed == enabled) return;
        armed = enabled;
        log("Maps-Automatik " + (enabled ? "ein" : "aus"));
        ConnectService service = instance;
        if (enabled && service != null) service.useMaps();
    }

    /**
     * The single thread serialises connecting, ticking and commands, so the client and navigation
     * loop are never driven concurrently.
     */
    private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ManualSender manual = new ManualSender();
    /**
     * Volatile because they are written on the worker and read from `disconnect`, `finish` and
     * `onDestroy` on other threads.
     */
    private volatile BleWire wire;
    private volatile NinebotClient client;
    private NavigationLoop navigation;
    private PowerManager.WakeLock wake;
    /**
     * Wall-clock time of the last wake-lock acquire, used to renew it every 60 s.
     */
    private long wakeRenewAt;
    /**
     * Wall-clock end of the synthetic display test; 0 means no test is running.
     */
    private long testUntil;
    /**
     * Blocks a second connect while one is in progress; it is reset in `connect`'s finally block.
     */
    private boolean connecting;
    /**
     * Never set back to false, so once closing starts this instance cannot connect again.
     */
    private volatile boolean closing;
    private String lastMapsStatus = "";

    /**
     * The wake lock is not reference-counted, so a single `release` frees it however often `tick`
     * re-acquired it. Ticks start 1 s after creation and repeat 1 s after each previous tick ends.
     */
    @Override public void onCreate() {
        super.onCreate();
        instance = this;
        getSystemService(NotificationManager.class).createNotificationChannel(
            new NotificationChannel("g3-connection", "G3-Verbindung", NotificationManager.IMPORTANCE_LOW));
        PendingIntent open = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class),
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent stop = PendingIntent.getService(this, 1, new Intent(this, ConnectService.class).setAction("disconnect"),
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification = new Notification.Builder(this, "g3-connection")
            .setSmallIcon(android.R.drawable.stat_sys_data_bluetooth)
            .setContentTitle("G3 Connect")
            .setContentText("Bluetooth aktiv · Maps-Hinweise werden lokal übertragen")
            .setContentIntent(open)
            .setOngoing(true)
            .addAction(new Notification.Action.Builder(null, "Trennen", stop).build())
            .build();
        // From API 29 the foreground start carries the connected-device service type.
        if (Build.VERSION.SDK_INT >= 29) startForeground(11, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE);
        else startForeground(11, notification);
        wake = ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(
            PowerManager.PARTIAL_WAKE_LOCK, "g3connect:navigation");
        wake.setReferenceCounted(false);
        worker.scheduleWithFixedDelay(this::tick, 1, 1, TimeUnit.SECONDS);
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent carries no action, so the service simply stops itself.
        if (intent == null) { stopSelf(); return START_NOT_STICKY; }
        String action = intent.getAction();
        if ("disconnect".equals(action)) { disconnect(); return START_NOT_STICKY; }
        // Connect requests are ignored while connecting, connected or closing; unknown actions
        // fall through to the return.
        if ("connect".equals(action) && !connecting && !connected && !closing) {
            connecting = true;
            String address = intent.getStringExtra("address");
            String name = intent.getStringExtra("name");
            boolean pair = intent.getBooleanExtra("force", false);
            worker.execute(() -> connect(address, name, pair));
        }
        return START_NOT_STICKY;
    }

    /**
     * Saves the device as the last one used, then tries the stored pairing key. If that fails, it
     * retries once in a fresh GATT session with no key. Only after success does it mark the
     * service connected and create the navigation loop, which `tick` waits for.
     */
    private void connect(String address, String name, boolean force) {
        deviceName = name == null ? "" : name;
        try {
            getSharedPreferences("g3", MODE_PRIVATE).edit()
                .putString("device", address).putString("name", name).apply();
            String savedKey = getSharedPreferences("g3", MODE_PRIVATE).getString("pair:" + address, null);
            // `force` or a missing key yields null, which makes `authenticate` pair anew;
            // `NO_WRAP` matches how the key is stored in `open`.
            byte[] pairingKey = force || savedKey == null ? null : Base64.decode(savedKey, Base64.NO_WRAP);
            try {
                open(address, name, pairingKey);
            } catch (Exception firstTry) {
                // With no saved key there is no fallback to try, and during closing no retry is
                // made.
                if (pairingKey == null || closing) throw firstTry;
                log("Gespeicherte Kopplung fehlgeschlagen. Frische GATT-Sitzung für Power-Kopplung.");
                // Closes the first session's wire before `open` replaces it.
                if (wire != null) wire.close();
                open(address, name, null);
            }
            // A disconnect during connect has already started cleanup, so the connected state is
            // never set.
            if (closing) return;
            connected = true;
            status = "Verbunden · Maps-Automatik " + (armed ? "bereit" : "aus");
            log(status);
            // The Display forwards to this session's client, captured locally so the loop stays
            // bound to it.
            NinebotClient session = client;
            navigation = new NavigationLoop(new NavigationLoop.Display() {
                @Override public void start() throws Exception { session.startNavigation(); }
                @Override public void stop() throws Exception { session.stopNavigation(); }
                @Override public void update(MapsState.Sample sample, int icon) throws Exception { session.guidance(sample, icon); }
            });
        } catch (Exception error) {
            if (!closing) {
                status = "Verbindung fehlgeschlagen: " + message(error);
                log(status);
            }
            // Any failure ends the whole service; the user must connect again.
            finish();
        } finally {
            connecting = false;
        }
    }

    /**
     * Checks `closing` before and after creating the wire, so a disconnect that arrives mid-open
     * closes the new wire instead of leaving it open.
     */
    private void open(String address, String name, byte[] pairingKey) throws Exception {
        if (closing) throw new InterruptedException();
        BluetoothAdapter adapter = ((BluetoothManager) getSystemService(BLUETOOTH_SERVICE)).getAdapter();
        if (adapter == null || !adapter.isEnabled()) throw new IllegalStateException("Bluetooth einschalten.");
        status = "GATT verbinden …"; log(status);
        wire = new BleWire(this, adapter.getRemoteDevice(address));
        if (closing) { wire.close(); throw new InterruptedException(); }
        wire.open(); log("GATT bereit · Nordic UART · MTU ausgehandelt.");
        client = new NinebotClient(wire, value -> {
            // Lines starting with TX or RX are only logged; every other client message also
            // becomes the visible status.
            if (!value.startsWith("TX ") && !value.startsWith("RX ")) status = value;
            log(value);
        });
        // A null key makes the client pair anew. The callback stores any key it reports under the
        // device address, unless the service is closing.
        client.authenticate(name, pairingKey, key -> {
            if (!closing) getSharedPreferences("g3", MODE_PRIVATE).edit()
                .putString("pair:" + address, Base64.encodeToString(key, Base64.NO_WRAP)).apply();
        });
    }

    /**
     * Does nothing until `connect` has created the navigation loop. Each tick pumps the client and
     * then feeds exactly one source, with manual sending ahead of the display test and the test
     * ahead of Maps.
     */
    private void tick() {
        if (closing || !connected || client == null || navigation == null) return;
        try {
            client.pump();
            long now = System.currentTimeMillis();
            if (manual.active()) {
                manual.tick(navigation, now, SystemClock.elapsedRealtime());
                manualActive = manual.active();
                manualStatus = manual.status(SystemClock.elapsedRealtime());
                if (!manualActive) log("Manuelles Senden nach Laufzeit beendet.");
            } else if (testUntil != 0) {
                // After 15 s the test stops the display. Until then it sends a fixed sample,
                // passing true in place of the armed and listener-ready flags.
                if (now >= testUntil) { testUntil = 0; navigation.stop(); log("Displaytest nach 15 Sekunden beendet."); }
                else navigation.tick(true, true, new MapsState.Sample(100, 300, 120, 2, 1f, "Displaytest", now), now);
            } else {
                navigation.tick(armed, MapsState.listenerReady, MapsState.current, now);
            }
            // Logs the Maps status only when it changes, and only while armed with no current
            // sample and no manual sending.
            if (armed && !manual.active() && MapsState.current == null && !MapsState.status.equals(lastMapsStatus)) {
                lastMapsStatus = MapsState.status;
                log(lastMapsStatus);
            }
            boolean active = navigation.active();
            // Manual status wins over active navigation, which wins over the disarmed and waiting
            // messages.
            status = manualActive ? manualStatus
                : active ? "Navigation ans G3 aktiv."
                : !armed ? "Verbunden · Maps-Automatik aus."
                : "Verbunden · wartet auf vollständige Maps-Navigation.";
            // Each acquire has a 10-minute timeout and is renewed every 60 s. If ticks stop, the
            // lock lapses at most about 10 minutes after the last renewal.
            if (active) {
                if (!wake.isHeld() || now - wakeRenewAt >= 60_000L) { wake.acquire(10 * 60 * 1_000L); wakeRenewAt = now; }
            } else if (wake.isHeld()) {
                wake.release();
            }
        } catch (Exception error) {
            log("Navigation angehalten: " + message(error));
            status = "Angehalten: " + message(error);
            try { navigation.stop(); } catch (Exception ignored) { }
            finish();
        }
    }

    /**
     * Clears manual sending and stops the navigation display on the worker, then sets `testUntil`;
     * the following ticks send the test sample.
     */
    void displayTest() {
        if (!connected || closing) { log("Zuerst verbinden."); return; }
        worker.execute(() -> {
            try {
                if (closing) return;
                client.stationary();
                manual.clear();
                manualActive = false;
                manualStatus = manual.status(0);
                navigation.stop();
                testUntil = System.currentTimeMillis() + 15_000L;
                log("Synthetischer Displaytest: Linkspfeil, 100 m, 15 Sekunden.");
            } catch (Exception error) {
                log("Displaytest fehlgeschlagen: " + message(error));
            }
        });
    }

    /**
     * Disarms at once on the caller's thread, while the clean-up runs on the worker. A failed stop
     * is only logged and keeps the connection.
     */
    void stopNavigation() {
        armed = false;
        worker.execute(() -> {
            testUntil = 0;
            manual.clear();
            manualActive = false;
            manualStatus = manual.status(0);
            try { if (navigation != null) navigation.stop(); }
            catch (Exception error) { log("Navigationsstopp nicht bestätigt: " + message(error)); }
        });
    }

    /**
     * Disarms first so `tick` stops feeding Maps. It then stops any earlier manual run, starts the
     * new one and sends its first tick at once. A failure ends the connection.
     */
    void startManual(ManualSender.Config config) {
        if (!connected || closing) { log("Zuerst verbinden."); return; }
        arm(false);
        worker.execute(() -> {
            if (closing) return;
            try {
                testUntil = 0;
                manual.stop(navigation);
                manual.start(config, SystemClock.elapsedRealtime());
                manual.tick(navigation, System.currentTimeMillis(), SystemClock.elapsedRealtime());
                manualActive = true;
                manualStatus = manual.status(SystemClock.elapsedRealtime());
                status = manualStatus;
                log("Manueller Datensatz gestartet · "
                    + (config.repeat ? "Dauersenden" : "einmal") + " · Sendedauer " + config.duration + " s.");
            } catch (Exception error) {
                manual.clear();
                manualActive = false;
                manualStatus = "Manuelles Senden fehlgeschlagen: " + message(error);
                log(manualStatus);
                try { navigation.stop(); } catch (Exception ignored) { }
                finish();
            }
        });
    }

    /**
     * Does nothing unless a manual run is active; a stop that is not confirmed ends the
     * connection.
     */
    void stopManual() {
        if (closing) return;
        worker.execute(() -> {
            if (!manual.active()) return;
            try {
                manual.stop(navigation);
                manualActive = false;
                manualStatus = manual.status(0);
                status = manualStatus;
                log("Manuelles Senden gestoppt.");
            } catch (Exception error) {
                log("Manueller Stopp nicht bestätigt: " + message(error));
                finish();
            }
        });
    }

    /**
     * Called from `arm(true)`: it ends any active manual run so the next tick feeds Maps data
     * again.
     */
    private void useMaps() {
        if (closing) return;
        worker.execute(() -> {
            if (!manual.active()) return;
            try {
                manual.stop(navigation);
                manualActive = false;
                manualStatus = manual.status(0);
                log("Manuelles Senden beendet; Maps-Automatik übernimmt.");
            } catch (Exception error) {
                log("Moduswechsel fehlgeschlagen: " + message(error));
                finish();
            }
        });
    }

    /**
     * Rejects the job when not connected. Failures of the job itself are logged and keep the
     * connection.
     */
    void command(Job job) {
        if (!connected || closing) { log("Zuerst verbinden."); return; }
        worker.execute(() -> {
            if (closing) return;
            try { job.run(client); } catch (Exception error) { log("Einstellung fehlgeschlagen: " + message(error)); }
        });
    }

    /**
     * When not yet connected, it just closes the wire and finishes. Otherwise it stops the display
     * on the worker and then finishes, with a delayed finish on the main thread that ends the
     * service after 4.5 s even if that stop has not returned.
     */
    void disconnect() {
        if (closing) return;
        closing = true;
        if (!connected) { if (wire != null) wire.close(); finish(); return; }
        main.postDelayed(this::finish, 4_500L);
        worker.execute(() -> {
            try { if (navigation != null) navigation.stop(); }
            catch (Exception error) { log("Navigationsstopp nicht bestätigt: " + message(error)); }
            finally { finish(); }
        });
    }

    /**
     * Closes the wire and releases the wake lock on the calling thread. Stopping the foreground
     * state and the service is posted to the main thread.
     */
    private void finish() {
        closing = true;
        connected = false;
        manualActive = false;
        manualStatus = "Manuelles Senden aus · Verbindung beendet.";
        BleWire currentWire = wire;
        if (currentWire != null) currentWire.close();
        if (wake != null && wake.isHeld()) wake.release();
        main.post(() -> { stopForeground(STOP_FOREGROUND_REMOVE); stopSelf(); });
    }

    /**
     * Turns a `SecurityException` into the permission hint; otherwise it returns the message, or
     * the class's simple name when the message is null.
     */
    static String message(Exception error) {
        if (error instanceof SecurityException) return "Bluetooth-Berechtigung fehlt.";
        String text = error.getMessage();
        return text == null ? error.getClass().getSimpleName() : text;
    }

    /**
     * `shutdownNow` interrupts the worker. A failure or halt status is kept so it remains visible
     * after the service ends; any other status is reset.
     */
    @Override public void onDestroy() {
        closing = true;
        connected = false;
        manualActive = false;
        manualStatus = "Manuelles Senden aus · Verbindung beendet.";
        if (wire != null) wire.close();
        worker.shutdownNow();
        if (wake != null && wake.isHeld()) wake.release();
        main.removeCallbacksAndMessages(null);
        instance = null;
        if (!status.startsWith("Verbindung fehlgeschlagen") && !status.startsWith("Angehalten")) status = "Nicht verbunden.";
        log("Verbindung beendet.");
        super.onDestroy();
    }

    /**
     * Binding is not supported; other classes reach the running service through `instance`.
     */
    @Override public IBinder onBind(Intent intent) { return null; }
}
