/*
 * Tests the Mods tab of GameOptionsActivity against mod lists that StubModServer is started on
 * from a temporary folder. The flow covers reading the lists and their sort order, hidden
 * flat-screen entries, adding a texture pack, updating it, and refusing a file whose SHA-256
 * differs from the listed one. It also checks that the earlier copies stay on screen once the
 * server stops. start writes both lists before the activity is built, and ours rewrites this
 * project's list and the pack file between steps. await and read drive the screen by polling,
 * idling the main looper and clicking the Mods tab until a text appears or goes, with a 30-second
 * limit. The second test checks that page buttons start ACTION_VIEW intents and that a dialog
 * gives the address when no activity can take one.
 */
package com.vellevo.jak1;

import static com.vellevo.jak1.ControlsHelpTest.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import dev.dalreto.vr.TexturePacks;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.StubModServer;

/** Jobs 16 and 17: the mod lists read from the stand-in servers, Add, Update, and the pages. */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest {
    /**
     * Root that the server is started on; write places each file under it at a host-then-path
     * location, such as "github.com/example-dev/packs/...", matching the URLs the lists name.
     */
    @Rule public TemporaryFolder served = new TemporaryFolder();
    private StubModServer server;
    private GameOptionsActivity activity;
    private View root, modsTab;

    /**
     * Asset URL named by both lists; ours writes the pack bytes at the matching path, so Add and
     * Update fetch whatever ours wrote last.
     */
    static final String PACK = "https://github.com/example-dev/packs/releases/download/hd.zip";

    @Before public void start() throws Exception {
        // The server starts and both lists are written before the activity is built, so the first
        // read already finds them.
        server = StubModServer.start(served.getRoot());
        // "flat" supports jak1 but has only a windows asset, so it is expected behind "Show them"
        // as flat screen only; the texture pack "pack" has an empty versions array and shows as "A
        // Pack" with no version.
        write("jakmods.dev/mods.json", "{\"schemaVersion\": \"1.2\", \"mods\": {"
                + "\"flat\": {\"displayName\": \"Flat Mod\", \"supportedGames\": [\"jak1\"],"
                + " \"versions\": [{\"version\": \"2.0\", \"assets\": {\"windows\": \"" + PACK + "\"}}]}},"
                + " \"texturePacks\": {\"pack\": {\"displayName\": \"A Pack\", \"versions\": []}}}");
        // Version 1.0, with the hash taken from the served bytes, so Add accepts it.
        ours("1.0", pack("one"), null);
        // The "game" extra selects jak1; setup takes the activity through create, start and
        // resume.
        activity = Robolectric.buildActivity(GameOptionsActivity.class,
                new Intent().putExtra("game", "jak1")).setup().get();
        root = activity.getWindow().getDecorView();
        // Kept so await can click it again; each click rebuilds the tab with the current state.
        modsTab = find(root, activity.getString(R.string.tab_mods));
    }

    @After public void stop() { if (server != null) server.stop(); }

    private void write(String path, String text) throws Exception {
        write(path, text.getBytes(StandardCharsets.UTF_8));
    }

    private void write(String path, byte[] bytes) throws Exception {
        File file = new File(served.getRoot(), path);
        // Creates the host and path folders; without them Files.write fails because the parent is
        // missing.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
    }

    /** A texture pack's zip with one picture for jak1. */
    private static byte[] pack(String picture) throws Exception {
        // The zip holds one entry whose content is the picture string, so pack("one") and
        // pack("two") give different bytes and different SHA-256 values.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("texture_replacements/common/a.png"));
            zip.write(picture.getBytes(StandardCharsets.UTF_8));
        }
        // Read only after the try block has closed the zip, so the central directory has been
        // written and the bytes form a complete archive.
        return bytes.toByteArray();
    }

    /** This project's list: the texture pack at this version (its SHA-256 from listed), a Quest mod. */
    private void ours(String version, byte[] served, byte[] listed) throws Exception {
        // The hash is taken from listed when it is given, and from served otherwise. Passing
        // different bytes as listed makes the list name a digest that the served file cannot
        // match, which is the refusal case.
        StringBuilder sha = new StringBuilder();
        // Each byte becomes two lowercase hex digits, so the 32-byte digest gives 64 characters.
        for (byte b : MessageDigest.getInstance("SHA-256").digest(listed == null ? served : listed))
            sha.append(String.format("%02x", b));
        // Overwrites the file at PACK's path, so the next Add or Update downloads these bytes.
        write("github.com/example-dev/packs/releases/download/hd.zip", served);
        // This project's list: texture pack "hd" with its "any" asset, size and sha256, plus a mod
        // "hands" with only a quest asset, which shows as "VR Hands 1.0".
        write("raw.githubusercontent.com/example-dev/JakAndDaxter-Quest-VR/main/mods/mods.json",
                "{\"schemaVersion\": \"1.0\", \"texturePacks\": {\"hd\": {\"displayName\": \"HD \\u0050ack\","
                + " \"supportedGames\": [\"jak1\"], \"websiteUrl\": \"https://github.com/example-dev/packs\","
                + " \"versions\": [{\"version\": \"" + version + "\", \"size\": " + served.length
                + ", \"sha256\": \"" + sha + "\", \"assets\": {\"any\": \"" + PACK + "\"}}]}},"
                + " \"mods\": {\"hands\": {\"displayName\": \"VR Hands\", \"versions\": [{\"version\": \"1.0\","
                + " \"assets\": {\"quest\": \"https://github.com/example-dev/hands.zip\"}}]}}}");
    }

    /**
     * Runs every task pending on the main looper, including results posted back from work off the
     * main thread.
     */
    private void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** Rebuilds the Mods tab until the text is (or is no longer) on the screen. */
    private View await(String text, boolean shown) throws InterruptedException {
        // Polls every 50 ms, and the assertTrue below fails the test once 30 seconds have passed
        // without the wanted state.
        for (long end = System.currentTimeMillis() + 30000; ; Thread.sleep(50)) {
            idle();
            modsTab.performClick();
            View view = find(root, text);
            // Returns once presence matches shown; when shown is false, the returned view is null.
            if ((view != null) == shown) return view;
            assertTrue("waiting for " + text, System.currentTimeMillis() < end);
        }
    }

    /** Reads the lists again, as "Browse mods" or "Check again" does. */
    private void read() throws InterruptedException {
        // Waits out any read still running first, so the click starts a fresh read.
        await("Reading the mod lists...", false);
        View button = find(root, "Check again");
        (button != null ? button : find(root, "Browse mods")).performClick();
        // The read is over once its progress text has left the screen.
        await("Reading the mod lists...", false);
    }

    /** The button with this text on the card that shows line. */
    private View button(String line, String text) {
        // The TextView's parent is taken as the card. If line is not on screen, find returns null
        // and this throws NullPointerException.
        return find((View) find(root, line).getParent(), text);
    }

    /** Every text on the screen, in the order they stand. */
    private static String texts(View view) {
        // Each TextView, including buttons, ends with a newline, so assertions can anchor whole
        // lines as "\nHD Pack 1.0\n". Views that are neither text nor groups add nothing.
        if (view instanceof TextView) return ((TextView) view).getText() + "\n";
        StringBuilder all = new StringBuilder();
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                all.append(texts(((ViewGroup) view).getChildAt(i)));
        return all.toString();
    }

    @Test public void browseAddUpdateAndRefuse() throws Exception {
        read();
        // Sorted as ModList sorts: addable first, then by kind.
        String shown = texts(root);
        // (?s) lets . cross newlines; the pattern fixes the order HD Pack, then VR Hands, then A
        // Pack.
        assertTrue(shown, shown.matches("(?s).*\nHD Pack 1.0\n.*\nVR Hands 1.0\n.*\nA Pack\n.*"));
        // The flat-screen-only mod is hidden until "Show them" is clicked.
        assertNull(find(root, "Flat Mod 2.0  ·  Flat screen only"));
        find(root, "Show them").performClick();
        assertNotNull(find(root, "Flat Mod 2.0  ·  Flat screen only"));

        button("HD Pack 1.0", "Add").performClick();
        // The installed card reads "1 picture" because pack("one") has one png entry.
        await("HD Pack 1.0, 1 picture", true);
        File packs = GameOptionsActivity.texturePacksRoot(activity);
        // Kept to show that the update installs under a new id rather than overwriting the old
        // one.
        String firstId = TexturePacks.list(packs, "jak1").get(0).id;

        // Version 1.1 with a matching hash.
        ours("1.1", pack("two"), null);
        read();
        button("HD Pack 1.0, 1 picture", "Update to 1.1").performClick();
        await("HD Pack 1.1, 1 picture", true);
        List<TexturePacks.Pack> now = TexturePacks.list(packs, "jak1");
        // The update replaces the pack, so jak1 still has exactly one.
        assertEquals(1, now.size());
        assertTrue(!now.get(0).id.equals(firstId));
        // The installed pack records which list entry it came from: the "hd" key of this project's
        // list.
        assertEquals("jakquestvr:hd", now.get(0).from);

        // A file other than the one the list names is refused; the pack stays as it was.
        ours("1.2", pack("three"), pack("four"));
        read();
        button("HD Pack 1.1, 1 picture", "Update to 1.2").performClick();
        // Polls every 50 ms for up to 30 seconds until the refusal dialog exists.
        for (long end = System.currentTimeMillis() + 30000;
                ShadowAlertDialog.getLatestAlertDialog() == null; Thread.sleep(50)) {
            idle();
            assertTrue(System.currentTimeMillis() < end);
        }
        AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
        // The refusal text arrives wrapped in the import_failed string.
        assertEquals(activity.getString(R.string.import_failed, "HD Pack's file is not the one"
                + " its list names (its SHA-256): not added."),
                shadowOf(refused).getMessage().toString());
        // The refused update leaves the installed version at 1.1.
        assertEquals("1.1", TexturePacks.list(packs, "jak1").get(0).version);

        // With the servers gone, the copies from before are shown with their problem lines.
        server.stop();
        // Cleared so stop() in @After does not stop the server a second time.
        server = null;
        read();
        shown = texts(root);
        // "HD Pack 1.2" comes from the last list that was read successfully, shown together with
        // its problem line.
        assertTrue(shown, shown.contains("\nHD Pack 1.2\n")
                && shown.contains("\nThis project's mod list could not be read now (")
                && shown.contains("): the copy from before is shown.\n"));
    }

    @Test public void pagesGoToTheBrowser() throws Exception {
        read();
        // "Its page" opens the websiteUrl from the hd entry.
        button("HD Pack 1.0", "Its page").performClick();
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals(Uri.parse("https://github.com/example-dev/packs"), page.getData());
        find(root, "Open jakmods.dev").performClick();
        assertEquals(Uri.parse("https://jakmods.dev"),
                shadowOf(activity).getNextStartedActivity().getData());

        // Where no browser can take it, the screen says where to open it.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        find(root, "Open jakmods.dev").performClick();
        idle();
        assertEquals("Open https://jakmods.dev in the headset's browser.", shadowOf(
                ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
