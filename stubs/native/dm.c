/*
 * Stand-in for the native game host (libdm.so): it runs no game. It implements every native
 * method of DmActivity, TouchOverlay, TelemetryBridge and CrashReportBridge, and prints one
 * line per call to stdout ("dm: name(arguments) -> answer") so that a run can be read, and
 * appends it to the file named by the environment variable DM_STUB_LOG when that is set.
 *
 * What it does besides printing:
 * - nativeStart answers -2 (DmActivity's "missing data") when the game data dir does not exist,
 *   0 otherwise;
 * - nativeResize and nativeCutouts keep the picture size, the safe insets and the gesture band
 *   (DIP), and nativeLayout computes the touch controls from them: a stick bottom-left, the main
 *   button with five skill buttons on an arc bottom-right, the map and page buttons top-right and
 *   five touch areas at the top center; nativeEvent names the control a touch landed on;
 * - nativePresentCount counts up on every call, as if the game presented a frame each time;
 * - the GPU driver setting is a file, <filesDir of nativeStart>/gpu-driver/mode (none:
 *   automatic, 0): nativeGpuDriverMode reads it (-1 when it cannot be read),
 *   nativeGpuDriverStaged(1) lists the staged driver files and sets it to 1 (the picked driver),
 *   nativeGpuDriverRestore sets it back to 0 (1 changed, 0 already automatic, -1 not writable);
 * - a plain hero that no game changes (level 1, no experience, life 50/50, mana 25/25, no badge
 *   counts, difficulty 0): the layout shows it in the HUD, and a started host (nativeStart 0)
 *   leaves its line in <filesDir>/dm/hero.txt for the home-screen widget;
 * - fixed answers: no viewport and no mapping of its own (the picture is the whole view),
 *   FPS target 60, no FPS in the HUD, controls, HUD panel and level line shown (mask 7).
 * Queries that TouchOverlay and DmActivity poll on every frame or every second print only when
 * their line differs from the last one (nativePresentCount: its 1st call and every 600th).
 */
#include <dirent.h>
#include <errno.h>
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>

#define DRAW_FLOATS 185 /* TouchOverlay's layout buffer */
#define HUD 167         /* HUD flag, then level, experience (per mille), badge counts, difficulty,
                           life, life max, mana, mana max */
#define CONTROLS 14     /* records of x, y, radius, visible, active from index 4 */
#define STICK 12
#define LINE 512  /* one printed argument */
#define SAY 8192  /* one printed line */

/* Kept by nativeResize / nativeCutouts, in DIP relative to the picture. */
static float viewW, viewH, safeL, safeR, safeB, gestureB;
static int tablet;
static long presented;
/* The GPU driver setting file, under the files dir that nativeStart got. */
static char driverFile[LINE];

static const struct { int level, experience, life, lifeMax, mana, manaMax; } hero = {
	1, 0, 50, 50, 25, 25
};

static const char *const controlNames[CONTROLS] = {
	"attack", "skill1", "skill2", "skill3", "skill4", "skill5",
	"top1", "top2", "top3", "top4", "top5", "map", "stick", "page"
};

static void emit(const char *line)
{
	flockfile(stdout);
	fputs("dm: ", stdout);
	fputs(line, stdout);
	fputc('\n', stdout);
	fflush(stdout);
	/* The tests read what reached the host from this file (the pom's DM_STUB_LOG). */
	const char *log = getenv("DM_STUB_LOG");
	FILE *f = log != NULL && *log ? fopen(log, "a") : NULL;
	if (f != NULL) {
		fprintf(f, "dm: %s\n", line);
		fclose(f);
	}
	funlockfile(stdout);
}

/* Prints one line. */
static void say(const char *fmt, ...)
{
	char line[SAY];
	va_list ap;
	va_start(ap, fmt);
	vsnprintf(line, sizeof line, fmt, ap);
	va_end(ap);
	emit(line);
}

/* Prints one line unless it equals the last line printed through the same `last` buffer. */
static void sayChanged(char last[SAY], const char *fmt, ...)
{
	char line[SAY];
	va_list ap;
	va_start(ap, fmt);
	vsnprintf(line, sizeof line, fmt, ap);
	va_end(ap);
	if (strcmp(line, last) == 0) return;
	strcpy(last, line);
	emit(line);
}

/* A Java string as "text" (control characters become spaces), or null; cut with "...". */
static const char *str(JNIEnv *env, jstring s, char *buf, size_t size)
{
	if (s == NULL) return "null";
	const char *utf = (*env)->GetStringUTFChars(env, s, NULL);
	if (utf == NULL) return "null";
	const char *p = utf;
	size_t n = 0;
	buf[n++] = '"';
	for (; *p && n < size - 5; p++)
		buf[n++] = (unsigned char)*p < 0x20 ? ' ' : *p;
	if (*p) {
		/* A cut inside a UTF-8 sequence also drops the sequence's bytes already copied. */
		if (((unsigned char)*p & 0xC0) == 0x80) {
			while (n > 1 && ((unsigned char)buf[n - 1] & 0xC0) == 0x80) n--;
			if (n > 1) n--;
		}
		memcpy(buf + n, "...", 3);
		n += 3;
	}
	buf[n++] = '"';
	buf[n] = '\0';
	(*env)->ReleaseStringUTFChars(env, s, utf);
	return buf;
}

/* A byte array as its length and printable ASCII start ("." for other bytes), or null. */
static const char *bytes(JNIEnv *env, jbyteArray a, char *buf, size_t size)
{
	if (a == NULL) return "null";
	jsize len = (*env)->GetArrayLength(env, a);
	jbyte head[160];
	jsize shown = len < (jsize)sizeof head ? len : (jsize)sizeof head;
	(*env)->GetByteArrayRegion(env, a, 0, shown, head);
	int n = snprintf(buf, size, "%d bytes \"", (int)len);
	for (jsize i = 0; i < shown && n < (int)size - 6; i++)
		buf[n++] = head[i] >= 0x20 && head[i] < 0x7f ? head[i] : '.';
	strcpy(buf + n, shown < len ? "...\"" : "\"");
	return buf;
}

static const char *yes(jboolean b)
{
	return b ? "true" : "false";
}

static float clamp(float v, float lo, float hi)
{
	return v < lo ? lo : v > hi ? hi : v;
}

static void put(float *out, int control, float x, float y, float r)
{
	float *c = out + 4 + control * 5;
	c[0] = x; c[1] = y; c[2] = r; c[3] = 1; c[4] = 0;
}

/*
 * TouchOverlay's layout from the kept size: [2] menu, [3] page, [4..73] the 14 controls,
 * [119..166] glyph records, [167] HUD, [168..184] HUD values and the stick's thumb. Besides the
 * controls and the hero's HUD values everything stays 0 (game view, page I, no icons, thumb
 * centered).
 */
static void layout(float *out)
{
	memset(out, 0, DRAW_FLOATS * sizeof *out);
	if (viewW <= 0 || viewH <= 0) return;
	/* Sizes are for a 400 DIP high picture; tablets get relatively smaller controls. */
	float k = clamp(viewH / 400, 0.6f, 1.6f) * (tablet ? 0.85f : 1);
	float bottom = viewH - (safeB > gestureB ? safeB : gestureB);
	/* The stick's radius also sets the overlay's caption size (radius 60 = unit 1). */
	float stick = 60 * k;
	put(out, STICK, safeL + 40 * k + stick, bottom - 24 * k - stick, stick);
	float main = 44 * k, mx = viewW - safeR - 32 * k - main, my = bottom - 24 * k - main;
	put(out, 0, mx, my, main);
	/* Skills 1..5 on a quarter arc around the main button, from its left to above it. */
	static const float arc[5][2] = {
		{ 1, 0 }, { 0.924f, 0.383f }, { 0.707f, 0.707f }, { 0.383f, 0.924f }, { 0, 1 }
	};
	for (int i = 0; i < 5; i++)
		put(out, 1 + i, mx - 130 * k * arc[i][0], my - 130 * k * arc[i][1], 24 * k);
	float map = 26 * k, mapX = viewW - safeR - 20 * k - map;
	put(out, 11, mapX, 20 * k + map, map);
	put(out, 13, mapX - map - 16 * k - 22 * k, 20 * k + map, 22 * k);
	/* Touch areas 6..10 in a row at the top center (the overlay does not draw them). */
	for (int i = 6; i <= 10; i++)
		put(out, i, viewW / 2 + (i - 8) * 48 * k, 40 * k, 20 * k);
	out[HUD] = 1;
	out[HUD + 1] = hero.level;
	out[HUD + 2] = hero.experience;
	out[HUD + 8] = hero.life;
	out[HUD + 9] = hero.lifeMax;
	out[HUD + 10] = hero.mana;
	out[HUD + 11] = hero.manaMax;
}

/* The visible control whose circle holds (x, y), or -1. */
static int hit(float x, float y)
{
	float out[DRAW_FLOATS];
	layout(out);
	for (int i = 0; i < CONTROLS; i++) {
		const float *c = out + 4 + i * 5;
		float dx = x - c[0], dy = y - c[1];
		if (c[3] != 0 && c[2] > 0 && dx * dx + dy * dy <= c[2] * c[2]) return i;
	}
	return -1;
}

/* ---- DmActivity ---- */

JNIEXPORT jint JNICALL Java_com_elvinex_d2r_DmActivity_nativeStart(JNIEnv *env, jclass cls,
	jstring filesDir, jstring externalDir, jstring gameDataDir, jstring locale, jstring version)
{
	char files[LINE], ext[LINE], data[LINE], loc[64], ver[128];
	jint rc = -2;
	if (gameDataDir != NULL) {
		const char *path = (*env)->GetStringUTFChars(env, gameDataDir, NULL);
		struct stat st;
		if (path != NULL && stat(path, &st) == 0 && S_ISDIR(st.st_mode)) rc = 0;
		if (path != NULL) (*env)->ReleaseStringUTFChars(env, gameDataDir, path);
	}
	const char *f = filesDir != NULL ? (*env)->GetStringUTFChars(env, filesDir, NULL) : NULL;
	if (f != NULL) {
		snprintf(driverFile, sizeof driverFile, "%s/gpu-driver/mode", f);
		/* The hero line for the home-screen widget (its first line). */
		char heroFile[LINE];
		snprintf(heroFile, sizeof heroFile, "%s/dm/hero.txt", f);
		FILE *h = rc == 0 ? fopen(heroFile, "w") : NULL;
		if (h != NULL) {
			fprintf(h, "英雄 等级 %d · 生命 %d/%d · 法力 %d/%d\n", hero.level, hero.life,
				hero.lifeMax, hero.mana, hero.manaMax);
			fclose(h);
		}
		(*env)->ReleaseStringUTFChars(env, filesDir, f);
	}
	say("nativeStart(files=%s, ext=%s, data=%s, locale=%s, version=%s) -> %d",
		str(env, filesDir, files, sizeof files), str(env, externalDir, ext, sizeof ext),
		str(env, gameDataDir, data, sizeof data), str(env, locale, loc, sizeof loc),
		str(env, version, ver, sizeof ver), rc);
	return rc;
}

JNIEXPORT void JNICALL Java_com_elvinex_d2r_DmActivity_nativeSurface(JNIEnv *env, jclass cls,
	jobject surface, jint w, jint h)
{
	say("nativeSurface(surface=%s, w=%d, h=%d)", surface != NULL ? "set" : "null", w, h);
}

JNIEXPORT void JNICALL Java_com_elvinex_d2r_DmActivity_nativeFocus(JNIEnv *env, jclass cls,
	jint state)
{
	say("nativeFocus(state=%d)", state);
}

JNIEXPORT void JNICALL Java_com_elvinex_d2r_DmActivity_nativeMemoryWarning(JNIEnv *env,
	jclass cls, jint level)
{
	say("nativeMemoryWarning(level=%d)", level);
}

JNIEXPORT void JNICALL Java_com_elvinex_d2r_DmActivity_nativeShutdown(JNIEnv *env, jclass cls)
{
	say("nativeShutdown()");
}

/* Raw contacts: count, then slot ids and positions normalized to the picture. */
JNIEXPORT void JNICALL Java_com_elvinex_d2r_DmActivity_nativeTouch(JNIEnv *env, jclass cls,
	jint count, jintArray ptrs, jfloatArray xs, jfloatArray ys)
{
	jint n = count;
	if (ptrs == NULL || xs == NULL || ys == NULL) n = 0;
	if (n > 0 && (*env)->GetArrayLength(env, ptrs) < n) n = (*env)->GetArrayLength(env, ptrs);
	if (n > 0 && (*env)->GetArrayLength(env, xs) < n) n = (*env)->GetArrayLength(env, xs);
	if (n > 0 && (*env)->GetArrayLength(env, ys) < n) n = (*env)->GetArrayLength(env, ys);
	if (n > 16) n = 16;
	jint id[16];
	jfloat x[16], y[16];
	char list[LINE] = "";
	if (n > 0) {
		(*env)->GetIntArrayRegion(env, ptrs, 0, n, id);
		(*env)->GetFloatArrayRegion(env, xs, 0, n, x);
		(*env)->GetFloatArrayRegion(env, ys, 0, n, y);
	}
	size_t used = 0;
	for (jint i = 0; i < n && used < sizeof list; i++)
		used += snprintf(list + used, sizeof list - used, "%s%d:%.3f,%.3f",
			i ? " " : "", id[i], x[i], y[i]);
	say("nativeTouch(count=%d, [%s])", count, list);
}

JNIEXPORT jboolean JNICALL Java_com_elvinex_d2r_DmActivity_nativePadKey(JNIEnv *env, jclass cls,
	jint dev, jint vid, jint pid, jint src, jint keycode, jboolean down)
{
	/* Taken: the D-pad (19..23), gamepad buttons A..MODE (96..110) and BUTTON_1..16 (188..203). */
	jboolean taken = (keycode >= 19 && keycode <= 23) || (keycode >= 96 && keycode <= 110)
		|| (keycode >= 188 && keycode <= 203);
	say("nativePadKey(dev=%d, vid=%d, pid=%d, src=0x%x, keycode=%d, down=%s) -> %s",
		dev, vid, pid, src, keycode, yes(down), yes(taken));
	return taken;
}

JNIEXPORT jboolean JNICALL Java_com_elvinex_d2r_DmActivity_nativePadMotion(JNIEnv *env,
	jclass cls, jint dev, jint vid, jint pid, jint src, jfloat lx, jfloat ly, jfloat rx, jfloat ry,
	jfloat lz, jfloat rz, jfloat hx, jfloat hy)
{
	say("nativePadMotion(dev=%d, vid=%d, pid=%d, src=0x%x, l=%.2f,%.2f, r=%.2f,%.2f, "
		"triggers=%.2f,%.2f, hat=%.0f,%.0f) -> true", dev, vid, pid, src, lx, ly, rx, ry,
		lz, rz, hx, hy);
	return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_elvinex_d2r_DmActivity_nativePadDrop(JNIEnv *env, jclass cls,
	jint dev)
{
	say("nativePadDrop(dev=%d)", dev);
}

JNIEXPORT void JNICALL Java_com_elvinex_d2r_DmActivity_nativeTextResult(JNIEnv *env, jclass cls,
	jlong reqId, jboolean accepted, jstring text)
{
	char t[LINE];
	say("nativeTextResult(reqId=%lld, accepted=%s, text=%s)", (long long)reqId, yes(accepted),
		str(env, text, t, sizeof t));
}

JNIEXPORT void JNICALL Java_com_elvinex_d2r_DmActivity_nativeSaveInit(JNIEnv *env, jclass cls,
	jstring downloadsDir, jstring buildHash, jstring buildNumber)
{
	char d[LINE], h[128], n[64];
	say("nativeSaveInit(downloads=%s, buildHash=%s, buildNumber=%s)",
		str(env, downloadsDir, d, sizeof d), str(env, buildHash, h, sizeof h),
		str(env, buildNumber, n, sizeof n));
}

JNIEXPORT void JNICALL Java_com_elvinex_d2r_DmActivity_nativeSavePicked(JNIEnv *env, jclass cls,
	jstring path)
{
	char p[LINE];
	say("nativeSavePicked(path=%s)", str(env, path, p, sizeof p));
}

JNIEXPORT void JNICALL Java_com_elvinex_d2r_DmActivity_nativeSavePickedFrom(JNIEnv *env,
	jclass cls, jstring path, jstring docId)
{
	char p[LINE], d[LINE];
	say("nativeSavePickedFrom(path=%s, docId=%s)", str(env, path, p, sizeof p),
		str(env, docId, d, sizeof d));
}

JNIEXPORT void JNICALL Java_com_elvinex_d2r_DmActivity_nativeSaveExported(JNIEnv *env,
	jclass cls, jboolean ok)
{
	say("nativeSaveExported(ok=%s)", yes(ok));
}

JNIEXPORT void JNICALL Java_com_elvinex_d2r_DmActivity_nativeThirdPartyNotices(JNIEnv *env,
	jclass cls, jboolean present)
{
	say("nativeThirdPartyNotices(present=%s)", yes(present));
}

/* The driver setting: 0 automatic (also when there is none), -1 when it cannot be read. */
static int driverMode(void)
{
	FILE *f = *driverFile ? fopen(driverFile, "r") : NULL;
	if (f == NULL) return !*driverFile || errno == ENOENT ? 0 : -1;
	int mode = -1;
	if (fscanf(f, "%d", &mode) != 1) mode = -1;
	fclose(f);
	return mode;
}

/* Writes the driver setting; 0 done, -1 not writable. */
static int setDriverMode(int mode)
{
	char dir[LINE];
	snprintf(dir, sizeof dir, "%s", driverFile);
	char *slash = strrchr(dir, '/');
	if (slash != NULL) { *slash = '\0'; mkdir(dir, 0700); }
	FILE *f = *driverFile ? fopen(driverFile, "w") : NULL;
	if (f == NULL) return -1;
	int ok = fprintf(f, "%d\n", mode) > 0;
	return fclose(f) == 0 && ok ? 0 : -1;
}

JNIEXPORT jint JNICALL Java_com_elvinex_d2r_DmActivity_nativeGpuDriverMode(JNIEnv *env,
	jclass cls)
{
	int mode = driverMode();
	say("nativeGpuDriverMode() -> %d", mode);
	return mode;
}

JNIEXPORT jint JNICALL Java_com_elvinex_d2r_DmActivity_nativeGpuDriverRestore(JNIEnv *env,
	jclass cls)
{
	int rc = driverMode() == 0 ? 0 : setDriverMode(0) == 0 ? 1 : -1;
	say("nativeGpuDriverRestore() -> %d", rc);
	return rc;
}

/* Outcome 1: the driver files are in <files>/gpu-driver/staging; they become the driver. */
JNIEXPORT jboolean JNICALL Java_com_elvinex_d2r_DmActivity_nativeGpuDriverStaged(JNIEnv *env,
	jclass cls, jint outcome)
{
	char staging[LINE], names[LINE] = "";
	size_t used = 0;
	snprintf(staging, sizeof staging, "%.*s/staging", (int)(strlen(driverFile) - 5), driverFile);
	DIR *d = outcome == 1 && *driverFile ? opendir(staging) : NULL;
	for (struct dirent *e; d != NULL && (e = readdir(d)) != NULL; )
		if (e->d_name[0] != '.' && used < sizeof names)
			used += snprintf(names + used, sizeof names - used, " %s", e->d_name);
	if (d != NULL) closedir(d);
	jboolean taken = outcome == 1 && used > 0 && setDriverMode(1) == 0;
	say("nativeGpuDriverStaged(outcome=%d) files:%s -> %s", outcome, names, yes(taken));
	return taken;
}

JNIEXPORT void JNICALL Java_com_elvinex_d2r_DmActivity_nativeShareBootDiagnostics(JNIEnv *env,
	jclass cls)
{
	say("nativeShareBootDiagnostics()");
}

JNIEXPORT void JNICALL Java_com_elvinex_d2r_DmActivity_nativeRefresh(JNIEnv *env, jclass cls,
	jfloat currentHz, jfloat maxHz)
{
	say("nativeRefresh(current=%.1f, max=%.1f)", currentHz, maxHz);
}

JNIEXPORT jint JNICALL Java_com_elvinex_d2r_DmActivity_nativeFpsTarget(JNIEnv *env, jclass cls)
{
	static char last[SAY];
	sayChanged(last, "nativeFpsTarget() -> 60");
	return 60;
}

/* ---- TouchOverlay ---- */

JNIEXPORT jboolean JNICALL Java_com_elvinex_d2r_TouchOverlay_nativeViewport(JNIEnv *env,
	jclass cls, jfloatArray out)
{
	static char last[SAY];
	sayChanged(last, "nativeViewport() -> false");
	return JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_elvinex_d2r_TouchOverlay_nativePicture(JNIEnv *env, jclass cls,
	jfloat pictureW, jfloat pictureH, jfloat offX, jfloat offY)
{
	say("nativePicture(w=%.1f, h=%.1f, off=%.1f,%.1f)", pictureW, pictureH, offX, offY);
}

JNIEXPORT void JNICALL Java_com_elvinex_d2r_TouchOverlay_nativeCutouts(JNIEnv *env, jclass cls,
	jfloatArray rects, jfloat gestureBottom)
{
	int n = rects != NULL ? (*env)->GetArrayLength(env, rects) / 4 : 0;
	gestureB = gestureBottom > 0 ? gestureBottom : 0;
	say("nativeCutouts(rects=%d, gestureBottom=%.1f)", n, gestureBottom);
}

JNIEXPORT void JNICALL Java_com_elvinex_d2r_TouchOverlay_nativeResize(JNIEnv *env, jclass cls,
	jfloat w, jfloat h, jfloat left, jfloat right, jfloat bottom, jboolean isTablet)
{
	viewW = w; viewH = h; safeL = left; safeR = right; safeB = bottom; tablet = isTablet;
	say("nativeResize(w=%.1f, h=%.1f, safe=%.1f,%.1f,%.1f, tablet=%s)", w, h, left, right,
		bottom, yes(isTablet));
}

JNIEXPORT void JNICALL Java_com_elvinex_d2r_TouchOverlay_nativeLayout(JNIEnv *env, jclass cls,
	jfloatArray out)
{
	static char last[SAY];
	float l[DRAW_FLOATS];
	if (out == NULL) return;
	layout(l);
	jsize n = (*env)->GetArrayLength(env, out);
	(*env)->SetFloatArrayRegion(env, out, 0, n < DRAW_FLOATS ? n : DRAW_FLOATS, l);
	const float *s = l + 4 + STICK * 5, *a = l + 4;
	sayChanged(last, "nativeLayout(view=%.1fx%.1f) -> stick %.0f,%.0f r%.0f, attack %.0f,%.0f r%.0f",
		viewW, viewH, s[0], s[1], s[2], a[0], a[1], a[2]);
}

JNIEXPORT jlong JNICALL Java_com_elvinex_d2r_TouchOverlay_nativePresentCount(JNIEnv *env,
	jclass cls)
{
	long n = __atomic_add_fetch(&presented, 1, __ATOMIC_RELAXED);
	if (n == 1 || n % 600 == 0) say("nativePresentCount() -> %ld", n);
	return n;
}

JNIEXPORT jint JNICALL Java_com_elvinex_d2r_TouchOverlay_nativeFpsHud(JNIEnv *env, jclass cls)
{
	static char last[SAY];
	sayChanged(last, "nativeFpsHud() -> 0");
	return 0;
}

JNIEXPORT jint JNICALL Java_com_elvinex_d2r_TouchOverlay_nativeHudMask(JNIEnv *env, jclass cls)
{
	static char last[SAY];
	sayChanged(last, "nativeHudMask() -> 7");
	return 7;
}

JNIEXPORT jboolean JNICALL Java_com_elvinex_d2r_TouchOverlay_nativeMap(JNIEnv *env, jclass cls,
	jfloatArray sPtr)
{
	jfloat in[2] = { 0, 0 };
	if (sPtr != NULL && (*env)->GetArrayLength(env, sPtr) >= 2)
		(*env)->GetFloatArrayRegion(env, sPtr, 0, 2, in);
	say("nativeMap(%.1f,%.1f) -> false", in[0], in[1]);
	return JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_elvinex_d2r_TouchOverlay_nativeEvent(JNIEnv *env, jclass cls,
	jint type, jint id, jfloat x, jfloat y)
{
	static const char *const types[] = { "down", "move", "up", "cancel" };
	int at = hit(x, y);
	say("nativeEvent(type=%s, id=%d, x=%.1f, y=%.1f) -> %s",
		type >= 0 && type < 4 ? types[type] : "?", id, x, y, at >= 0 ? controlNames[at] : "none");
}

/* ---- TelemetryBridge ---- */

JNIEXPORT void JNICALL Java_com_elvinex_d2r_TelemetryBridge_nativeDevice(JNIEnv *env,
	jclass cls, jstring app, jstring version, jstring buildHash, jstring abi,
	jstring deviceModel, jstring soc, jstring android, jstring locale, jstring androidId)
{
	char a[128], v[64], h[128], b[64], m[256], s[128], r[64], l[64], id[128];
	say("nativeDevice(app=%s, version=%s, buildHash=%s, abi=%s, model=%s, soc=%s, android=%s, "
		"locale=%s, androidId=%s)", str(env, app, a, sizeof a), str(env, version, v, sizeof v),
		str(env, buildHash, h, sizeof h), str(env, abi, b, sizeof b),
		str(env, deviceModel, m, sizeof m), str(env, soc, s, sizeof s),
		str(env, android, r, sizeof r), str(env, locale, l, sizeof l),
		str(env, androidId, id, sizeof id));
}

JNIEXPORT void JNICALL Java_com_elvinex_d2r_TelemetryBridge_nativeConfigure(JNIEnv *env,
	jclass cls, jboolean compiledOrigin)
{
	say("TelemetryBridge.nativeConfigure(compiledOrigin=%s)", yes(compiledOrigin));
}

JNIEXPORT void JNICALL Java_com_elvinex_d2r_TelemetryBridge_nativeNet(JNIEnv *env, jclass cls,
	jint generation, jboolean metered)
{
	say("nativeNet(generation=%d, metered=%s)", generation, yes(metered));
}

JNIEXPORT void JNICALL Java_com_elvinex_d2r_TelemetryBridge_nativeHttp(JNIEnv *env, jclass cls,
	jint seq, jint code, jbyteArray body, jint retryHeader)
{
	char b[256];
	say("nativeHttp(seq=%d, code=%d, body=%s, retryAfter=%d)", seq, code,
		bytes(env, body, b, sizeof b), retryHeader);
}

JNIEXPORT void JNICALL Java_com_elvinex_d2r_TelemetryBridge_nativeResult(JNIEnv *env,
	jclass cls, jint seq, jint status, jstring kind, jint retryAfter)
{
	char k[128];
	say("TelemetryBridge.nativeResult(seq=%d, status=%d, kind=%s, retryAfter=%d)", seq, status,
		str(env, kind, k, sizeof k), retryAfter);
}

/* ---- CrashReportBridge ---- */

JNIEXPORT void JNICALL Java_com_elvinex_d2r_CrashReportBridge_nativeConfigure(JNIEnv *env,
	jclass cls, jboolean compiledOrigin)
{
	say("CrashReportBridge.nativeConfigure(compiledOrigin=%s)", yes(compiledOrigin));
}

JNIEXPORT void JNICALL Java_com_elvinex_d2r_CrashReportBridge_nativeManifest(JNIEnv *env,
	jclass cls, jbyteArray manifest)
{
	char m[256];
	say("nativeManifest(manifest=%s)", bytes(env, manifest, m, sizeof m));
}

JNIEXPORT void JNICALL Java_com_elvinex_d2r_CrashReportBridge_nativeResult(JNIEnv *env,
	jclass cls, jint seq, jint outcome, jstring detail, jint flags, jint retryAfter,
	jlong expiresAt, jint retention)
{
	char d[LINE];
	say("CrashReportBridge.nativeResult(seq=%d, outcome=%d, detail=%s, flags=%d, retryAfter=%d, "
		"expiresAt=%lld, retention=%d)", seq, outcome, str(env, detail, d, sizeof d), flags,
		retryAfter, (long long)expiresAt, retention);
}
