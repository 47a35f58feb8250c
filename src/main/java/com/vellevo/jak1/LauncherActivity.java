package com.vellevo.jak1;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import dev.dalreto.vr.VrOptions;

import java.io.File;

import org.json.JSONObject;

/**
 * The app's start: a card per game (cover, title, installed or not, Options and
 * Prepare from a disc image), the running or last preparation, and the logs for a
 * bug report, with the last abnormal game exit when there was one.
 */
public final class LauncherActivity extends Activity {
    /** Request code of the disc image pick. */
    private static final int PICK_IMAGE = 10;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /** The game whose disc image is being picked; kept across the picker like pendingSlot. */
    private String pendingGame;
    private LinearLayout content;
    private TextView jobLine;
    private EditText note;
    /** The job record's state when the screen was last built, so an ended job rebuilds it. */
    private String shownState;
    /** The message captureAbnormalSession returned, shown until a report is saved. */
    private String exitMessage;
    /** Where the last report went, or why it failed. */
    private String reportResult;
    private boolean reportBusy;

    /** Reads the job record about once a second while the screen is in front. */
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            showJob();
            handler.postDelayed(this, 1000);
        }
    };

    private int dp(int value) {
        return UiKit.dp(this, value);
    }

    private TextView label(String text, int sp, int color, boolean bold) {
        return UiKit.label(this, text, sp, color, bold);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(Language.wrap(base));   // the in-app language
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The picker may outlive this activity; the restored game still gets its image.
        if (savedInstanceState != null) pendingGame = savedInstanceState.getString("pendingGame");
        note = new EditText(this);
        note.setHint(R.string.launcher_report_note);
        note.setTextColor(0xFFF1F5EE);
        note.setHintTextColor(0xFF6F7F8C);
        note.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(0xFF101820);
        content = UiKit.column(this);
        content.setPadding(dp(18), dp(16), dp(18), dp(32));
        // Keep the cards clear of a display cutout on the left, top and right.
        UiKit.clearOfCutout(content, 7);
        scroll.addView(content);
        setContentView(scroll);
        // The cards are built in onResume, which reads the files each time the screen comes back.
        UiKit.immersive(this);
        // "Prepare again" from the options screen; a recreated screen does not ask twice.
        if (savedInstanceState == null) prepare(getIntent().getStringExtra("prepareGame"));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // GameOptionsActivity starts this screen SINGLE_TOP | CLEAR_TOP, so its request lands here.
        setIntent(intent);
        prepare(intent.getStringExtra("prepareGame"));
    }

    @Override protected void onSaveInstanceState(Bundle out) {
        out.putString("pendingGame", pendingGame);
        super.onSaveInstanceState(out);
    }

    @Override protected void onResume() {
        super.onResume();
        // The game leaves session.json while it runs; one found here is a session that is over.
        File session = new File(getFilesDir(), "session.json");
        if (session.isFile()) {
            String message = ReportBuilder.captureAbnormalSession(this, LauncherStore.read(session));
            session.delete();
            if (message != null) exitMessage = message;
        }
        build();
        handler.post(tick);
    }

    @Override protected void onPause() {
        super.onPause();
        handler.removeCallbacks(tick);
    }

    /** Builds the whole screen again from the files, keeping the note the player typed. */
    private void build() {
        content.removeAllViews();
        TextView title = label(getString(R.string.launcher_title), 24, 0xFFF1F5EE, true);
        title.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD));
        content.addView(title);
        for (String game : VrOptions.GAMES) UiKit.margin(this, content, card(game), 14);

        jobLine = label("", 14, 0xFFF1F5EE, false);
        UiKit.margin(this, content, jobLine, 16);
        showJob();

        TextView heading = label(getString(R.string.launcher_report_title), 17, 0xFFF1F5EE, true);
        UiKit.margin(this, content, heading, 22);
        if (exitMessage != null)
            UiKit.margin(this, content, label(exitMessage, 14, 0xFFFFC27A, true), 6);
        boolean pending = ReportBuilder.hasPendingCrash(this);
        if (pending) UiKit.margin(this, content, label(getString(R.string.launcher_report_pending),
                13, 0xFFFFC27A, false), 6);
        if (note.getParent() != null) ((LinearLayout) note.getParent()).removeView(note);
        UiKit.margin(this, content, note, 8);
        UiKit.margin(this, content, smallButton(getString(reportBusy ? R.string.launcher_report_saving
                        : pending ? R.string.launcher_report_send_crash : R.string.launcher_report_save),
                0xFF4EE878, v -> saveReport()), 8);
        if (reportResult != null)
            UiKit.margin(this, content, label(reportResult, 13, 0xFFA9B8C4, false), 8);
    }

    private View card(String game) {
        LinearLayout card = UiKit.column(this);
        card.setBackground(UiKit.shape(this, 0xFF1B2833, 16));
        card.setPadding(dp(14), dp(14), dp(14), dp(14));
        LinearLayout top = new LinearLayout(this);
        top.setGravity(Gravity.CENTER_VERTICAL);
        ImageView cover = new ImageView(this);
        cover.setImageResource(UiKit.coverRes(game));
        cover.setScaleType(ImageView.ScaleType.CENTER_CROP);
        top.addView(cover, new LinearLayout.LayoutParams(dp(56), dp(72)));
        LinearLayout texts = UiKit.column(this);
        texts.setPadding(dp(12), 0, 0, 0);
        texts.addView(label(InstallService.title(game), 18, 0xFFF1F5EE, true));
        boolean installed = LauncherStore.installed(this, game) != null;
        UiKit.margin(this, texts, label(getString(installed ? R.string.launcher_installed
                : R.string.launcher_not_installed), 13, installed ? 0xFF4EE878 : 0xFFA9B8C4, false), 4);
        top.addView(texts);
        card.addView(top);
        LinearLayout actions = new LinearLayout(this);
        // Without this a two-line button is moved down to the other's baseline and cut off.
        actions.setBaselineAligned(false);
        actions.addView(smallButton(getString(R.string.launcher_options), 0xFFF1F5EE,
                v -> startActivity(new Intent(this, GameOptionsActivity.class).putExtra("game", game))));
        LinearLayout.LayoutParams gap = new LinearLayout.LayoutParams(-2, -2);
        gap.leftMargin = dp(8);
        actions.addView(smallButton(getString(R.string.launcher_prepare), 0xFF4EE878,
                v -> prepare(game)), gap);
        UiKit.margin(this, card, actions, 12);
        return card;
    }

    private Button smallButton(String text, int color, View.OnClickListener click) {
        return UiKit.smallButton(this, text, color, click);
    }

    /**
     * The job line: while the record says running, its message and percent; once ended, its last
     * message. A record left running with no installer holding the lock is an installer that died.
     */
    private void showJob() {
        JSONObject job = LauncherStore.read(LauncherStore.job(this));
        String state = job.optString("state");
        String text = job.optString("message");
        if ("running".equals(state) && !LauncherStore.installing(this)) {
            ReportBuilder.noteInstallerExit(this);
            state = "stopped";
            text = getString(R.string.launcher_job_stopped, InstallService.title(job.optString("game")));
        } else if ("running".equals(state) && job.optInt("percent", -1) >= 0) {
            text = getString(R.string.launcher_job_percent, text, job.optInt("percent"));
        }
        jobLine.setText(text);
        jobLine.setVisibility(text.isEmpty() ? View.GONE : View.VISIBLE);
        // When the job's state changes (it ended, or stopped), the cards and the report offer
        // are read again.
        String last = shownState;
        shownState = state;
        if (last != null && !last.equals(state)) build();
    }

    /** Picks the disc image for the game; onActivityResult starts the installer with it. */
    private void prepare(String game) {
        if (!InstallFiles.validGame(game)) return;
        // While a preparation or removal runs, nothing is started, as the options screen does.
        if (LauncherStore.installing(this)) {
            showError(getString(R.string.wait_for_preparation));
            return;
        }
        pendingGame = game;
        Intent pick = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .setType("*/*").addCategory(Intent.CATEGORY_OPENABLE)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        try { startActivityForResult(pick, PICK_IMAGE); }
        catch (ActivityNotFoundException e) { showError(getString(R.string.no_file_picker)); }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != PICK_IMAGE || resultCode != RESULT_OK || data == null
                || data.getData() == null || !InstallFiles.validGame(pendingGame)) return;
        Uri image = data.getData();
        if (LauncherStore.installing(this)) {
            showError(getString(R.string.wait_for_preparation));
            return;
        }
        // The installer runs in its own process and may outlive this screen, so the read
        // permission is kept; InstallService releases it at the end.
        try {
            getContentResolver().takePersistableUriPermission(image,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } catch (SecurityException ignored) {
            // A provider that grants no persistable permission still lends the pick's own grant.
        }
        startForegroundService(new Intent(this, InstallService.class)
                .setData(image).putExtra("game", pendingGame));
        pendingGame = null;
    }

    /** Builds the report off the UI thread, saves it into Download and says where it went. */
    private void saveReport() {
        if (reportBusy) return;
        reportBusy = true;
        String text = note.getText().toString();
        build();
        new Thread(() -> {
            String result;
            boolean saved = false;
            try {
                File zip = ReportBuilder.build(this, text);
                result = getString(R.string.launcher_report_saved, ReportBuilder.saveToDownloads(this, zip));
                // The evidence is in the saved zip now, so the offer of it goes.
                ReportBuilder.clearPending(this);
                saved = true;
            } catch (Exception e) {
                result = getString(R.string.launcher_report_failed,
                        e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName());
            }
            String shown = result;
            boolean done = saved;
            runOnUiThread(() -> {
                reportBusy = false;
                if (done) exitMessage = null;
                reportResult = shown;
                if (!isFinishing()) build();
            });
        }, "Bug report").start();
    }

    private void showError(String message) {
        new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(R.string.ok, null).show();
    }

    @Override public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Immersive mode again after a dialog or the picker.
        if (hasFocus) UiKit.immersive(this);
    }
}
