/*
 * Stand-in for the native discord_bridge library (built on the Discord Social SDK, which cannot
 * be had here). It implements the external functions of
 * com.torvinor.module.discord.jni.DiscordSdkBridge: it keeps a connection status, answers
 * connect, presence and disconnect requests through the same static callbacks that the real
 * library calls (delivered from nativeRunCallbacks, as the SDK's callback pump does), and prints
 * what it is asked to show, in place of a Discord client.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

#define STATUS_DISCONNECTED 0
#define STATUS_CONNECTING 1
#define STATUS_CONNECTED 2
#define STATUS_READY 3
#define STATUS_DISCONNECTING 5
#define MAX_EVENTS 64

enum kind { EV_STATUS, EV_CONNECTION_FAILED, EV_PRESENCE };

struct event {
    enum kind kind;
    int status;
    jlong operation;
    int ok;
    int code;
    char message[128];
};

static struct event events[MAX_EVENTS];
static int event_count = 0;
static int status = STATUS_DISCONNECTED;
static int presence_shown = 0;

static void push(enum kind kind, int st, jlong operation, int ok, int code, const char *message) {
    if (event_count == MAX_EVENTS) return;
    struct event *e = &events[event_count++];
    e->kind = kind;
    e->status = st;
    e->operation = operation;
    e->ok = ok;
    e->code = code;
    snprintf(e->message, sizeof e->message, "%s", message ? message : "");
}

static void println(JNIEnv *env, const char *text) {
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jfieldID out_id = (*env)->GetStaticFieldID(env, system, "out", "Ljava/io/PrintStream;");
    jobject out = (*env)->GetStaticObjectField(env, system, out_id);
    jclass stream = (*env)->GetObjectClass(env, out);
    jmethodID println_id = (*env)->GetMethodID(env, stream, "println", "(Ljava/lang/String;)V");
    jstring line = (*env)->NewStringUTF(env, text);
    (*env)->CallVoidMethod(env, out, println_id, line);
}

/* Copies a Java string into buf (cut to size). */
static const char *text(JNIEnv *env, jstring s, char *buf, size_t size) {
    buf[0] = 0;
    if (s == NULL) return buf;
    const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
    snprintf(buf, size, "%s", chars);
    (*env)->ReleaseStringUTFChars(env, s, chars);
    return buf;
}

#define BRIDGE(name) Java_com_torvinor_module_discord_jni_DiscordSdkBridge_##name

JNIEXPORT void JNICALL BRIDGE(nativeInit)(JNIEnv *env, jobject self) {
    status = STATUS_DISCONNECTED;
    event_count = 0;
    presence_shown = 0;
}

JNIEXPORT void JNICALL BRIDGE(nativeUpdateTokenAndConnect)(JNIEnv *env, jobject self, jstring token, jlong operation) {
    char buf[256], line[320];
    if (text(env, token, buf, sizeof buf)[0] == 0) {
        push(EV_CONNECTION_FAILED, 0, operation, 0, 401, "empty access token");
        return;
    }
    snprintf(line, sizeof line, "discord_bridge: connecting with token %s", buf);
    println(env, line);
    if (status != STATUS_READY) {
        push(EV_STATUS, STATUS_CONNECTING, 0, 0, 0, NULL);
        push(EV_STATUS, STATUS_CONNECTED, 0, 0, 0, NULL);
    }
    status = STATUS_READY;
    push(EV_STATUS, STATUS_READY, 0, 0, 0, NULL);
}

JNIEXPORT void JNICALL BRIDGE(nativeDisconnect)(JNIEnv *env, jobject self) {
    if (status == STATUS_DISCONNECTED) return;
    status = STATUS_DISCONNECTED;
    println(env, "discord_bridge: disconnected");
    push(EV_STATUS, STATUS_DISCONNECTING, 0, 0, 0, NULL);
    push(EV_STATUS, STATUS_DISCONNECTED, 0, 0, 0, NULL);
}

JNIEXPORT jint JNICALL BRIDGE(nativeGetStatus)(JNIEnv *env, jobject self) {
    return status;
}

JNIEXPORT void JNICALL BRIDGE(nativeUpdateRichPresence)(JNIEnv *env, jobject self,
        jstring name, jstring type, jstring details, jstring state,
        jstring largeImage, jstring largeText, jstring smallImage, jstring smallText,
        jstring largeUrl, jstring smallUrl, jlong start, jint partyCurrent, jint partyMax,
        jstring button1Label, jstring button1Url, jstring button2Label, jstring button2Url,
        jlong operation) {
    if (status != STATUS_READY) {
        push(EV_PRESENCE, 0, operation, 0, 1, "not connected");
        return;
    }
    char n[128], t[32], d[128], s[128], li[128], b1[64], b2[64], line[900];
    snprintf(line, sizeof line,
        "discord_bridge: presence published: name=%s type=%s details=%s state=%s large_image=%s"
        " start=%lld party=%d/%d buttons=[%s, %s]",
        text(env, name, n, sizeof n), text(env, type, t, sizeof t), text(env, details, d, sizeof d),
        text(env, state, s, sizeof s), text(env, largeImage, li, sizeof li), (long long) start,
        (int) partyCurrent, (int) partyMax, text(env, button1Label, b1, sizeof b1),
        text(env, button2Label, b2, sizeof b2));
    println(env, line);
    presence_shown = 1;
    push(EV_PRESENCE, 0, operation, 1, 0, NULL);
}

JNIEXPORT void JNICALL BRIDGE(nativeClearRichPresence)(JNIEnv *env, jobject self) {
    if (!presence_shown) return;
    presence_shown = 0;
    println(env, "discord_bridge: presence cleared");
}

JNIEXPORT void JNICALL BRIDGE(nativeDestroy)(JNIEnv *env, jobject self) {
    status = STATUS_DISCONNECTED;
    event_count = 0;
    presence_shown = 0;
}

JNIEXPORT void JNICALL BRIDGE(nativeRunCallbacks)(JNIEnv *env, jobject self) {
    if (event_count == 0) return;
    struct event pending[MAX_EVENTS];
    int count = event_count;
    memcpy(pending, events, sizeof(struct event) * count);
    event_count = 0;
    jclass bridge = (*env)->GetObjectClass(env, self);
    jmethodID on_status = (*env)->GetStaticMethodID(env, bridge, "onNativeStatusChanged", "(III)V");
    jmethodID on_failed = (*env)->GetStaticMethodID(env, bridge, "onNativeConnectionFailed", "(JILjava/lang/String;)V");
    jmethodID on_presence = (*env)->GetStaticMethodID(env, bridge, "onNativePresenceResult", "(JZILjava/lang/String;)V");
    for (int i = 0; i < count; i++) {
        struct event *e = &pending[i];
        switch (e->kind) {
        case EV_STATUS:
            (*env)->CallStaticVoidMethod(env, bridge, on_status, e->status, 0, 0);
            break;
        case EV_CONNECTION_FAILED:
            (*env)->CallStaticVoidMethod(env, bridge, on_failed, e->operation, e->code,
                (*env)->NewStringUTF(env, e->message));
            break;
        case EV_PRESENCE:
            (*env)->CallStaticVoidMethod(env, bridge, on_presence, e->operation,
                (jboolean) e->ok, e->code, (*env)->NewStringUTF(env, e->message));
            break;
        }
        if ((*env)->ExceptionCheck(env)) return;
    }
}
