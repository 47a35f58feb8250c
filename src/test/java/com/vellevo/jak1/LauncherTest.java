/*
 * Tests LauncherActivity. The game cards are checked for covers, install status, and the Options
 * and Prepare buttons. The bug-report and crash-report buttons must zip logs into
 * Download/DalreToVR. Abnormal exits of the game or of a half-done installer must be shown and
 * carried into the crash report. views flattens the window's view tree depth-first, withText and
 * screen read from that flat list, and saveReport clicks a button and polls until the saved
 * message shows. StubStorage is rooted at the temporary folder, so the Download folder the report
 * goes to is under it.
 */
package com.vellevo.jak1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import dev.dalreto.vr.VrOptions;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipFile;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivityManager;

import stubs.StubStorage;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    @Rule public TemporaryFolder storage = new TemporaryFolder();
    private Context app;

    @Before public void setUp() {
        app = RuntimeEnvironment.getApplication();
        StubStorage.root = storage.getRoot();
        StubStorage.register();
    }

    /**
     * Pre-order depth-first: each view comes before its children, so list order is screen order.
     */
    private static void views(View view, List<View> out) {
        out.add(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                views(((ViewGroup) view).getChildAt(i), out);
    }

    private static List<View> views(Activity activity) {
        List<View> out = new ArrayList<>();
        views(activity.getWindow().getDecorView(), out);
        return out;
    }

    /**
     * Exact whole-text matches in tree order, so get(1) is the match on the second card.
     */
    private static List<TextView> withText(Activity activity, String text) {
        List<TextView> out = new ArrayList<>();
        for (View v : views(activity))
            if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) out.add((TextView) v);
        return out;
    }

    /**
     * One line per TextView, so contains() checks can see any text on screen.
     */
    private static String screen(Activity activity) {
        StringBuilder s = new StringBuilder();
        for (View v : views(activity)) if (v instanceof TextView) s.append(((TextView) v).getText()).append('\n');
        return s.toString();
    }

    private static void write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Built through resume, then idled so posted work, such as the job record's message, reaches
     * the screen.
     */
    private static LauncherActivity start() {
        LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Clicks the report button and waits for the zip in the stand-in's Download folder. */
    private ZipFile saveReport(LauncherActivity activity, String button) throws Exception {
        withText(activity, button).get(0).performClick();
        File folder = new File(storage.getRoot(), "Download/DalreToVR");
        // Polls every 50 ms for up to 20 seconds and stops early once the saved message appears; a
        // timeout is not a failure here, the count check below is.
        for (long end = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            if (screen(activity).contains("Saved to Download/DalreToVR/")) break;
        }
        File[] zips = folder.listFiles();
        // Exactly one zip must exist; the screen text is the failure message.
        assertEquals(screen(activity), 1, zips == null ? 0 : zips.length);
        return new ZipFile(zips[0]);
    }

    @Test public void listsTheGamesAndOpensOptionsAndPrepare() throws Exception {
        File data = new File(app.getFilesDir(), "staging-jak2");
        data.mkdirs();
        // Only jak2 is published, so one card says Installed and two say Not installed.
        LauncherStore.publishInstallation(app, "jak2", data, "tools", BuildConfig.GAME_DATA_VERSION);
        LauncherActivity activity = start();
        int covers = 0;
        for (View v : views(activity)) if (v instanceof ImageView && ((ImageView) v).getDrawable() != null) covers++;
        // One cover per game card: three ImageViews with a drawable.
        assertEquals(3, covers);
        for (String game : VrOptions.GAMES) assertEquals(1, withText(activity, InstallService.title(game)).size());
        assertEquals(1, withText(activity, "Installed").size());
        assertEquals(2, withText(activity, "Not installed").size());
        assertEquals(3, withText(activity, "Prepare from disc image").size());

        // The second Options button belongs to the jak2 card, so the intent carries "jak2".
        withText(activity, "Options").get(1).performClick();
        Intent options = shadowOf(activity).getNextStartedActivity();
        assertEquals(GameOptionsActivity.class.getName(), options.getComponent().getClassName());
        assertEquals("jak2", options.getStringExtra("game"));

        // The third card is jak3; the picked uri is passed through, and no file needs to exist for
        // it.
        withText(activity, "Prepare from disc image").get(2).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(StubStorage.document("jak3.iso")));
        Intent install = shadowOf(activity).getNextStartedService();
        assertEquals(InstallService.class.getName(), install.getComponent().getClassName());
        assertEquals(StubStorage.document("jak3.iso"), install.getData());
        assertEquals("jak3", install.getStringExtra("game"));
    }

    @Test public void reportButtonSavesTheLogsIntoDownload() throws Exception {
        write(LauncherStore.log(app), "installer log");
        // A job record that says ready for jak2; its message must show on the launcher.
        write(LauncherStore.job(app), "{\"state\":\"ready\",\"message\":\"Jak II is ready\",\"game\":\"jak2\"}");
        write(VrOptions.file(new File(app.getFilesDir(), "config/jak1"), "jak1"), "vr");
        LauncherActivity activity = start();
        assertTrue(screen(activity).contains("Jak II is ready"));
        // The text typed into every EditText must end up in summary.txt.
        for (View v : views(activity)) if (v instanceof EditText) ((EditText) v).setText("froze at the boat");
        try (ZipFile zip = saveReport(activity, "Save logs for a bug report")) {
            assertEquals("installer log", new String(zip.getInputStream(zip.getEntry("install.log")).readAllBytes()));
            assertNotNull(zip.getEntry("install-state.json"));
            assertNotNull(zip.getEntry("jak1/vr-options.txt"));
            // The job record names jak2, but the zip must have no jak2/ entries; only jak1 has a
            // VR options file.
            assertFalse(zip.stream().anyMatch(e -> e.getName().startsWith("jak2/")));
            String summary = new String(zip.getInputStream(zip.getEntry("summary.txt")).readAllBytes());
            assertTrue(summary.contains("froze at the boat"));
        }
    }

    @Test public void abnormalExitsAreShownAndCarriedInTheReport() throws Exception {
        // The session's pid 4242 matches the ApplicationExitInfo below, whose reason is a native
        // crash and whose trace is "tombstone".
        write(new File(app.getFilesDir(), "session.json"), "{\"game\":\"jak1\",\"pid\":4242}");
        write(LauncherStore.crashDump(app, "jak1"), "segfault in the boat");
        ActivityManager am = app.getSystemService(ActivityManager.class);
        shadowOf(am).addApplicationExitInfo(ShadowActivityManager.ApplicationExitInfoBuilder.newBuilder()
                .setPid(4242).setProcessName(app.getPackageName())
                .setReason(ApplicationExitInfo.REASON_CRASH_NATIVE)
                .setTraceInputStream(new ByteArrayInputStream("tombstone".getBytes())).build());
        // An installer that died half-way: its record still says running, and nobody holds the lock.
        write(LauncherStore.job(app), "{\"state\":\"running\",\"message\":\"Copying\",\"game\":\"jak2\",\"pid\":99}");
        LauncherActivity activity = start();
        String shown = screen(activity);
        // The crash is shown with the game's title.
        assertTrue(shown, shown.contains(app.getString(R.string.exit_crashed, "Jak and Daxter")));
        assertTrue(shown, shown.contains("The preparation of Jak II stopped"));
        // The half-done installer's record gains an exitReason, and session.json is used up.
        assertTrue(LauncherStore.read(LauncherStore.job(app)).has("exitReason"));
        assertFalse(new File(app.getFilesDir(), "session.json").exists());

        try (ZipFile zip = saveReport(activity, "Save the crash report")) {
            // The crash report holds jak1's crash dump, and under last-exit the session, a crash
            // copy and the tombstone trace.
            assertEquals("segfault in the boat", new String(zip.getInputStream(zip.getEntry("jak1/crash.txt")).readAllBytes()));
            assertNotNull(zip.getEntry("last-exit/session.json"));
            assertNotNull(zip.getEntry("last-exit/crash-jak1.txt"));
            assertEquals("tombstone", new String(zip.getInputStream(zip.getEntry("last-exit/tombstone.pb")).readAllBytes()));
        }
        // Once the crash report is saved, no crash is pending.
        assertFalse(ReportBuilder.hasPendingCrash(app));
    }
}
