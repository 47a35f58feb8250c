/*
 * Runs a one-shot foreground service that either installs a game from a user-chosen disc image or
 * removes an existing installation, reporting progress to a notification and to a shared job
 * record. onStartCommand takes an exclusive file lock and starts a worker thread. The install
 * worker checks that the game process is closed, probes the image natively, unpacks a pinned
 * toolchain, links shared folders, copies the image locally, runs the native installer, prunes
 * intermediate output and publishes the result. Every outcome goes through end, which writes the
 * final state once, sets the volatile ending flag that silences later updates and stops the memory
 * monitor, then stops the service and kills the process.
 */
package com.vellevo.jak1;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.OpenableColumns;
import android.system.Os;
import android.util.Log;

import dev.dalreto.vr.TexturePacks;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONObject;

/**
 * A started service only: onBind returns null, and each process runs at most one install or
 * removal.
 */
public final class InstallService extends Service {
  /**
   * Action sent by the notification's cancel button; during a removal it is ignored.
   */
  static final String CANCEL = "com.vellevo.CANCEL_INSTALL";
  /**
   * Removal action, which unlike an install needs no data Uri, only the "game" extra.
   */
  static final String REMOVE = "com.vellevo.REMOVE_INSTALL";
  private static final String CHANNEL = "installation";
  /**
   * Single notification id shared by startForeground and update, so every progress message
   * replaces the same notification.
   */
  private static final int NOTIFICATION = 7;

  /**
   * Pairs of a native message prefix and a string resource name, checked in order by nativeText
   * with startsWith, so the first matching prefix wins.
   */
  private static final String[][] NATIVE_TEXTS = {
      {"Comprobando el juego y la edición de la ISO", "install_checking_game"},
      {"Extrayendo y verificando la ISO", "install_extracting"},
      {"Preparando escenarios, texturas y audio", "install_levels"},
      {"Compilando el juego para el teléfono", "install_compiling"},
      {"No se pudo acceder a la ISO seleccionada", "install_iso_access"},
      {"No se pudo abrir la ISO", "install_iso_open_failed"},
      {"No se pudo leer la ISO", "install_iso_read"},
      {"La ISO está incompleta o no es válida", "install_iso_invalid"},
      {"La ISO no contiene un juego Jak reconocido", "install_not_jak"},
      {"Esta edición de la ISO no está soportada", "install_edition_unsupported"},
      {"La verificación de la ISO falló", "install_verify_failed"},
      {"No se pudieron preparar los recursos del juego", "install_assets_failed"},
      {"La compilación del juego falló", "install_compile_failed"},
      {"Faltan archivos compilados del juego", "install_missing_compiled"},
      {"Faltan los escenarios del juego", "install_missing_levels"},
  };

  /**
   * Exclusive lock on install.lock that keeps a second install or removal from running while this
   * one holds it; lockFile keeps the underlying channel open for it.
   */
  private FileLock lock;
  private RandomAccessFile lockFile;
  private PowerManager.WakeLock wakeLock;
  private String game = "";
  private boolean started;
  private boolean removing;
  /**
   * Volatile because the worker, the memory monitor and the main thread all read it; once true,
   * update writes nothing more and the monitor loop exits.
   */
  private volatile boolean ending;

  @Override
  protected void attachBaseContext(Context base) {
    // Wrapping the base context makes every getString in this service use the language chosen by
    // Language.
    super.attachBaseContext(Language.wrap(base));
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null && CANCEL.equals(intent.getAction())) {
      if (removing)
        return START_NOT_STICKY;
      end("cancelled", getString(R.string.install_cancelled));
      return START_NOT_STICKY;
    }
    if (started)
      return START_NOT_STICKY;
    started = true;
    removing = intent != null && REMOVE.equals(intent.getAction());
    try {
      NotificationManager notifications = getSystemService(NotificationManager.class);
      notifications.createNotificationChannel(
          new NotificationChannel(CHANNEL, getString(R.string.channel_installation),
              NotificationManager.IMPORTANCE_LOW));
      // Foreground status is entered before any check that can throw, so even an early error is
      // shown and ended through end.
      startForeground(NOTIFICATION, notification(getString(R.string.install_starting)));
      // By operator precedence this fails when there is no intent, or when an install (not a
      // removal) has no data Uri.
      if (intent == null || !removing && intent.getData() == null)
        throw new IOException(getString(R.string.install_no_iso));
      lockFile = new RandomAccessFile(new File(getFilesDir(), "install.lock"), "rw");
      // tryLock returns null instead of waiting when another holder has the lock, which becomes
      // the busy error.
      lock = lockFile.getChannel().tryLock();
      if (lock == null)
        throw new IOException(getString(R.string.install_busy));
      if (removing) {
        game = intent.getStringExtra("game");
        new Thread(this::removeInstallation, "Remove installation").start();
        return START_NOT_STICKY;
      }
      game = intent.getStringExtra("game");
      if (!InstallFiles.validGame(game))
        throw new IOException(getString(R.string.install_pick_game));
      PowerManager power = getSystemService(PowerManager.class);
      wakeLock = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getPackageName() + ":install");
      // The wake lock expires by itself after 6 hours (21,600,000 ms) even if end never releases
      // it.
      wakeLock.acquire(6 * 60 * 60 * 1000L);
      update("running", -1, getString(R.string.install_preparing), -1);
      Uri data = intent.getData();
      // The installer thread asks for a 16 MiB stack for the native work; the Uri is captured in a
      // local for the lambda.
      new Thread(null, () -> install(data), "OpenGOAL installer", 16 * 1024 * 1024).start();
    } catch (Exception error) {
      // Any failure before the worker starts ends the service at once with a translated message.
      end("error", message(this, error));
    }
    return START_NOT_STICKY;
  }

  private Notification notification(String text) {
    // Request codes 0 and 1 keep the launcher and cancel PendingIntents distinct; the cancel
    // intent comes back to onStartCommand with the CANCEL action.
    PendingIntent launcher =
        PendingIntent.getActivity(
            this,
            0,
            new Intent(this, LauncherActivity.class),
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    PendingIntent cancel =
        PendingIntent.getService(
            this,
            1,
            new Intent(this, InstallService.class).setAction(CANCEL),
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    Notification.Builder builder =
        new Notification.Builder(this, CHANNEL)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setContentTitle(
                getString(removing ? R.string.notify_removing : R.string.notify_preparing))
            .setContentText(text)
            .setContentIntent(launcher)
            .setOngoing(true)
            .setOnlyAlertOnce(true);
    // Only installs get a cancel button; a removal cannot be cancelled from the notification.
    if (!removing)
      builder.addAction(
          new Notification.Action.Builder(null, getString(R.string.cancel), cancel).build());
    return builder.build();
  }

  /**
   * Synchronized with end so the job record and notification from the worker, monitor and main
   * threads never interleave; stage and percent of -1 are passed when no value applies.
   */
  private synchronized void update(String state, int stage, String message, int percent)
      throws Exception {
    if (ending)
      return;
    LauncherStore.write(
        LauncherStore.job(this),
        new JSONObject()
            .put("state", state)
            .put("stage", stage)
            .put("message", message)
            .put("game", game)
            .put("operation", removing ? "remove" : "install")
            .put("pid", android.os.Process.myPid())
            .put("percent", percent)
            .put("updated", System.currentTimeMillis()));
    getSystemService(NotificationManager.class).notify(NOTIFICATION, notification(message));
  }

  /**
   * Called from native code; it replaces game with the given source and maps the message to a
   * stage and a translated text.
   */
  public void onNativeProgress(String source, String message) throws Exception {
    game = source;
    update("running", InstallProgress.stage(message), nativeText(this, message), -1);
  }

  /** Turns an installation error into a message for the user. */
  private static String message(Context context, Throwable error) {
    // A null message falls back to the exception's simple class name, so a bare exception still
    // yields text to match.
    String text = error.getMessage() == null ? error.getClass().getSimpleName() : error.getMessage();
    // Image format and truncation texts get their own messages before the general prefix table is
    // tried.
    if (text.contains("ISO 9660") || text.contains("primary volume"))
      return context.getString(R.string.install_not_ps2_iso);
    if (text.contains("Truncated") || text.contains("truncated"))
      return context.getString(R.string.install_iso_damaged);
    return nativeText(context, text);
  }

  /** Translates known native texts, which arrive in Spanish, through their string resources. */
  private static String nativeText(Context context, String text) {
    // For example, a text beginning "Extrayendo y verificando la ISO" maps to install_extracting;
    // when that resource id is 0, the loop keeps looking and may return the raw text.
    for (String[] entry : NATIVE_TEXTS) {
      if (text.startsWith(entry[0])) {
        int id = context.getResources().getIdentifier(entry[1], "string", context.getPackageName());
        if (id != 0)
          return context.getString(id);
      }
    }
    return text;
  }

  /**
   * Finds the game by its process name, the package plus ":game"; a null process list is treated
   * as an error rather than as no game running.
   */
  private void requireGameClosed(int messageId) throws IOException {
    ActivityManager manager = getSystemService(ActivityManager.class);
    List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
    if (processes == null)
      throw new IOException(getString(R.string.install_cannot_check_game));
    String process = getPackageName() + ":game";
    for (ActivityManager.RunningAppProcessInfo item : processes)
      if (process.equals(item.processName))
        throw new IOException(getString(messageId));
  }

  /**
   * Unpacks the bundled toolchain into tools/<hash>, where the hash is read from toolchain.sha256
   * and must be 64 lowercase hex characters. A folder counts as usable only once its .complete
   * marker exists. The marker is written and synced inside the unpacking folder, which is then
   * renamed into place, so an interrupted unpack is cleared and redone on the next run.
   */
  private File prepareTools() throws Exception {
    String pinned;
    try (InputStream checksum = getAssets().open("toolchain.sha256");
         ByteArrayOutputStream bytes = new ByteArrayOutputStream()) {
      InstallFiles.copy(checksum, bytes);
      pinned = bytes.toString("UTF-8").trim();
    }
    if (!pinned.matches("[a-f0-9]{64}"))
      throw new IOException(getString(R.string.install_tools_invalid));
    File tools = new File(getFilesDir(), "tools");
    InstallFiles.mkdir(tools);
    File version = new File(tools, pinned);
    if (!new File(version, ".complete").isFile()) {
      File unpack = new File(tools, "unpacking");
      InstallFiles.removeTree(tools, unpack);
      update("running", 0, getString(R.string.install_tools), -1);
      InstallFiles.unzip(getAssets().open("toolchain.zip"), unpack);
      try (FileOutputStream marker = new FileOutputStream(new File(unpack, ".complete"))) {
        marker.write(pinned.getBytes(StandardCharsets.UTF_8));
        marker.getFD().sync();
      }
      // A hash folder that exists without a marker is reported as incomplete rather than
      // overwritten.
      if (version.exists())
        throw new IOException(getString(R.string.install_tools_incomplete));
      if (!unpack.renameTo(version))
        throw new IOException(getString(R.string.install_tools_save_failed));
    }
    return version;
  }

  /**
   * Asks the content provider for the declared size, returning -1 when the provider gives none or
   * the query throws.
   */
  private long isoSize(Uri uri) {
    try (Cursor c = getContentResolver().query(uri, new String[] {OpenableColumns.SIZE}, null, null, null)) {
      if (c != null && c.moveToFirst() && !c.isNull(0))
        return c.getLong(0);
    } catch (Exception ignored) {
    }
    return -1;
  }

  private void copyIso(Uri source, File destination) throws Exception {
    long input = isoSize(source);
    // A declared size under 1 GB is rejected as not a full game disc.
    if (input >= 0 && input < 1_000_000_000L)
      throw new IOException(getString(R.string.install_iso_invalid));
    // Free space for three times the ISO plus 3 GB, or 20 GB when the size is unknown.
    long required = input > 0 ? 3 * input + 3_000_000_000L : 20_000_000_000L;
    if (destination.getParentFile().getUsableSpace() < required)
      throw new IOException(
          getString(R.string.install_space, (int) ((required + 999_999_999L) / 1_000_000_000L)));
    long copied = 0;
    long last = 0;
    update("running", 0, getString(R.string.install_copying), input > 0 ? 0 : -1);
    try (InputStream in = getContentResolver().openInputStream(source);
         FileOutputStream out = new FileOutputStream(destination)) {
      if (in == null)
        throw new IOException(getString(R.string.install_iso_open_failed));
      byte[] bytes = new byte[1024 * 1024];
      int count;
      while ((count = in.read(bytes)) != -1) {
        out.write(bytes, 0, count);
        copied += count;
        long now = SystemClock.elapsedRealtime();
        // Progress is written at most every 500 ms; last starts at 0, so the first chunk reports
        // at once. Copying 2 GB of a 4 GB image gives 50 percent, capped at 100.
        if (now - last > 500) {
          update(
              "running",
              0,
              getString(R.string.install_copying_mb, (int) (copied / 1_000_000)),
              input > 0 ? (int) Math.min(100, copied * 100 / input) : -1);
          last = now;
        }
      }
      // The data is synced to disk before the length check, and a copy shorter or longer than the
      // declared size is rejected.
      out.getFD().sync();
      if (input >= 0 && copied != input)
        throw new IOException(getString(R.string.install_iso_copy_incomplete));
    }
  }

  /**
   * Runs on the installer thread and always finishes through end, with "ready" or "error".
   */
  private void install(Uri source) {
    try {
      requireGameClosed(R.string.install_close_game_install);
      // An existing installation of this game is backed up before it can be replaced.
      if (LauncherStore.installed(this, game) != null)
        backup("prepare");
      File work = new File(getFilesDir(), "install-work");
      // Leftovers from an earlier run are removed so each install starts from an empty work
      // folder.
      InstallFiles.removeTree(getFilesDir(), work);
      InstallFiles.mkdir(work);
      // Opened without append, so each install starts a new log that later steps append to.
      try (FileOutputStream out = new FileOutputStream(LauncherStore.log(this))) {
        out.write(
            ("Jak and Daxter VR " + BuildConfig.VERSION_NAME + ": Precursor's installer, powered by OpenGOAL\nGame: "
                    + game
                    + '\n'
                    + ReportBuilder.deviceInfo(this)
                    + ReportBuilder.memoryLine(this)
                    + '\n')
                .getBytes(StandardCharsets.UTF_8));
      }
      startMemoryMonitor();
      update("running", -1, getString(R.string.install_checking_iso, title(game)), -1);
      // The native library is loaded here on the worker thread, before the first native call.
      System.loadLibrary("opengoal_installer");
      try (ParcelFileDescriptor iso = getContentResolver().openFileDescriptor(source, "r")) {
        if (iso == null)
          throw new IOException(getString(R.string.install_iso_open_failed));
        // A null result means the image could not be checked in place and is checked after the
        // local copy; the log records which case happened.
        String detected = nativeProbe(iso.getFd(), game);
        try (PrintWriter log = new PrintWriter(new FileOutputStream(LauncherStore.log(this), true))) {
          log.println(
              detected == null
                  ? "El proveedor requiere una copia local para comprobar la ISO."
                  : "ISO comprobada: " + title(detected) + ". Coincide con el juego seleccionado.");
        }
      }
      File tools = prepareTools();
      File shared = new File(work, "data");
      InstallFiles.mkdir(shared);
      // The toolchain folders are linked, not copied, into the shared data folder the native
      // installer works in.
      for (String directory : new String[] {"goal_src", "decompiler", "game"})
        Os.symlink(new File(tools, directory).getAbsolutePath(), new File(shared, directory).getAbsolutePath());
      linkCustomAssets(tools, shared);
      File iso = new File(work, "input.iso");
      copyIso(source, iso);
      // The native installer returns the game id it produced, which replaces game and must pass
      // validGame before anything is published.
      game = nativeInstall(shared.getAbsolutePath(), iso.getAbsolutePath(), LauncherStore.log(this).getAbsolutePath(), game, decompilerConfig());
      if (!InstallFiles.validGame(game))
        throw new IOException(getString(R.string.install_unknown_game));
      update("running", 4, getString(R.string.install_finishing), -1);
      // Only buildinfo.json survives from iso_data: it is copied out to the work folder, iso_data
      // is deleted and recreated, then the file is moved back.
      File gameData = new File(shared, "iso_data/" + game);
      File buildInfo = new File(work, "buildinfo.json");
      Files.copy(new File(gameData, "buildinfo.json").toPath(), buildInfo.toPath());
      InstallFiles.removeTree(shared, new File(shared, "iso_data"));
      InstallFiles.mkdir(gameData);
      Files.move(buildInfo.toPath(), new File(gameData, "buildinfo.json").toPath());
      InstallFiles.removeTree(shared, new File(shared, "decompiler_out"));
      InstallFiles.removeTree(shared, new File(shared, "out/" + game + "/obj"));
      InstallFiles.removeTree(shared, new File(shared, "install-config"));
      File textureReplacements = new File(shared, "custom_assets/" + game + "/texture_replacements");
      if (textureReplacements.exists())
        InstallFiles.removeTree(shared, textureReplacements);
      update("running", 4, getString(R.string.install_saving), -1);
      LauncherStore.publishInstallation(this, game, shared, tools.getName(), BuildConfig.GAME_DATA_VERSION);
      end("ready", getString(R.string.install_ready, title(game)));
    } catch (Throwable error) {
      Log.e("OpenGOALInstaller", "Installation failed", error);
      try (PrintWriter log = new PrintWriter(new FileOutputStream(LauncherStore.log(this), true))) {
        error.printStackTrace(log);
      } catch (IOException ignored) {
      }
      end("error", message(this, error));
    } finally {
      // The persisted read permission on the image is released whether the install succeeded or
      // failed; errors from the release are ignored.
      try {
        getContentResolver()
            .releasePersistableUriPermission(source, Intent.FLAG_GRANT_READ_URI_PERMISSION);
      } catch (Exception ignored) {
      }
    }
  }

  /** Memory the preparation needs before the per-level extraction begins. */
  private static long basePeak(String game) {
    // Values are MiB shifted into bytes: 2,000 MiB for jak1, 2,900 MiB for jak2, and 3,600 MiB for
    // any other id.
    switch (game) {
      case "jak1":
        return 2_000L << 20;
      case "jak2":
        return 2_900L << 20;
      default:
        return 3_600L << 20;
    }
  }

  /**
   * Memory allowed for each level extracted at the same time: 256 MiB.
   */
  private static final long PER_LEVEL = 256L << 20;

  private boolean lastPreparationRanOutOfMemory() {
    // getHistoricalProcessExitReasons needs API level 30, so older devices never report a previous
    // low-memory kill.
    if (Build.VERSION.SDK_INT < 30)
      return false;
    try {
      ActivityManager activity = getSystemService(ActivityManager.class);
      // Reads up to 16 recorded exits; the first one from the ":installer" process decides the
      // answer.
      for (ApplicationExitInfo exit : activity.getHistoricalProcessExitReasons(
               getPackageName(), 0, 16))
        if ((getPackageName() + ":installer").equals(exit.getProcessName()))
          return exit.getReason() == ApplicationExitInfo.REASON_LOW_MEMORY;
    } catch (RuntimeException ignored) {
    }
    return false;
  }

  /**
   * Links each entry of the toolchain's custom_assets into the shared folder, then lets
   * TexturePacks apply the chosen packs to the game.
   */
  private void linkCustomAssets(File tools, File shared) throws Exception {
    File source = new File(tools, "custom_assets");
    File target = new File(shared, "custom_assets");
    InstallFiles.mkdir(target);
    File[] entries = source.listFiles();
    if (entries != null) {
      for (File entry : entries) {
        // Its texture_replacements are left out; other games' folders and plain files are linked
        // whole.
        if (entry.getName().equals(game) && entry.isDirectory()) {
          // The game's own folder is linked item by item, leaving out its texture replacements.
          File gameAssets = new File(target, game);
          InstallFiles.mkdir(gameAssets);
          File[] children = entry.listFiles();
          if (children != null) {
            for (File child : children) {
              if (!child.getName().equals("texture_replacements"))
                Os.symlink(child.getAbsolutePath(), new File(gameAssets, child.getName()).getAbsolutePath());
            }
          }
        } else {
          Os.symlink(entry.getAbsolutePath(), new File(target, entry.getName()).getAbsolutePath());
        }
      }
    }
    TexturePacks.apply(GameOptionsActivity.texturePacksRoot(this), game, shared);
  }

  /** Picks how many levels to extract at once from free memory and processor cores. */
  private String decompilerConfig() throws Exception {
    ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
    getSystemService(ActivityManager.class).getMemoryInfo(memory);
    int cores = Runtime.getRuntime().availableProcessors();
    long available = memory.availMem - memory.threshold - basePeak(game);
    int threads = (int) Math.max(1, Math.min(cores, available / PER_LEVEL));
    if (getSystemService(ActivityManager.class).isLowRamDevice())
      threads = 1;
    boolean previousLowMemoryKill = lastPreparationRanOutOfMemory();
    if (previousLowMemoryKill)
      threads = 1;
    try (PrintWriter log = new PrintWriter(new FileOutputStream(LauncherStore.log(this), true))) {
      log.println(
          "RAM: " + (memory.totalMem >> 20) + " MB total, " + (memory.availMem >> 20)
              + " MB libres, umbral " + (memory.threshold >> 20) + " MB; " + cores + " núcleos -> "
              + threads + " niveles a la vez");
      log.println(
          "Memory: " + game + " needs about " + (basePeak(game) >> 20) + " MB before its levels, "
              + (PER_LEVEL >> 20) + " MB a level; " + threads + " level(s) at a time"
              + (previousLowMemoryKill
                     ? " (Android closed the last preparation for memory: one at a time)"
                     : "")
              + (available < 0 ? "; little memory free: other apps may need closing" : ""));
    }
    return new JSONObject().put("levels_extract_threads", threads).toString();
  }

  /**
   * Daemon thread that samples resident memory every 2 seconds until ending is set. For example,
   * going from 1,200 to 1,270 MB logs a line, while a 30 MB change waits until 30 seconds have
   * passed since the last logged line.
   */
  private void startMemoryMonitor() {
    Thread thread = new Thread(() -> {
      long lastRss = -1;
      long lastLogged = 0;
      while (!ending) {
        long rss = ReportBuilder.procKb("/proc/self/status", "VmRSS").get("VmRSS") >> 10;
        long now = SystemClock.elapsedRealtime();
        // Log on a change of 64 MB or more, and at least every half minute.
        if (lastRss < 0 || Math.abs(rss - lastRss) >= 64 || now - lastLogged >= 30_000) {
          appendLog(ReportBuilder.memoryLine(this));
          lastRss = rss;
          lastLogged = now;
        }
        SystemClock.sleep(2_000);
      }
    }, "Install memory monitor");
    thread.setDaemon(true);
    thread.start();
  }

  @Override
  public void onTrimMemory(int level) {
    super.onTrimMemory(level);
    // Memory pressure is logged only while an install is running, not during a removal or after
    // end.
    if (started && !removing && !ending)
      appendLog("Android pide liberar memoria (onTrimMemory " + level + ") " + ReportBuilder.memoryLine(this));
  }

  /**
   * Reopens the log in append mode for each line, so writes from different threads add to it;
   * write errors are dropped.
   */
  private void appendLog(String line) {
    try (PrintWriter log = new PrintWriter(new FileOutputStream(LauncherStore.log(this), true))) {
      log.println(line);
    } catch (IOException ignored) {
    }
  }

  /**
   * A failed backup is only logged; the install or removal goes on.
   */
  private void backup(String reason) {
    try {
      Backups.snapshot(this, reason);
    } catch (IOException error) {
      Log.w("OpenGOALInstaller", "Backup failed", error);
    }
  }

  static String title(String game) {
    // Any id other than "jak1" and "jak2" gets the third title.
    return "jak1".equals(game) ? "Jak and Daxter" : "jak2".equals(game) ? "Jak II" : "Jak 3";
  }

  /**
   * Runs on its own thread: validates the game, requires the game process closed, backs up, then
   * removes, ending with "removed" or "error".
   */
  private void removeInstallation() {
    try {
      if (!InstallFiles.validGame(game))
        throw new IOException(getString(R.string.install_invalid_game));
      requireGameClosed(R.string.install_close_game_remove);
      backup("remove");
      update("running", -1, getString(R.string.install_removing, title(game)), -1);
      LauncherStore.removeInstallation(this, game);
      end("removed", getString(R.string.install_removed, title(game)));
    } catch (Exception error) {
      end("error", message(this, error));
    }
  }

  /**
   * Only the first call has effect. The final state is written before ending is set because update
   * returns early once it is true. The process is killed 300 ms later on the main looper, which
   * also ends the worker and monitor threads.
   */
  private synchronized void end(String state, String message) {
    if (ending)
      return;
    try {
      update(state, -1, message, -1);
    } catch (Exception error) {
      Log.e("OpenGOALInstaller", "Cannot save state", error);
    }
    ending = true;
    if (wakeLock != null && wakeLock.isHeld())
      wakeLock.release();
    stopForeground(STOP_FOREGROUND_REMOVE);
    stopSelf();
    new Handler(Looper.getMainLooper()).postDelayed(() -> android.os.Process.killProcess(android.os.Process.myPid()), 300);
  }

  @Override
  public void onTimeout(int startId, int fgsType) {
    end("error", getString(R.string.install_timeout));
  }

  /**
   * Returns the game id of the finished install, checked by the caller before anything is
   * published.
   */
  private native String nativeInstall(String destination, String iso, String log, String game, String configuration)
      throws IOException;

  /**
   * Returns the game id found in the opened image, or null when it must be checked after a local
   * copy.
   */
  private native String nativeProbe(int file, String game) throws IOException;

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }
}
