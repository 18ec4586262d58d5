/*
 * Stand-in for the load page's native side (libdmload.so, the natives of LoadPageView).
 * It keeps what the Java side hands it (stages and their weights, stage progress, the note,
 * the prompt, the failure, mute and pad state, language, wordmark, the community block and its
 * copy status) and builds each frame from that: the layout array (slots as LoadPageView reads
 * them, in dp, scaled to the view and its cutout insets) and the nine strings (title, percent,
 * body, sub line, brand, two community lines, copy status, copy state). It wants music while the
 * page runs and is not muted (the placeholder that nativeMusicName names). It also parses the
 * community manifest. Every call that changes state prints one line on stdout.
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <string.h>

#define MAXSTAGES 16
#define NSLOTS 70
#define NTEXT 9
#define TEXTCAP 1200
/* The placeholder background in src/main/assets and its size in pixels (the frame units). */
#define BG_NAME "loadpage_bg.png"
#define BG_W 64.0
#define BG_H 36.0
/* Not shipped: with the picture wordmark wanted, LoadPageView falls back to the text brand. */
#define LOGO_NAME "loadpage_logo.png"
#define LOGO_W 200.0
#define LOGO_H 40.0
/* The placeholder music that stubs/build.sh makes into the merged assets. */
#define MUSIC_NAME "loadpage_music.wav"
#define MIN(a, b) ((a) < (b) ? (a) : (b))
#define MAX(a, b) ((a) > (b) ? (a) : (b))

enum { IDLE, RUNNING, DONE, FAILED, PROMPT };   /* the first four are LoadPageView's states */

static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;
static struct {
	int mode;
	int count, order[MAXSTAGES];
	double weight[MAXSTAGES];
	int stage;
	double p;
	long long n, d, in, out;
	char note[1024], failure[1024], last[1024];
	char pkind[256], ptitle[1024], pmsg[256];
	int muted, pad, ascii;
	char lang[32];
	char code[128], on[32], persons[32], lines[512];
	int copied;                 /* 0 nothing yet, 1 copied, -1 copy failed */
} st;

/* Stage ids as LoadPageView names them (DOWNLOAD 0 ... PREPARE 9). */
static const char *stageName[] = {
	"下载", "导入", "打补丁", "整理素材", "生成覆盖层",
	"打包", "编译着色器", "安装", "校验", "准备"
};

static const char *uiKeys[][2] = {
	{ "dmLoadPermTitle", "需要“所有文件访问”权限" },
	{ "dmLoadPermBody", "游戏文件在共享存储里（下载目录和游戏目录），"
		"读取和生成资源包需要在系统设置里为本应用打开“所有文件访问”。" },
	{ "dmLoadPermHint", "点按屏幕或按手柄 A 键打开设置" },
	{ "dmLoadMusicOn", "打开音乐" },
	{ "dmLoadMusicOff", "关闭音乐" },
};

static void say(const char *fmt, ...)
{
	va_list ap;
	va_start(ap, fmt);
	fputs("dmload: ", stdout);
	vprintf(fmt, ap);
	fputc('\n', stdout);
	fflush(stdout);
	va_end(ap);
}

/* Copies at most cap - 1 bytes, never splitting a (modified) UTF-8 character. */
static void copy(char *out, size_t cap, const char *s)
{
	size_t k = strlen(s);
	if (k >= cap) {
		k = cap - 1;
		while (k > 0 && ((unsigned char)s[k] & 0xC0) == 0x80) k--;
	}
	memcpy(out, s, k);
	out[k] = 0;
}

/* A Java string into a buffer; null becomes "". */
static void jget(JNIEnv *env, jstring s, char *out, size_t cap)
{
	const char *c;
	out[0] = 0;
	if (s == NULL || (c = (*env)->GetStringUTFChars(env, s, NULL)) == NULL) return;
	copy(out, cap, c);
	(*env)->ReleaseStringUTFChars(env, s, c);
}

/* The text of a ui key, or NULL when it is none. */
static const char *uiText(const char *key)
{
	for (size_t i = 0; i < sizeof uiKeys / sizeof uiKeys[0]; i++)
		if (strcmp(uiKeys[i][0], key) == 0) return uiKeys[i][1];
	return NULL;
}

/* The prompt's strings may be ui keys or ready text. */
static const char *resolve(const char *s)
{
	const char *t = uiText(s);
	return t != NULL ? t : s;
}

/* Share of the whole job done, 0..1, from the stage weights and the stage's progress. */
static double fraction(void)
{
	double sum = 0, before = 0;
	if (st.mode == DONE) return 1;
	if (st.count == 0) return st.p;
	for (int i = 0; i < st.count; i++) {
		sum += st.weight[i];
		if (i < st.stage) before += st.weight[i];
	}
	return sum > 0 ? (before + st.weight[st.stage] * st.p) / sum : 0;
}

static int percent(void)
{
	int pc = (int)(fraction() * 100);
	/* 100 only once finished. */
	return st.mode == DONE ? 100 : MIN(99, MAX(0, pc));
}

static void amount(char *out, size_t cap, long long b)
{
	if (b >= 1LL << 30) snprintf(out, cap, "%.2f GB", b / (double)(1LL << 30));
	else if (b >= 1LL << 20) snprintf(out, cap, "%.1f MB", b / (double)(1LL << 20));
	else if (b >= 1LL << 10) snprintf(out, cap, "%.1f KB", b / (double)(1LL << 10));
	else snprintf(out, cap, "%lld B", b);
}

/* The nine strings of the frame; called with the lock held. */
static void texts(char s[NTEXT][TEXTCAP])
{
	int id = st.count > 0 ? st.order[st.stage] : -1;
	const char *name = id >= 0 && id < 10 ? stageName[id] : "处理";
	char a[32], b[32];
	for (int i = 0; i < NTEXT; i++) s[i][0] = 0;
	switch (st.mode) {
	case PROMPT:
		copy(s[0], TEXTCAP, resolve(st.pkind));
		copy(s[2], TEXTCAP, resolve(st.ptitle));
		copy(s[3], TEXTCAP, resolve(st.pmsg));
		break;
	case FAILED:
		copy(s[0], TEXTCAP, "出错了");
		copy(s[2], TEXTCAP, st.failure);
		if (st.count > 1)
			snprintf(s[3], TEXTCAP, "停在第 %d/%d 步（%s）", st.stage + 1, st.count, name);
		break;
	case DONE:
		copy(s[0], TEXTCAP, "完成");
		copy(s[1], TEXTCAP, "100%");
		copy(s[2], TEXTCAP, "正在启动…");
		break;
	case RUNNING:
		snprintf(s[0], TEXTCAP, "正在%s", name);
		snprintf(s[1], TEXTCAP, "%d%%", percent());
		if (st.note[0]) copy(s[2], TEXTCAP, st.note);
		else if (st.d > 0) snprintf(s[2], TEXTCAP, "%lld / %lld", st.n, st.d);
		if (st.count > 1) snprintf(s[3], TEXTCAP, "第 %d/%d 步", st.stage + 1, st.count);
		if (st.out > 0 && !st.note[0]) {
			amount(a, sizeof a, st.in);
			amount(b, sizeof b, st.out);
			size_t k = strlen(s[3]);
			snprintf(s[3] + k, TEXTCAP - k, "%s已处理 %s / %s", k ? " · " : "", a, b);
		}
		break;
	default:
		copy(s[0], TEXTCAP, "正在加载");
	}
	copy(s[4], TEXTCAP, "D2R Mobile Plus");
	if (st.code[0]) {
		snprintf(s[5], TEXTCAP, "玩家群 %s", st.code);
		if (st.persons[0] && strcmp(st.persons, "0") != 0)
			snprintf(s[6], TEXTCAP, "%s/%s 人", st.on, st.persons);
		if (st.lines[0]) {
			size_t k = strlen(s[6]);
			snprintf(s[6] + k, TEXTCAP - k, "%s%s", k ? " · " : "", st.lines);
		}
		copy(s[7], TEXTCAP, st.copied > 0 ? "已复制" : st.copied < 0 ? "复制失败" : "复制群号");
	}
	snprintf(s[8], TEXTCAP, "%d", st.copied);
}

/* Slot o holds x, y, width, height. */
static void rect(double *l, int o, double x, double y, double w, double h)
{
	l[o] = x; l[o + 1] = y; l[o + 2] = MAX(0, w); l[o + 3] = MAX(0, h);
}

/* The layout in dp, bottom-anchored text and bar, brand top left, mute and community top right. */
static void layout(double *l, double vw, double vh, double il, double it, double ir, double ib)
{
	double k = MIN(1.5, MAX(0.8, MIN(vw, vh) / 360));
	double x0 = il + 24, x1 = vw - ir - 24, w = MAX(0, x1 - x0);
	double top = it + 16, y = vh - ib - 20;
	double sw = BG_W, sh = BG_H;
	memset(l, 0, NSLOTS * sizeof *l);
	l[0] = vw > vh;
	/* Background: the centred part of the picture that covers the view. */
	l[1] = BG_W; l[2] = BG_H;
	if (vw / vh > BG_W / BG_H) sh = BG_W * vh / vw; else sw = BG_H * vw / vh;
	rect(l, 3, (BG_W - sw) / 2, (BG_H - sh) / 2, sw, sh);
	rect(l, 7, 0, 0, vw, vh);
	l[39] = 22 * k; l[40] = 14 * k; l[41] = 12 * k; l[42] = 18 * k;
	l[43] = 3;
	y -= l[41] * 1.6;
	rect(l, 31, x0, y, w, l[41] * 1.6);                         /* sub line */
	y -= 10 + 6;
	rect(l, 11, x0, y, w, 6);                                   /* bar track */
	rect(l, 15, x0, y, w * fraction(), 6);                      /* bar fill */
	y -= 10 + l[40] * 1.6;
	rect(l, 27, x0, y, w, l[40] * 1.6);                         /* body */
	y -= 4 + l[39] * 1.5;
	double pw = MIN(w, 4 * l[39]);
	rect(l, 19, x0, y, w - pw - 8, l[39] * 1.5);                /* title */
	rect(l, 23, x0 + w - pw, y, pw, l[39] * 1.5);               /* percent */
	double bw = MIN(w, 12 * l[42]);
	rect(l, 35, x0, top, bw, l[42] * 1.5);                      /* text brand */
	if (!st.ascii) rect(l, 44, x0, top, MIN(w, LOGO_W), LOGO_H); /* picture wordmark */
	l[48] = LOGO_W; l[49] = LOGO_H;
	rect(l, 50, x1 - 40, top, 40, 40);                          /* mute button */
	l[67] = 10;
	l[68] = 204;
	if (st.code[0]) {
		/* Left of the mute button, or under the brand when that leaves the brand too little room. */
		double cw = MIN(260, w - 52), cx = x1 - 52 - cw, cy = top + 2;
		if (cx < x0 + bw + 12) { cw = MIN(260, w); cx = x0; cy = top + 48; }
		l[54] = 1;
		rect(l, 55, cx, cy, cw, 16);
		rect(l, 59, cx, cy + 18, cw, 16);
		rect(l, 63, cx + cw - 16, cy, 16, 16);                  /* copy icon's room */
	}
	l[69] = st.mode == RUNNING || st.mode == DONE;
}

static jobjectArray strings(JNIEnv *env, char s[NTEXT][TEXTCAP])
{
	jobjectArray a = (*env)->NewObjectArray(env, NTEXT,
		(*env)->FindClass(env, "java/lang/String"), NULL);
	for (int i = 0; a != NULL && i < NTEXT; i++) {
		jstring j = (*env)->NewStringUTF(env, s[i]);
		(*env)->SetObjectArrayElement(env, a, i, j);
		(*env)->DeleteLocalRef(env, j);
	}
	return a;
}

static jdoubleArray slots(JNIEnv *env, double *l)
{
	jdoubleArray a = (*env)->NewDoubleArray(env, NSLOTS);
	if (a != NULL) (*env)->SetDoubleArrayRegion(env, a, 0, NSLOTS, l);
	return a;
}

/* ---- the community manifest: one JSON object ---- */

typedef struct { const unsigned char *p, *end; } Json;

static void ws(Json *j)
{
	while (j->p < j->end && (*j->p == ' ' || *j->p == '\t' || *j->p == '\n' || *j->p == '\r')) j->p++;
}

/* Writes a code point as Java's modified UTF-8 (what NewStringUTF takes); control characters become spaces. */
static int put(char *out, size_t cap, size_t *k, unsigned cp)
{
	unsigned char b[6];
	int n;
	if (cp > 0xFFFF) {
		cp -= 0x10000;
		return put(out, cap, k, 0xD800 + (cp >> 10)) && put(out, cap, k, 0xDC00 + (cp & 0x3FF));
	}
	if (cp < 0x20) cp = ' ';
	if (cp < 0x80) { b[0] = cp; n = 1; }
	else if (cp < 0x800) { b[0] = 0xC0 | cp >> 6; b[1] = 0x80 | (cp & 0x3F); n = 2; }
	else { b[0] = 0xE0 | cp >> 12; b[1] = 0x80 | (cp >> 6 & 0x3F); b[2] = 0x80 | (cp & 0x3F); n = 3; }
	if (out == NULL) return 1;
	if (*k + n >= cap) return 0;
	memcpy(out + *k, b, n);
	*k += n;
	out[*k] = 0;
	return 1;
}

static int hex4(Json *j, unsigned *v)
{
	*v = 0;
	if (j->end - j->p < 4) return 0;
	for (int i = 0; i < 4; i++) {
		int c = *j->p++;
		*v <<= 4;
		if (c >= '0' && c <= '9') *v |= c - '0';
		else if (c >= 'a' && c <= 'f') *v |= c - 'a' + 10;
		else if (c >= 'A' && c <= 'F') *v |= c - 'A' + 10;
		else return 0;
	}
	return 1;
}

/* One UTF-8 character of raw input; 0 for a malformed one. */
static int utf8(Json *j, unsigned *cp)
{
	unsigned c = *j->p++, n, min;
	if (c < 0x80) { *cp = c; return 1; }
	if (c >= 0xC2 && c <= 0xDF) { n = 1; *cp = c & 0x1F; min = 0x80; }
	else if (c >= 0xE0 && c <= 0xEF) { n = 2; *cp = c & 0x0F; min = 0x800; }
	else if (c >= 0xF0 && c <= 0xF4) { n = 3; *cp = c & 0x07; min = 0x10000; }
	else return 0;
	for (; n > 0; n--) {
		if (j->p >= j->end || (*j->p & 0xC0) != 0x80) return 0;
		*cp = *cp << 6 | (*j->p++ & 0x3F);
	}
	return *cp >= min && *cp <= 0x10FFFF && (*cp < 0xD800 || *cp > 0xDFFF);
}

/* A JSON string into out (NULL: just skip it). */
static int jstr(Json *j, char *out, size_t cap)
{
	size_t k = 0;
	unsigned cp, lo;
	if (out != NULL) out[0] = 0;
	if (j->p >= j->end || *j->p++ != '"') return 0;
	while (j->p < j->end && *j->p != '"') {
		if (*j->p < 0x20) return 0;
		if (*j->p != '\\') {
			if (!utf8(j, &cp)) return 0;
		} else {
			j->p++;
			if (j->p >= j->end) return 0;
			switch (*j->p++) {
			case '"': cp = '"'; break;
			case '\\': cp = '\\'; break;
			case '/': cp = '/'; break;
			case 'b': case 'f': case 'n': case 'r': case 't': cp = ' '; break;
			case 'u':
				if (!hex4(j, &cp)) return 0;
				if (cp >= 0xDC00 && cp <= 0xDFFF) return 0;
				if (cp >= 0xD800 && cp <= 0xDBFF) {
					if (j->end - j->p < 6 || j->p[0] != '\\' || j->p[1] != 'u') return 0;
					j->p += 2;
					if (!hex4(j, &lo) || lo < 0xDC00 || lo > 0xDFFF) return 0;
					cp = 0x10000 + ((cp - 0xD800) << 10) + (lo - 0xDC00);
				}
				break;
			default: return 0;
			}
		}
		if (!put(out, cap, &k, cp)) return 0;
	}
	if (j->p >= j->end) return 0;
	j->p++;
	return 1;
}

/* A JSON number; *count is set to its value when it is a plain non-negative integer, else -1. */
static int jnum(Json *j, long long *count)
{
	const unsigned char *s = j->p;
	int digits = 0, plain = 1;
	*count = 0;
	if (j->p < j->end && *j->p == '-') { j->p++; plain = 0; }
	if (j->p < j->end && *j->p == '0') { j->p++; digits = 1; }
	else while (j->p < j->end && *j->p >= '0' && *j->p <= '9') {
		if (digits++ < 15) *count = *count * 10 + (*j->p - '0'); else plain = 0;
		j->p++;
	}
	if (digits == 0) return 0;
	if (j->p < j->end && *j->p == '.') {
		plain = 0; j->p++;
		if (j->p >= j->end || *j->p < '0' || *j->p > '9') return 0;
		while (j->p < j->end && *j->p >= '0' && *j->p <= '9') j->p++;
	}
	if (j->p < j->end && (*j->p == 'e' || *j->p == 'E')) {
		plain = 0; j->p++;
		if (j->p < j->end && (*j->p == '+' || *j->p == '-')) j->p++;
		if (j->p >= j->end || *j->p < '0' || *j->p > '9') return 0;
		while (j->p < j->end && *j->p >= '0' && *j->p <= '9') j->p++;
	}
	if (!plain) *count = -1;
	return j->p > s;
}

static int word(Json *j, const char *w)
{
	size_t n = strlen(w);
	if ((size_t)(j->end - j->p) < n || memcmp(j->p, w, n) != 0) return 0;
	j->p += n;
	return 1;
}

/* Skips any JSON value. */
static int jskip(Json *j, int depth)
{
	long long v;
	char open;
	ws(j);
	if (j->p >= j->end || depth > 32) return 0;
	if (*j->p == '"') return jstr(j, NULL, 0);
	if (*j->p == 't') return word(j, "true");
	if (*j->p == 'f') return word(j, "false");
	if (*j->p == 'n') return word(j, "null");
	if (*j->p != '{' && *j->p != '[') return jnum(j, &v);
	open = *j->p++;
	ws(j);
	if (j->p < j->end && *j->p == (open == '{' ? '}' : ']')) { j->p++; return 1; }
	for (;;) {
		if (open == '{') {
			ws(j);
			if (!jstr(j, NULL, 0)) return 0;
			ws(j);
			if (j->p >= j->end || *j->p++ != ':') return 0;
		}
		if (!jskip(j, depth + 1)) return 0;
		ws(j);
		if (j->p >= j->end) return 0;
		if (*j->p == ',') { j->p++; continue; }
		if (*j->p++ != (open == '{' ? '}' : ']')) return 0;
		return 1;
	}
}

/*
 * {"code": "<what the copy button copies>", "used": <n>, "total": <n>, "shown": "<text>"}
 * gives {code, used, total, shown}; code, used and total are required (non-empty string,
 * non-negative integers), shown is optional, other keys are skipped. NULL for anything else.
 */
static int manifest(const unsigned char *body, size_t len, char f[4][512])
{
	Json j = { body, body + len };
	long long used = -1, total = -1;
	char key[32];
	f[0][0] = f[3][0] = 0;
	ws(&j);
	if (j.p >= j.end || *j.p++ != '{') return 0;
	ws(&j);
	if (j.p < j.end && *j.p == '}') return 0;
	for (;;) {
		ws(&j);
		Json at = j;
		if (!jstr(&j, key, sizeof key)) {
			/* Perhaps a key too long to be one of ours. */
			j = at;
			if (!jstr(&j, NULL, 0)) return 0;
			key[0] = 0;
		}
		ws(&j);
		if (j.p >= j.end || *j.p++ != ':') return 0;
		ws(&j);
		if (strcmp(key, "code") == 0 || strcmp(key, "shown") == 0) {
			if (!jstr(&j, f[key[0] == 'c' ? 0 : 3], 512)) return 0;
		} else if (strcmp(key, "used") == 0 || strcmp(key, "total") == 0) {
			long long v;
			if (!jnum(&j, &v) || v < 0) return 0;
			*(key[0] == 'u' ? &used : &total) = v;
		} else if (!jskip(&j, 1)) return 0;
		ws(&j);
		if (j.p >= j.end) return 0;
		if (*j.p == ',') { j.p++; continue; }
		if (*j.p++ != '}') return 0;
		break;
	}
	ws(&j);
	if (j.p != j.end || f[0][0] == 0 || used < 0 || total < 0) return 0;
	snprintf(f[1], 512, "%lld", used);
	snprintf(f[2], 512, "%lld", total);
	return 1;
}

/* ---- the natives ---- */

JNIEXPORT void JNICALL Java_com_elvinex_d2r_LoadPageView_nativeBegin(JNIEnv *env, jclass c,
	jintArray order, jintArray qual)
{
	int n = order == NULL ? 0 : MIN(MAXSTAGES, (*env)->GetArrayLength(env, order));
	int nq = qual == NULL ? 0 : (*env)->GetArrayLength(env, qual);
	jint o[MAXSTAGES] = { 0 }, q[MAXSTAGES] = { 0 };
	double sum = 0;
	if (n > 0) (*env)->GetIntArrayRegion(env, order, 0, n, o);
	if (nq > 0) (*env)->GetIntArrayRegion(env, qual, 0, MIN(n, nq), q);
	pthread_mutex_lock(&mu);
	st.note[0] = st.failure[0] = st.pkind[0] = st.ptitle[0] = st.pmsg[0] = 0;
	st.mode = RUNNING;
	st.count = n;
	st.stage = 0;
	st.p = 0;
	st.n = st.d = st.in = st.out = 0;
	for (int i = 0; i < n; i++) {
		st.order[i] = o[i];
		st.weight[i] = i < nq && q[i] > 0 ? q[i] : 0;
		sum += st.weight[i];
	}
	/* No weights (or none above 0): every stage weighs the same. */
	for (int i = 0; sum == 0 && i < n; i++) st.weight[i] = 1;
	pthread_mutex_unlock(&mu);
	say("nativeBegin(stages=%d, weights=%s)", n, nq > 0 ? "given" : "equal");
}

JNIEXPORT void JNICALL Java_com_elvinex_d2r_LoadPageView_nativeSet(JNIEnv *env, jclass c,
	jint i, jdouble p, jlong n, jlong d, jlong incheck, jlong outcheck)
{
	pthread_mutex_lock(&mu);
	st.stage = st.count == 0 ? 0 : MIN(st.count - 1, MAX(0, i));
	st.p = MIN(1.0, MAX(0.0, p));
	st.n = n; st.d = d; st.in = incheck; st.out = outcheck;
	if (st.mode == IDLE || st.mode == PROMPT) st.mode = RUNNING;
	pthread_mutex_unlock(&mu);
	say("nativeSet(stage=%d, p=%.2f, n=%lld, d=%lld, in=%lld, out=%lld)", (int)i, p,
		(long long)n, (long long)d, (long long)incheck, (long long)outcheck);
}

JNIEXPORT void JNICALL Java_com_elvinex_d2r_LoadPageView_nativeNote(JNIEnv *env, jclass c, jstring m)
{
	pthread_mutex_lock(&mu);
	jget(env, m, st.note, sizeof st.note);
	if (st.note[0]) copy(st.last, sizeof st.last, st.note);
	say("nativeNote(%s)", st.note);
	pthread_mutex_unlock(&mu);
}

JNIEXPORT void JNICALL Java_com_elvinex_d2r_LoadPageView_nativePrompt(JNIEnv *env, jclass c,
	jstring kind, jstring title, jstring msg)
{
	pthread_mutex_lock(&mu);
	jget(env, kind, st.pkind, sizeof st.pkind);
	jget(env, title, st.ptitle, sizeof st.ptitle);
	jget(env, msg, st.pmsg, sizeof st.pmsg);
	st.mode = PROMPT;
	say("nativePrompt(kind=%s, title=%s, msg=%s)", st.pkind, st.ptitle, st.pmsg);
	pthread_mutex_unlock(&mu);
}

JNIEXPORT jstring JNICALL Java_com_elvinex_d2r_LoadPageView_nativeUi(JNIEnv *env, jclass c, jstring key)
{
	char k[64];
	jget(env, key, k, sizeof k);
	return (*env)->NewStringUTF(env, resolve(k));
}

JNIEXPORT void JNICALL Java_com_elvinex_d2r_LoadPageView_nativeFail(JNIEnv *env, jclass c, jstring origin)
{
	pthread_mutex_lock(&mu);
	jget(env, origin, st.failure, sizeof st.failure);
	copy(st.last, sizeof st.last, st.failure);
	st.mode = FAILED;
	say("nativeFail(%s)", st.failure);
	pthread_mutex_unlock(&mu);
}

JNIEXPORT jobjectArray JNICALL Java_com_elvinex_d2r_LoadPageView_nativeText(JNIEnv *env, jclass c)
{
	static char s[NTEXT][TEXTCAP];
	pthread_mutex_lock(&mu);
	texts(s);
	jobjectArray a = strings(env, s);
	pthread_mutex_unlock(&mu);
	return a;
}

JNIEXPORT jdoubleArray JNICALL Java_com_elvinex_d2r_LoadPageView_nativeLayout(JNIEnv *env, jclass c,
	jfloat vw, jfloat vh, jfloat il, jfloat it, jfloat ir, jfloat ib)
{
	double l[NSLOTS];
	pthread_mutex_lock(&mu);
	layout(l, vw, vh, il, it, ir, ib);
	pthread_mutex_unlock(&mu);
	return slots(env, l);
}

JNIEXPORT jobjectArray JNICALL Java_com_elvinex_d2r_LoadPageView_nativeFrame(JNIEnv *env, jclass c,
	jfloat vw, jfloat vh, jfloat il, jfloat it, jfloat ir, jfloat ib)
{
	static char s[NTEXT][TEXTCAP];
	double l[NSLOTS];
	jobjectArray frame = (*env)->NewObjectArray(env, 2,
		(*env)->FindClass(env, "java/lang/Object"), NULL);
	if (frame == NULL) return NULL;
	/* Layout and strings from the same state. */
	pthread_mutex_lock(&mu);
	layout(l, vw, vh, il, it, ir, ib);
	texts(s);
	jobjectArray a = strings(env, s);
	pthread_mutex_unlock(&mu);
	(*env)->SetObjectArrayElement(env, frame, 0, slots(env, l));
	(*env)->SetObjectArrayElement(env, frame, 1, a);
	return frame;
}

JNIEXPORT jstring JNICALL Java_com_elvinex_d2r_LoadPageView_nativeBgName(JNIEnv *env, jclass c,
	jfloat vw, jfloat vh)
{
	return (*env)->NewStringUTF(env, BG_NAME);
}

/* Music while the page runs (stages begun or a prompt shown, not finished or failed) and is not muted. */
JNIEXPORT jboolean JNICALL Java_com_elvinex_d2r_LoadPageView_nativeMusicWanted(JNIEnv *env, jclass c)
{
	pthread_mutex_lock(&mu);
	int w = (st.mode == RUNNING || st.mode == PROMPT) && !st.muted;
	pthread_mutex_unlock(&mu);
	return w ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jstring JNICALL Java_com_elvinex_d2r_LoadPageView_nativeMusicName(JNIEnv *env, jclass c)
{
	return (*env)->NewStringUTF(env, MUSIC_NAME);
}

/* Light text on the dark background; on failure the title turns a light red. */
JNIEXPORT jint JNICALL Java_com_elvinex_d2r_LoadPageView_nativeColor(JNIEnv *env, jclass c, jint idx)
{
	static const jint colors[] = {
		0xF2E3BF, /* title */
		0xE8E2D8, /* body */
		0xB9B1A5, /* sub line */
		0xFFD27A, /* percent */
		0xE0782E, /* bar fill */
		0x2B231D, /* bar track */
		0x8C7452, /* edges */
	};
	int failed;
	pthread_mutex_lock(&mu);
	failed = st.mode == FAILED;
	pthread_mutex_unlock(&mu);
	if (idx == 0 && failed) return 0xFF9C8C;
	return idx >= 0 && idx < 7 ? colors[idx] : colors[1];
}

JNIEXPORT jstring JNICALL Java_com_elvinex_d2r_LoadPageView_nativeLogoName(JNIEnv *env, jclass c)
{
	return (*env)->NewStringUTF(env, LOGO_NAME);
}

JNIEXPORT jboolean JNICALL Java_com_elvinex_d2r_LoadPageView_nativeToggleMuted(JNIEnv *env, jclass c)
{
	pthread_mutex_lock(&mu);
	int m = st.muted = !st.muted;
	pthread_mutex_unlock(&mu);
	say("nativeToggleMuted() -> %d", m);
	return m ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_elvinex_d2r_LoadPageView_nativeSetWordmark(JNIEnv *env, jclass c, jboolean ascii)
{
	pthread_mutex_lock(&mu);
	st.ascii = ascii != 0;
	pthread_mutex_unlock(&mu);
	say("nativeSetWordmark(ascii=%d)", ascii != 0);
}

JNIEXPORT void JNICALL Java_com_elvinex_d2r_LoadPageView_nativeLang(JNIEnv *env, jclass c, jstring tag)
{
	pthread_mutex_lock(&mu);
	jget(env, tag, st.lang, sizeof st.lang);
	say("nativeLang(%s)", st.lang);
	pthread_mutex_unlock(&mu);
}

JNIEXPORT void JNICALL Java_com_elvinex_d2r_LoadPageView_nativeFinish(JNIEnv *env, jclass c)
{
	pthread_mutex_lock(&mu);
	st.mode = DONE;
	copy(st.last, sizeof st.last, "完成");
	pthread_mutex_unlock(&mu);
	say("nativeFinish()");
}

JNIEXPORT jint JNICALL Java_com_elvinex_d2r_LoadPageView_nativeState(JNIEnv *env, jclass c)
{
	pthread_mutex_lock(&mu);
	int s = st.mode == PROMPT ? IDLE : st.mode;
	pthread_mutex_unlock(&mu);
	return s;
}

JNIEXPORT jint JNICALL Java_com_elvinex_d2r_LoadPageView_nativePercent(JNIEnv *env, jclass c)
{
	pthread_mutex_lock(&mu);
	int pc = st.mode == RUNNING || st.mode == DONE ? percent() : 0;
	pthread_mutex_unlock(&mu);
	return pc;
}

JNIEXPORT jstring JNICALL Java_com_elvinex_d2r_LoadPageView_nativeLastLine(JNIEnv *env, jclass c)
{
	pthread_mutex_lock(&mu);
	jstring s = (*env)->NewStringUTF(env, st.last);
	pthread_mutex_unlock(&mu);
	return s;
}

JNIEXPORT void JNICALL Java_com_elvinex_d2r_LoadPageView_nativeCommunity(JNIEnv *env, jclass c,
	jstring code, jstring on, jstring persons, jstring lines)
{
	char k[sizeof st.code];
	pthread_mutex_lock(&mu);
	jget(env, code, k, sizeof k);
	/* Another value to copy starts with nothing copied. */
	if (strcmp(k, st.code) != 0) st.copied = 0;
	copy(st.code, sizeof st.code, k);
	jget(env, on, st.on, sizeof st.on);
	jget(env, persons, st.persons, sizeof st.persons);
	jget(env, lines, st.lines, sizeof st.lines);
	say("nativeCommunity(code=%s, on=%s, persons=%s, lines=%s)", st.code, st.on, st.persons, st.lines);
	pthread_mutex_unlock(&mu);
}

JNIEXPORT void JNICALL Java_com_elvinex_d2r_LoadPageView_nativeCopied(JNIEnv *env, jclass c,
	jboolean ok, jboolean pad)
{
	pthread_mutex_lock(&mu);
	st.copied = ok ? 1 : -1;
	pthread_mutex_unlock(&mu);
	say("nativeCopied(ok=%d, pad=%d)", ok != 0, pad != 0);
}

JNIEXPORT jobjectArray JNICALL Java_com_elvinex_d2r_LoadPageView_nativeManifest(JNIEnv *env, jclass c,
	jbyteArray blob)
{
	static char f[4][512];
	jbyte *b;
	jobjectArray a = NULL;
	int len, ok;
	if (blob == NULL) return NULL;
	len = (*env)->GetArrayLength(env, blob);
	b = (*env)->GetByteArrayElements(env, blob, NULL);
	if (b == NULL) return NULL;
	pthread_mutex_lock(&mu);
	ok = manifest((const unsigned char *)b, len, f);
	if (ok) {
		a = (*env)->NewObjectArray(env, 4, (*env)->FindClass(env, "java/lang/String"), NULL);
		for (int i = 0; a != NULL && i < 4; i++)
			(*env)->SetObjectArrayElement(env, a, i, (*env)->NewStringUTF(env, f[i]));
	}
	pthread_mutex_unlock(&mu);
	(*env)->ReleaseByteArrayElements(env, blob, b, JNI_ABORT);
	say("nativeManifest(%d bytes) -> %s", len, ok ? "fields" : "rejected");
	return a;
}

JNIEXPORT void JNICALL Java_com_elvinex_d2r_LoadPageView_nativeSetMuted(JNIEnv *env, jclass c, jboolean on)
{
	pthread_mutex_lock(&mu);
	st.muted = on != 0;
	pthread_mutex_unlock(&mu);
	say("nativeSetMuted(%d)", on != 0);
}

JNIEXPORT jstring JNICALL Java_com_elvinex_d2r_LoadPageView_nativeCopyValue(JNIEnv *env, jclass c)
{
	pthread_mutex_lock(&mu);
	jstring s = (*env)->NewStringUTF(env, st.code);
	pthread_mutex_unlock(&mu);
	return s;
}

JNIEXPORT void JNICALL Java_com_elvinex_d2r_LoadPageView_nativePad(JNIEnv *env, jclass c, jboolean on)
{
	pthread_mutex_lock(&mu);
	st.pad = on != 0;
	pthread_mutex_unlock(&mu);
	say("nativePad(%d)", on != 0);
}

JNIEXPORT jboolean JNICALL Java_com_elvinex_d2r_LoadPageView_nativePadMode(JNIEnv *env, jclass c)
{
	pthread_mutex_lock(&mu);
	int p = st.pad;
	pthread_mutex_unlock(&mu);
	return p ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_elvinex_d2r_LoadPageView_nativeMuted(JNIEnv *env, jclass c)
{
	pthread_mutex_lock(&mu);
	int m = st.muted;
	pthread_mutex_unlock(&mu);
	return m ? JNI_TRUE : JNI_FALSE;
}
