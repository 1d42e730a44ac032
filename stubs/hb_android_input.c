/*
 * Stand-in for the native game client (libhb_android_input). On a device this library is the
 * whole CGame engine and renderer, which is not rebuilt here. This plain stand-in only implements
 * the JNI methods of com.veldano.nexus.input.VeldanoNativeInput that the Java host calls, keeping
 * a little state (configuration, lifecycle, surface size, target marker and one chat line editor)
 * and answering from it. It draws nothing and calls nothing back in Java.
 */
#include <dirent.h>
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <sys/stat.h>

#define JNI_FN(name) Java_com_veldano_nexus_input_VeldanoNativeInput_##name

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static char hardware_id[256];
static char cache_root[4096];
static char asset_root[4096];
static int storage_ready;
static int attached;
static int surface_width, surface_height;
static long frames;
static int marker_visible, marker_x, marker_y;
static int editor_open, editor_generation;
static char editor_line[1024];
static char editor_composing[256];

static int is_directory(const char *path) {
    struct stat info;
    return stat(path, &info) == 0 && S_ISDIR(info.st_mode);
}

static void copy_utf(JNIEnv *env, jstring value, char *target, size_t size) {
    target[0] = '\0';
    if (value == NULL) return;
    const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
    if (chars == NULL) return;
    snprintf(target, size, "%s", chars);
    (*env)->ReleaseStringUTFChars(env, value, chars);
}

static jstring answer(JNIEnv *env, const char *text) {
    return (*env)->NewStringUTF(env, text);
}

/*
 * Counts the .pak files under a folder. At the asset root (in_sprites false) it only descends into
 * folders named "sprites" in any case.
 */
static int count_paks(const char *directory, int in_sprites) {
    DIR *dir = opendir(directory);
    if (dir == NULL) return 0;
    int count = 0;
    struct dirent *entry;
    char path[4096];
    while ((entry = readdir(dir)) != NULL) {
        if (strcmp(entry->d_name, ".") == 0 || strcmp(entry->d_name, "..") == 0) continue;
        if (!in_sprites && strcasecmp(entry->d_name, "sprites") != 0) continue;
        snprintf(path, sizeof path, "%s/%s", directory, entry->d_name);
        size_t length = strlen(entry->d_name);
        if (is_directory(path)) count += count_paks(path, 1);
        else if (in_sprites && length > 4 && strcasecmp(entry->d_name + length - 4, ".pak") == 0) count++;
    }
    closedir(dir);
    return count;
}

static int sprite_paks(void) {
    return storage_ready ? count_paks(asset_root, 0) : 0;
}

static void close_editor(void) {
    if (editor_open) editor_generation++;
    editor_open = 0;
    editor_line[0] = '\0';
    editor_composing[0] = '\0';
}

static void detach_game(void) {
    attached = 0;
    marker_visible = 0;
    close_editor();
}

JNIEXPORT jstring JNICALL JNI_FN(nativeClientInfo)(JNIEnv *env, jclass type) {
    return answer(env, "Native client stand-in (stubs/hb_android_input.c): no game engine or renderer behind it");
}

JNIEXPORT jboolean JNICALL JNI_FN(nativeConfigureHardwareId)(JNIEnv *env, jclass type, jstring value) {
    pthread_mutex_lock(&lock);
    copy_utf(env, value, hardware_id, sizeof hardware_id);
    jboolean ok = hardware_id[0] != '\0';
    pthread_mutex_unlock(&lock);
    return ok;
}

JNIEXPORT jboolean JNICALL JNI_FN(nativeConfigureStorage)(JNIEnv *env, jclass type,
        jstring cacheRoot, jstring assetRoot) {
    pthread_mutex_lock(&lock);
    copy_utf(env, cacheRoot, cache_root, sizeof cache_root);
    copy_utf(env, assetRoot, asset_root, sizeof asset_root);
    storage_ready = is_directory(cache_root) && is_directory(asset_root);
    jboolean ok = storage_ready;
    pthread_mutex_unlock(&lock);
    return ok;
}

JNIEXPORT jstring JNICALL JNI_FN(nativeAssetDiagnostics)(JNIEnv *env, jclass type) {
    char text[4200];
    pthread_mutex_lock(&lock);
    snprintf(text, sizeof text, "ASSET ROOT: %s\nSPRITE PAKS: %d",
            storage_ready ? asset_root : "(not configured)", sprite_paks());
    pthread_mutex_unlock(&lock);
    return answer(env, text);
}

JNIEXPORT void JNICALL JNI_FN(nativeReset)(JNIEnv *env, jclass type) {
    pthread_mutex_lock(&lock);
    detach_game();
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL JNI_FN(nativeDestroy)(JNIEnv *env, jclass type) {
    pthread_mutex_lock(&lock);
    detach_game();
    pthread_mutex_unlock(&lock);
}

/* Pause keeps the session; the Java side binds the new surface again on resume. */
JNIEXPORT void JNICALL JNI_FN(nativePause)(JNIEnv *env, jclass type) {}

JNIEXPORT void JNICALL JNI_FN(nativeResume)(JNIEnv *env, jclass type) {}

JNIEXPORT void JNICALL JNI_FN(nativeSurface)(JNIEnv *env, jclass type, jint width, jint height) {
    pthread_mutex_lock(&lock);
    surface_width = width;
    surface_height = height;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jstring JNICALL JNI_FN(nativeGlCreated)(JNIEnv *env, jclass type) {
    return answer(env, "Stand-in GL context created: nothing is drawn");
}

JNIEXPORT jstring JNICALL JNI_FN(nativeGlResized)(JNIEnv *env, jclass type, jint width, jint height) {
    char text[128];
    JNI_FN(nativeSurface)(env, type, width, height);
    snprintf(text, sizeof text, "Stand-in viewport resized to %dx%d", (int) width, (int) height);
    return answer(env, text);
}

JNIEXPORT void JNICALL JNI_FN(nativeGlRenderFrame)(JNIEnv *env, jclass type) {
    pthread_mutex_lock(&lock);
    frames++;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jstring JNICALL JNI_FN(nativeGlPreload)(JNIEnv *env, jclass type) {
    char text[128];
    pthread_mutex_lock(&lock);
    if (storage_ready) snprintf(text, sizeof text, "Stand-in preload: %d sprite paks", sprite_paks());
    else snprintf(text, sizeof text, "Stand-in preload impossible: storage not configured yet");
    pthread_mutex_unlock(&lock);
    return answer(env, text);
}

JNIEXPORT jboolean JNICALL JNI_FN(nativeAttachHostPlatform)(JNIEnv *env, jclass type,
        jobject activity, jobject surface) {
    pthread_mutex_lock(&lock);
    attached = storage_ready && hardware_id[0] != '\0' && surface != NULL;
    jboolean ok = attached;
    pthread_mutex_unlock(&lock);
    return ok;
}

JNIEXPORT jstring JNICALL JNI_FN(nativeOriginalGameStartupStatus)(JNIEnv *env, jclass type) {
    char text[128];
    pthread_mutex_lock(&lock);
    if (attached) snprintf(text, sizeof text, "Stand-in game running: %ld frames", frames);
    else if (hardware_id[0] == '\0') snprintf(text, sizeof text, "Stand-in game waiting for the device id");
    else if (!storage_ready) snprintf(text, sizeof text, "Stand-in game waiting for storage");
    else snprintf(text, sizeof text, "Stand-in game waiting for a surface");
    pthread_mutex_unlock(&lock);
    return answer(env, text);
}

JNIEXPORT jboolean JNICALL JNI_FN(nativeOriginalGameActive)(JNIEnv *env, jclass type) {
    return attached;
}

JNIEXPORT jint JNICALL JNI_FN(nativeOriginalGameUiState)(JNIEnv *env, jclass type) {
    return attached ? 0x2 : 0;
}

JNIEXPORT void JNICALL JNI_FN(nativeTouch)(JNIEnv *env, jclass type, jint action, jint pointerId,
        jfloat x, jfloat y) {
    pthread_mutex_lock(&lock);
    if (attached && action == 0) {
        marker_visible = 1;
        marker_x = surface_width > 0 ? (int) (x * 800.0f / surface_width) : 0;
        marker_y = surface_height > 0 ? (int) (y * 600.0f / surface_height) : 0;
    } else if (attached && action == 3) {
        marker_visible = 0;
    } else if (attached && action == 2 && !editor_open) {
        editor_open = 1;
        editor_generation++;
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jlong JNICALL JNI_FN(nativeMobileTargetMarkerState)(JNIEnv *env, jclass type) {
    pthread_mutex_lock(&lock);
    jlong state = marker_visible
            ? (1LL << 32) | ((jlong) ((marker_x + 32768) & 0xffff) << 16) | ((marker_y + 32768) & 0xffff)
            : 0;
    pthread_mutex_unlock(&lock);
    return state;
}

JNIEXPORT jint JNICALL JNI_FN(nativeLegacyTextState)(JNIEnv *env, jclass type) {
    return editor_open ? (1 | 4) : 0;
}

JNIEXPORT jint JNICALL JNI_FN(nativeLegacyTextGeneration)(JNIEnv *env, jclass type) {
    return editor_generation;
}

JNIEXPORT jboolean JNICALL JNI_FN(nativeLegacyTextCommit)(JNIEnv *env, jclass type, jstring text,
        jboolean composing) {
    char value[sizeof editor_composing];
    pthread_mutex_lock(&lock);
    jboolean ok = editor_open;
    if (ok) {
        copy_utf(env, text, value, sizeof value);
        if (composing) {
            snprintf(editor_composing, sizeof editor_composing, "%s", value);
        } else {
            strncat(editor_line, value, sizeof editor_line - strlen(editor_line) - 1);
            editor_composing[0] = '\0';
        }
        editor_generation++;
    }
    pthread_mutex_unlock(&lock);
    return ok;
}

JNIEXPORT jboolean JNICALL JNI_FN(nativeLegacyTextAction)(JNIEnv *env, jclass type, jint action) {
    pthread_mutex_lock(&lock);
    jboolean ok = editor_open && action >= 0 && action <= 8;
    if (ok && action == 0 && editor_line[0] != '\0') {
        /* Drops the last UTF-8 character: back over its continuation bytes to its lead byte. */
        size_t length = strlen(editor_line) - 1;
        while (length > 0 && (editor_line[length] & 0xC0) == 0x80) length--;
        editor_line[length] = '\0';
        editor_generation++;
    } else if (ok && action == 2) {
        printf("stand-in chat line sent: %s\n", editor_line);
        fflush(stdout);
        close_editor();
    } else if (ok && action == 3) {
        close_editor();
    }
    pthread_mutex_unlock(&lock);
    return ok;
}

JNIEXPORT jstring JNICALL JNI_FN(nativeLegacyChatPreview)(JNIEnv *env, jclass type) {
    char text[sizeof editor_line];
    pthread_mutex_lock(&lock);
    snprintf(text, sizeof text, "%s", editor_line);
    pthread_mutex_unlock(&lock);
    return answer(env, text);
}
