package com.vellevo.jak1;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.json.JSONObject;

/**
 * Where the launcher keeps its records under files/: the install job (install-state.json), the
 * install log, the lock an install or removal holds, and the library of installed games, one
 * manifest a game under library/.
 */
final class LauncherStore {
    /**
     * Only static helpers; no instances.
     */
    private LauncherStore() {
    }

    /** The job record the installer writes and the launcher reads. */
    static File job(Context context) {
        return new File(context.getFilesDir(), "install-state.json");
    }

    static File log(Context context) {
        return new File(context.getFilesDir(), "install.log");
    }

    /** Where the game leaves its crash text; saves and settings live in the same folder. */
    static File crashDump(Context context, String game) {
        return new File(context.getFilesDir(), "config/" + game + "/crash.txt");
    }

    /** Evidence of the last abnormal exit, waiting to go into a report. */
    static File pendingReportDir(Context context) {
        return new File(context.getFilesDir(), "pending-report");
    }

    /** The game's installed data lives here once published. */
    private static File gameDir(Context context, String game) {
        return new File(context.getFilesDir(), "games/" + game);
    }

    private static File manifest(Context context, String game) {
        return new File(context.getFilesDir(), "library/" + game + ".json");
    }

    /** The JSON object in the file; an empty one when the file is missing or broken. */
    static JSONObject read(File file) {
        try (InputStream in = new FileInputStream(file);
             ByteArrayOutputStream bytes = new ByteArrayOutputStream()) {
            InstallFiles.copy(in, bytes);
            return new JSONObject(bytes.toString("UTF-8"));
        } catch (Exception missingOrBroken) {
            return new JSONObject();
        }
    }

    /**
     * Replaces the file whole: the record is written and synced to a temporary file beside it,
     * which is then renamed over it, so a reader never sees half a record.
     */
    static void write(File file, JSONObject value) throws IOException {
        InstallFiles.mkdir(file.getAbsoluteFile().getParentFile());
        File temp = new File(file.getPath() + ".tmp");
        try (FileOutputStream out = new FileOutputStream(temp)) {
            out.write(value.toString().getBytes(StandardCharsets.UTF_8));
            out.getFD().sync();
        }
        Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE);
    }

    /**
     * Whether an install or removal holds the lock InstallService takes on install.lock. The lock
     * is only tried: when it is free it is let go at once; when this process already holds it, it
     * counts as held.
     */
    static boolean installing(Context context) {
        try (RandomAccessFile file = new RandomAccessFile(
                new File(context.getFilesDir(), "install.lock"), "rw")) {
            FileLock lock = file.getChannel().tryLock();
            if (lock == null) return true;
            lock.release();
            return false;
        } catch (OverlappingFileLockException heldHere) {
            return true;
        } catch (IOException error) {
            return false;
        }
    }

    /**
     * The game's installed data folder, or null when its manifest is missing, names another game,
     * has another data version than this build's, or its folder is gone.
     */
    static File installed(Context context, String game) {
        JSONObject manifest = read(manifest(context, game));
        if (game == null || !game.equals(manifest.optString("game"))) return null;
        if (manifest.optInt("dataVersion", -1) != BuildConfig.GAME_DATA_VERSION) return null;
        String folder = manifest.optString("folder", "");
        if (folder.isEmpty()) return null;
        File data = new File(folder);
        return data.isDirectory() ? data : null;
    }

    /**
     * Moves the finished data folder into the game's place, replacing an earlier install (deleted
     * without following its links), then writes the manifest. The manifest comes last, so a
     * half-published install is never listed.
     */
    static void publishInstallation(Context context, String game, File data, String tools,
                                    int dataVersion) throws Exception {
        File place = gameDir(context, game);
        File manifest = manifest(context, game);
        InstallFiles.removeTree(context.getFilesDir(), place);
        InstallFiles.mkdir(place.getParentFile());
        Files.move(data.toPath(), place.toPath());
        write(manifest, new JSONObject()
                .put("game", game)
                .put("folder", place.getAbsolutePath())
                .put("tools", tools)
                .put("dataVersion", dataVersion)
                .put("time", System.currentTimeMillis()));
    }

    /** Deletes the manifest, then the data folder. Saves and settings under config/ stay. */
    static void removeInstallation(Context context, String game) throws IOException {
        Files.deleteIfExists(manifest(context, game).toPath());
        InstallFiles.removeTree(context.getFilesDir(), gameDir(context, game));
    }
}
