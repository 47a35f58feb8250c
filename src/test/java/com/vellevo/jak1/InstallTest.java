/*
 * Drives InstallService under Robolectric through four flows: preparing jak1 from a disc image
 * picked in LauncherActivity, refusing images that are not a whole PS2 disc, cancelling from the
 * foreground notification, and removing the game through GameOptionsActivity. StubStorage is
 * rooted at the temporary folder before each test, image writes documents under it, and run starts
 * the service and polls LauncherStore's job record until its state leaves running. After each job,
 * processDies waits for the process kill the service posts, then closes the lock file the process
 * would have released, so the next job in the same JVM can take the lock. Assertions then read the
 * job record, the installed folder, the log and the toolchain tree.
 */
package com.vellevo.jak1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import dev.dalreto.vr.TexturePacks;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;

import stubs.StubStorage;

/** Preparing a game from a disc image, cancelling it, and removing the game (InstallService). */
@RunWith(RobolectricTestRunner.class)
public class InstallTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The root is set before register, so each test's documents are placed under its own
        // temporary folder.
        StubStorage.root = folder.getRoot();
        StubStorage.register();
    }

    /** A disc image in the stand-in's documents, sparse, with or without a primary volume descriptor. */
    private static void image(String name, long size, boolean iso) throws Exception {
        File file = new File(StubStorage.root, "documents/" + name);
        file.getParentFile().mkdirs();
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            // setLength gives the file its full size without writing the bytes, so a 1L << 30 (1
            // GiB) image takes little disk.
            out.setLength(size);
            if (iso) {
                // With 2048-byte sectors, sector 16 is at offset 32768, where ISO 9660 places the
                // primary volume descriptor: type byte 1 followed by "CD001".
                out.seek(16 * 2048);
                out.write("\001CD001".getBytes(StandardCharsets.US_ASCII));
            }
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs a started service intent as the host does, until its job record has ended. */
    private ServiceController<InstallService> run(Intent intent) throws Exception {
        ServiceController<InstallService> service =
                Robolectric.buildService(InstallService.class, intent).create().startCommand(0, 1);
        long until = System.currentTimeMillis() + 60_000;
        JSONObject job;
        do {
            idle();
            Thread.sleep(20);
            job = LauncherStore.read(LauncherStore.job(app));
        } while (job.optString("state").matches("|running") && System.currentTimeMillis() < until);
        // One more idle runs main-thread work that the job's end posted.
        idle();
        return service;
    }

    /** What killProcess would do on a device: the process goes, and the install lock with it. */
    private static void processDies(ServiceController<InstallService> service) throws Exception {
        // end posts the kill after it writes the final state, so it may still be on its way.
        for (long until = System.currentTimeMillis() + 10_000;
             !ShadowProcess.wasKilled(android.os.Process.myPid())
                     && System.currentTimeMillis() < until; Thread.sleep(20)) {
            // Advances the looper clock by a second so a delayed post of the kill can run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
        // The killed record is cleared so the next processDies waits afresh; the service's
        // lockFile is then closed, as process death would do.
        ShadowProcess.clearKilledProcesses();
        ((RandomAccessFile) ReflectionHelpers.getField(service.get(), "lockFile")).close();
    }

    /**
     * Current job state, or "" when the record has none.
     */
    private String state() {
        return LauncherStore.read(LauncherStore.job(app)).optString("state");
    }

    private String message() {
        return LauncherStore.read(LauncherStore.job(app)).optString("message");
    }

    /**
     * contentEquals compares characters, so styled or spanned text matches too; returns the view
     * rather than a TextView.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    /**
     * Fails with the text as its message when nothing shows it, then clicks and idles so the
     * click's results are on screen.
     */
    private static void click(Activity activity, String text) {
        View view = find(activity.getWindow().getDecorView(), text);
        assertNotNull(text, view);
        view.performClick();
        idle();
    }

    /**
     * Paths of regular files relative to root, in a TreeSet, so two trees compare regardless of
     * walk order; the try closes the walk stream.
     */
    private static Set<String> tree(File root) throws Exception {
        try (Stream<Path> files = Files.walk(root.toPath())) {
            return files.filter(Files::isRegularFile).map(p -> root.toPath().relativize(p).toString())
                    .collect(Collectors.toCollection(TreeSet::new));
        }
    }

    @Test
    public void preparesTheGameFromTheLauncher() throws Exception {
        // A texture pack for jak1, on.
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        // The entry path already starts with custom_assets/jak1/texture_replacements, and its
        // content is a single byte.
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("custom_assets/jak1/texture_replacements/eye/a.png"));
            out.write(1);
        }
        File packs = GameOptionsActivity.texturePacksRoot(app);
        // Added as "eyes.zip"; texture-packs.txt is later expected to start with "eyes:".
        TexturePacks.add(packs, "jak1", new ByteArrayInputStream(zip.toByteArray()), "eyes.zip");
        image("disc.iso", 1L << 30, true);

        Activity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // The launcher's prepare button opens an ACTION_OPEN_DOCUMENT picker for a result.
        View prepare = find(launcher.getWindow().getDecorView(), app.getString(R.string.launcher_prepare));
        prepare.performClick();
        Intent pick = shadowOf(launcher).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        // Answers the picker with the StubStorage uri of the image, as if the user picked it.
        shadowOf(launcher).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(StubStorage.document("disc.iso")));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals("jak1", started.getStringExtra("game"));
        // The service intent that the launcher started carries the game; run plays it through to
        // the end.
        ServiceController<InstallService> service = run(started);

        // On failure the job message is shown, which says why.
        assertEquals(message(), "ready", state());
        assertEquals(app.getString(R.string.install_ready, "Jak and Daxter"), message());
        File data = LauncherStore.installed(app, "jak1");
        // The library record for jak1 points at the installed folder.
        assertEquals(data.getAbsolutePath(), LauncherStore.read(
                new File(app.getFilesDir(), "library/jak1.json")).getString("folder"));
        assertTrue(new File(data, "iso_data/jak1/buildinfo.json").isFile());
        assertTrue(new File(data, "out/jak1/iso/JAK1.CGO").isFile());
        // These paths must be symbolic links into the toolchain, not copies.
        for (String link : new String[] {"goal_src", "decompiler", "game", "custom_assets/jak1/models",
                "custom_assets/jak2"})
            assertTrue(link, Files.isSymbolicLink(new File(data, link).toPath()));
        assertTrue(new File(data, "goal_src/README.txt").isFile());
        // Intermediate outputs are gone, and texture_replacements is absent while the applied
        // packs are listed in texture-packs.txt.
        for (String gone : new String[] {"decompiler_out", "out/jak1/obj", "install-config",
                "custom_assets/jak1/texture_replacements"})
            assertFalse(gone, new File(data, gone).exists());
        String applied = new String(Files.readAllBytes(
                new File(data, "custom_assets/jak1/texture-packs.txt").toPath()), StandardCharsets.UTF_8);
        assertTrue(applied, applied.startsWith("eyes:"));
        // false means the installed data already matches the current texture packs, so nothing
        // needs reapplying.
        assertFalse(TexturePacks.changed(packs, "jak1", data));

        String log = new String(Files.readAllBytes(LauncherStore.log(app).toPath()), StandardCharsets.UTF_8);
        // The log is checked for these substrings only, some in Spanish as the installer writes
        // them.
        for (String line : new String[] {"Precursor's installer", "Game: jak1", "ISO comprobada",
                "niveles a la vez", "[opengoal] Compilando el juego para el teléfono"})
            assertTrue(line, log.contains(line));
        // The toolchain under files/tools/<hash> is whole: the bundled tree and its marker.
        File[] tools = new File(app.getFilesDir(), "tools").listFiles();
        // Exactly one toolchain folder.
        assertEquals(1, tools.length);
        // The bundled tree is read from stubs/toolchain relative to the working directory, and the
        // copy must hold exactly those files plus the .complete marker.
        Set<String> expected = tree(new File("stubs/toolchain"));
        expected.add(".complete");
        assertEquals(expected, tree(tools[0]));
        // The launcher's card says installed once the job has ended.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNotNull(find(launcher.getWindow().getDecorView(), app.getString(R.string.launcher_installed)));
        processDies(service);
    }

    @Test
    public void refusesImagesThatAreNotAWholeDisc() throws Exception {
        // notes.txt has no descriptor, so it is not a PS2 image; small.iso has one but is only 64
        // sectors (131072 bytes), too small to be a whole disc.
        image("notes.txt", 64 * 2048, false);
        image("small.iso", 64 * 2048, true);
        String[][] cases = {{"notes.txt", app.getString(R.string.install_not_ps2_iso)},
                {"small.iso", app.getString(R.string.install_iso_invalid)}};
        for (String[] item : cases) {
            // Each case runs a whole job and its process death before the next, so the lock is
            // free again.
            processDies(run(new Intent(app, InstallService.class)
                    .setData(StubStorage.document(item[0])).putExtra("game", "jak1")));
            assertEquals("error", state());
            assertEquals(item[1], message());
            // A refused image leaves nothing installed.
            assertNull(LauncherStore.installed(app, "jak1"));
        }
    }

    @Test
    public void cancelFromTheNotification() throws Exception {
        image("small.iso", 64 * 2048, true);
        // Only created here, so that startCommand can run while this thread holds the service's
        // monitor.
        ServiceController<InstallService> service = Robolectric.buildService(InstallService.class,
                new Intent(app, InstallService.class).setData(StubStorage.document("small.iso"))
                        .putExtra("game", "jak1")).create();
        // Holding the service's monitor keeps the worker's updates and end waiting until the
        // cancel is in.
        synchronized (service.get()) {
            service.startCommand(0, 1);
            Notification shown = shadowOf(service.get()).getLastForegroundNotification();
            // The notification's first action is cancel; sending its PendingIntent starts the
            // service with the CANCEL action, which the shadow records.
            shown.actions[0].actionIntent.send();
            Intent cancel = shadowOf(app).getNextStartedService();
            assertEquals(InstallService.CANCEL, cancel.getAction());
            // Delivered by hand as start id 2, while the first command's worker is still held on
            // the monitor.
            service.get().onStartCommand(cancel, 0, 2);
        }
        // The worker would die with the process; here it runs on to its own end, which changes
        // nothing.
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (thread.getName().equals("OpenGOAL installer")) thread.join(60_000);
        // The worker's own end leaves the cancelled state as it was.
        assertEquals("cancelled", state());
        assertEquals(app.getString(R.string.install_cancelled), message());
        processDies(service);
    }

    @Test
    public void removesTheGameFromTheOptions() throws Exception {
        // A hand-made installation: a toolchain folder "abc" with a README, a data folder whose
        // goal_src is a link to it, and a save under config/jak1.
        File tools = new File(app.getFilesDir(), "tools/abc/goal_src");
        File data = new File(app.getFilesDir(), "install-work/data");
        File save = new File(app.getFilesDir(), "config/jak1/bank0.bin");
        tools.mkdirs();
        new File(tools, "README.txt").createNewFile();
        new File(data, "iso_data/jak1").mkdirs();
        Files.createSymbolicLink(new File(data, "goal_src").toPath(), tools.toPath());
        save.getParentFile().mkdirs();
        Files.write(save.toPath(), new byte[] {7});
        // Published with toolchain id "abc" and the current game data version, so the options
        // screen treats jak1 as installed.
        LauncherStore.publishInstallation(app, "jak1", data, "abc", BuildConfig.GAME_DATA_VERSION);
        File installed = LauncherStore.installed(app, "jak1");

        ActivityController<GameOptionsActivity> options = Robolectric.buildActivity(GameOptionsActivity.class,
                new Intent(app, GameOptionsActivity.class).putExtra("game", "jak1")).setup();
        click(options.get(), app.getString(R.string.tab_remove));
        click(options.get(), app.getString(R.string.remove_button, "Jak and Daxter"));
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // Confirms removal in the dialog; the options screen then starts InstallService with the
        // REMOVE action.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(InstallService.REMOVE, started.getAction());
        // The remove job runs and its process death is handled before the checks.
        processDies(run(started));

        assertEquals(message(), "removed", state());
        assertFalse(new File(app.getFilesDir(), "library/jak1.json").exists());
        assertFalse(installed.exists());
        assertNull(LauncherStore.installed(app, "jak1"));
        // Removal does not follow the goal_src link: the toolchain file it points to stays.
        assertTrue(new File(tools, "README.txt").isFile());
        // The save stays in place, and one backup folder holds a copy of it.
        assertTrue(save.isFile());
        File[] backups = new File(app.getFilesDir(), "backups").listFiles();
        assertEquals(1, backups.length);
        assertTrue(tree(backups[0]).toString(), tree(backups[0]).stream().anyMatch(p -> p.endsWith("bank0.bin")));
    }
}
