/* Stand-in for the app's C++ core (Qt 5), which is not in this repository: the JNI natives of
 * fr.selretro.HomeDesign3D.CppBindings in their plainest form. It keeps the set of unlocked in-app
 * products (isFeatureUnlocked answers from it), the store availability, the banner size and the
 * last values the Java side reports, returns fixed app values, and prints every call to stdout.
 * pom.xml builds it with gcc into target/native/libHomeDesign3D.so, which QtActivity loads. */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define FN(name) Java_fr_selretro_HomeDesign3D_CppBindings_##name

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static char **unlocked;
static int unlocked_count;
static int store_available;
static int banner_size;
static int tracking_responded;
static int permission_request_code = -1, permission_granted;
static char picked_file[1024], web_url[1024], web_error[1024], feedback_text[4096];

static void say(const char *call, const char *arg)
{
    if (arg)
        printf("CppBindings.%s(\"%s\")\n", call, arg);
    else
        printf("CppBindings.%s()\n", call);
    fflush(stdout);
}

/* Copies a Java string into buf (empty for null) and prints the call. */
static void take(JNIEnv *env, const char *call, jstring s, char *buf, size_t size)
{
    const char *c = s ? (*env)->GetStringUTFChars(env, s, NULL) : NULL;
    pthread_mutex_lock(&lock);
    snprintf(buf, size, "%s", c ? c : "");
    pthread_mutex_unlock(&lock);
    say(call, c ? c : "null");
    if (c)
        (*env)->ReleaseStringUTFChars(env, s, c);
}

/* Keeps an int the Java side reports and prints the call. */
static void keep(int *var, const char *call, int value)
{
    pthread_mutex_lock(&lock);
    *var = value;
    pthread_mutex_unlock(&lock);
    printf("CppBindings.%s(%d)\n", call, value);
    fflush(stdout);
}

static jstring answer(JNIEnv *env, const char *call, const char *value)
{
    printf("CppBindings.%s() -> \"%s\"\n", call, value);
    fflush(stdout);
    return (*env)->NewStringUTF(env, value);
}

/* Index of id in the unlocked set, or -1; call with the lock held. */
static int find_unlocked(const char *id)
{
    for (int i = 0; i < unlocked_count; i++)
        if (strcmp(unlocked[i], id) == 0)
            return i;
    return -1;
}

JNIEXPORT jstring JNICALL FN(getVersionTypeName)(JNIEnv *env, jclass cls) { return answer(env, "getVersionTypeName", "freemium"); }
JNIEXPORT jstring JNICALL FN(getProductName)(JNIEnv *env, jclass cls) { return answer(env, "getProductName", "Home Design 3D"); }
JNIEXPORT jstring JNICALL FN(getStoreName)(JNIEnv *env, jclass cls) { return answer(env, "getStoreName", "googlePlay"); }
JNIEXPORT jstring JNICALL FN(getFirstInAppName)(JNIEnv *env, jclass cls) { return answer(env, "getFirstInAppName", "freemium_free_to_gold_plus_hd3d_google_play"); }
JNIEXPORT jstring JNICALL FN(getGoogleAnalyticsId)(JNIEnv *env, jclass cls) { return answer(env, "getGoogleAnalyticsId", ""); }
/* Google's public sample AdMob ids. */
JNIEXPORT jstring JNICALL FN(getAdMobAppId)(JNIEnv *env, jclass cls) { return answer(env, "getAdMobAppId", "ca-app-pub-3940256099942544~3347511713"); }
JNIEXPORT jstring JNICALL FN(getAdMobBannerId)(JNIEnv *env, jclass cls) { return answer(env, "getAdMobBannerId", "ca-app-pub-3940256099942544/6300978111"); }

/* Whether this build of the core ships its data in an expansion file (OBB): the system property
 * hd3dcore.obbPackage ("true"; unset: false). */
JNIEXPORT jboolean JNICALL FN(hasObbPackage)(JNIEnv *env, jclass cls)
{
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID getProperty = (*env)->GetStaticMethodID(env, system, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
    jstring value = (*env)->CallStaticObjectMethod(env, system, getProperty, (*env)->NewStringUTF(env, "hd3dcore.obbPackage"));
    const char *c = value ? (*env)->GetStringUTFChars(env, value, NULL) : NULL;
    int obb = c && strcmp(c, "true") == 0;
    if (c)
        (*env)->ReleaseStringUTFChars(env, value, c);
    printf("CppBindings.hasObbPackage() -> %s\n", obb ? "true" : "false");
    fflush(stdout);
    return obb ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL FN(setStoreAvailable)(JNIEnv *env, jclass cls, jint available) { keep(&store_available, "setStoreAvailable", available); }

JNIEXPORT void JNICALL FN(storeAvailableJustChecked)(JNIEnv *env, jclass cls)
{
    printf("CppBindings.storeAvailableJustChecked() store available: %d\n", store_available);
    fflush(stdout);
}

JNIEXPORT void JNICALL FN(storeInAppDatasChanged)(JNIEnv *env, jclass cls) { say("storeInAppDatasChanged", NULL); }
JNIEXPORT void JNICALL FN(storeActivityJustFinished)(JNIEnv *env, jclass cls) { say("storeActivityJustFinished", NULL); }
JNIEXPORT void JNICALL FN(setStoreActivityJustFinished)(JNIEnv *env, jclass cls) { say("setStoreActivityJustFinished", NULL); }

JNIEXPORT void JNICALL FN(clearSavedInApps)(JNIEnv *env, jclass cls)
{
    pthread_mutex_lock(&lock);
    for (int i = 0; i < unlocked_count; i++)
        free(unlocked[i]);
    unlocked_count = 0;
    pthread_mutex_unlock(&lock);
    say("clearSavedInApps", NULL);
}

JNIEXPORT void JNICALL FN(unlockInApp)(JNIEnv *env, jclass cls, jstring productId)
{
    if (!productId) { say("unlockInApp", "null"); return; }
    const char *id = (*env)->GetStringUTFChars(env, productId, NULL);
    pthread_mutex_lock(&lock);
    if (find_unlocked(id) < 0)
    {
        unlocked = realloc(unlocked, (unlocked_count + 1) * sizeof *unlocked);
        unlocked[unlocked_count++] = strdup(id);
    }
    pthread_mutex_unlock(&lock);
    say("unlockInApp", id);
    (*env)->ReleaseStringUTFChars(env, productId, id);
}

JNIEXPORT void JNICALL FN(lockInApp)(JNIEnv *env, jclass cls, jstring productId)
{
    if (!productId) { say("lockInApp", "null"); return; }
    const char *id = (*env)->GetStringUTFChars(env, productId, NULL);
    pthread_mutex_lock(&lock);
    int i = find_unlocked(id);
    if (i >= 0)
    {
        free(unlocked[i]);
        unlocked[i] = unlocked[--unlocked_count];
    }
    pthread_mutex_unlock(&lock);
    say("lockInApp", id);
    (*env)->ReleaseStringUTFChars(env, productId, id);
}

JNIEXPORT jboolean JNICALL FN(isFeatureUnlocked)(JNIEnv *env, jclass cls, jstring feature)
{
    if (!feature) return JNI_FALSE;
    const char *name = (*env)->GetStringUTFChars(env, feature, NULL);
    pthread_mutex_lock(&lock);
    int found = find_unlocked(name) >= 0;
    pthread_mutex_unlock(&lock);
    printf("CppBindings.isFeatureUnlocked(\"%s\") -> %s\n", name, found ? "true" : "false");
    fflush(stdout);
    (*env)->ReleaseStringUTFChars(env, feature, name);
    return found ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL FN(setAdBannerSize)(JNIEnv *env, jclass cls, jint size) { keep(&banner_size, "setAdBannerSize", size); }

JNIEXPORT void JNICALL FN(setAppTrackingTransparencyResponded)(JNIEnv *env, jclass cls)
{
    tracking_responded = 1;
    say("setAppTrackingTransparencyResponded", NULL);
}

/* No translations here: the key is the text. */
JNIEXPORT jstring JNICALL FN(qsTr)(JNIEnv *env, jclass cls, jstring key)
{
    const char *c = key ? (*env)->GetStringUTFChars(env, key, NULL) : NULL;
    say("qsTr", c ? c : "null");
    if (c)
        (*env)->ReleaseStringUTFChars(env, key, c);
    return key;
}

JNIEXPORT void JNICALL FN(onRequestPermissionsResult)(JNIEnv *env, jclass cls, jint requestCode, jboolean granted)
{
    pthread_mutex_lock(&lock);
    permission_request_code = requestCode;
    permission_granted = granted;
    pthread_mutex_unlock(&lock);
    printf("CppBindings.onRequestPermissionsResult(%d, %s)\n", (int) requestCode, granted ? "true" : "false");
    fflush(stdout);
}

JNIEXPORT void JNICALL FN(pickFileCallback)(JNIEnv *env, jclass cls, jstring path) { take(env, "pickFileCallback", path, picked_file, sizeof picked_file); }
JNIEXPORT void JNICALL FN(webViewNavigationStarted)(JNIEnv *env, jclass cls, jstring url) { take(env, "webViewNavigationStarted", url, web_url, sizeof web_url); }
JNIEXPORT void JNICALL FN(webViewNavigationFinished)(JNIEnv *env, jclass cls, jstring url) { take(env, "webViewNavigationFinished", url, web_url, sizeof web_url); }
JNIEXPORT void JNICALL FN(webViewNavigationFailed)(JNIEnv *env, jclass cls, jstring error) { take(env, "webViewNavigationFailed", error, web_error, sizeof web_error); }
JNIEXPORT void JNICALL FN(setFeedbackText)(JNIEnv *env, jclass cls, jstring text) { take(env, "setFeedbackText", text, feedback_text, sizeof feedback_text); }
JNIEXPORT void JNICALL FN(webViewURLChanged)(JNIEnv *env, jclass cls, jstring url) { take(env, "webViewURLChanged", url, web_url, sizeof web_url); }
