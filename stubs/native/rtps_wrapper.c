/*
 * Stand-in for the native map-matching library RTPS-Wrapper, outside code that cannot be had
 * here. It implements MainActivity's six native methods over its own plain data file,
 * mapmatch.txt in the app's assets: a version line, then one track point a line as
 * "ELR,TRID,unit,whole,sub,latitude,longitude", where unit is K (kilometres and metres) or M
 * (miles and yards). Matching picks the nearest point by great-circle distance.
 */
#include <jni.h>
#include <math.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define DATA_FILE "mapmatch.txt"

typedef struct {
    char elr[16], trid[16], unit[4], whole[16], sub[16];
    double lat, lon;
} Point;

static Point *points;
static int pointCount;
static char version[128];
static char lastError[160];
/* The nearest point of each track that getElrTridList listed, under the index it gave. */
static int *listed;
static int listedCount;

static void setError(const char *message) {
    snprintf(lastError, sizeof lastError, "%s", message);
}

static double metres(double lat1, double lon1, double lat2, double lon2) {
    double p1 = lat1 * M_PI / 180, p2 = lat2 * M_PI / 180;
    double dp = p2 - p1, dl = (lon2 - lon1) * M_PI / 180;
    double a = sin(dp / 2) * sin(dp / 2) + cos(p1) * cos(p2) * sin(dl / 2) * sin(dl / 2);
    return 2 * 6371000.0 * atan2(sqrt(a), sqrt(1 - a));
}

static jstring pointString(JNIEnv *env, const Point *p) {
    char line[128];
    snprintf(line, sizeof line, "%s,%s,%s,%s,%s,%.6f,%.6f",
             p->elr, p->trid, p->unit, p->whole, p->sub, p->lat, p->lon);
    return (*env)->NewStringUTF(env, line);
}

/* Reads the whole asset through AssetManager.open and InputStream.read; NULL on failure. */
static char *readAsset(JNIEnv *env, jobject assetManager) {
    jmethodID open = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, assetManager),
                                         "open", "(Ljava/lang/String;)Ljava/io/InputStream;");
    jobject in = (*env)->CallObjectMethod(env, assetManager, open, (*env)->NewStringUTF(env, DATA_FILE));
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        setError("Could not open " DATA_FILE);
        return NULL;
    }
    jclass inClass = (*env)->GetObjectClass(env, in);
    jmethodID read = (*env)->GetMethodID(env, inClass, "read", "([B)I");
    jbyteArray buffer = (*env)->NewByteArray(env, 4096);
    char *text = malloc(1);
    size_t length = 0;
    jint n;
    while ((n = (*env)->CallIntMethod(env, in, read, buffer)) > 0) {
        text = realloc(text, length + n + 1);
        (*env)->GetByteArrayRegion(env, buffer, 0, n, (jbyte *) text + length);
        length += n;
    }
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        setError("Could not read " DATA_FILE);
        free(text);
        return NULL;
    }
    (*env)->CallVoidMethod(env, in, (*env)->GetMethodID(env, inClass, "close", "()V"));
    (*env)->ExceptionClear(env);
    text[length] = '\0';
    return text;
}

JNIEXPORT jboolean JNICALL
Java_uk_co_mibetia_tracklocator_MainActivity_loadMap(JNIEnv *env, jobject self, jobject assetManager) {
    char *text = readAsset(env, assetManager);
    if (text == NULL) {
        return JNI_FALSE;
    }
    free(points);
    points = NULL;
    pointCount = 0;
    listedCount = 0;
    version[0] = '\0';
    char *save = NULL;
    for (char *line = strtok_r(text, "\r\n", &save); line != NULL; line = strtok_r(NULL, "\r\n", &save)) {
        Point p;
        if (version[0] == '\0') {
            snprintf(version, sizeof version, "%s", line);
        } else if (sscanf(line, "%15[^,],%15[^,],%3[^,],%15[^,],%15[^,],%lf,%lf",
                          p.elr, p.trid, p.unit, p.whole, p.sub, &p.lat, &p.lon) == 7) {
            points = realloc(points, (pointCount + 1) * sizeof(Point));
            points[pointCount++] = p;
        }
    }
    free(text);
    listed = realloc(listed, (pointCount + 1) * sizeof(int));
    if (pointCount == 0) {
        setError("No track points in " DATA_FILE);
        return JNI_FALSE;
    }
    return JNI_TRUE;
}

JNIEXPORT jstring JNICALL
Java_uk_co_mibetia_tracklocator_MainActivity_getMapVersion(JNIEnv *env, jobject self) {
    return (*env)->NewStringUTF(env, version);
}

JNIEXPORT jstring JNICALL
Java_uk_co_mibetia_tracklocator_MainActivity_getMapData(JNIEnv *env, jobject self, jdouble lat, jdouble lon) {
    int nearest = -1;
    double nearestDistance = 0;
    for (int i = 0; i < pointCount; i++) {
        double distance = metres(lat, lon, points[i].lat, points[i].lon);
        if (nearest < 0 || distance < nearestDistance) {
            nearest = i;
            nearestDistance = distance;
        }
    }
    if (nearest < 0) {
        setError("No map loaded");
        return (*env)->NewStringUTF(env, "");
    }
    return pointString(env, &points[nearest]);
}

JNIEXPORT jstring JNICALL
Java_uk_co_mibetia_tracklocator_MainActivity_getElrTridList(JNIEnv *env, jobject self,
                                                            jdouble lat, jdouble lon, jdouble radius) {
    /* First the nearest point of each track (ELR and TRID), then those within radius. */
    double distance[pointCount + 1];
    int tracks = 0;
    for (int i = 0; i < pointCount; i++) {
        distance[i] = metres(lat, lon, points[i].lat, points[i].lon);
        int t = 0;
        while (t < tracks && (strcmp(points[listed[t]].elr, points[i].elr) != 0
                              || strcmp(points[listed[t]].trid, points[i].trid) != 0)) {
            t++;
        }
        if (t == tracks) {
            listed[tracks++] = i;
        } else if (distance[i] < distance[listed[t]]) {
            listed[t] = i;
        }
    }
    char *result = malloc(tracks * 64 + 1);
    size_t length = 0;
    listedCount = 0;
    result[0] = '\0';
    for (int t = 0; t < tracks; t++) {
        const Point *p = &points[listed[t]];
        if (distance[listed[t]] <= radius) {
            length += snprintf(result + length, 64, "%d,%s,%s,%.1f\n", listedCount, p->elr, p->trid, distance[listed[t]]);
            listed[listedCount] = listed[t];
            listedCount++;
        }
    }
    jstring list = (*env)->NewStringUTF(env, result);
    free(result);
    return list;
}

JNIEXPORT jstring JNICALL
Java_uk_co_mibetia_tracklocator_MainActivity_getSearchResult(JNIEnv *env, jobject self, jint index) {
    if (index < 0 || index >= listedCount) {
        setError("No such search result");
        return (*env)->NewStringUTF(env, "");
    }
    return pointString(env, &points[listed[index]]);
}

JNIEXPORT jstring JNICALL
Java_uk_co_mibetia_tracklocator_MainActivity_getLastError(JNIEnv *env, jobject self) {
    return (*env)->NewStringUTF(env, lastError);
}
