package com.vellevo.jak1;

import android.content.Context;

import dev.dalreto.vr.TexturePacks;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Mod packages built for the headset: a zip with mod.json at its root (id, name, description,
 * version, and games: the game ids it is for).
 *
 * Each package unpacks into files/mods/[game]/[id]/, and files/mods/[game]/state.json lists the
 * mods in the order they were first imported, with whether each is on. The game reads that list
 * and the folders of the mods that are on.
 */
final class ModManager {
    private static final String STATE = "state.json";
    private static final String ABOUT = "mod.json";

    private ModManager() {
    }

    /** One installed mod, as state.json lists it. */
    static final class Mod {
        final String id;
        final String name;
        /** Never null; "" when the package has none. */
        final String description;
        final String version;
        final boolean enabled;

        Mod(String id, String name, String description, String version, boolean enabled) {
            this.id = id;
            this.name = name;
            this.description = description;
            this.version = version;
            this.enabled = enabled;
        }

        JSONObject json() throws JSONException {
            return new JSONObject().put("id", id).put("name", name)
                    .put("description", description).put("version", version)
                    .put("enabled", enabled);
        }
    }

    /** The game's mods, in the order they were first imported. */
    static synchronized List<Mod> listMods(Context context, String game) {
        List<Mod> mods = new ArrayList<>();
        File state = new File(home(context, game), STATE);
        if (!state.isFile()) return mods;
        try {
            JSONArray list = new JSONObject(new String(Files.readAllBytes(state.toPath()),
                    StandardCharsets.UTF_8)).optJSONArray("mods");
            for (int i = 0; list != null && i < list.length(); i++) {
                JSONObject mod = list.optJSONObject(i);
                // An entry with a bad id could name a folder outside the game's mods: left out.
                if (mod == null || !validId(mod.optString("id"))) continue;
                mods.add(new Mod(mod.optString("id"), mod.optString("name", mod.optString("id")),
                        mod.optString("description", ""), mod.optString("version", ""),
                        mod.optBoolean("enabled", true)));
            }
        } catch (IOException | JSONException e) {
            // A state that cannot be read lists no mods.
            mods.clear();
        }
        return mods;
    }

    /**
     * Reads a whole package from the stream and installs it. An id already installed is replaced
     * in place and keeps whether it was on; a new one is added at the end, on.
     */
    static synchronized Mod importPackage(Context context, String game, InputStream source)
            throws IOException {
        ByteArrayOutputStream whole = new ByteArrayOutputStream();
        InstallFiles.copy(source, whole);
        byte[] bytes = whole.toByteArray();

        // First pass: mod.json, checked before anything is written.
        JSONObject about = null;
        int entries = 0;
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(bytes))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                entries++;
                if (entry.getName().equals(ABOUT)) {
                    ByteArrayOutputStream text = new ByteArrayOutputStream();
                    InstallFiles.copy(zip, text);
                    about = new JSONObject(text.toString("UTF-8"));
                }
                if (entryPath(entry.getName()) == null)
                    throw new IOException("The package has a file that would land outside its folder: "
                            + entry.getName());
            }
        } catch (JSONException e) {
            throw new IOException("Its mod.json cannot be read: " + e.getMessage());
        } catch (RuntimeException e) {
            throw new IOException("Not a zip that can be read: " + e.getMessage());
        }
        if (entries == 0) throw new IOException("Not a zip file: not a mod package.");
        if (about == null) throw new IOException("No mod.json in it: not a mod package.");
        String id = about.optString("id", "");
        if (!validId(id))
            throw new IOException("The mod's id \"" + id + "\" is not lowercase letters, digits and hyphens.");
        JSONArray games = about.optJSONArray("games");
        boolean forGame = false;
        for (int i = 0; games != null && i < games.length(); i++)
            if (game.equals(games.optString(i))) forGame = true;
        if (!forGame) throw new IOException("This mod is not made for " + InstallService.title(game) + ".");
        String name = about.optString("name", "");

        // Second pass: unpacked into a partial folder, renamed when done, so a failed import
        // leaves what was there.
        File home = home(context, game);
        File made = new File(home, id);
        File partial = new File(home, id + ".partial");
        TexturePacks.deleteTree(partial);
        try {
            InstallFiles.unzip(new ByteArrayInputStream(bytes), partial);
        } catch (IOException | RuntimeException e) {
            TexturePacks.deleteTree(partial);
            throw e instanceof IOException ? (IOException) e
                    : new IOException("Not a zip that can be read: " + e.getMessage());
        }
        // The old folder steps aside until the new one is in its place.
        File old = new File(home, id + ".old");
        TexturePacks.deleteTree(old);
        if (made.exists() && !made.renameTo(old)) {
            TexturePacks.deleteTree(partial);
            throw new IOException("Cannot replace " + made);
        }
        if (!partial.renameTo(made)) {
            old.renameTo(made);
            TexturePacks.deleteTree(partial);
            throw new IOException("Cannot make " + made);
        }
        TexturePacks.deleteTree(old);

        List<Mod> mods = listMods(context, game);
        boolean enabled = true;
        int at = mods.size();
        for (int i = 0; i < mods.size(); i++) {
            if (mods.get(i).id.equals(id)) { enabled = mods.get(i).enabled; at = i; }
        }
        Mod mod = new Mod(id, name.isEmpty() ? id : name, about.optString("description", ""),
                about.optString("version", ""), enabled);
        if (at < mods.size()) mods.set(at, mod);
        else mods.add(mod);
        writeState(context, game, mods);
        return mod;
    }

    /** Switches a mod on or off. */
    static synchronized void setEnabled(Context context, String game, String id, boolean enabled)
            throws IOException {
        List<Mod> mods = listMods(context, game);
        int at = indexOf(mods, id);
        Mod mod = mods.get(at);
        mods.set(at, new Mod(mod.id, mod.name, mod.description, mod.version, enabled));
        writeState(context, game, mods);
    }

    /** Removes a mod's entry, then its folder. */
    static synchronized void deletePackage(Context context, String game, String id)
            throws IOException {
        List<Mod> mods = listMods(context, game);
        mods.remove(indexOf(mods, id));
        writeState(context, game, mods);
        TexturePacks.deleteTree(new File(home(context, game), id));
    }

    private static int indexOf(List<Mod> mods, String id) throws IOException {
        for (int i = 0; i < mods.size(); i++) if (mods.get(i).id.equals(id)) return i;
        throw new IOException("No mod \"" + id + "\" is installed.");
    }

    private static File home(Context context, String game) {
        return new File(context.getFilesDir(), "mods/" + game);
    }

    /** An id names the mod's folder: lowercase letters, digits and hyphens only. */
    private static boolean validId(String id) {
        return id.matches("[a-z0-9-]+");
    }

    /**
     * An entry's path inside the mod's folder, or null when it would leave it: an absolute path,
     * a drive letter, a backslash, or an empty, "." or ".." part.
     */
    private static String entryPath(String name) {
        String path = name.endsWith("/") ? name.substring(0, name.length() - 1) : name;
        if (path.isEmpty() || path.startsWith("/") || path.contains(":") || path.contains("\\"))
            return null;
        for (String part : path.split("/", -1))
            if (part.isEmpty() || part.equals(".") || part.equals("..")) return null;
        return path;
    }

    private static void writeState(Context context, String game, List<Mod> mods) throws IOException {
        File home = home(context, game);
        InstallFiles.mkdir(home);
        JSONArray list = new JSONArray();
        try {
            for (Mod mod : mods) list.put(mod.json());
            // Written beside the state first, then renamed over it, so the game never reads half
            // a list.
            File temp = new File(home, STATE + ".tmp");
            Files.write(temp.toPath(), new JSONObject().put("mods", list).toString(2)
                    .getBytes(StandardCharsets.UTF_8));
            if (!temp.renameTo(new File(home, STATE))) throw new IOException("Cannot write " + STATE);
        } catch (JSONException e) {
            throw new IOException(e.getMessage());
        }
    }
}
