/*
 * Drives the Mods tab of GameOptionsActivity under Robolectric and checks both what the screen
 * shows and what lands under the app's files/mods/jak1 folder. StubStorage, rooted in a temporary
 * folder, answers the document picker. The helpers statically imported from SavesTest do the rest:
 * zip builds packages, document places them in stub storage, click and pick walk the import flow,
 * and await polls the main looper. Two tests go through the UI, for mod packages and for texture
 * packs. The third calls ModManager directly to show that refused packages leave the installed mod
 * and its folder as they were.
 */
package com.vellevo.jak1;

import static com.vellevo.jak1.SavesTest.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Context;

import dev.dalreto.vr.TexturePacks;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.StubStorage;

/** Mods tab: mod packages and texture packs (jobs 14, 15). */
@RunWith(RobolectricTestRunner.class)
public class ModsTest {
    /**
     * Gives each test a fresh root for the stub storage, so documents from one test never show up
     * in another.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private Context app;
    private File mods;

    /**
     * Runs before any activity opens, so the picker already resolves documents from this test's
     * folder and autoCheck is already off.
     */
    @Before public void setUp() {
        StubStorage.root = tmp.getRoot();
        StubStorage.register();
        app = RuntimeEnvironment.getApplication();
        // Imported packages are expected here, one folder per mod id, next to the state.json that
        // lists them.
        mods = new File(app.getFilesDir(), "mods/jak1");
        // The mod lists are not read by themselves: these tests stay off the network.
        app.getSharedPreferences(GameOptionsActivity.PREFS, 0).edit().putBoolean("autoCheck", false).commit();
    }

    /** A mod package for the games listed ("jak1,jak2"), with more name/content entries. */
    private static byte[] mod(String id, String version, String games, String... more) throws Exception {
        // mod.json comes first, and the shown name is the id in upper case, so "one" appears as
        // "ONE". The comma-separated games become a JSON array, so "jak1,jak2" turns into
        // ["jak1","jak2"].
        List<Object> entries = new ArrayList<>(List.of("mod.json", new JSONObject().put("id", id)
                .put("name", id.toUpperCase()).put("version", version)
                .put("games", new JSONArray(games.split(","))).toString()));
        // The extra entries keep their name, content, name, content order after mod.json, so zip
        // always gets pairs.
        entries.addAll(List.of(more));
        return zip(entries.toArray());
    }

    /**
     * The document must be in storage before pick answers the picker that the click just started.
     */
    private void importDocument(Activity activity, String name, byte[] bytes) throws Exception {
        document(name, bytes);
        click(activity, "Import a mod (.zip)", 0);
        pick(activity, name);
    }

    /**
     * Returns the mods array of state.json; the tests read its entries by position, in the order
     * they were imported.
     */
    private JSONArray state() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(new File(mods, "state.json").toPath()),
                StandardCharsets.UTF_8)).getJSONArray("mods");
    }

    @Test public void importSwitchOffDeleteAndUpdateModPackages() throws Exception {
        Activity activity = SavesTest.open("jak1");
        click(activity, "Mods", 0);
        // The package's data/a.txt must be unpacked under the mod's own folder, and a new mod
        // starts out On.
        importDocument(activity, "a.zip", mod("one", "1.0", "jak1,jak2", "data/a.txt", "A"));
        awaitToast("ONE imported.");
        assertEquals("A", new String(Files.readAllBytes(new File(mods, "one/data/a.txt").toPath())));
        assertTrue(screen(activity).contains("ONE"));
        assertTrue(screen(activity).contains("On"));
        importDocument(activity, "b.zip", mod("two", "1.0", "jak1"));
        awaitToast("TWO imported.");
        // A package listing only jak2 is refused with an error dialog, so state.json keeps just
        // ONE and TWO.
        importDocument(activity, "c.zip", mod("three", "1.0", "jak2"));
        awaitError("Could not import: This mod is not made for Jak and Daxter");
        assertEquals(2, state().length());

        // Index 0 is ONE's button, since ONE was imported first.
        click(activity, "Disable", 0);
        awaitToast("ONE is off.");
        assertFalse(state().getJSONObject(0).getBoolean("enabled"));
        // In screen order the mod's toggle follows its name, so the text right after "ONE" must
        // now read Enable.
        assertEquals("Enable", screen(activity).get(screen(activity).indexOf("ONE") + 1));

        // Index 1 is TWO's Delete, and deletion waits for the confirm dialog.
        click(activity, "Delete", 1);
        confirm();
        await(() -> !screen(activity).contains("TWO"));
        assertFalse(new File(mods, "two").exists());
        assertEquals(1, state().length());

        // The earlier "ONE imported." toast is cleared here; otherwise awaitToast would match it
        // at once.
        ShadowToast.reset();
        // Importing "one" again at 2.0 replaces it in place: the version is updated, the Off
        // setting is kept, and data/ is gone because the new package has no such folder.
        importDocument(activity, "a2.zip", mod("one", "2.0", "jak1"));
        awaitToast("ONE imported.");
        JSONObject one = state().getJSONObject(0);
        assertEquals("2.0", one.getString("version"));
        assertFalse(one.getBoolean("enabled"));
        assertFalse(new File(mods, "one/data").exists());
    }

    /**
     * Installs "keep" at version 1 with x = "old", then feeds it five packages that must each be
     * rejected.
     */
    @Test public void packagesThatCannotBeUsedAreRefusedAndChangeNothing() throws Exception {
        ModManager.importPackage(app, "jak1", new ByteArrayInputStream(mod("keep", "1", "jak1", "x", "old")));
        // In order: bytes that are no zip, a zip without mod.json, the id Bad_Id, a newer "keep"
        // made only for jak2, and a newer "keep" with an entry whose path climbs out through
        // "../".
        byte[][] refused = {
                "not a zip at all".getBytes(StandardCharsets.UTF_8),
                zip("readme.txt", "no mod.json"),
                mod("Bad_Id", "1", "jak1"),
                mod("keep", "2", "jak2", "x", "new"),
                mod("keep", "2", "jak1", "x", "new", "../evil.txt", "out"),
        };
        for (byte[] bytes : refused)
            assertThrows(IOException.class,
                    () -> ModManager.importPackage(app, "jak1", new ByteArrayInputStream(bytes)));
        // After every refusal "keep" is still version 1 with its old file.
        List<ModManager.Mod> list = ModManager.listMods(app, "jak1");
        assertEquals(1, list.size());
        assertEquals("1", list.get(0).version);
        assertEquals("old", new String(Files.readAllBytes(new File(mods, "keep/x").toPath())));
        // Only keep/ and state.json remain, so the refused imports left no other files or folders
        // behind.
        assertEquals(Set.of("keep", "state.json"), Set.of(mods.list()));
        // Switching or deleting an id that is not installed throws rather than doing nothing.
        assertThrows(IOException.class, () -> ModManager.setEnabled(app, "jak1", "gone", false));
        assertThrows(IOException.class, () -> ModManager.deletePackage(app, "jak1", "gone"));
    }

    @Test public void texturePacksAddSwitchMoveRemoveAndTheReminder() throws Exception {
        File data = tmp.newFolder("data");
        // An installation is published before the tab opens; with it in place, no pack added yet
        // means no "Prepare again" prompt.
        LauncherStore.publishInstallation(app, "jak1", data, "tools", BuildConfig.GAME_DATA_VERSION);
        File root = GameOptionsActivity.texturePacksRoot(app);
        Activity activity = SavesTest.open("jak1");
        click(activity, "Mods", 0);
        assertFalse(screen(activity).contains("Prepare again"));
        for (String name : new String[] {"Sky", "Sea"}) {
            // Each pack has metadata with a markdown description and one picture under
            // texture_replacements, which is why the toast counts 1 picture.
            document(name + ".zip", zip("metadata.json",
                    "{\"name\":\"" + name + "\",\"version\":\"1.0\",\"description\":\"# " + name + "\"}",
                    "texture_replacements/a/b.png", name));
            // The label must match exactly, including its full-width plus sign and two spaces.
            click(activity, "＋  Add a texture pack (.zip)", 0);
            pick(activity, name + ".zip");
            awaitToast("Added " + name + " 1.0, 1 picture");
        }
        assertTrue(screen(activity).contains("Prepare again"));
        assertEquals("sea", TexturePacks.list(root, "jak1").get(0).id);   // the newest on top

        // Down on the top pack, Sea, moves it below Sky.
        click(activity, "Down", 0);
        assertEquals("sky", TexturePacks.list(root, "jak1").get(0).id);
        // Index 0 is now Sky, so Sky is switched off and then deleted, leaving Sea.
        click(activity, "Disable", 0);
        assertFalse(TexturePacks.list(root, "jak1").get(0).on);
        click(activity, "Delete", 0);
        confirm();
        List<TexturePacks.Pack> packs = TexturePacks.list(root, "jak1");
        assertEquals(1, packs.size());
        assertEquals("sea", packs.get(0).id);
        assertEquals("# Sea", packs.get(0).description);   // a markdown heading is a description too
        assertFalse(new File(root, "jak1/sky").exists());
        assertTrue(screen(activity).contains("Sea 1.0, 1 picture"));
    }
}
