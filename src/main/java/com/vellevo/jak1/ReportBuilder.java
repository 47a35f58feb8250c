/*
 * Classifies how the game and installer processes ended, using Android's exit records (API 30+),
 * and saves the evidence in the pending-report directory. It then packs that evidence into one zip
 * in reportsDir, along with a readable summary, the install log and state, each game's files and a
 * logcat dump. The pending directory is the shared hand-off: captureAbnormalSession and
 * captureInstallerExit fill it, build copies it under last-exit/, and clearPending empties it.
 * Capture must therefore run before build for the evidence to appear. Each stored file or zip
 * entry is capped near MAX_FILE, and most I/O errors are swallowed so a report is still produced.
 */
package com.vellevo.jak1;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.MediaStore;
import android.system.OsConstants;

import dev.dalreto.vr.VrOptions;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;

/**
 * Arma el reporte de errores: guarda la evidencia de un cierre anormal y
 * la empaqueta en un .zip con un resumen legible y el diagnóstico.
 */
final class ReportBuilder {
    private ReportBuilder() {
    }

    static File reportsDir(Context app) {
        // Reports live in the cache directory, not filesDir, and build wipes this folder each time
        // it runs.
        return new File(app.getCacheDir(), "reports");
    }

    // ── Crash del juego (la caja negra de sesión) ─────────────────────────────

    /**
     * Clasifica cómo terminó la sesión del juego y guarda la evidencia para el
     * reporte pendiente. Retorna el mensaje si el cierre fue anormal, o null.
     */
    static String captureAbnormalSession(Context app, JSONObject session) {
        // A missing "game" gives an empty string and a missing "pid" gives -1; a pid of 0 or less
        // skips the exit-record lookup below.
        String game = session.optString("game");
        int pid = session.optInt("pid", -1);
        StringBuilder exits = new StringBuilder();
        // Zero means no abnormal cause found yet; a non-zero value is a string resource id that
        // later becomes the returned message.
        int reason = 0;
        // Only a crash dump that exists and has at least one byte counts as evidence.
        boolean hasCrashDump =
                LauncherStore.crashDump(app, game).isFile()
                        && LauncherStore.crashDump(app, game).length() > 0;
        if (Build.VERSION.SDK_INT >= 30 && pid > 0) {
            ActivityManager am = app.getSystemService(ActivityManager.class);
            // maxNum 1 with a concrete pid asks Android for at most the single exit record of that
            // process.
            for (ApplicationExitInfo e : am.getHistoricalProcessExitReasons(
                    app.getPackageName(), pid, 1)) {
                exits.append(e).append('\n');
                switch (e.getReason()) {
                    case ApplicationExitInfo.REASON_EXIT_SELF:
                        // Exiting by itself with status 0 is a normal quit and leaves reason at 0;
                        // any other status counts as an error.
                        if (e.getStatus() != 0) {
                            reason = R.string.exit_error;
                        }
                        break;
                    case ApplicationExitInfo.REASON_CRASH:
                    case ApplicationExitInfo.REASON_CRASH_NATIVE:
                        reason = R.string.exit_crashed;
                        break;
                    case ApplicationExitInfo.REASON_ANR:
                        reason = R.string.exit_anr;
                        break;
                    case ApplicationExitInfo.REASON_LOW_MEMORY:
                        reason = R.string.exit_low_memory;
                        break;
                    case ApplicationExitInfo.REASON_SIGNALED:
                        // SIGKILL por sí solo no cuenta como fallo; sin
                        // crash.txt no hay evidencia propia.
                        if (e.getStatus() != OsConstants.SIGKILL) {
                            reason = R.string.exit_crashed;
                        }
                        break;
                    default:
                        break;
                }
                // A native crash trace is saved as tombstone.pb, independent of the switch above;
                // the directory is created first so the copy has somewhere to go.
                if (e.getReason() == ApplicationExitInfo.REASON_CRASH_NATIVE) {
                    try (InputStream in = e.getTraceInputStream()) {
                        InstallFiles.mkdir(LauncherStore.pendingReportDir(app));
                        if (in != null) copyLimited(in, new File(
                                LauncherStore.pendingReportDir(app), "tombstone.pb"));
                    } catch (IOException ignored) {
                    }
                }
            }
        }
        // A crash dump overrides a non-abnormal record, e.g. a SIGKILL that left a crash file is
        // still reported as a crash.
        if (hasCrashDump && reason == 0) reason = R.string.exit_crashed;
        if (reason == 0) return null;

        File dir = LauncherStore.pendingReportDir(app);
        // Any failure while saving evidence is swallowed, so the caller still gets the message
        // even if some files are missing.
        try {
            InstallFiles.mkdir(dir);
            write(new File(dir, "session.json"), session.toString(2));
            // The text is empty when the API is below 30, the pid is 0 or less, or Android
            // returned no record.
            write(new File(dir, "exit-info.txt"), exits.length() == 0
                    ? "(no disponible en esta versión de Android)" : exits.toString());
            if (hasCrashDump) {
                // copyLimited closes this FileInputStream itself.
                copyLimited(new FileInputStream(LauncherStore.crashDump(app, game)),
                        new File(dir, "crash-" + game + ".txt"));
            }
        } catch (Exception ignored) {
        }
        // The resource is formatted with the game's title as its argument.
        return app.getString(reason, InstallService.title(game));
    }

    static boolean hasPendingCrash(Context app) {
        // list() returns null when the directory does not exist, which counts as no pending
        // report.
        String[] files = LauncherStore.pendingReportDir(app).list();
        return files != null && files.length > 0;
    }

    static void clearPending(Context app) {
        try {
            InstallFiles.removeTree(app.getFilesDir(),
                    LauncherStore.pendingReportDir(app));
        } catch (IOException ignored) {
        }
    }

    /**
     * Copia un reporte ya generado a Descargas sin permisos adicionales.
     * El zip sigue siendo el original; no se vuelve a empaquetar ni se mueve.
     */
    static String saveToDownloads(Context app, File report) throws IOException {
        // MediaStore.Downloads and RELATIVE_PATH need API 29, so older versions fail here before
        // anything is inserted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            throw new IOException("Android 10 or later is needed to save into Download");
        }
        ContentValues v = new ContentValues();
        v.put(MediaStore.Downloads.DISPLAY_NAME, report.getName());
        v.put(MediaStore.Downloads.MIME_TYPE, "application/zip");
        v.put(MediaStore.Downloads.RELATIVE_PATH,
                Environment.DIRECTORY_DOWNLOADS + "/DalreToVR");
        ContentResolver r = app.getContentResolver();
        // Inserting the row first is what lets the app write into Download without storage
        // permissions; the bytes are streamed in afterwards.
        Uri uri = r.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, v);
        if (uri == null) throw new IOException("the Download folder refused the file");
        try (InputStream in = new FileInputStream(report);
             OutputStream out = r.openOutputStream(uri)) {
            if (out == null) throw new IOException("the Download folder refused the file");
            byte[] buf = new byte[65_536];
            int n;
            while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
        }
        // Returns a path relative to shared storage for display, not an absolute file path.
        return Environment.DIRECTORY_DOWNLOADS + "/DalreToVR/" + report.getName();
    }

    /**
     * Arma el .zip en reportsDir (borrando los anteriores) y lo retorna.
     */
    static File build(Context app, String note) throws Exception {
        File dir = reportsDir(app);
        InstallFiles.mkdir(dir);
        // Only one report is kept: every earlier file in reportsDir is deleted before the new zip
        // is written.
        File[] old = dir.listFiles();
        if (old != null) for (File f : old) f.delete();

        // Locale.ROOT keeps the stamp in ASCII digits whatever the device language is, e.g.
        // DalreToVR-logs-20240131-235959.zip.
        String stamp = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ROOT).format(new Date());
        File out = new File(dir, "DalreToVR-logs-" + stamp + ".zip");
        try (ZipOutputStream zip = new ZipOutputStream(
                new BufferedOutputStream(new FileOutputStream(out)))) {
            // Primera entrada: el resumen - lo primero que se lee.
            putText(zip, "summary.txt", summary(app, note));
            File filesDir = app.getFilesDir();
            // putFile skips anything that is not a regular file, so entries whose files are
            // missing are simply absent from the zip.
            putFile(zip, "install.log", LauncherStore.log(app));
            putFile(zip, "install-state.json", LauncherStore.job(app));
            File pending = LauncherStore.pendingReportDir(app);
            File[] pendingFiles = pending.listFiles();
            // Whatever the capture methods saved goes under last-exit/, keeping its original file
            // name.
            if (pendingFiles != null) for (File f : pendingFiles) {
                putFile(zip, "last-exit/" + f.getName(), f);
            }
            for (String game : VrOptions.GAMES) {
                // Estado por juego: manifest, crash, mods y configuración.
                putFile(zip, game + "/manifest.json",
                        new File(filesDir, "library/" + game + ".json"));
                putFile(zip, game + "/crash.txt", LauncherStore.crashDump(app, game));
                putFile(zip, game + "/mods.json", new File(filesDir, "mods/" + game + "/state.json"));
                // The directory that holds the path VrOptions.file returns; both settings files
                // are read from there.
                File cfg = VrOptions.file(new File(filesDir, "config/" + game), game).getParentFile();
                putFile(zip, game + "/vr-options.txt", new File(cfg, "vr-options.txt"));
                putFile(zip, game + "/pc-settings.gc", new File(cfg, "pc-settings.gc"));
                File installed = LauncherStore.installed(app, game);
                if (installed != null) {
                    // buildinfo.json identifica la compilación con la que se instaló esta copia.
                    putFile(zip, game + "/buildinfo.json",
                            new File(installed, "iso_data/" + game + "/buildinfo.json"));
                    // Los 3 log más recientes del juego. El logcat del sistema va
                    // además como entrada aparte.
                    File gameLogs = new File(installed, "log");
                    // A null result means the log folder is missing or unreadable, and no game
                    // logs are added.
                    File[] gl = gameLogs.listFiles((d, n) -> n.endsWith(".log"));
                    if (gl != null) {
                        // Sorted by modification time, newest first, so the loop takes at most the
                        // three most recent, fewer if fewer exist.
                        Arrays.sort(gl, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
                        for (int i = 0; i < Math.min(3, gl.length); i++)
                            putFile(zip, game + "/log/" + gl[i].getName(), gl[i]);
                    }
                }
            }
            putText(zip, "logcat.txt", logcat());
        }
        return out;
    }

    private static String summary(Context app, String note) {
        StringBuilder s = new StringBuilder();
        s.append("Jak and Daxter VR " + BuildConfig.VERSION_NAME + " (Quest; on Precursor and OpenGOAL, unofficial) - logs for a bug report\n");
        s.append("Date: ").append(new Date()).append("\n\n");

        // A blank note is left out; otherwise it is trimmed and placed before the device details.
        if (note != null && !note.trim().isEmpty()) {
            s.append("What happened (from the player):\n").append(note.trim()).append("\n\n");
        }

        s.append(deviceInfo(app));

        for (String game : VrOptions.GAMES) {
            boolean ok = LauncherStore.installed(app, game) != null;
            s.append(InstallService.title(game)).append(": ")
                    .append(ok ? "installed" : "not installed").append('\n');
        }
        s.append("\nNo saves, disc images or game files are included.\n");
        return s.toString();
    }

    static String deviceInfo(Context app) {
        StringBuilder s = new StringBuilder();
        s.append("App: " + BuildConfig.APPLICATION_ID + " " + BuildConfig.VERSION_NAME
                + " (" + BuildConfig.VERSION_CODE + ")\n");
        s.append("Commit: " + BuildConfig.GIT_COMMIT + "   Compilado: " + BuildConfig.BUILD_TIME + "\n");
        s.append("Dispositivo: ").append(Build.MANUFACTURER).append(' ').append(Build.MODEL)
                .append(" (").append(Build.DEVICE).append(", ").append(Build.HARDWARE).append(")\n");
        // The SoC fields exist only from API 31.
        if (Build.VERSION.SDK_INT >= 31) {
            s.append("SoC: ").append(Build.SOC_MANUFACTURER).append(' ')
                    .append(Build.SOC_MODEL).append('\n');
        }
        s.append("Android: ").append(Build.VERSION.RELEASE).append(" (API ")
                .append(Build.VERSION.SDK_INT).append(")\n");
        s.append("ABIs: ").append(String.join(", ", Build.SUPPORTED_ABIS)).append('\n');

        ActivityManager am = app.getSystemService(ActivityManager.class);
        s.append("OpenGL ES: ").append(am.getDeviceConfigurationInfo().getGlEsVersion()).append('\n');
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);
        // A right shift by 20 turns bytes into MiB, e.g. 8,589,934,592 >> 20 = 8192 MB;
        // getLargeMemoryClass is already in MB.
        s.append("RAM: ").append(mi.totalMem >> 20).append(" MB total, ")
                .append(mi.availMem >> 20).append(" MB libres, umbral ")
                .append(mi.threshold >> 20).append(" MB, poca RAM: ")
                .append(am.isLowRamDevice() ? "sí" : "no").append(", límite por app: ")
                .append(am.getLargeMemoryClass()).append(" MB\n");
        s.append("Núcleos: ").append(Runtime.getRuntime().availableProcessors()).append('\n');
        // Free space is measured on the volume that holds filesDir, where games and state are
        // stored.
        StatFs fs = new StatFs(app.getFilesDir().getPath());
        s.append("Almacenamiento libre: ")
                .append(fs.getAvailableBytes() >> 20).append(" MB\n");
        return s.toString();
    }

    /** Una línea con la memoria del proceso actual y del sistema. */
    static String memoryLine(Context app) {
        // Values in /proc are in kB, so the shift by 10 below gives MB, e.g. VmRSS 2,097,152 kB
        // becomes 2048 MB; Threads is a count and is not shifted.
        Map<String, Long> proc = procKb("/proc/self/status",
                "VmRSS", "VmHWM", "VmSwap", "Threads");
        Map<String, Long> system = procKb("/proc/meminfo",
                "MemAvailable", "SwapTotal", "SwapFree");
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        app.getSystemService(ActivityManager.class).getMemoryInfo(mi);
        return String.format(Locale.ROOT,
                "[mem %s] proceso %d MB (pico %d MB, swap %d MB, %d hilos) | "
                        + "sistema libre %d MB, swap libre %d/%d MB, poca memoria: %s",
                new SimpleDateFormat("HH:mm:ss", Locale.ROOT).format(new Date()),
                proc.get("VmRSS") >> 10, proc.get("VmHWM") >> 10,
                proc.get("VmSwap") >> 10, proc.get("Threads"),
                system.get("MemAvailable") >> 10, system.get("SwapFree") >> 10,
                system.get("SwapTotal") >> 10,
                mi.lowMemory ? "sí" : "no");
    }

    static Map<String, Long> procKb(String path, String... keys) {
        Map<String, Long> out = new HashMap<>();
        // Each requested key starts at 0, so a missing line or an unreadable file gives 0 instead
        // of null, and memoryLine's unboxing cannot throw.
        for (String k : keys) out.put(k, 0L);
        try (BufferedReader br = new BufferedReader(new FileReader(path))) {
            for (String line; (line = br.readLine()) != null; ) {
                int colon = line.indexOf(':');
                // Only lines whose text before the colon matches a requested key exactly are
                // parsed; other lines and duplicate keys elsewhere are skipped.
                if (colon < 0 || !out.containsKey(line.substring(0, colon))) continue;
                // For "VmRSS:    123456 kB" the split gives ["123456", "kB"], and the first token
                // is stored as 123456.
                String[] parts = line.substring(colon + 1).trim().split("\\s+");
                try {
                    out.put(line.substring(0, colon), Long.parseLong(parts[0]));
                } catch (NumberFormatException ignored) {
                }
            }
        } catch (IOException ignored) {
        }
        return out;
    }

    /**
     * Interpreta el fin del proceso :installer: quién lo cerró y qué RAM/swap
     * quedaba. Retorna el ApplicationExitInfo.REASON_*, o 0 si el trabajo no
     * quedó a medias o esta versión de Android no da información.
     */
    static synchronized int noteInstallerExit(Context app) {
        File state = LauncherStore.job(app);
        JSONObject j = LauncherStore.read(state);
        // Returns 0 unless the saved job still says running while no install is active, i.e. the
        // installer died mid-job.
        if (!"running".equals(j.optString("state")) || LauncherStore.installing(app)) return 0;
        // The reason is stored in the job file the first time, so later calls reuse it without
        // re-reading exit records or appending to the log again; synchronized keeps two callers
        // from both doing that.
        if (j.has("exitReason")) return j.optInt("exitReason");
        int pid = j.optInt("pid", -1);
        int reason = captureInstallerExit(app, pid);
        try {
            LauncherStore.write(state, j.put("exitReason", reason));
        } catch (Exception ignored) {
        }
        return reason;
    }

    static int captureInstallerExit(Context app, int pid) {
        StringBuilder out = new StringBuilder();
        out.append("\n=== Cómo terminó el instalador (pid ").append(pid).append(") ===\n");
        int reason = 0;
        if (Build.VERSION.SDK_INT >= 30) {
            ActivityManager am = app.getSystemService(ActivityManager.class);
            List<ApplicationExitInfo> matches = new ArrayList<>();
            for (ApplicationExitInfo e : am.getHistoricalProcessExitReasons(
                    app.getPackageName(), Math.max(pid, 0), pid > 0 ? 1 : 16)) {
                // Records come newest first, so the first one whose process name is ":installer"
                // is the latest installer exit and the loop stops there.
                if ((app.getPackageName() + ":installer").equals(e.getProcessName())) {
                    // Solo la salida más reciente del instalador.
                    matches.add(e);
                    break;
                }
            }
            for (ApplicationExitInfo e : matches) {
                reason = e.getReason();
                // PSS and RSS are reported in kB, so the shift by 10 gives MB.
                out.append(e).append("\nMotivo: ").append(exitReasonName(reason))
                        .append(", estado ").append(e.getStatus())
                        .append(", PSS ").append(e.getPss() >> 10).append(" MB")
                        .append(", RSS ").append(e.getRss() >> 10).append(" MB")
                        .append(", importancia ").append(e.getImportance()).append('\n');
                // Only native crashes and ANRs carry a trace worth saving; an ANR trace is text,
                // and a native one is a protobuf tombstone.
                if (reason == ApplicationExitInfo.REASON_CRASH_NATIVE
                        || reason == ApplicationExitInfo.REASON_ANR) {
                    try (InputStream in = e.getTraceInputStream()) {
                        if (in != null) {
                            File dir = LauncherStore.pendingReportDir(app);
                            InstallFiles.mkdir(dir);
                            copyLimited(in, new File(dir, reason == ApplicationExitInfo.REASON_ANR
                                    ? "installer-anr.txt" : "installer-tombstone.pb"));
                            out.append("Volcado guardado para el reporte.\n");
                        }
                    } catch (IOException ignored) {
                    }
                }
            }
        }
        // Zero also covers API below 30 and the case where no installer record matched.
        if (reason == 0) out.append("Android no guardó el motivo (o esta versión no lo ofrece).\n");
        out.append("Ahora (launcher): ").append(memoryLine(app)).append('\n');
        // Opened in append mode, so the findings are added after the existing install log rather
        // than replacing it.
        try (OutputStream log = new FileOutputStream(LauncherStore.log(app), true)) {
            log.write(out.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException ignored) {
        }
        return reason;
    }

    private static String exitReasonName(int reason) {
        switch (reason) {
            case ApplicationExitInfo.REASON_EXIT_SELF:
                return "EXIT_SELF (terminó él mismo)";
            case ApplicationExitInfo.REASON_SIGNALED:
                return "SIGNALED (recibió una señal)";
            case ApplicationExitInfo.REASON_LOW_MEMORY:
                return "LOW_MEMORY (Android lo cerró por falta de RAM)";
            case ApplicationExitInfo.REASON_CRASH:
                return "CRASH (excepción Java)";
            case ApplicationExitInfo.REASON_CRASH_NATIVE:
                return "CRASH_NATIVE (fallo en código nativo)";
            case ApplicationExitInfo.REASON_ANR:
                return "ANR (dejó de responder)";
            case ApplicationExitInfo.REASON_INITIALIZATION_FAILURE:
                return "INITIALIZATION_FAILURE";
            case ApplicationExitInfo.REASON_PERMISSION_CHANGE:
                return "PERMISSION_CHANGE";
            case ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE:
                return "EXCESSIVE_RESOURCE_USAGE";
            case ApplicationExitInfo.REASON_USER_REQUESTED:
                return "USER_REQUESTED (forzado por el usuario)";
            case ApplicationExitInfo.REASON_USER_STOPPED:
                return "USER_STOPPED";
            case ApplicationExitInfo.REASON_DEPENDENCY_DIED:
                return "DEPENDENCY_DIED";
            case ApplicationExitInfo.REASON_OTHER:
                return "OTHER";
            default:
                // Any code not listed is shown as a raw number so it still reaches the report.
                return "desconocido (" + reason + ")";
        }
    }

    // ── Captura acotada del logcat del sistema ───────────────────────────────

    private static String logcat() {
        try {
            // -d dumps the buffer and exits instead of following it, -t 6000 limits it to the last
            // 6000 lines, and threadtime adds timestamps plus pid and tid.
            Process p = new ProcessBuilder("logcat", "-d", "-v", "threadtime", "-t", "6000")
                    .redirectErrorStream(true).start();
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            try (InputStream in = p.getInputStream()) {
                byte[] b = new byte[65_536];
                int n;
                while ((n = in.read(b)) != -1 && buf.size() < MAX_FILE) buf.write(b, 0, n);
            }
            // The wait is bounded at five seconds and the process is then destroyed, so a stuck
            // logcat cannot block building the report.
            p.waitFor(5, TimeUnit.SECONDS);
            p.destroy();
            return buf.toString("UTF-8");
        } catch (Exception e) {
            // Any failure becomes the entry's text, so the zip always has a logcat.txt.
            return "logcat no disponible: " + e;
        }
    }

    // ── Escritura en el zip (con tope por archivo) ───────────────────────────

    private static final long MAX_FILE = 4 * 1024 * 1024;

    private static void putText(ZipOutputStream zip, String name, String text) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(text.getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
    }

    private static void putFile(ZipOutputStream zip, String name, File f) throws IOException {
        // Missing paths and directories are skipped without an entry, and the zip continues with
        // the next file.
        if (!f.isFile()) return;
        try (RandomAccessFile in = new RandomAccessFile(f, "r")) {
            // A 10 MiB log is read from offset 6 MiB, so only its last 4 MiB go into the zip.
            if (in.length() > MAX_FILE) in.seek(in.length() - MAX_FILE); // nos quedamos con el final (lo reciente)
            zip.putNextEntry(new ZipEntry(name));
            byte[] b = new byte[256 * 1024];
            int n;
            while ((n = in.read(b)) != -1) zip.write(b, 0, n);
            zip.closeEntry();
        }
    }

    private static void write(File f, String text) throws IOException {
        // FileOutputStream truncates, so an existing file is replaced rather than appended to.
        try (OutputStream out = new FileOutputStream(f)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Copia como mucho MAX_FILE bytes y cierra el flujo de entrada. */
    private static void copyLimited(InputStream in, File out) throws IOException {
        // Closing src here means callers hand over ownership of their stream and must not use it
        // afterwards.
        try (InputStream src = in; OutputStream fos = new FileOutputStream(out)) {
            byte[] b = new byte[256 * 1024];
            long total = 0;
            int n;
            // Reading stops once total reaches MAX_FILE, so the rest of a large trace is left
            // unread and only its beginning is kept.
            while ((n = src.read(b)) != -1 && total < MAX_FILE) {
                fos.write(b, 0, n);
                total += n;
            }
        }
    }
}
