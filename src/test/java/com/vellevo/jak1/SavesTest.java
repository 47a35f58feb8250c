/*
 * Drives the Saves tab, and also holds the static helpers that ModsTest imports. bank builds save
 * banks, screen lists the shown texts, click, confirm and pick walk through dialogs and the
 * document picker, await polls the main looper, and document and zip prepare input files. Saves
 * are written straight into GameSaves.savesDir as bankN.bin. As the tests show, slot n shows banks
 * 2(n−1) and 2(n−1)+1, so slot 3 reads bank4 and bank5, and of the two the bank with the higher
 * counter is the one shown.
 */
package com.vellevo.jak1;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.StubStorage;

/** Saves tab: the slots, exporting one, importing or replacing one (jobs 8, 9, 10). */
@RunWith(RobolectricTestRunner.class)
public class SavesTest {
    /**
     * Each test gets a fresh stub-storage root, which also holds the documents folder used by
     * document and the export test.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private File saves;

    /**
     * The saves folder is created up front, so write can put banks there before any activity
     * opens.
     */
    @Before public void setUp() {
        StubStorage.root = tmp.getRoot();
        StubStorage.register();
        saves = GameSaves.savesDir(RuntimeEnvironment.getApplication(), "jak1");
        saves.mkdirs();
    }

    /** A jak1 bank in GameSaves' layout, its game data a fill byte. */
    static byte[] bank(int counter, int level, float percent, float... stats) {
        // The bank is exactly the profile's total file size, so any extra stats that don't fit
        // make put throw. It starts with the counter, level and percent, then the stats, all
        // little endian. For example, bank(1, 1, 12.5f, 10, 300, 5) holds 24 bytes of header and
        // stats, and every remaining byte is 0x01.
        ByteBuffer b = ByteBuffer.allocate(GameSaves.PROFILES.get("jak1").totalFileSize())
                .order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(counter).putInt(level).putFloat(percent);
        for (float stat : stats) b.putFloat(stat);
        while (b.hasRemaining()) b.put((byte) counter);
        return b.array();
    }

    /**
     * Unlike OptionsTest.open, this one doesn't idle the looper; the click and await helpers do
     * that afterwards.
     */
    static Activity open(String game) {
        return Robolectric.buildActivity(GameOptionsActivity.class,
                new Intent().putExtra("game", game)).setup().get();
    }

    /**
     * A pre-order walk that collects every TextView, buttons and text fields included, in the
     * order they appear on screen.
     */
    static void views(View view, List<TextView> out) {
        if (view instanceof TextView) out.add((TextView) view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                views(((ViewGroup) view).getChildAt(i), out);
    }

    /**
     * The texts come out in tree order, which is what lets ModsTest read the button right after a
     * mod's name.
     */
    static List<String> screen(Activity activity) {
        List<TextView> views = new ArrayList<>();
        views(activity.getWindow().getDecorView(), views);
        List<String> out = new ArrayList<>();
        for (TextView view : views) out.add(view.getText().toString());
        return out;
    }

    /** Clicks the nth (from 0) view showing text. */
    static void click(Activity activity, String text, int nth) {
        List<TextView> views = new ArrayList<>();
        views(activity.getWindow().getDecorView(), views);
        views.removeIf(view -> !view.getText().toString().equals(text));
        assertTrue(text + " on " + screen(activity), views.size() > nth);
        views.get(nth).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void confirm() {
        // Presses the positive button of the most recent dialog, so it must follow the click that
        // opened the dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Answers the picker just started with a document of the stub storage. */
    static void pick(Activity activity, String document) {
        // Takes, and so consumes, the next intent started for a result, then answers it with
        // RESULT_OK and the stub document's URI. The export test peeks at that intent first
        // without consuming it.
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK,
                new Intent().setData(StubStorage.document(document)));
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        // Polls for up to 10 seconds. Each round idles the main looper, so results that background
        // work posts get delivered before the condition is checked.
        for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            Thread.sleep(20);
        }
        fail("Timed out");
    }

    static void awaitToast(String text) throws InterruptedException {
        // Only the latest toast is compared, so a toast left over with the same text would pass at
        // once; that is why tests reset ShadowToast between imports.
        await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Waits for the error dialog whose message starts so, and closes it. */
    static void awaitError(String start) throws InterruptedException {
        // String.valueOf turns a missing message into "null", so the check fails instead of
        // throwing.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && String.valueOf(
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).startsWith(start));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
    }

    /** Puts a document into the stub storage. */
    static void document(String name, byte[] bytes) throws IOException {
        // Documents live under the storage root's documents folder, which the export test also
        // reads back to find its output.
        File file = new File(StubStorage.root, "documents/" + name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
    }

    /** A zip of name/content pairs, content a String or bytes. */
    static byte[] zip(Object... entries) throws IOException {
        // The entries are read as name and content pairs, with each content either a String,
        // written as UTF-8, or a byte array.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (int i = 0; i < entries.length; i += 2) {
                zip.putNextEntry(new ZipEntry((String) entries[i]));
                zip.write(entries[i + 1] instanceof String ? ((String) entries[i + 1])
                        .getBytes(StandardCharsets.UTF_8) : (byte[]) entries[i + 1]);
            }
        }
        return bytes.toByteArray();
    }

    private void write(int bank, byte[] bytes) throws Exception {
        Files.write(new File(saves, "bank" + bank + ".bin").toPath(), bytes);
    }

    private byte[] read(int bank) throws Exception {
        return Files.readAllBytes(new File(saves, "bank" + bank + ".bin").toPath());
    }

    /**
     * Slot 1 holds banks 0 and 1, and bank 1's counter of 2 beats 1, so level 6, 42.9% and its
     * stats are shown. The percent is shown as 42%, cut off and not rounded.
     */
    @Test public void slotsShowPlacePercentAndStats() throws Exception {
        write(0, bank(1, 1, 12.5f, 10, 300, 5));
        write(1, bank(2, 6, 42.9f, 40, 1000, 30));            // the newer bank wins
        write(2, new byte[100]);                              // wrong size: slot 2 stays empty
        // Bank 5 fills slot 3. Slot 2's only bank has the wrong size and slot 4 has no files, so
        // both show Empty, and only those two offer Import while only the two filled slots offer
        // Export.
        write(5, bank(9, 15, 100f, 101, 2000, 112));
        List<String> texts = screen(open("jak1"));
        assertTrue(texts.toString(), texts.contains("Slot 1 · Rock Village"));
        assertTrue(texts.contains("42%"));
        assertTrue(texts.contains("Cells 40/101     Orbs 1000/2000     Flies 30/112"));
        assertTrue(texts.contains("Slot 3 · Gol and Maia's Citadel"));
        assertTrue(texts.contains("100%"));
        assertTrue(texts.contains("Slot 2 · Empty"));
        assertTrue(texts.contains("Slot 4 · Empty"));
        assertEquals(2, texts.stream().filter("Import"::equals).count());
        assertEquals(2, texts.stream().filter("Export"::equals).count());
    }

    @Test public void exportWritesTheSlotsBanksAsAZip() throws Exception {
        write(0, bank(1, 1, 12.5f, 10, 300, 5));
        write(1, bank(2, 1, 13f, 11, 300, 5));
        Activity activity = open("jak1");
        click(activity, "Export", 0);
        Intent started = shadowOf(activity).peekNextStartedActivityForResult().intent;
        // The suggested file name is made from the game, the slot number and the shown bank's
        // place.
        assertEquals("jak1-slot1-sandover-village.zip", started.getStringExtra(Intent.EXTRA_TITLE));
        pick(activity, "out.zip");
        awaitToast("Save exported.");
        try (ZipFile zip = new ZipFile(new File(tmp.getRoot(), "documents/out.zip"))) {
            // Both banks of the slot go into the zip unchanged, under their own file names.
            assertEquals(2, zip.size());
            assertArrayEquals(read(0), zip.getInputStream(zip.getEntry("bank0.bin")).readAllBytes());
            assertArrayEquals(read(1), zip.getInputStream(zip.getEntry("bank1.bin")).readAllBytes());
        }
    }

    @Test public void importFillsASlotAndOneBankReplacesBoth() throws Exception {
        write(0, bank(5, 1, 12.5f, 10, 300, 5));
        write(1, bank(6, 6, 40f, 40, 1000, 30));
        document("in.zip", zip("bank0.bin", bank(3, 4, 20f, 20, 500, 9),
                "bank1.bin", bank(4, 5, 25f, 25, 600, 10)));
        document("one.bin", bank(1, 2, 7f, 3, 100, 2));
        Activity activity = open("jak1");
        // Slot 1 is filled and shows Replace instead, so the first Import belongs to slot 2, whose
        // banks are bank2 and bank3.
        click(activity, "Import", 0);                          // slot 2, empty
        pick(activity, "in.zip");
        awaitToast("Save imported.");
        assertArrayEquals(bank(3, 4, 20f, 20, 500, 9), read(2));
        assertArrayEquals(bank(4, 5, 25f, 25, 600, 10), read(3));
        // The imported banks are shown at once, with level 4 given as Fire Canyon.
        assertTrue(screen(activity).contains("Slot 2 · Fire Canyon"));

        ShadowToast.reset();
        // Replacing slot 1 with a single bank writes it as bank0 and removes bank1. That is why
        // the older bank, with counter 1, now shows Forbidden Jungle and its own stats.
        click(activity, "Replace", 0);                         // slot 1, with one older bank
        confirm();
        pick(activity, "one.bin");
        awaitToast("Save imported.");
        assertArrayEquals(bank(1, 2, 7f, 3, 100, 2), read(0));
        assertFalse(new File(saves, "bank1.bin").exists());
        List<String> texts = screen(activity);
        assertTrue(texts.toString(), texts.contains("Slot 1 · Forbidden Jungle"));
        assertTrue(texts.contains("Cells 3/101     Orbs 100/2000     Flies 2/112"));
    }

    /**
     * A 1000-byte file, and a zip holding a 1000-byte bank0, are both rejected with the same
     * error; slot 1's bank stays byte for byte the same, and bank1 is never created.
     */
    @Test public void aFileThatIsNoSaveIsRefusedAndTheSlotKept() throws Exception {
        byte[] kept = bank(5, 1, 12.5f, 10, 300, 5);
        write(0, kept);
        document("short.bin", new byte[1000]);
        document("bad.zip", zip("bank0.bin", new byte[1000]));
        Activity activity = open("jak1");
        for (String document : new String[] {"short.bin", "bad.zip"}) {
            click(activity, "Replace", 0);
            confirm();
            pick(activity, document);
            awaitError("Could not import: This file is not a save for Jak and Daxter.");
            assertArrayEquals(kept, read(0));
        }
        assertFalse(new File(saves, "bank1.bin").exists());
    }
}
