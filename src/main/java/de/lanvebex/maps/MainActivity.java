/*
 * Builds the app's single screen in code and keeps it in step with the static state published by
 * ConnectService, MapsState and the job-result fields declared here. onCreate chooses a light or
 * dark palette and then stacks the cards; each button either starts a Bluetooth LE search, starts
 * or stops ConnectService, or hands a ConnectService.Job to the running service through command.
 * Jobs report back only by writing static fields such as knownLevel, settingsNote or soundNote.
 * render reads those fields and the service state to rewrite texts, colors and enabled states; it
 * runs once a second between onResume and onPause. Register writes are gated on writable(), and
 * the soundBusy flag lets only one sound job run at a time.
 */
package de.lanvebex.maps;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.media.AudioTrack;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

public final class MainActivity extends Activity {
    /**
     * Used as indexes into the label, text-color and fill arrays in render, so their order must
     * match those arrays: OFFLINE selects the first entry and FAILED the sixth.
     */
    private static final int OFFLINE = 0, CONNECTING = 1, PAIRING = 2, CONNECTED = 3, NAVIGATING = 4, FAILED = 5;
    /**
     * Service UUIDs that found looks for in advertisements; a device advertising either one is
     * listed even when its name fails isG3.
     */
    private static final android.os.ParcelUuid NORDIC =
            android.os.ParcelUuid.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    private static final android.os.ParcelUuid NINEBOT =
            android.os.ParcelUuid.fromString("6e400001-0000-0000-006e-696e65626f74");

    /**
     * Results of scooter jobs, written inside job lambdas and shown by render or renderSound. They
     * are static volatile, so values written by the jobs are visible wherever render reads them
     * later. keyRead and previousKey use -1 for none, knownRange uses -1 for unknown, and
     * knownLevel uses 0 for not yet read.
     */
    static volatile String bitsNote = "";
    static volatile String keyNote = "";
    static volatile int keyRead = -1;
    static volatile int knownLevel;
    static volatile int knownRange = -1;
    static volatile int previousKey = -1;
    static volatile String settingsNote = "";
    /**
     * soundBusy is true while a sound job is queued or running and blocks a second one.
     * soundCancel is read by the cancel check that is passed to uploadSound. soundDone and
     * soundTotal count packets for the progress text.
     */
    static volatile boolean soundBusy;
    static volatile boolean soundCancel;
    static volatile int soundDone;
    static volatile String soundNote = "";
    static volatile int soundTotal;

    /**
     * Palette colors as ARGB ints. palette() fills them before any view is built, because every
     * builder reads them when it creates a drawable or sets a text color.
     */
    private int BG, SURFACE, SURFACE2, BORDER, BORDER_STRONG, TEXT, MUTED, ACCENT, ACCENT_STRONG,
            ACCENT_SOFT, ON_ACCENT, DANGER, DANGER_SOFT, SUCCESS, SUCCESS_SOFT, WARN, WARN_SOFT, LOG_BG, LOG_TEXT;

    /**
     * Views that render and renderSound rewrite on every pass; the card builders create each of
     * them once during onCreate.
     */
    private TextView chip, statusTitle, statusDetail, setupSummary, scanLabel, navMain, navRoad, navMeta, manualState,
            manualStop, logView, logToggle, keyButton, showAllButton, settingsInfo;
    private TextView primary, search, repair, scanButton, cancelButton, uploadButton, soundStatus, soundSource, soundInfo,
            keyState, scanCurrent, hitsText, bitsState;
    /**
     * levels holds the three acceleration buttons, with index 0 for level 1. ranges holds the
     * range-display On button at index 0 and Off at index 1.
     */
    private TextView[] levels = new TextView[3], ranges = new TextView[2];
    private LinearLayout statusBox, secondaryRow, scanRow, devices, setupBody, maneuver, slotRow;
    private TurnIcon turn;
    private Switch automatic;
    private EditText startField, lengthField, slotField, maskField, scanFrom, scanTo, scanPause;
    private CheckBox normalize;
    private Spinner soundTarget, keyAction;
    private AudioTrack preview;
    /**
     * Decoded audio of the picked file. decoded and toneSelected are alternative sources for
     * samples(): choosing either one clears the other.
     */
    private AudioDecoder.Pcm decoded;
    private BluetoothLeScanner scanner;
    /**
     * Set by render. 0 means a ConnectService instance exists, so primary disconnects or cancels.
     * 1 means a last scooter is saved, so primary connects to it. 2 means neither, so primary
     * starts a new search.
     */
    private int primaryMode;
    /**
     * scanning tracks the Bluetooth LE device search, while scanRunning tracks the timed playSound
     * sweep driven by scanStep. searched stays true after the first search so the show-all button
     * can remain visible.
     */
    private boolean toneSelected, night, wasConnected, scanning, scanRunning, logExpanded, showAll, searched;
    /**
     * Last text put into logView. render compares against it so the view is reset only when the
     * text actually changes.
     */
    private String shownLog = "";
    /**
     * Views in needsConnection are enabled whenever a scooter is connected. Views in soundWrites
     * also need writable() and no sound job in progress, as checked in renderSound.
     */
    private final List<View> needsConnection = new ArrayList<>(), soundWrites = new ArrayList<>();
    /**
     * Addresses already listed in the current search. Scan results repeat for the same device, so
     * this keeps each device to one row.
     */
    private final Set<String> seen = new HashSet<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Re-renders every second while the activity is resumed. It reposts itself, so onResume
     * removes any pending copy before posting to avoid running two loops.
     */
    private final Runnable refresh = new Runnable() {
        @Override public void run() { render(); handler.postDelayed(this, 1_000); }
    };
    /**
     * Scan results and failures are moved onto the main thread, where found, seen and the views
     * are accessed.
     */
    private final ScanCallback scan = new ScanCallback() {
        @Override public void onScanFailed(int error) {
            runOnUiThread(() -> { scanning = false; notice("Bluetooth-Suche fehlgeschlagen: " + error); render(); });
        }

        @Override public void onScanResult(int callbackType, ScanResult result) { runOnUiThread(() -> found(result)); }
    };

    /**
     * Name-prefix test used for the G3 badge, for the device filter and for write permission; a
     * null name never passes.
     */
    private static boolean isG3(String name) { return name != null && name.startsWith("1C"); }

    // Changes are only allowed on models whose register layout is confirmed.
    private static boolean writable() { return isG3(ConnectService.deviceName); }

    /**
     * Reads night mode from the current configuration and applies the matching Material theme
     * before super.onCreate, because a theme has to be set before any views are created.
     */
    @Override public void onCreate(Bundle state) {
        int mode = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        night = mode == Configuration.UI_MODE_NIGHT_YES;
        setTheme(night ? android.R.style.Theme_Material_NoActionBar : android.R.style.Theme_Material_Light_NoActionBar);
        super.onCreate(state);
        palette();
        systemBars();
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        // The insets listener adds the live system bar sizes to fixed paddings of 16 dp at the
        // sides, 8 dp at the top and 24 dp at the bottom. Content therefore starts below the
        // status bar and can scroll clear of the navigation bar. The insets are consumed so child
        // views do not pad a second time.
        int side = dp(16);
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            view.setPadding(side + insets.getSystemWindowInsetLeft(),
                    dp(8) + insets.getSystemWindowInsetTop(),
                    side + insets.getSystemWindowInsetRight(),
                    dp(24) + insets.getSystemWindowInsetBottom());
            return insets.consumeSystemWindowInsets();
        });
        // The whole UI is one scrolling vertical column; each builder below appends its card to
        // root in the order it is called.
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(BG);
        scroll.setClipToPadding(false);
        scroll.addView(root);
        setContentView(scroll);
        // The order of the builder calls fixes the on-screen order of the cards. All views must
        // exist before the first render, which is posted from onResume and also calls renderSound.
        header(root); scooterCard(root); setupCard(root); navigationCard(root);
        settingsCard(root); soundCard(root); logCard(root); infoCard(root);
        ConnectService.log("G3 Connect Android 1.1 geöffnet · Android " + Build.VERSION.RELEASE);
    }

    /**
     * Picks one of two fixed color sets based on night. night is read only in onCreate, so the
     * colors follow the mode in force when the activity was created.
     */
    private void palette() {
        if (night) {
            BG = 0xFF0B1015; SURFACE = 0xFF11171E; SURFACE2 = 0xFF17202A; BORDER = 0xFF232E3A; BORDER_STRONG = 0xFF33414F;
            TEXT = 0xFFE7EDF3; MUTED = 0xFF93A2B2; ACCENT = 0xFF2CCDB9; ACCENT_STRONG = 0xFF6EE6D6;
            ACCENT_SOFT = 0xFF0F2D2A; ON_ACCENT = 0xFF04241F; DANGER = 0xFFFF7B6E; DANGER_SOFT = 0xFF361613;
            SUCCESS = 0xFF4FD394; SUCCESS_SOFT = 0xFF0F2A1D; WARN = 0xFFFFBB45; WARN_SOFT = 0xFF30230B;
            LOG_BG = 0xFF070B0F; LOG_TEXT = 0xFFCFDBE6;
        } else {
            BG = 0xFFF2F4F7; SURFACE = 0xFFFFFFFF; SURFACE2 = 0xFFF5F7FA; BORDER = 0xFFE1E6EC; BORDER_STRONG = 0xFFC9D2DC;
            TEXT = 0xFF101828; MUTED = 0xFF5D6B7A; ACCENT = 0xFF0B7D73; ACCENT_STRONG = 0xFF075E57;
            ACCENT_SOFT = 0xFFE2F4F1; ON_ACCENT = 0xFFFFFFFF; DANGER = 0xFFC0291C; DANGER_SOFT = 0xFFFDECEB;
            SUCCESS = 0xFF08794A; SUCCESS_SOFT = 0xFFE5F6ED; WARN = 0xFF9A5800; WARN_SOFT = 0xFFFFF4E2;
            LOG_BG = 0xFF0F151C; LOG_TEXT = 0xFFD4DFEA;
        }
    }

    /**
     * Paints the decor view, status bar and navigation bar with BG. In light mode it also sets the
     * light-bar flags so the system icons are drawn dark on the pale background.
     */
    private void systemBars() {
        Window window = getWindow();
        window.getDecorView().setBackgroundColor(BG);
        window.setStatusBarColor(BG);
        window.setNavigationBarColor(BG);
        if (!night) window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
    }

    /**
     * Builds the top row: a G3 badge, a title and subtitle that take the remaining width, and the
     * status chip whose text, colors and dot render replaces every second.
     */
    private void header(LinearLayout root) {
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(2), dp(8), 0, dp(4));
        root.addView(row);
        TextView mark = text("G3", 15, ON_ACCENT, Typeface.DEFAULT_BOLD);
        mark.setGravity(Gravity.CENTER);
        mark.setBackground(shape(ACCENT, 12, 0));
        row.addView(mark, new LinearLayout.LayoutParams(dp(42), dp(42)));
        LinearLayout texts = vertical();
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        textParams.leftMargin = dp(12);
        row.addView(texts, textParams);
        texts.addView(text("G3 Connect", 20, TEXT, Typeface.DEFAULT_BOLD));
        texts.addView(text("Ninebot G3 · F3 · Android 1.1", 12.5f, MUTED, null));
        chip = text("Offline", 13, MUTED, medium());
        chip.setPadding(dp(12), dp(6), dp(12), dp(6)); chip.setCompoundDrawablePadding(dp(8));
        row.addView(chip);
    }

    /**
     * Builds the connection card. render decides which of primary, secondaryRow, scanRow, devices,
     * showAllButton and keyButton are visible, and what primary does; this method does not.
     */
    private void scooterCard(LinearLayout root) {
        LinearLayout card = card(root); title(card, "Roller", null);
        statusBox = vertical(); statusBox.setPadding(dp(14), dp(12), dp(14), dp(12)); add(card, statusBox, 12);
        statusTitle = text("", 15.5f, TEXT, medium()); statusBox.addView(statusTitle);
        statusDetail = text("", 13.5f, MUTED, null); statusBox.addView(statusDetail);

        // The click is resolved at click time from primaryMode. With a running service it
        // disconnects; with a saved scooter it connects without forcing pairing; otherwise it
        // starts a search limited to recognised devices.
        primary = button("Roller suchen", 0, () -> { if (primaryMode == 0) disconnect(); else if (primaryMode == 1) last(false); else { showAll = false; search(); } });
        primary.setMinHeight(dp(54)); primary.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16); add(card, primary, 14);
        secondaryRow = row(card, 8); search = button("Roller suchen", 1, () -> { showAll = false; search(); }); cell(secondaryRow, search);
        // Reconnects to the saved scooter with forcePair set to true, which connect passes to the
        // service as the force extra.
        repair = button("Neu koppeln", 1, () -> last(true)); cell(secondaryRow, repair);

        // Spinner row that render shows only while scanning is true.
        scanRow = new LinearLayout(this); scanRow.setGravity(Gravity.CENTER_VERTICAL); add(card, scanRow, 14);
        ProgressBar progress = new ProgressBar(this, null, android.R.attr.progressBarStyleSmall);
        progress.setIndeterminateTintList(android.content.res.ColorStateList.valueOf(ACCENT));
        scanRow.addView(progress, new LinearLayout.LayoutParams(dp(20), dp(20)));
        scanLabel = text("Suche nach G3 in der Nähe …", 14, MUTED, null); scanLabel.setPadding(dp(10), 0, 0, 0); scanRow.addView(scanLabel);

        devices = vertical(); add(card, devices, 4);
        // Repeats the search with showAll set, so found also lists devices that neither pass isG3
        // nor advertise a known service UUID.
        showAllButton = button("Roller nicht dabei? Alle Geräte zeigen", 1, () -> { showAll = true; search(); });
        showAllButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13.5f); showAllButton.setMinHeight(dp(40)); add(card, showAllButton, 8);
        hint(card, "Roller einschalten und die Segway-App schließen. Bei „Neu koppeln“ erst auf Aufforderung die Power-Taste kurz drücken.", 12);
        keyButton = button("Pairing-Schlüssel anzeigen", 1, this::showPairingKey);
        keyButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13.5f); keyButton.setMinHeight(dp(40)); add(card, keyButton, 10);
    }

    /**
     * Builds the three setup steps. render decides, through stepState, whether each step shows a
     * checkmark or its action button.
     */
    private void setupCard(LinearLayout root) {
        LinearLayout card = card(root);
        LinearLayout head = row(card, 0); head.setGravity(Gravity.CENTER_VERTICAL);
        head.addView(text("Einrichtung", 18, TEXT, Typeface.DEFAULT_BOLD),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        setupSummary = text("", 13, MUTED, medium()); head.addView(setupSummary);
        setupBody = vertical(); add(card, setupBody, 6);

        bluetoothStep = step(setupBody, "1", "Bluetooth-Berechtigung", "Zum Suchen und Verbinden des Rollers.", "Erlauben", this::permissions);
        // Opens the system notification-listener settings screen through its action string.
        listenerStep = step(setupBody, "2", "Benachrichtigungszugriff", "Damit G3 Connect die Google-Maps-Hinweise lesen kann.", "Öffnen", () ->
                startActivity(new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS")));
        // Not every device offers the battery-optimization settings screen. If starting it fails,
        // a notice is shown instead of the activity crashing.
        batteryStep = step(setupBody, "3", "Akkuoptimierung aus · empfohlen", "Verhindert, dass Android die Verbindung unterwegs beendet.", "Öffnen", () -> {
            try { startActivity(new Intent("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS")); }
            catch (Exception error) { notice("Einstellung nicht verfügbar."); }
        });
        hint(card, "Benachrichtigungszugriff unter Android 13+ gesperrt? In den App-Infos von G3 Connect „Eingeschränkte Einstellungen zulassen“.", 10);
    }

    /**
     * Views of one setup row. number is kept so stepState can show the digit again when a step is
     * no longer done.
     */
    private static final class Step { String number; TextView badge, title, sub, action; }
    private Step bluetoothStep, listenerStep, batteryStep;

    /**
     * Adds a row with a round badge, a title and subtitle that take the free width, and a style-3
     * action button. The badge background is not set here; stepState sets it later.
     */
    private Step step(LinearLayout root, String number, String title, String subtitle, String label, Runnable action) {
        Step step = new Step(); step.number = number;
        LinearLayout row = new LinearLayout(this); row.setGravity(Gravity.CENTER_VERTICAL); row.setPadding(0, dp(10), 0, dp(10)); root.addView(row);
        step.badge = text(number, 13, ACCENT_STRONG, Typeface.DEFAULT_BOLD); step.badge.setGravity(Gravity.CENTER);
        row.addView(step.badge, new LinearLayout.LayoutParams(dp(30), dp(30)));
        LinearLayout texts = vertical();
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        textParams.leftMargin = dp(12); textParams.rightMargin = dp(8); row.addView(texts, textParams);
        step.title = text(title, 15, TEXT, medium()); texts.addView(step.title);
        step.sub = text(subtitle, 12.5f, MUTED, null); texts.addView(step.sub);
        step.action = button(label, 3, action); step.action.setMinHeight(dp(38)); step.action.setPadding(dp(14), dp(6), dp(14), dp(6));
        step.action.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13.5f); row.addView(step.action);
        return step;
    }

    /**
     * Done steps show a check on a SUCCESS circle and hide their button; open steps show their
     * number on ACCENT_SOFT. This runs on every render, so a permission granted in system settings
     * updates the row within about a second.
     */
    private void stepState(Step step, boolean done) {
        step.badge.setText(done ? "✓" : step.number); step.badge.setTextColor(done ? ON_ACCENT : ACCENT_STRONG);
        step.badge.setBackground(oval(done ? SUCCESS : ACCENT_SOFT)); step.action.setVisibility(done ? View.GONE : View.VISIBLE);
    }

    /**
     * Builds the maneuver preview, the automatic switch, the open and stop buttons, and the manual
     * tools. render fills in navMain, navRoad, navMeta and the turn icon.
     */
    private void navigationCard(LinearLayout root) {
        LinearLayout card = card(root); title(card, "Navigation", "Google Maps → G3-Display");
        maneuver = new LinearLayout(this); maneuver.setGravity(Gravity.CENTER_VERTICAL); maneuver.setPadding(dp(14), dp(14), dp(16), dp(14)); add(card, maneuver, 12);
        FrameLayout iconHolder = new FrameLayout(this); iconHolder.setBackground(shape(0x1F808080, 16, 0));
        maneuver.addView(iconHolder, new LinearLayout.LayoutParams(dp(64), dp(64))); turn = new TurnIcon(this);
        iconHolder.addView(turn, new FrameLayout.LayoutParams(dp(42), dp(42), Gravity.CENTER));
        LinearLayout texts = vertical(); LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        textParams.leftMargin = dp(14); maneuver.addView(texts, textParams); texts.addView(navMain = text("", 21, TEXT, Typeface.DEFAULT_BOLD));
        texts.addView(navRoad = text("", 15, TEXT, medium())); texts.addView(navMeta = text("", 13, MUTED, null));

        automatic = new Switch(this); automatic.setText("Google Maps automatisch am G3 starten / beenden");
        automatic.setTextColor(TEXT); automatic.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15); automatic.setTypeface(medium());
        // A ColorStateList uses the first state set that matches. The checked set must therefore
        // come first, and the empty set, which matches every state, must come last as the default.
        android.content.res.ColorStateList thumb = new android.content.res.ColorStateList(new int[][]{new int[]{android.R.attr.state_checked}, new int[0]},
                new int[]{ACCENT, night ? 0xFF93A2B2 : 0xFFFFFFFF});
        android.content.res.ColorStateList track = new android.content.res.ColorStateList(new int[][]{new int[]{android.R.attr.state_checked}, new int[0]},
                new int[]{ACCENT, BORDER_STRONG});
        automatic.setThumbTintList(thumb); automatic.setTrackTintList(track); automatic.setPadding(dp(14), dp(12), dp(10), dp(12));
        // The initial state comes from ConnectService.armed, and every change goes straight to
        // ConnectService.arm. render resyncs the switch when armed is changed from elsewhere.
        automatic.setBackground(shape(SURFACE2, 14, BORDER)); automatic.setSwitchPadding(dp(12)); automatic.setChecked(ConnectService.armed);
        automatic.setOnCheckedChangeListener((button, checked) -> ConnectService.arm(checked)); add(card, automatic, 12);

        // getLaunchIntentForPackage returns null when the Maps package is not installed. Stoppen
        // first unchecks the switch, which calls arm(false) through its listener, and then asks a
        // running service to stop display navigation.
        LinearLayout actions = row(card, 12); cell(actions, button("Google Maps öffnen", 0, () -> {
            Intent maps = getPackageManager().getLaunchIntentForPackage("com.google.android.apps.maps");
            if (maps == null) notice("Google Maps ist nicht installiert."); else startActivity(maps);
        })); cell(actions, button("Stoppen", 2, () -> { automatic.setChecked(false); ConnectService service = ConnectService.instance; if (service != null) service.stopNavigation(); }));
        hint(card, "Vor dem Losfahren verbinden und auf den ersten Pfeil warten. „Stoppen“ beendet die Display-Navigation und schaltet die Automatik aus.", 10);

        divider(card); add(card, text("Werkzeuge", 14, MUTED, medium()), 0);
        LinearLayout tools = row(card, 10); TextView manual = button("Manuell senden …", 1, this::manualDialog); cell(tools, manual);
        // The display test runs only when a service exists and reports connected; the notice text
        // is chosen after that check.
        TextView test = button("Displaytest · 15 s", 1, () -> { ConnectService service = ConnectService.instance; String message;
            if (service != null && ConnectService.connected) { service.displayTest(); message = "Displaytest: Linkspfeil, 100 m, 15 Sekunden."; } else message = "Zuerst verbinden."; notice(message); });
        // Both tool buttons are in needsConnection, so render disables them while no scooter is
        // connected.
        cell(tools, test); needsConnection.add(manual); needsConnection.add(test);
        manualState = text("", 13, MUTED, null); add(card, manualState, 10);
        // render shows this button only while ConnectService.manualActive is true.
        manualStop = button("Manuelles Senden stoppen", 2, () -> { ConnectService service = ConnectService.instance; if (service != null) service.stopManual(); });
        add(card, manualStop, 8);
    }

    /**
     * Builds the acceleration and range buttons and a read button. Each write goes through
     * setting, which shows a pending note first. The job then records the new value in knownLevel
     * or knownRange, and render highlights it with style 4.
     */
    private void settingsCard(LinearLayout root) {
        LinearLayout card = card(root);
        title(card, "Roller-Einstellungen", "Nur im Stillstand · jeder Wert wird zurückgelesen");

        add(card, text("Beschleunigung im Sportmodus", 14, TEXT, medium()), 14);
        LinearLayout levelRow = row(card, 8);
        for (int value = 1; value <= 3; value++) {
            // chosen copies the loop variable because a lambda can only capture effectively final
            // locals. knownLevel and the note are set only after client.acceleration returns, so
            // if it throws, the previously shown level stays.
            final int chosen = value; levels[value - 1] = button("Stufe " + value, 1, () ->
                    setting("Stufe " + chosen + " wird geschrieben und zurückgelesen …", client -> { client.acceleration(chosen); knownLevel = chosen;
                        settingsNote = "Stufe " + chosen + " vom Roller bestätigt."; }));
            cell(levelRow, levels[value - 1]); needsConnection.add(levels[value - 1]);
        }

        add(card, text("Reichweitenanzeige am Display", 14, TEXT, medium()), 16);
        LinearLayout rangeRow = row(card, 8);
        // Index 0 is the On button and index 1 is Off. knownRange is stored as 1 or 0 to match the
        // highlight test in render.
        for (int index = 0; index < 2; index++) {
            final boolean enabled = index == 0;
            ranges[index] = button(enabled ? "Ein" : "Aus", 1, () -> setting("Reichweitenanzeige wird " + (enabled ? "ein" : "aus") + "geschaltet …",
                    client -> { client.range(enabled); knownRange = enabled ? 1 : 0;
                        settingsNote = "Reichweitenanzeige " + (enabled ? "ein" : "aus") + " · Rücklesen bestätigt."; }));
            cell(rangeRow, ranges[index]); needsConnection.add(ranges[index]);
        }

        settingsInfo = text("", 13.5f, MUTED, null); add(card, settingsInfo, 14);
        // Reading is refused unless connected. Otherwise the pending note is shown at once, and
        // readJob later fills in knownLevel and knownRange.
        TextView read = button("Werte auslesen", 3, () -> {
            ConnectService service = ConnectService.instance;
            if (service == null || !ConnectService.connected) { notice("Zuerst Roller verbinden."); return; }
            settingsNote = "Werte werden gelesen …"; render(); service.command(readJob());
        }); add(card, read, 12); needsConnection.add(read);
    }

    /**
     * Request code passed to startActivityForResult and checked again in onActivityResult.
     */
    private static final int PICK_AUDIO = 7;

    /**
     * Builds the sound tools: source choice, trim fields, target slot and mask, upload, the 0x1F
     * bit toggles, custom-key assignment and a playSound sweep. Most buttons go into soundWrites,
     * so renderSound can lock them while disconnected, on a model that is not writable, or during
     * another sound job.
     */
    private void soundCard(LinearLayout root) {
        LinearLayout card = card(root);
        title(card, "Eigene Sounds", "Custom-Taste, Alarmton und Einschaltton · nur im Stillstand");
        LinearLayout pick = row(card, 14);
        cell(pick, button("Audiodatei wählen", 3, () -> {
            // ACTION_OPEN_DOCUMENT with CATEGORY_OPENABLE limits the picker to audio documents
            // that can be opened as streams. If no app can handle the request,
            // startActivityForResult throws and a notice is shown.
            Intent request = new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("audio/*");
            try { startActivityForResult(request, PICK_AUDIO); }
            catch (Exception error) { notice("Keine Datei-Auswahl verfügbar."); }
        }));
        // Choosing the test tone drops any decoded file, so samples() falls back to
        // SoundFile.testTone.
        cell(pick, button("Testton (3 Pieptöne)", 1, () -> { toneSelected = true; decoded = null;
            soundSource.setText("Testton: drei aufsteigende Pieptöne, 1,5 s"); renderSound(); }));
        soundSource = text("Noch keine Datei gewählt.", 13.5f, MUTED, null); add(card, soundSource, 10);
        LinearLayout times = row(card, 4);
        // The start time is accepted from 0 to 3600 s and the length up to 4 s. Unparsable or
        // out-of-range text falls back to 0 and 4, as number and samples apply.
        startField = field(times, "Start (s)", "0"); lengthField = field(times, "Länge (s, max. 4)", "4");
        normalize = new CheckBox(this); normalize.setText("Lautstärke angleichen"); normalize.setTextColor(TEXT);
        normalize.setButtonTintList(android.content.res.ColorStateList.valueOf(ACCENT)); normalize.setChecked(true);
        add(card, normalize, 6);

        fieldLabel(card, "Sound für");
        // Spinner positions 0 to 2 index SoundFile.SLOTS and SoundFile.MASKS. Position 3 reads
        // slotField and maskField instead and makes slotRow visible.
        soundTarget = spinner(new String[]{"Custom-Taste (Slot 71)", "Alarmton (Slot 72)", "Einschaltton (Slot 73)", "Anderer Slot"}, 0);
        add(card, soundTarget, 2);
        slotRow = row(card, 4); slotField = field(slotRow, "Slot (0–255)", "");
        maskField = field(slotRow, "Bit in 0x1F (optional)", "");
        soundInfo = text("", 12.5f, MUTED, null); add(card, soundInfo, 8);
        LinearLayout actions = row(card, 12); cell(actions, button("Vorschau", 1, this::previewSound));
        uploadButton = button("Hochladen", 0, this::uploadSound); cell(actions, uploadButton); soundWrites.add(uploadButton);
        // Only sets the flag; the running upload picks it up through the cancel check passed to
        // uploadSound.
        cancelButton = button("Upload abbrechen", 2, () -> soundCancel = true); add(card, cancelButton, 8);
        soundStatus = text("", 13.5f, TEXT, medium()); add(card, soundStatus, 10);

        divider(card); add(card, text("Eigener Sound oder Werkston", 14, MUTED, medium()), 0);
        hint(card, "Ein Bit pro Ereignis in Register 0x1F. Der Upload setzt es automatisch; hier lässt es sich für das oben gewählte Ereignis umschalten.", 6);
        LinearLayout bitsRow = row(card, 10);
        // Reads register 31, which is 0x1F, and turns the value into the per-event summary shown
        // in bitsState.
        TextView bitsRead = button("Lesen", 1, () -> soundJob(c -> bitsNote = bitsText(c.read(31))));
        cell(bitsRow, bitsRead);
        TextView bitsOwn = button("Eigener Sound", 1, () -> toggleBits(true)); cell(bitsRow, bitsOwn);
        TextView bitsDefault = button("Werkston", 1, () -> toggleBits(false)); cell(bitsRow, bitsDefault);
        soundWrites.add(bitsRead); soundWrites.add(bitsOwn); soundWrites.add(bitsDefault);
        bitsState = text("", 13, MUTED, null); add(card, bitsState, 8);

        divider(card); add(card, text("Custom-Taste belegen", 14, MUTED, medium()), 0);
        // Default selection 7 is the eighth label, keyName(8). That is the same value uploadSound
        // assigns to the custom key.
        keyAction = spinner(labels(), 7); add(card, keyAction, 8);
        LinearLayout keys = row(card, 10);
        // The keyRead value set here is consumed once by renderSound to move the spinner.
        TextView keyReadButton = button("Lesen", 1, () -> soundJob(c -> keyNote = "Aktuell: " + SoundFile.keyName(keyRead = c.read(74))));
        cell(keys, keyReadButton);
        // Spinner positions 0 to 7 map to key values 1 to 8. customKey returns the value in force
        // before the write. It is kept in previousKey only when it differs, so writing the current
        // value again does not overwrite an older remembered value.
        TextView keyWrite = button("Schreiben", 0, () -> {
            int wanted = keyAction.getSelectedItemPosition() + 1;
            soundJob(c -> { int before = c.customKey(wanted); if (before != wanted) previousKey = before;
                keyNote = "Aktuell: " + SoundFile.keyName(wanted) + (before != wanted ? " · vorher " + SoundFile.keyName(before) : ""); });
        });
        cell(keys, keyWrite);
        // Restores previousKey, which must be 1 or more. After a successful restore it is reset to
        // -1, so a second Zurück press has nothing to restore.
        TextView keyBack = button("Zurück", 1, () -> { int old = previousKey; if (old < 1) { notice("Keine vorherige Belegung gemerkt."); return; }
            soundJob(c -> { c.customKey(old); previousKey = -1; keyRead = old; keyNote = "Zurückgesetzt auf " + SoundFile.keyName(old); }); });
        cell(keys, keyBack); soundWrites.add(keyReadButton); soundWrites.add(keyWrite); soundWrites.add(keyBack);
        keyState = text("", 13, MUTED, null); add(card, keyState, 8);

        divider(card); add(card, text("Alle Sounds abspielen", 14, MUTED, medium()), 0);
        hint(card, "Spielt die Nummern nacheinander mit playSound (Register 0x77) ab. Es wird nichts hochgeladen.", 6);
        LinearLayout allRange = row(card, 4);
        // Sweep defaults are numbers 0 to 255 with a 3 s pause between them.
        scanFrom = field(allRange, "Von", "0"); scanTo = field(allRange, "Bis", "255"); scanPause = field(allRange, "Pause (s)", "3");
        scanCurrent = text("—", 34, ACCENT_STRONG, Typeface.DEFAULT_BOLD); scanCurrent.setGravity(Gravity.CENTER);
        scanCurrent.setPadding(0, dp(8), 0, dp(8)); scanCurrent.setBackground(shape(SURFACE2, 14, BORDER));
        add(card, scanCurrent, 10);
        LinearLayout transport = row(card, 10);
        // Each arrow button plays a single number and stops any running sweep; see step.
        TextView back = button("◀", 1, () -> step(-1)); cell(transport, back);
        // Toggles the sweep. Stopping removes the pending scanStep. Starting resets scanValue to
        // the lower bound and posts scanStep immediately.
        scanButton = button("Start", 0, () -> {
            if (scanRunning) { scanRunning = false; handler.removeCallbacks(scanStep); }
            else { scanRunning = true; scanValue = scanRange()[0]; handler.post(scanStep); }
            renderSound();
        });
        cell(transport, scanButton);
        TextView forward = button("▶", 1, () -> step(1)); cell(transport, forward);
        soundWrites.add(back); soundWrites.add(scanButton); soundWrites.add(forward);
        // Marks the number played most recently, and does nothing before the first play. hits is a
        // TreeSet, so repeated marks collapse and the list stays sorted.
        TextView hit = button("Hier kam ein Ton", 3, () -> { if (lastPlayed < 0) return; hits.add(lastPlayed);
            ConnectService.log("Sound abspielen: Ton bei Nummer " + lastPlayed + " gehört."); renderSound(); });
        add(card, hit, 8);
        hitsText = text("", 13, MUTED, null); add(card, hitsText, 8);

        // Changing the target, slot or mask reruns renderSound, so soundInfo and the upload checks
        // update as the user types.
        soundTarget.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) { renderSound(); }
            @Override public void onNothingSelected(AdapterView<?> parent) {}
        });
        for (EditText field : new EditText[]{slotField, maskField}) field.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence text, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence text, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable text) { renderSound(); }
        });
    }

    /**
     * Ignores other request codes, cancelled picks and empty results. Decoding runs on a new
     * thread, and both the result and any error are handed back with runOnUiThread, so decoded and
     * the views only change on the main thread.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != PICK_AUDIO || resultCode != RESULT_OK || data == null || data.getData() == null) return;
        Uri uri = data.getData(); soundSource.setText("Datei wird gelesen …");
        new Thread(() -> {
            try {
                AudioDecoder.Pcm result = AudioDecoder.decode(this, uri);
                runOnUiThread(() -> { decoded = result; toneSelected = false;
                    // Locale.GERMANY formats with a decimal comma, so 2.5 s is shown as 2,5 s.
                    soundSource.setText(String.format(Locale.GERMANY, "Datei geladen · %.1f s · %d Hz", result.seconds(), result.rate));
                    renderSound(); });
            } catch (Exception error) {
                runOnUiThread(() -> { decoded = null; soundSource.setText("Datei nicht lesbar: " + ConnectService.message(error)); renderSound(); });
            }
        }).start();
    }

    /**
     * Preset targets take their slot from SoundFile.SLOTS. The custom target accepts a trimmed
     * decimal from 0 to 255 and returns -1 for anything else, such as 256, -3 or 0x10.
     */
    private int targetSlot() {
        int position = soundTarget.getSelectedItemPosition();
        if (position < 3) return SoundFile.SLOTS[position];
        try { int value = Integer.parseInt(slotField.getText().toString().trim());
            return value >= 0 && value <= 255 ? value : -1; }
        catch (NumberFormatException ignored) { return -1; }
    }
    /**
     * Returns 0 for an empty custom field, which means register 0x1F is left alone; otherwise it
     * returns the single bit typed. Decimal and 0x-prefixed hex are accepted, and value & (value -
     * 1) is zero only for a power of two. So 0x8000 and 32 pass, while 0x30 (two bits), 0 and
     * 0x10000 all give -1.
     */
    private int targetMask() {
        int position = soundTarget.getSelectedItemPosition();
        if (position < 3) return SoundFile.MASKS[position];
        String text = maskField.getText().toString().trim().toLowerCase(Locale.ROOT);
        if (text.isEmpty()) return 0;
        try { int value = text.startsWith("0x") ? Integer.parseInt(text.substring(2), 16) : Integer.parseInt(text);
            return value > 0 && value <= 0x8000 && (value & value - 1) == 0 ? value : -1; }
        catch (NumberFormatException ignored) { return -1; }
    }
    /**
     * The test tone wins if it is selected; a file must be decoded first. The trim start is
     * accepted up to 3600 s with fallback 0. The length is accepted up to 4 s with fallback 4 and
     * is then raised to at least 0.2 s, so 10 becomes 4 and 0 becomes 0.2.
     */
    private float[] samples() {
        if (toneSelected) return SoundFile.testTone();
        if (decoded == null) throw new IllegalStateException("Zuerst eine Audiodatei oder den Testton wählen.");
        return SoundFile.prepare(decoded.mono, decoded.rate, number(startField, 3_600, 0), Math.max(.2f, number(lengthField, 4, 4)), normalize.isChecked());
    }
    /**
     * Releases the previous AudioTrack before starting a new one so previews do not pile up.
     * Errors from samples(), such as no source chosen, become a notice.
     */
    private void previewSound() {
        try { float[] samples = samples(); if (preview != null) preview.release(); preview = AudioDecoder.play(samples); }
        catch (Exception error) { notice(ConnectService.message(error)); }
    }
    /**
     * Validates slot and mask, builds the payload on the main thread, and then runs the upload as
     * a sound job. Slots 71 and 73 start at once; every other slot first asks for confirmation.
     */
    private void uploadSound() {
        int slot = targetSlot(), mask = targetMask(), position = soundTarget.getSelectedItemPosition();
        if (slot < 0 || mask < 0) { notice(slot < 0 ? "Slot-Nummer 0–255 eintragen." : "Bit in 0x1F: genau ein Bit, z. B. 0x8000, oder leer lassen."); return; }
        // The payload is built before any dialog is shown. An invalid source or trim is reported
        // immediately, and a confirmed upload sends exactly these bytes.
        final byte[] data; try { data = SoundFile.payload(SoundFile.wav(samples())); } catch (Exception error) { notice(ConnectService.message(error)); return; }
        // Resets the cancel flag and progress, and sets soundTotal from SoundFile.chunks so the
        // counter shows done/total from the first render. The progress callback then overwrites
        // both counts, and the cancel supplier reads soundCancel.
        Runnable upload = () -> { soundCancel = false; soundDone = 0; soundTotal = SoundFile.chunks(data.length);
            soundNote = "Upload in Slot " + slot + " läuft …";
            soundJob(c -> { try { c.uploadSound(slot, data, mask, (done, total) -> { soundDone = done; soundTotal = total; }, () -> soundCancel); String hint = "";
                if (position == 1) hint = " Testen: Alarm am Roller auslösen.";
                else if (position == 2) hint = " Testen: Roller aus- und einschalten.";
                // For the custom-key target, position 0, a successful upload switches the custom
                // key to value 8. The old value is remembered in previousKey when it differed, and
                // keyRead makes renderSound move the spinner to match.
                if (position == 0) { int before = c.customKey(8); if (before != 8) { previousKey = before; hint = " Custom-Taste von " + SoundFile.keyName(before) + " auf Soundeffekt umgestellt."; }
                    keyRead = 8; keyNote = "Aktuell: " + SoundFile.keyName(8); hint += " Testen: Custom-Taste drücken."; }
                // The status claims the custom sound is active only when a mask was given. With
                // mask 0 the message ends after the checksum confirmation.
                soundNote = "Upload abgeschlossen, Prüfsumme vom Roller bestätigt" + (mask == 0 ? "." : ", eigener Sound aktiv.") + hint; }
                catch (Exception error) { soundNote = "Upload fehlgeschlagen: " + ConnectService.message(error); throw error; } });
        };
        // 71 and 73 are the custom-key and power-on slots named in soundTarget's labels. Every
        // other slot needs the dialog, including the alarm preset and any custom number.
        if (slot == 71 || slot == 73) { upload.run(); return; }
        AlertDialog confirm = new AlertDialog.Builder(this).setTitle("Slot " + slot + " nicht bestätigt")
                .setMessage("Ein Upload in diesen Slot wurde am Roller noch nicht beobachtet. Ein unbekannter Slot kann abgelehnt werden oder einen vorhandenen Sound überschreiben." + (mask == 0 ? " Register 0x1F wird nicht verändert." : ""))
                .setPositiveButton("Trotzdem hochladen", (dialog, button) -> upload.run()).setNegativeButton("Abbrechen", null).show();
        // Button colors can only be set after show(), because getButton returns the buttons only
        // once the dialog has been shown.
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ACCENT); confirm.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ACCENT);
    }
    /**
     * Needs a single known bit, so both 0 (no bit) and -1 (invalid) are refused. The job changes
     * the bit through soundBits and shows the register value that call returns.
     */
    private void toggleBits(boolean enabled) {
        int mask = targetMask(); if (mask <= 0) { notice("Für dieses Ziel ist kein Bit in 0x1F bekannt."); return; }
        soundJob(c -> bitsNote = bitsText(c.soundBits(mask, enabled)));
    }
    /**
     * Formats the register as four hex digits, then states for each of the three preset events
     * whether its mask bit is set. For example, 0x0000 lists all three as using the factory sound.
     */
    private static String bitsText(int value) {
        StringBuilder text = new StringBuilder(String.format(Locale.ROOT, "Register 0x1F = 0x%04x", value));
        for (int index = 0; index < 3; index++) text.append(" · ").append(SoundFile.EVENTS[index]).append((SoundFile.MASKS[index] & value) != 0 ? ": eigener Sound" : ": Werkston");
        return text.toString();
    }

    /**
     * Runs one sound job at a time. It refuses when not connected or while soundBusy is set, marks
     * busy and re-renders to lock the buttons, and clears the flag in finally whatever the job
     * does. On failure the note is replaced only while it still ends in the upload-running text,
     * so a failed read or toggle keeps the earlier result. The error is then rethrown.
     */
    private void soundJob(ConnectService.Job job) {
        ConnectService service = ConnectService.instance;
        if (service == null || !ConnectService.connected) { notice("Zuerst Roller verbinden."); return; }
        if (soundBusy) { notice("Es läuft bereits ein Sound-Befehl."); return; }
        soundBusy = true; renderSound();
        service.command(client -> { try { job.run(client); } catch (Exception error) {
            if (soundNote.endsWith("läuft …")) soundNote = "Fehlgeschlagen: " + ConnectService.message(error); throw error;
        } finally { soundBusy = false; } });
    }

    /**
     * Reads both bounds as 0 to 255 with fallbacks 0 and 255, rounds them, and swaps reversed
     * input. Von 20 with Bis 5 gives 5 to 20; Von 300 is out of range and becomes 0.
     */
    private int scanValue; private int[] scanRange() {
        int first = Math.round(number(scanFrom, 255, 0)), last = Math.round(number(scanTo, 255, 255));
        return first <= last ? new int[]{first, last} : new int[]{last, first};
    }

    /**
     * Numbers the user marked as audible, kept sorted for the summary text.
     */
    private final TreeSet<Integer> hits = new TreeSet<>();
    /**
     * Number most recently sent by playNumber, or -1 before the first one.
     */
    private int lastPlayed = -1;

    /**
     * Shows and records the number before checking the connection, so the display and the hit
     * button follow the last attempt. Without a connected service it also stops the sweep.
     */
    private void playNumber(int number) {
        lastPlayed = number; scanCurrent.setText(String.valueOf(number));
        ConnectService service = ConnectService.instance;
        if (service == null || !ConnectService.connected) { scanRunning = false; notice("Zuerst Roller verbinden."); renderSound(); return; }
        service.command(client -> { client.playSound(number); ConnectService.log("Sound abspielen: playSound " + number + "."); });
    }

    /**
     * Manual stepping stops the sweep, then moves one number from lastPlayed, or starts at the
     * lower bound, clamped to the range. With range 0 to 255, stepping forward from 255 replays
     * 255 and stepping back from 0 replays 0.
     */
    private void step(int direction) {
        if (scanRunning) { scanRunning = false; handler.removeCallbacks(scanStep); }
        int[] range = scanRange(); int next = lastPlayed < 0 ? range[0] : lastPlayed + direction;
        playNumber(Math.min(range[1], Math.max(range[0], next))); renderSound();
    }

    /**
     * Each tick re-reads the range, so edits during a sweep take effect at once. Once scanValue
     * passes the upper bound the sweep stops and reports the hits. Otherwise the tick plays a
     * number and schedules the next one after the pause: maximum 60, fallback 3, floor 1 s. So 0.5
     * gives 1000 ms, 2,5 gives 2500 ms and 90 gives 3000 ms.
     */
    private final Runnable scanStep = new Runnable() {
        @Override public void run() {
            // A tick still queued after Stopp returns here without playing anything.
            if (!scanRunning) return;
            int[] range = scanRange();
            if (scanValue > range[1]) { scanRunning = false; notice("Abspielen fertig." + (hits.isEmpty() ? "" : " Ton gehört bei: " + join(hits) + ".")); renderSound(); return; }
            playNumber(scanValue++); handler.postDelayed(this, Math.round(Math.max(1, number(scanPause, 60, 3)) * 1_000));
        }
    };

    /**
     * Accepts a comma as the decimal separator. It returns fallback for unparsable text and for
     * values outside 0 to max.
     */
    private static float number(EditText input, float max, float fallback) {
        try { float value = Float.parseFloat(input.getText().toString().trim().replace(',', '.')); return value >= 0 && value <= max ? value : fallback; }
        catch (NumberFormatException ignored) { return fallback; }
    }
    /**
     * Joins the values with ", " and adds no separator before the first value.
     */
    private static String join(Collection<Integer> values) {
        StringBuilder result = new StringBuilder();
        for (int value : values) { if (result.length() > 0) result.append(", "); result.append(value); }
        return result.toString();
    }

    /**
     * Recomputes the sound card from the shared flags. It is called from render every second and
     * directly after sound actions, so a job's result appears without waiting for the next tick.
     */
    private void renderSound() {
        boolean connected = ConnectService.connected;
        boolean ready = connected && writable() && !soundBusy;
        // The scan button stays enabled during a sweep so it can still stop it. Upload
        // additionally needs no sweep running and a chosen source.
        for (View view : soundWrites) enable(view, ready || view == scanButton && scanRunning);
        enable(uploadButton, ready && !scanRunning && (toneSelected || decoded != null));
        // An upload is recognised by the busy flag together with a note that ends in the running
        // text set by uploadSound. Only then are the cancel button and the packet counter shown.
        boolean uploading = soundBusy && soundNote.endsWith("läuft …");
        cancelButton.setVisibility(uploading ? View.VISIBLE : View.GONE);
        int position = soundTarget.getSelectedItemPosition(), slot = targetSlot(), mask = targetMask();
        slotRow.setVisibility(position != 3 ? View.GONE : View.VISIBLE);
        // Presets describe their fixed slot and bit. The custom target reports the first invalid
        // field; if both are valid, it names the slot and says either that 0x1F stays unchanged
        // (mask 0) or that the bit is cleared before and set after the upload.
        soundInfo.setText(position < 3
                ? String.format(Locale.ROOT, "Slot %d · Bit 0x%04x in Register 0x1F · %s", slot, mask,
                        position == 0 ? "am Roller bestätigt; stellt die Custom-Taste danach auf Soundeffekt"
                        : position == 2 ? "am Roller bestätigt" : "vom Segway-Server gemeldet, noch nicht getestet")
                : slot < 0 ? "Slot-Nummer 0–255 eintragen."
                : mask < 0 ? "Bit in 0x1F: genau ein Bit, z. B. 0x8000, oder leer lassen."
                : "Slot " + slot + (mask == 0 ? " · Register 0x1F bleibt unverändert."
                        : String.format(Locale.ROOT, " · Bit 0x%04x wird vorher gelöscht und danach gesetzt.", mask))
                        + " Unbekannte Slots können abgelehnt werden oder einen Sound überschreiben.");
        String progress = uploading ? " " + soundDone + "/" + soundTotal + " Pakete" : "";
        soundStatus.setText(!connected ? "Mit dem Roller verbinden, um Sounds hochzuladen."
                : !writable() ? "Nur am MAX G3 freigegeben." : soundNote + progress);
        // A freshly read key assignment is shown once in the spinner, then cleared.
        int read = keyRead;
        // Only values 1 to 8 map to the eight spinner entries. keyRead is cleared before
        // setSelection, so later passes do not pull the spinner back after the user changes it.
        if (read >= 1 && read <= 8) {
            keyRead = -1;
            if (keyAction.getSelectedItemPosition() != read - 1) keyAction.setSelection(read - 1);
        }
        keyState.setText(keyNote.isEmpty() ? "Belegung noch nicht gelesen." : keyNote);
        bitsState.setText(bitsNote.isEmpty() ? "Noch nicht gelesen." : bitsNote);
        scanButton.setText(scanRunning ? "Stopp" : "Start");
        hitsText.setText(hits.isEmpty() ? "Noch keine Nummer markiert." : "Ton gehört bei: " + join(hits));
    }

    /**
     * Builds a labelled text field as an equal-width cell. It uses plain text input, not number
     * input, so entries such as 0x8000 or 2,5 can be typed.
     */
    private EditText field(LinearLayout row, String label, String value) {
        LinearLayout cellView = vertical(); cell(row, cellView);
        cellView.addView(text(label, 12.5f, MUTED, medium()));
        EditText input = new EditText(this); input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        input.setSingleLine(true); input.setText(value); input.setContentDescription(label);
        input.setBackgroundTintList(android.content.res.ColorStateList.valueOf(ACCENT)); cellView.addView(input); return input;
    }

    /**
     * Builds a spinner with the platform's simple item layouts and preselects the given index.
     */
    private Spinner spinner(String[] values, int selected) {
        Spinner spinner = new Spinner(this);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, values);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); spinner.setAdapter(adapter);
        spinner.setSelection(selected); return spinner;
    }

    /**
     * Eight labels for key values 1 to 8, so spinner position p stands for key value p + 1.
     */
    private static String[] labels() { String[] result = new String[8]; for (int index = 0; index < 8; index++) result[index] = SoundFile.keyName(index + 1); return result; }

    /**
     * Builds the log card: a copy button for the full log, a monospace selectable log view, a
     * toggle between the last lines and everything, and a copy button for the Maps diagnostic
     * text.
     */
    private void logCard(LinearLayout root) {
        LinearLayout card = card(root); LinearLayout head = row(card, 0); head.setGravity(Gravity.CENTER_VERTICAL);
        head.addView(text("Protokoll", 18, TEXT, Typeface.DEFAULT_BOLD), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView copy = button("Kopieren", 3, () -> { clip("G3 Connect Log", ConnectService.logs()); notice("Log kopiert."); });
        copy.setMinHeight(dp(36)); copy.setPadding(dp(14), dp(4), dp(14), dp(4)); copy.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13.5f); head.addView(copy);
        logView = text("", 11.5f, LOG_TEXT, Typeface.MONOSPACE); logView.setTextIsSelectable(true); logView.setPadding(dp(12), dp(10), dp(12), dp(10));
        logView.setBackground(shape(LOG_BG, 14, 0)); logView.setLineSpacing(0, 1.2f); add(card, logView, 12);
        // Clearing shownLog forces the next render to rewrite logView with the newly chosen view.
        LinearLayout bottom = row(card, 10); logToggle = button("Alles anzeigen", 1, () -> { logExpanded = !logExpanded; shownLog = ""; render(); });
        cell(bottom, logToggle); cell(bottom, button("Maps-Diagnose", 1, () -> { clip("G3 Connect Maps-Diagnose", MapsState.diagnostic);
            notice("Maps-Diagnose kopiert. Enthält den aktuellen Maps-Text und Straßennamen."); }));
        hint(card, "Bei fehlenden Pfeilen zeigt die Maps-Diagnose, welche Angaben Android liefert. Sie enthält den Maps-Navigationstext einschließlich Straßennamen; andere Apps und Bluetooth-Schlüssel werden nicht erfasst.", 10);
    }

    /**
     * Collapsible notes: tapping the heading toggles the text's visibility and flips the arrow.
     */
    private void infoCard(LinearLayout root) {
        LinearLayout card = card(root); TextView summary = text("Hinweise und Lizenzen  ▾", 15, TEXT, medium()); add(card, summary, 0);
        TextView info = text("Fehlt die Gesamt-Reststrecke in Maps, sendet die App 1337 km als festen Platzhalter. Abbiegedistanz und Richtung kommen weiterhin aus Maps.\n\nAndere Bluetooth-Apps vor dem Verbinden schließen. Bei Bedarf G3 Connect von der Akkuoptimierung ausnehmen.\n\nGoogle-Maps-Formate und Pfeilerkennung können je nach Version abweichen. Nicht erkennbare Hinweise stoppen die Übertragung. Die G3-Pakete sind am Roller bestätigt; Bluetooth und Maps-Erfassung wurden auf Android 16 bestätigt; neue Display-Funktionen am Roller prüfen.\n\nAndere App-Benachrichtigungen werden vor dem Lesen gefiltert. Kopplungsschlüssel bleiben im privaten App-Speicher. Keine Firmware-Updates. Modell: OpenDash / KTM-Nav-GEN3 (MIT); TensorFlow Lite (Apache 2.0). Lizenzen sind im APK und im Quellcode enthalten.", 13, MUTED, null);
        info.setVisibility(View.GONE); add(card, info, 10);
        summary.setOnClickListener(view -> { boolean open = info.getVisibility() != View.VISIBLE; info.setVisibility(open ? View.VISIBLE : View.GONE);
            summary.setText(open ? "Hinweise und Lizenzen  ▴" : "Hinweise und Lizenzen  ▾"); });
    }

    /**
     * Central refresh. It derives the connection state, resets and rereads the scooter settings
     * when the connection changes, and then updates every card. It runs every second and after
     * most actions, so each card always reflects the latest shared state.
     */
    private void render() {
        boolean connected = ConnectService.connected; ConnectService service = ConnectService.instance; String liveStatus = ConnectService.status;
        boolean connectedNow = connected && !wasConnected;
        // Any change of the connected flag, up or down, forgets the settings read on the previous
        // connection. On a new connection readJob is queued straight away, so the buttons show the
        // scooter's actual values.
        if (connected != wasConnected) { knownLevel = 0; knownRange = -1; settingsNote = ""; }
        wasConnected = connected;
        if (connectedNow) { ConnectService fresh = ConnectService.instance; if (fresh != null) { settingsNote = "Werte werden gelesen …"; fresh.command(readJob()); } }
        // Example: connected with a status starting "Navigation ans G3" gives NAVIGATING. A
        // service that is not yet connected gives PAIRING while its status mentions the power
        // button, and CONNECTING otherwise. With no service, a failure or stop status gives FAILED
        // and anything else gives OFFLINE.
        int state = connected ? (ConnectService.manualActive || liveStatus.startsWith("Navigation ans G3") ? NAVIGATING : CONNECTED)
                : service != null ? (liveStatus.contains("Power-Taste") ? PAIRING : CONNECTING)
                : (liveStatus.startsWith("Verbindung fehlgeschlagen") || liveStatus.startsWith("Angehalten") ? FAILED : OFFLINE);
        // Each array is indexed by the state constant. The NAVIGATING label reads Manuell while
        // manual sending is active.
        chip.setText(new String[]{"Offline", "Verbindet …", "Koppeln", "Verbunden", ConnectService.manualActive ? "Manuell" : "Navigation", "Fehler"}[state]);
        chip.setTextColor(new int[]{MUTED, WARN, WARN, SUCCESS, ON_ACCENT, DANGER}[state]);
        chip.setBackground(shape(new int[]{SURFACE2, WARN_SOFT, WARN_SOFT, SUCCESS_SOFT, ACCENT, DANGER_SOFT}[state], 99, state == OFFLINE ? BORDER : 0));
        // The dot takes the chip's current text color, so it always matches the state color set
        // just above.
        GradientDrawable dot = oval(chip.getCurrentTextColor()); dot.setSize(dp(8), dp(8)); chip.setCompoundDrawablesRelativeWithIntrinsicBounds(dot, null, null, null);
        statusTitle.setText(state == PAIRING ? "Jetzt Power-Taste kurz drücken" : state == OFFLINE && liveStatus.startsWith("Nicht verbunden") ? "Nicht verbunden" : liveStatus);
        statusDetail.setText(state == PAIRING ? "Der Roller wartet auf die Bestätigung. Danach merkt sich die App die Kopplung." : state == OFFLINE ? (hasLast() ? "Letzter Roller ist gespeichert." : "Noch kein Roller gespeichert. Zuerst suchen.") : state == CONNECTING ? "Verbindung wird aufgebaut …" : state == FAILED ? "Roller eingeschaltet? Segway-App geschlossen? Dann erneut versuchen oder neu koppeln." : ConnectService.manualActive ? "Manueller Modus · Maps pausiert." : MapsState.status);
        statusBox.setBackground(shape(state == NAVIGATING || state == CONNECTED ? SUCCESS_SOFT : state == PAIRING || state == CONNECTING ? WARN_SOFT : state == FAILED ? DANGER_SOFT : SURFACE2, 14, state == PAIRING ? WARN : state == FAILED ? DANGER : state == NAVIGATING || state == CONNECTED ? 0 : BORDER));
        statusTitle.setTextColor(state == PAIRING || state == CONNECTING ? WARN : state == FAILED ? DANGER : state == NAVIGATING || state == CONNECTED ? SUCCESS : TEXT);
        statusTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, state == PAIRING ? 18 : 15.5f);

        // Same three cases as primaryMode. A service, whether connected or still connecting, makes
        // primary a red disconnect or cancel button; a saved scooter makes it a connect button;
        // otherwise it starts a search.
        primaryMode = service != null ? 0 : hasLast() ? 1 : 2;
        primary.setText(service != null ? (connected ? "Verbindung trennen" : "Abbrechen") : hasLast() ? "Mit letztem Roller verbinden" : "Roller suchen");
        style(primary, service != null ? 2 : 0);
        secondaryRow.setVisibility(service == null && hasLast() ? View.VISIBLE : View.GONE);
        enable(search, !scanning); scanRow.setVisibility(scanning ? View.VISIBLE : View.GONE);
        // The device list is hidden while a service exists. showAllButton appears during or after
        // a search only while showAll is off.
        devices.setVisibility(service != null ? View.GONE : View.VISIBLE); showAllButton.setVisibility(service == null && !showAll && (scanning || searched) ? View.VISIBLE : View.GONE);
        // Shown only when storedKey can decode a key for the saved address.
        keyButton.setVisibility(storedKey() != null ? View.VISIBLE : View.GONE);

        boolean permission = allowed(), listener = MapsState.listenerReady, battery = batteryUnrestricted();
        stepState(bluetoothStep, permission); stepState(listenerStep, listener); stepState(batteryStep, battery);
        // The battery step is optional. "Bereit" needs only the permission and the listener;
        // otherwise the count of done steps out of 3 is shown.
        int readySteps = (permission ? 1 : 0) + (listener ? 1 : 0) + (battery ? 1 : 0);
        setupSummary.setText(permission && listener ? "Bereit ✓" : readySteps + " von 3");
        setupSummary.setTextColor(permission && listener ? SUCCESS : MUTED);

        // Resyncs only when the two differ, because setChecked fires the listener, which calls
        // ConnectService.arm again.
        if (automatic.isChecked() != ConnectService.armed) automatic.setChecked(ConnectService.armed);
        // onTurn highlights the maneuver while navigating, or when a Maps sample exists while the
        // scooter is connected and armed.
        MapsState.Sample sample = MapsState.current; boolean onTurn = state == NAVIGATING || (sample != null && connected && ConnectService.armed);
        // Manual sending overrides the Maps preview. Without a sample, the texts explain what is
        // missing instead.
        if (ConnectService.manualActive) { turn.set(-1, ON_ACCENT); navMain.setText("Manuelles Senden"); navRoad.setText(ConnectService.manualStatus); navMeta.setText("Maps pausiert"); }
        else if (sample != null) { turn.set(sample.icon, onTurn ? ON_ACCENT : ACCENT_STRONG); navMain.setText(distance(sample.step)); navRoad.setText(sample.road == null || sample.road.isEmpty() ? "Dem Straßenverlauf folgen" : sample.road);
            // Minutes are rounded up, with a floor of 1: 61 s shows 2 min and 0 s shows 1 min.
            navMeta.setText((sample.distancePlaceholder ? "Reststrecke unbekannt" : distance(sample.remaining) + " verbleibend") + " · ca. " + Math.max(1, (sample.seconds + 59) / 60) + " min"); }
        else { turn.set(-1, MUTED); navMain.setText(connected ? "Warte auf Google Maps" : "Keine Navigation");
            navRoad.setText(ConnectService.armed ? "In Google Maps eine Route starten." : "Maps-Automatik ist aus."); navMeta.setText(MapsState.status); }
        maneuver.setBackground(shape(onTurn || ConnectService.manualActive ? ACCENT : SURFACE2, 18, onTurn || ConnectService.manualActive ? 0 : BORDER));
        int foreground = onTurn || ConnectService.manualActive ? ON_ACCENT : TEXT; navMain.setTextColor(foreground); navRoad.setTextColor(foreground);
        navMeta.setTextColor(onTurn || ConnectService.manualActive ? ON_ACCENT : MUTED); navMeta.setAlpha(onTurn ? 0.85f : 1);
        manualState.setText(ConnectService.manualStatus); manualStop.setVisibility(ConnectService.manualActive ? View.VISIBLE : View.GONE);
        // The level and range buttons are also in needsConnection, but the later loops override
        // that with connected && writable(). They therefore stay disabled on a read-only model.
        for (View view : needsConnection) enable(view, connected); renderSound(); for (View level : levels) enable(level, connected && writable()); for (View range : ranges) enable(range, connected && writable());

        // Style 4 highlights the value last read or written. knownLevel 0 or knownRange -1 leaves
        // every button in style 1.
        for (int index = 0; index < 3; index++) style(levels[index], knownLevel == index + 1 ? 4 : 1);
        style(ranges[0], knownRange == 1 ? 4 : 1); style(ranges[1], knownRange == 0 ? 4 : 1);
        // knownLevel 0 means not yet read; values outside 1 to 3 are shown as an unknown raw
        // number.
        String readback = knownLevel >= 1 && knownLevel <= 3 ? "Aktuell: Stufe " + knownLevel : knownLevel == 0 ? "Stufe noch nicht gelesen" : "Unbekannter Stufenwert: " + knownLevel,
                rangeText = " · Reichweite " + (knownRange < 0 ? "unbekannt" : knownRange == 1 ? "ein" : "aus");
        if (connected && !writable()) rangeText += "\nNur Lesen: Die Register-Zuordnung ist für dieses Modell (z. B. F3) nicht bestätigt, daher sind Änderungen gesperrt.";
        settingsInfo.setText(!connected ? "Mit dem Roller verbinden, um Werte zu lesen und zu ändern." : (settingsNote.isEmpty() ? "" : settingsNote + "\n") + (readback + rangeText));

        // When collapsed, only the last 14 log lines are shown.
        String shown = ConnectService.logs();
        if (!logExpanded) { String[] lines = shown.split("\n"); StringBuilder compact = new StringBuilder();
            for (int index = Math.max(0, lines.length - 14); index < lines.length; index++) { if (compact.length() > 0) compact.append('\n'); compact.append(lines[index]); }
            shown = compact.toString(); }
        // Text is set only when it changed, so the once-a-second refresh does not keep resetting a
        // selection in the log.
        if (!shown.equals(shownLog)) { shownLog = shown; logView.setText(shown.isEmpty() ? "Noch keine Einträge." : shown); }
        logToggle.setText(logExpanded ? "Weniger anzeigen" : "Alles anzeigen");
    }

    /**
     * Reads register 110 as the acceleration level and bit 0x10 of register 47 as the
     * range-display flag, stores both and clears the note. A failed read sets an error note and
     * rethrows. It is static because it touches only static state.
     */
    private static ConnectService.Job readJob() { return client -> {
            try { int level = client.read(110); int mask = client.read(47); int range = (mask & 0x10) != 0 ? 1 : 0;
                knownLevel = level; knownRange = range; settingsNote = "";
                ConnectService.log("Beschleunigung: " + level + " · Reichweitenanzeige: " + (range != 0 ? "ein" : "aus")); }
            catch (Exception error) { settingsNote = "Auslesen fehlgeschlagen: " + ConnectService.message(error); throw error; }
        }; }

    /**
     * Shows the pending text and renders at once. The given job writes its own success note; if it
     * throws, the error becomes a "Nicht übernommen" note and is rethrown.
     */
    private void setting(String pending, ConnectService.Job job) {
        ConnectService service = ConnectService.instance; if (service == null || !ConnectService.connected) { notice("Zuerst Roller verbinden."); return; }
        settingsNote = pending; render();
        service.command(client -> { try { job.run(client); } catch (Exception error) { settingsNote = "Nicht übernommen: " + ConnectService.message(error); throw error; } });
    }

    /**
     * Below 1000 m it shows whole meters; from 1000 m it shows kilometres with one decimal comma.
     * So 950 gives "950 m" and 2400 gives "2,4 km".
     */
    private static String distance(int meters) { return meters < 1000 ? meters + " m" : String.format(Locale.GERMANY, "%.1f km", meters / 1_000f); }
    /**
     * A scooter counts as saved only when both its address and its name are stored in the g3
     * preferences.
     */
    private boolean hasLast() { SharedPreferences prefs = getSharedPreferences("g3", MODE_PRIVATE); return prefs.getString("device", null) != null && prefs.getString("name", null) != null; }
    /**
     * Any failure while querying the power service counts as restricted, so the setup step stays
     * open.
     */
    private boolean batteryUnrestricted() { try { return ((PowerManager) getSystemService(POWER_SERVICE)).isIgnoringBatteryOptimizations(getPackageName()); } catch (Exception error) { return false; } }


    /**
     * Builds a form prefilled with the values last saved in the g3 preferences, then starts manual
     * sending on ConnectService with the parsed configuration.
     */
    private void manualDialog() {
        LinearLayout content = new LinearLayout(this); content.setOrientation(LinearLayout.VERTICAL);
        int side = dp(20); content.setPadding(side, dp(8), side, 0);
        ScrollView scroll = new ScrollView(this); scroll.addView(content);
        SharedPreferences prefs = getSharedPreferences("g3", MODE_PRIVATE);

        fieldLabel(content, "Richtung"); Spinner directions = new Spinner(this);
        String[] directionNames = {"Vorwärts / geradeaus", "Links", "Rechts", "Leicht links", "Leicht rechts",
                "Scharf links", "Scharf rechts", "Wenden", "Kreisverkehr rechts", "Kreisverkehr links", "Ziel erreicht"};
        // directionCodes[i] is the code used for directionNames[i]. Both arrays have 11 entries
        // and must stay aligned.
        int[] directionCodes = {9, 2, 3, 4, 5, 6, 7, 8, 11, 12, 15};
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, directionNames);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); directions.setAdapter(adapter);
        // The saved index is clamped to 0 to 10, so an out-of-range stored value still selects a
        // valid entry.
        directions.setSelection(Math.min(10, Math.max(0, prefs.getInt("manualDirection", 1)))); content.addView(directions);

        EditText road = manualField(content, "Straße", prefs.getString("manualRoad", "TESTSTRASSE"), InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        EditText step = manualField(content, "Entfernung bis zum Abbiegen (m)", prefs.getString("manualStep", "100"), InputType.TYPE_CLASS_NUMBER);
        EditText minutes = manualField(content, "Restfahrzeit (Minuten)", prefs.getString("manualMinutes", "5"), InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        EditText remaining = manualField(content, "Reststrecke (km)", prefs.getString("manualRemaining", "1337"), InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        EditText duration = manualField(content, "Sendedauer (Sekunden, 0 = bis Stopp)", prefs.getString("manualDuration", "0"), InputType.TYPE_CLASS_NUMBER);
        CheckBox countdown = new CheckBox(this); countdown.setText("Restfahrzeit herunterzählen");
        countdown.setButtonTintList(android.content.res.ColorStateList.valueOf(ACCENT));
        countdown.setChecked(prefs.getBoolean("manualCountdown", false)); add(content, countdown, 10);
        hint(content, "Ohne Google Maps oder Benachrichtigungszugriff nutzbar. " +
                "Dauersenden wiederholt ungefähr jede Sekunde. Die Vorgaben ersetzen vorübergehend die Maps-Navigation. Nach dem Stopp kannst du die Maps-Automatik wieder einschalten.", 8);
        TextView error = text("", 13.5f, DANGER, medium()); add(content, error, 6);

        AlertDialog dialog = new AlertDialog.Builder(this).setTitle("Manuelle Display-Navigation").setView(scroll)
                .setPositiveButton("Dauersenden", null).setNeutralButton("Einmal", null).setNegativeButton("Abbrechen", null).create();
        // Button colors and listeners are set in the show callback, because the dialog's buttons
        // exist only once it is shown.
        dialog.setOnShowListener(shown -> {
            for (int which : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_NEGATIVE})
                dialog.getButton(which).setTextColor(ACCENT);
            // Own click listeners keep the dialog open when the input is invalid.
            for (int which : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL}) dialog.getButton(which).setOnClickListener(view -> {
                // A missing connection and parse errors both end up in the error text. Preferences
                // are saved only after parsing succeeds. The positive button passes true
                // (Dauersenden) and the neutral button false (Einmal). Starting manual sending
                // also switches off the Maps automation.
                try {
                    ConnectService service = ConnectService.instance;
                    if (service == null || !ConnectService.connected) throw new IllegalArgumentException("Zuerst mit dem Roller verbinden.");
                    ManualSender.Config config = ManualSender.Config.parse(directionCodes[directions.getSelectedItemPosition()],
                            road.getText().toString(), step.getText().toString(), remaining.getText().toString(), minutes.getText().toString(),
                            duration.getText().toString(), which == AlertDialog.BUTTON_POSITIVE, countdown.isChecked());
                    prefs.edit().putInt("manualDirection", directions.getSelectedItemPosition()).putString("manualRoad", road.getText().toString())
                            .putString("manualStep", step.getText().toString()).putString("manualMinutes", minutes.getText().toString())
                            .putString("manualRemaining", remaining.getText().toString()).putString("manualDuration", duration.getText().toString())
                            .putBoolean("manualCountdown", countdown.isChecked()).apply();
                    service.startManual(config); automatic.setChecked(false); dialog.dismiss();
                } catch (Exception invalid) { error.setText(ConnectService.message(invalid)); }
            });
        });
        dialog.show();
    }
    private void fieldLabel(LinearLayout content, String label) { add(content, text(label, 13, MUTED, medium()), 12); }
    /**
     * Like field, but with a caller-given input type and a 200-character limit.
     */
    private EditText manualField(LinearLayout content, String label, String value, int inputType) {
        fieldLabel(content, label); EditText input = new EditText(this); input.setInputType(inputType); input.setSingleLine(true);
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(200)}); input.setText(value); input.setContentDescription(label);
        input.setBackgroundTintList(android.content.res.ColorStateList.valueOf(ACCENT)); content.addView(input); return input;
    }

    /**
     * Looks up the entry stored under "pair:" plus the saved address, decodes it from Base64 and
     * returns it as hex. A missing address, a missing entry or an undecodable value all give null.
     */
    private String storedKey() {
        SharedPreferences prefs = getSharedPreferences("g3", MODE_PRIVATE);
        String address = prefs.getString("device", null);
        String encoded = address == null ? null : prefs.getString("pair:" + address, null);
        if (encoded == null) return null;
        try { return NinebotCrypto.hex(android.util.Base64.decode(encoded, android.util.Base64.NO_WRAP)); } catch (Exception error) { return null; }
    }

    /**
     * Shows the stored key in a selectable monospace box with a sharing warning; Kopieren puts it
     * on the clipboard.
     */
    private void showPairingKey() {
        String key = storedKey(); if (key == null) { notice("Für den letzten Roller ist noch kein Schlüssel gespeichert."); return; }
        LinearLayout content = vertical(); int side = dp(20); content.setPadding(side, dp(8), side, 0);
        content.addView(text("Roller: " + getSharedPreferences("g3", MODE_PRIVATE).getString("name", "?"), 13.5f, MUTED, null));
        TextView value = text(key, 17, TEXT, Typeface.MONOSPACE); value.setTextIsSelectable(true); value.setPadding(dp(12), dp(10), dp(12), dp(10));
        value.setBackground(shape(SURFACE2, 12, BORDER)); add(content, value, 10);
        add(content, text("Wer diesen Schlüssel hat, kann sich mit deinem Roller verbinden und Einstellungen ändern. Nicht öffentlich teilen. In der Web-App lässt er sich unter „Verbindungseinstellungen“ eintragen.", 12.5f, WARN, null), 10);
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle("Pairing-Schlüssel").setView(content)
                .setPositiveButton("Kopieren", (ignored, button) -> {
                    ClipData data = ClipData.newPlainText("Pairing-Schlüssel", key);
                    // On API 33 and later the clip is marked with EXTRA_IS_SENSITIVE, so the
                    // system hides its content in the clipboard preview.
                    if (Build.VERSION.SDK_INT >= 33) {
                        android.os.PersistableBundle flags = new android.os.PersistableBundle();
                        flags.putBoolean(android.content.ClipDescription.EXTRA_IS_SENSITIVE, true); data.getDescription().setExtras(flags);
                    }
                    ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE)).setPrimaryClip(data);
                    Toast.makeText(this, "Schlüssel kopiert.", Toast.LENGTH_SHORT).show();
                }).setNegativeButton("Schließen", null).show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ACCENT); dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ACCENT);
    }

    /**
     * Calls disconnect on the running service, if there is one, and does nothing otherwise.
     */
    private void disconnect() { ConnectService service = ConnectService.instance; if (service != null) service.disconnect(); }

    /**
     * API 31 and later need the scan and connect permissions; older versions need fine location
     * for scanning. API 33 and later also ask for notifications. onRequestPermissionsResult only
     * re-renders, whatever was granted.
     */
    private void permissions() {
        List<String> requested = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= 31) { requested.add(Manifest.permission.BLUETOOTH_SCAN); requested.add(Manifest.permission.BLUETOOTH_CONNECT); }
        else requested.add(Manifest.permission.ACCESS_FINE_LOCATION);
        if (Build.VERSION.SDK_INT >= 33) requested.add(Manifest.permission.POST_NOTIFICATIONS);
        requestPermissions(requested.toArray(new String[0]), 1);
    }

    @Override public void onRequestPermissionsResult(int code, String[] names, int[] grants) { render(); }

    /**
     * Checks only the Bluetooth part of permissions(); the notification permission is not required
     * for searching or connecting.
     */
    private boolean allowed() {
        return Build.VERSION.SDK_INT >= 31
                ? checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED
                && checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED
                : checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Stops any earlier scan, clears the list and scans in low-latency mode with no filter, so all
     * filtering happens in found. After 10 s, unless a newer search replaced it, the scan stops,
     * and if nothing was listed a notice explains what to try.
     */
    private void search() {
        if (!allowed()) { permissions(); notice("Berechtigung erlauben und Suche erneut starten."); return; }
        stopScan(); handler.removeCallbacksAndMessages(scan);
        try {
            BluetoothAdapter adapter = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
            if (adapter == null || !adapter.isEnabled()) { notice("Bluetooth einschalten."); return; }
            scanner = adapter.getBluetoothLeScanner(); devices.removeAllViews(); seen.clear(); scanning = true; searched = true; render();
            scanner.startScan(null, new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), scan);
            handler.postAtTime(() -> { stopScan(); render(); if (seen.isEmpty()) notice(showAll
                    ? "Kein Gerät mit Namen gefunden. Roller einschalten; auf Android 8–11 auch Standort einschalten."
                    : "Kein Roller gefunden. Roller einschalten; auf Android 8–11 auch Standort einschalten. Sonst „Alle Geräte zeigen“."); }, scan, android.os.SystemClock.uptimeMillis() + 10_000);
        } catch (Exception error) { scanning = false; notice(ConnectService.message(error)); }
    }

    /**
     * Drops results that arrive after the scan ended and results without a name. It prefers the
     * advertised name over the device's own name. Without showAll it keeps only G3 names or
     * devices advertising one of the two UUIDs. seen.add fails for a repeated address, and the row
     * number is the count so far, starting at 1.
     */
    private void found(ScanResult result) {
        if (!scanning || result.getScanRecord() == null) return;
        String deviceName = result.getScanRecord().getDeviceName();
        String name = deviceName == null ? result.getDevice().getName() : deviceName;
        if (name == null || name.trim().isEmpty()) return;
        List<android.os.ParcelUuid> services = result.getScanRecord().getServiceUuids();
        boolean ninebot = services != null && (services.contains(NORDIC) || services.contains(NINEBOT));
        if (!isG3(name) && !ninebot && !showAll) return;
        String address = result.getDevice().getAddress(); if (!seen.add(address)) return;
        deviceRow(seen.size(), name, ninebot, result.getRssi(), () -> connect(address, name, false));
    }

    /**
     * Signal labels: -65 dBm or more is strong, down to -80 is medium, and anything below is weak;
     * for example, -72 dBm is medium. The badge reads G3, then NB for a UUID match, and ?
     * otherwise.
     */
    private void deviceRow(int number, String name, boolean roller, int signal, Runnable onClick) {
        LinearLayout row = new LinearLayout(this); row.setGravity(Gravity.CENTER_VERTICAL); row.setPadding(dp(14), dp(12), dp(14), dp(12));
        row.setBackground(pressable(SURFACE2, 14, BORDER, TEXT)); row.setClickable(true); row.setOnClickListener(view -> onClick.run());
        TextView badge = text(isG3(name) ? "G3" : roller ? "NB" : "?", 12, ACCENT_STRONG, Typeface.DEFAULT_BOLD); badge.setGravity(Gravity.CENTER);
        badge.setBackground(oval(ACCENT_SOFT)); row.addView(badge, new LinearLayout.LayoutParams(dp(36), dp(36)));
        LinearLayout texts = vertical(); LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        textParams.leftMargin = dp(12); row.addView(texts, textParams);
        texts.addView(text(isG3(name) ? "Ninebot MAX G3 · Gerät " + number : roller ? "Ninebot-Roller (z. B. F3) · " + name : name, 15, TEXT, medium()));
        texts.addView(text((signal >= -65 ? "Signal stark" : signal >= -80 ? "Signal mittel" : "Signal schwach") + " · " + signal + " dBm", 12.5f, MUTED, null));
        row.addView(text("Verbinden", 14, ACCENT_STRONG, medium())); add(devices, row, 8);
    }

    /**
     * Both the saved address and the saved name are required, the same condition hasLast checks.
     */
    private void last(boolean forcePair) {
        String address = getSharedPreferences("g3", MODE_PRIVATE).getString("device", null);
        String name = getSharedPreferences("g3", MODE_PRIVATE).getString("name", null);
        if (address != null && name != null) connect(address, name, forcePair); else notice("Zuerst Roller suchen und auswählen.");
    }

    /**
     * Requests permissions instead of connecting when they are missing, and refuses while a
     * service instance exists. The service is started in the foreground with action "connect" and
     * the address, name and force extras. A render 150 ms later picks up the new instance sooner
     * than the one-second refresh would.
     */
    private void connect(String address, String name, boolean forcePair) {
        if (!allowed()) { permissions(); return; }
        stopScan(); if (ConnectService.instance != null) { notice("Vor einem neuen Verbindungsversuch zuerst trennen."); return; }
        Intent intent = new Intent(this, ConnectService.class).setAction("connect").putExtra("address", address)
                .putExtra("name", name).putExtra("force", forcePair);
        try { startForegroundService(intent); } catch (Exception error) { notice(ConnectService.message(error)); }
        handler.postDelayed(this::render, 150);
    }

    /**
     * Calls stopScan only while a scan is running and ignores its errors; scanning is cleared in
     * every case.
     */
    private void stopScan() { if (scanner != null && scanning) { try { scanner.stopScan(scan); } catch (Exception ignored) {} } scanning = false; }
    /**
     * Every notice is also written to the log, so messages shown to the user also appear in the
     * Protokoll card.
     */
    private void notice(String message) { Toast.makeText(this, message, Toast.LENGTH_LONG).show(); ConnectService.log(message); }
    private void clip(String label, String value) { ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText(label, value)); }
    /**
     * Removing before posting keeps a single refresh loop even if onResume runs again while a tick
     * is still queued.
     */
    @Override public void onResume() { super.onResume(); handler.removeCallbacks(refresh); handler.post(refresh); }
    /**
     * Stops the Bluetooth scan, the refresh loop and any sound sweep, so no handler callbacks run
     * while the activity is paused.
     */
    @Override public void onPause() { stopScan(); handler.removeCallbacks(refresh); if (scanRunning) { scanRunning = false; handler.removeCallbacks(scanStep); } super.onPause(); }
    /**
     * Frees the last preview AudioTrack, if one was created.
     */
    @Override public void onDestroy() { if (preview != null) preview.release(); super.onDestroy(); }
    /**
     * Converts dp to pixels with rounding; for example, 16 dp at density 2.75 gives 44 px.
     */
    private int dp(float value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    private static Typeface medium() { return Typeface.create("sans-serif-medium", Typeface.NORMAL); }
    /**
     * The radius is in dp. A stroke color of 0 means no border; any other color draws a 1 dp
     * border.
     */
    private GradientDrawable shape(int fill, int radius, int stroke) { GradientDrawable result = new GradientDrawable(); result.setColor(fill); result.setCornerRadius(dp(radius)); if (stroke != 0) result.setStroke(dp(1), stroke); return result; }
    private GradientDrawable oval(int fill) { GradientDrawable result = new GradientDrawable(); result.setShape(GradientDrawable.OVAL); result.setColor(fill); return result; }
    /**
     * The ripple color is the foreground's RGB at alpha 0x33. The opaque white layer serves only
     * as the ripple mask, which keeps the ripple inside the rounded outline.
     */
    private Drawable pressable(int fill, int radius, int stroke, int ripple) { return new RippleDrawable(android.content.res.ColorStateList.valueOf((ripple & 0xFFFFFF) | 0x33000000), shape(fill, radius, stroke), shape(0xFFFFFFFF, radius, 0)); }
    private LinearLayout vertical() { LinearLayout result = new LinearLayout(this); result.setOrientation(LinearLayout.VERTICAL); return result; }
    private TextView text(String value, float sp, int color, Typeface typeface) { TextView result = new TextView(this); result.setText(value); result.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp); result.setTextColor(color); if (typeface != null) result.setTypeface(typeface); result.setLineSpacing(0, 1.12f); return result; }
    private void hint(LinearLayout root, String value, int top) { add(root, text(value, 12.5f, MUTED, null), top); }
    /**
     * Adds the view at full width and wrap-content height, with the given top margin in dp.
     */
    private void add(LinearLayout root, View view, int top) { LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); params.topMargin = dp(top); root.addView(view, params); }
    private LinearLayout row(LinearLayout root, int top) { LinearLayout view = new LinearLayout(this); add(root, view, top); return view; }
    /**
     * Adds an equal-weight cell; every cell after the first gets an 8 dp gap on its left.
     */
    private void cell(LinearLayout row, View view) { LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1); if (row.getChildCount() > 0) params.leftMargin = dp(8); row.addView(view, params); }
    private void divider(LinearLayout root) { View line = new View(this); line.setBackgroundColor(BORDER); LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(1)); params.topMargin = dp(16); params.bottomMargin = dp(14); root.addView(line, params); }
    /**
     * Cards get a 1 dp elevation only in light mode; in dark mode the border alone separates them.
     */
    private LinearLayout card(LinearLayout root) { LinearLayout result = vertical(); result.setPadding(dp(18), dp(18), dp(18), dp(18)); result.setBackground(shape(SURFACE, 22, BORDER)); result.setElevation(night ? 0 : dp(1)); add(root, result, 14); return result; }
    private void title(LinearLayout card, String value, String subtitle) { card.addView(text(value, 18, TEXT, Typeface.DEFAULT_BOLD)); if (subtitle != null) add(card, text(subtitle, 13, MUTED, null), 2); }

    /**
     * Text button at least 48 dp tall whose click runs the given Runnable; its look comes from
     * style.
     */
    private TextView button(String label, int style, Runnable click) {
        TextView result = text(label, 15, TEXT, medium()); result.setGravity(Gravity.CENTER); result.setMinHeight(dp(48));
        result.setPadding(dp(14), dp(10), dp(14), dp(10)); result.setClickable(true); result.setFocusable(true); result.setOnClickListener(view -> click.run());
        style(result, style); return result;
    }

    /**
     * Style 0 is filled accent, 1 is outlined neutral, 2 is a danger outline, 3 is soft accent,
     * and 4 is soft accent with an accent border for the selected value. The style number is
     * cached in the view's tag, so render's repeated calls do not rebuild drawables when nothing
     * changed.
     */
    private void style(TextView button, int style) {
        Integer already = (Integer) button.getTag(); if (already != null && already == style) return; button.setTag(style);
        int fill = SURFACE, stroke = BORDER_STRONG, foreground = TEXT;
        if (style == 0) { fill = ACCENT; stroke = 0; foreground = ON_ACCENT; }
        else if (style == 2) { fill = SURFACE; stroke = DANGER; foreground = DANGER; }
        else if (style == 3) { fill = ACCENT_SOFT; stroke = 0; foreground = ACCENT_STRONG; }
        else if (style == 4) { fill = ACCENT_SOFT; stroke = ACCENT; foreground = ACCENT_STRONG; }
        button.setTextColor(foreground); button.setBackground(pressable(fill, 14, stroke, foreground));
    }

    /**
     * Disabled views are also dimmed to 40% opacity, so the locked state is visible.
     */
    private void enable(View view, boolean enabled) { view.setEnabled(enabled); view.setAlpha(enabled ? 1 : .4f); }
}
