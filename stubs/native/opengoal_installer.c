/*
 * Stand-in for the native installer library opengoal_installer (libopengoal_installer.so) that
 * InstallService loads. The real library is the game engine's: it extracts the disc image,
 * decompiles and compiles the game. This one does only what InstallService can see of it:
 * nativeProbe checks for an ISO 9660 primary volume descriptor through the descriptor it is given;
 * nativeInstall reports the four stages through onNativeProgress with the engine's Spanish
 * messages, appends to the log, checks the copied image again and writes the files InstallService
 * keeps and prunes (iso_data/<game>/buildinfo.json, decompiler_out/, out/<game>/obj/, and a
 * placeholder of the compiled game, out/<game>/iso/<GAME>.CGO). Built by the Maven build with gcc.
 */
#include <jni.h>

#include <ctype.h>
#include <errno.h>
#include <fcntl.h>
#include <stdio.h>
#include <string.h>
#include <sys/stat.h>
#include <unistd.h>

#define SECTOR 2048
#define PVD_SECTOR 16

static void throw_io(JNIEnv *env, const char *message) {
  jclass type = (*env)->FindClass(env, "java/io/IOException");
  if (type != NULL)
    (*env)->ThrowNew(env, type, message);
}

/* The primary volume descriptor: type 1, then "CD001"; its volume identifier (bytes 40..71) is
 * copied, trimmed, into volume when that is not NULL. Returns 0 when the image has one. */
static int read_pvd(int fd, char *volume) {
  unsigned char sector[SECTOR];
  ssize_t got = pread(fd, sector, sizeof sector, (off_t) PVD_SECTOR * SECTOR);
  if (got < 6 || sector[0] != 1 || memcmp(sector + 1, "CD001", 5) != 0)
    return -1;
  if (volume != NULL) {
    int length = got >= 72 ? 32 : 0;
    memcpy(volume, sector + 40, length);
    while (length > 0 && (volume[length - 1] == ' ' || volume[length - 1] == 0))
      length--;
    volume[length] = 0;
  }
  return 0;
}

static int make_dirs(const char *path) {
  char partial[4096];
  size_t length = strlen(path);
  if (length >= sizeof partial)
    return -1;
  memcpy(partial, path, length + 1);
  for (char *slash = partial + 1; *slash; slash++) {
    if (*slash != '/')
      continue;
    *slash = 0;
    if (mkdir(partial, 0700) != 0 && errno != EEXIST)
      return -1;
    *slash = '/';
  }
  return mkdir(partial, 0700) != 0 && errno != EEXIST ? -1 : 0;
}

static int write_file(const char *folder, const char *name, const char *text) {
  char path[4096];
  if (make_dirs(folder) != 0)
    return -1;
  snprintf(path, sizeof path, "%s/%s", folder, name);
  FILE *out = fopen(path, "w");
  if (out == NULL)
    return -1;
  fputs(text, out);
  return fclose(out);
}

static void log_line(const char *log, const char *line) {
  FILE *out = fopen(log, "a");
  if (out == NULL)
    return;
  fprintf(out, "[opengoal] %s\n", line);
  fclose(out);
}

JNIEXPORT jstring JNICALL Java_com_vellevo_jak1_InstallService_nativeProbe(
    JNIEnv *env, jobject self, jint fd, jstring game) {
  (void) self;
  if (read_pvd(fd, NULL) != 0) {
    throw_io(env, "No ISO 9660 primary volume descriptor at sector 16: not a disc image");
    return NULL;
  }
  return game;
}

JNIEXPORT jstring JNICALL Java_com_vellevo_jak1_InstallService_nativeInstall(
    JNIEnv *env, jobject self, jstring destination, jstring iso, jstring log, jstring game,
    jstring configuration) {
  static const char *const stages[] = {
      "Comprobando el juego y la edición de la ISO",
      "Extrayendo y verificando la ISO",
      "Preparando escenarios, texturas y audio",
      "Compilando el juego para el teléfono",
  };
  jclass type = (*env)->GetObjectClass(env, self);
  jmethodID progress = (*env)->GetMethodID(env, type, "onNativeProgress",
                                           "(Ljava/lang/String;Ljava/lang/String;)V");
  if (progress == NULL)
    return NULL;
  const char *dest = (*env)->GetStringUTFChars(env, destination, NULL);
  const char *image = (*env)->GetStringUTFChars(env, iso, NULL);
  const char *log_path = (*env)->GetStringUTFChars(env, log, NULL);
  const char *id = (*env)->GetStringUTFChars(env, game, NULL);
  const char *config = (*env)->GetStringUTFChars(env, configuration, NULL);
  jstring result = NULL;
  char line[4096], folder[4096], text[4096], volume[33] = "";
  char upper[64];
  size_t n = 0;
  for (; id[n] && n < sizeof upper - 1; n++)
    upper[n] = (char) toupper((unsigned char) id[n]);
  upper[n] = 0;

  snprintf(line, sizeof line, "Juego %s, configuración %s", id, config);
  log_line(log_path, line);
  for (int stage = 0; stage < 4; stage++) {
    (*env)->CallVoidMethod(env, self, progress, game, (*env)->NewStringUTF(env, stages[stage]));
    if ((*env)->ExceptionCheck(env))
      goto done;
    log_line(log_path, stages[stage]);
    int failed = 0;
    if (stage == 0) {
      int fd = open(image, O_RDONLY);
      failed = fd < 0 || read_pvd(fd, volume) != 0;
      if (fd >= 0)
        close(fd);
      if (failed) {
        snprintf(line, sizeof line,
                 "La ISO está incompleta o no es válida: %s no tiene descriptor de volumen",
                 image);
        log_line(log_path, line);
        throw_io(env, line);
        goto done;
      }
      snprintf(line, sizeof line, "Volumen: %s", volume);
      log_line(log_path, line);
    } else if (stage == 1) {
      snprintf(folder, sizeof folder, "%s/iso_data/%s", dest, id);
      snprintf(text, sizeof text, "{\"game\": \"%s\", \"volume\": \"%s\", \"source\": \"%s\"}\n",
               id, volume, image);
      failed = write_file(folder, "buildinfo.json", text);
      snprintf(folder, sizeof folder, "%s/decompiler_out/%s", dest, id);
      failed |= write_file(folder, "README.txt", "decompiled game (stand-in)\n");
    } else if (stage == 2) {
      snprintf(folder, sizeof folder, "%s/out/%s/obj", dest, id);
      failed = write_file(folder, "levels.go", "levels, textures and audio (stand-in)\n");
    } else {
      snprintf(folder, sizeof folder, "%s/out/%s/iso", dest, id);
      snprintf(text, sizeof text, "%s.CGO", upper);
      failed = write_file(folder, text, "compiled game (stand-in)\n");
    }
    if (failed) {
      snprintf(line, sizeof line, "%s: %s", stage == 3 ? "La compilación del juego falló"
                                                       : "No se pudieron preparar los recursos del juego",
               strerror(errno));
      log_line(log_path, line);
      throw_io(env, line);
      goto done;
    }
  }
  log_line(log_path, "Listo");
  result = game;
done:
  (*env)->ReleaseStringUTFChars(env, destination, dest);
  (*env)->ReleaseStringUTFChars(env, iso, image);
  (*env)->ReleaseStringUTFChars(env, log, log_path);
  (*env)->ReleaseStringUTFChars(env, game, id);
  (*env)->ReleaseStringUTFChars(env, configuration, config);
  return result;
}
