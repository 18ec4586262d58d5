/*
 * A full-screen loading view that paints each frame from a layout array and a string array fetched
 * from the native "dmload" library. The view itself reads the background, the wordmark image and
 * the looping music from APK assets. A self-reposting tick runs every 100 ms while attached and
 * visible; it fades the music and invalidates, so onDraw re-fetches layout and text each time.
 * onDraw stores that layout in lastL and footer() stores the copy icon's hit box, and the touch
 * and gamepad handlers test against both, so taps only act after a frame has been drawn. Static
 * methods forward straight to native for callers without a view instance.
 */
package com.elvinex.d2r;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

/**
 * 加载页：素材从 APK 的 assets 里读，版式和文字每帧由 native 层给出，这里只负责画。
 */
public final class LoadPageView extends View {
    /** 状态：0 闲置 / 1 更新中 / 2 已完毕 / 3 出错 */
    public static final int IDLE = 0, RUNNING = 1, DONE = 2, FAILED = 3;
    public static final int PACKS = 5, OVERLAY = 4;
    public static final int PATCH = 2;
    public static final int DOWNLOAD = 0, ASSETS = 3, SHADERS = 6, INSTALL = 7;
    public static final int IMPORT  = 1;
    public static final int VERIFY  = 8;
    public static final int PREPARE = 9;

    /**
     * Offsets into the layout array; a rectangle takes four slots (x, y, width, height) read by
     * r(), while a name ending in PT is a single point-size slot.
     */
    private static final int L_TITLE = 19, L_TITLEPT = 39, L_FILL = 15;

    /**
     * Static wrappers forward to native so other code can report progress without holding this
     * view.
     */
    public static void begin(int[] order, int[] qual) { nativeBegin(order, qual); }
    public static void set(int i, double p, long n, long d, long incheck, long outcheck) { nativeSet(i, p, n, d, incheck, outcheck); }
    public static void note(String m) { nativeNote(m); }
    public static void prompt(String kind, String title, String msg) { nativePrompt(kind, title, msg); }
    public static String ui(String key) { return nativeUi(key); }
    /** 覆盖主标题（文字数组的 [0]）；传 null 恢复默认。 */
    public static void title(String t) { titleOverride = t; }
    /**
     * Runs on a tap that misses both the mute button and the copy icon.
     */
    public void setOnTap(Runnable r) { onTap = r; }
    public static void fail(String origin) { nativeFail(origin); }

    public static void finish() { nativeFinish(); }
    public static int state() { return nativeState(); }
    public static int percent() { return nativePercent(); }
    public static String lastLine() { return nativeLastLine(); }
    public static String[] manifest(byte[] blob) { return nativeManifest(blob); }

    /**
     * Volatile because title() is static and may be called off the UI thread, while onDraw reads
     * the value on the UI thread.
     */
    private static volatile String titleOverride;
    private Runnable onTap;

    public static void community(String code, String on, String persons, String lines) {
        nativeCommunity(code, on, persons, lines);
    }

    /**
     * Pixels per dp; layout from native is in dp and onDraw scales the canvas by this.
     */
    private final float density;
    /**
     * Shared by all drawing helpers; each helper resets shader, shadow, style and cap after
     * changing them so later draws are not affected.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * Shared text paint; its alpha comes from lineAlpha inside text().
     */
    private final TextPaint text = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final Typeface serif = Typeface.create(Typeface.SERIF, Typeface.BOLD);
    private final Typeface sans = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL);

    private Bitmap bg, logo;
    private String bgName;         // 当前底图文件名（变了才重加载）
    /**
     * Stops loadLogo from retrying every frame after a failed open; cleared on detach.
     */
    private boolean logoTried;
    private final Rect src = new Rect();
    private final RectF dst = new RectF();

    private MediaPlayer music;
    private boolean musicOn;
    private float vol;
    /**
     * Kept from the previous background when a new one fails to decode.
     */
    private int baseColor = 0xFF050403; // 底色：底图四角的平均色
    /**
     * Indices passed to nativeColor; the result is made opaque with rgb().
     */
    private static final int C_TITLE = 0, C_BODY = 1, C_SUB = 2, C_PCT = 3, C_FILL = 4,
            C_TRACK = 5, C_EDGE = 6;
    /**
     * L_MUTE is a rectangle at slots 50 to 53, and its width slot being positive means the button
     * is shown.
     */
    private static final int L_BODY = 27, L_SUB = 31, L_BAR = 11, L_RADIUS = 43,
            L_MUTE = 50, L_BODYPT = 40, L_SUBPT = 41, L_BRAND = 35, L_BRANDPT = 42,
            L_LOGOW = 48, L_LOGOH = 49, L_PCT = 23;
    /**
     * A positive L_COMM slot means the corner block is present this frame; L_COMMALPHA is a 0 to
     * 255 alpha; a positive L_SHOWBAR draws the progress bar.
     */
    private static final int L_COMM = 54, L_COMM1 = 55, L_COMM2 = 59,
            L_COMMPT = 67, L_COMMALPHA = 68, L_SHOWBAR = 69;
    private static final int L_COPY = 63;
    /**
     * L_BGW and L_BGH are the frame size that the source rectangle at L_BGSRC is expressed in;
     * L_BGDST and L_LOGO are destination rectangles.
     */
    private static final int L_LAND = 0, L_BGW = 1, L_BGH = 2, L_BGSRC = 3, L_BGDST = 7, L_LOGO = 44;
    private float insetL, insetT, insetR, insetB;  // dp
    /**
     * Layout of the most recently drawn frame, read by onTouchEvent and padKey; null until the
     * first draw.
     */
    private double[] lastL;
    /**
     * Peak music volume that the fade-in reaches.
     */
    private float musicVol = 0.55f;
    private final SharedPreferences prefs;
    /**
     * Uptime in ms when the corner block first appeared; 0 means it is not showing, which restarts
     * the fade next time.
     */
    private long footerSince;
    /**
     * Drives music fading and redraws at 100 ms intervals; it stops itself once detached, and
     * visibility changes remove and repost it.
     */
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            if (!isAttachedToWindow()) return;
            musicTick();
            invalidate();
            postDelayed(this, 100);
        }
    };

    static { System.loadLibrary("dmload"); }
    static native void nativeBegin(int[] order, int[] qual);
    static native void nativeSet(int i, double p, long n, long d, long incheck, long outcheck);
    static native void nativeNote(String m);
    static native void nativePrompt(String kind, String title, String msg);
    static native String nativeUi(String key);
    static native void nativeFail(String origin);
    static native String[] nativeText();
    static native double[] nativeLayout(float vw, float vh, float il, float it, float ir, float ib);
    /**
     * Returns a two-element array: the layout doubles at index 0 and the display strings at index
     * 1.
     */
    static native Object[] nativeFrame(float vw, float vh, float il, float it, float ir, float ib);
    static native String nativeBgName(float vw, float vh);
    static native boolean nativeMusicWanted();
    static native String nativeMusicName();
    static native int nativeColor(int idx);
    static native String nativeLogoName();
    static native boolean nativeToggleMuted();
    static native void nativeSetWordmark(boolean ascii);
    /** 应用语言标签（如 zh-CN）。 */
    static native void nativeLang(String tag);
    static native void nativeFinish();
    static native int nativeState();
    static native int nativePercent();
    static native String nativeLastLine();
    static native void nativeCommunity(String code, String on, String persons, String lines);

    static native void nativeCopied(boolean ok, boolean pad);
    static native String[] nativeManifest(byte[] blob);
    static native void nativeSetMuted(boolean on);

    static native String nativeCopyValue();
    static native void nativePad(boolean on);
    static native boolean nativePadMode();
    static native boolean nativeMuted();

    public LoadPageView(Context ctx) {
        super(ctx);
        density = ctx.getResources().getDisplayMetrics().density;
        // The language tag reaches native before any text is requested.
        nativeLang(Locale.getDefault().toLanguageTag());
        nativeSetWordmark(false);
        // Only display-cutout insets are used, converted to dp and handed to native each frame;
        // the insets are returned unconsumed.
        setOnApplyWindowInsetsListener((v, ins) -> {
            android.graphics.Insets k = ins.getInsets(
                    android.view.WindowInsets.Type.displayCutout());
            insetL = k.left / density; insetT = k.top / density;
            insetR = k.right / density; insetB = k.bottom / density;
            invalidate();
            return ins;
        });
        setKeepScreenOn(true); // 加载期间保持亮屏
        prefs = ctx.getSharedPreferences("dm_loadpage", Context.MODE_PRIVATE);
        // Restores the saved mute choice into native before muteLabel reads it.
        nativeSetMuted(prefs.getBoolean("muted", false));
        muteLabel();
        setClickable(true);
        setDefaultFocusHighlightEnabled(false);
    }

    /**
     * Sets the accessibility label from a native UI string chosen by the current mute state.
     */
    private void muteLabel() {
        setContentDescription(nativeUi(nativeMuted() ? "dmLoadMusicOn" : "dmLoadMusicOff"));
    }

    @Override public boolean onTouchEvent(MotionEvent e) {
        // 一碰屏就退出手柄模式
        if (e.getActionMasked() == MotionEvent.ACTION_DOWN && nativePadMode()) {
            nativePad(false); invalidate();
        }
        // Only the finger-up event acts, and only once a frame has supplied a layout.
        if (e.getActionMasked() == MotionEvent.ACTION_UP && lastL != null) {
            float dpX = e.getX() / density, dpY = e.getY() / density;
            // For example, with the button at x 300 and width 40, taps from 288 to 352 dp count
            // horizontally.
            double muteW = lastL[L_MUTE + 2];
            // Tap hit-test uses the layout from the last drawn frame, widened by 12 dp on every
            // side. When the button's width is 0 or less it takes no taps.
            if (muteW > 0.0 && dpX >= lastL[L_MUTE] - 12 && dpX <= lastL[L_MUTE] + muteW + 12
                    && dpY >= lastL[L_MUTE + 1] - 12 && dpY <= lastL[L_MUTE + 1] + lastL[L_MUTE + 3] + 12) {
                // Native flips the state and returns the new value, which is persisted so the next
                // view starts the same way.
                boolean muted = nativeToggleMuted();
                prefs.edit().putBoolean("muted", muted).apply();
                muteLabel();
                // Applies the new state at once so the fade starts without waiting for the next
                // tick.
                musicTick();
                invalidate();
                performClick();
                return true;
            }
            // 点中角落块的复制按钮：复制
            if (lastL[L_COMM] > 0.0 && copyHit.contains(dpX, dpY)) {
                copy(false);
                performClick();
                return true;
            }
            if (onTap != null) { onTap.run(); performClick(); }
        }
        // Always consumes, so the view keeps receiving the rest of each gesture.
        return true;
    }

    /** 手柄按键：切到手柄模式，A 键复制角落块的值。返回是否已消费。 */
    public boolean padKey(android.view.KeyEvent e) {
        // Returns false for events that are not from a gamepad so the caller can handle them.
        if (!InputSource.isPad(e.getSource(), android.view.KeyEvent.isGamepadButton(e.getKeyCode()))) return false;
        if (!nativePadMode()) { nativePad(true); invalidate(); }
        // A 键 → 复制（本帧有角落块才消费）
        if (e.getKeyCode() == android.view.KeyEvent.KEYCODE_BUTTON_A && lastL != null && lastL[L_COMM] > 0.0) {
            // Copies on release only, but both press and release are consumed so neither reaches
            // other handlers.
            if (e.getAction() == android.view.KeyEvent.ACTION_UP) copy(true);
            return true;
        }
        return false;
    }

    /**
     * Takes the value from native; an empty value, a missing clipboard service or a clipboard
     * exception all report failure. The outcome and whether a gamepad triggered it go to native in
     * every case.
     */
    private void copy(boolean pad) {
        String v = nativeCopyValue();
        boolean done = false;
        if (!v.isEmpty()) {
            try {
                android.content.ClipboardManager cb =
                        getContext().getSystemService(android.content.ClipboardManager.class);
                if (cb != null) {
                    cb.setPrimaryClip(android.content.ClipData.newPlainText("D2R Mobile Plus", v));
                    done = true;
                }
            } catch (RuntimeException err) {
                android.util.Log.w("dm", "加载页：剪贴板写不进去：" + err);
            }
        }
        nativeCopied(done, pad);
        invalidate();
    }

    @Override public boolean performClick() { return super.performClick(); }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Starts the tick chain; it also restarts after visibility returns.
        post(tick);
    }

    @Override protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // Removing before any repost keeps at most one tick chain running.
        removeCallbacks(tick);
        if (visibility != VISIBLE) {
            // 不可见时立刻静音并暂停音乐
            vol = 0f;
            if (music != null && musicOn) {
                musicOn = false;
                try { music.pause(); } catch (RuntimeException ignored) {}
            }
        } else if (isAttachedToWindow()) {
            post(tick);
        }
    }

    /**
     * Clearing bgName along with the bitmap forces loadBg to decode again after the next attach.
     */
    @Override protected void onDetachedFromWindow() {
        removeCallbacks(tick);
        musicStop();
        if (bg != null) { bg.recycle(); bg = null; bgName = null; }
        if (logo != null) { logo.recycle(); logo = null; }
        logoTried = false;           // 下次 attach 重新读一遍
        super.onDetachedFromWindow();
    }

    /**
     * One attempt per attach; on failure logo stays null and onDraw draws the text wordmark
     * instead.
     */
    private void loadLogo() {
        if (logoTried) return;
        logoTried = true;
        try (InputStream is = getContext().getAssets().open(nativeLogoName())) {
            logo = BitmapFactory.decodeStream(is);
        } catch (IOException e) {
            android.util.Log.e("dm", "加载页：字标图读不到，退回文字字标：" + e);
        }
    }

    /**
     * Native picks the file name from the view size; decoding happens only when the name changes.
     * bgName is set before opening, so a missing file is not retried each frame.
     */
    private void loadBg(float vw, float vh) {
        String want = nativeBgName(vw, vh);
        if (want.equals(bgName)) return;
        if (bg != null) bg.recycle();
        bg = null; bgName = want;
        try (InputStream is = getContext().getAssets().open(want)) {
            bg = BitmapFactory.decodeStream(is);
        } catch (IOException e) {
            android.util.Log.e("dm", "加载页：背景图 " + want + " 读不到（APK 的 assets 里没有？）：" + e);
        }
        // 底色取底图四角的平均色
        if (bg != null) {
            // Samples two pixels in from each corner, which needs a bitmap at least 3 pixels on
            // each side.
            int[] c = {bg.getPixel(2, 2), bg.getPixel(bg.getWidth() - 3, 2),
                       bg.getPixel(2, bg.getHeight() - 3), bg.getPixel(bg.getWidth() - 3, bg.getHeight() - 3)};
            int rr = 0, gg = 0, bb = 0;
            // Integer average per channel, for example red values 40, 60, 20 and 80 sum to 200 and
            // give 50.
            for (int x : c) { rr += (x >> 16) & 0xFF; gg += (x >> 8) & 0xFF; bb += x & 0xFF; }
            baseColor = 0xFF000000 | ((rr / 4) << 16) | ((gg / 4) << 8) | (bb / 4);
        }
    }

    /**
     * Turns x, y, width, height at offset o into left, top, right, bottom in the reused RectF; for
     * example 10, 20, 100, 30 gives (10, 20, 110, 50).
     */
    private static RectF r(double[] l, int o, RectF out) {
        out.set((float) l[o], (float) l[o + 1], (float) (l[o] + l[o + 2]), (float) (l[o + 1] + l[o + 3]));
        return out;
    }

    @Override protected void onDraw(Canvas cv) {
        // View size in dp; after the scale below, all drawing uses dp.
        float vw = getWidth() / density, vh = getHeight() / density;
        // Zero-size views skip the native call entirely.
        if (vw <= 0 || vh <= 0) return;
        cv.save();
        cv.scale(density, density);
        // 一次 JNI 调用同时拿到版式和文字
        Object[] frame = nativeFrame(vw, vh, insetL, insetT, insetR, insetB);
        double[] l = (double[]) frame[0];
        String[] s = (String[]) frame[1];
        lastL = l;

        // Loaded before drawColor so the fill uses the current background's corner colour.
        loadBg(vw, vh);
        cv.drawColor(baseColor);
        if (bg != null) {
            // 版式给的是帧坐标，按底图实际像素尺寸换算出源区域
            double sx = bg.getWidth() / l[L_BGW], sy = bg.getHeight() / l[L_BGH];
            src.set((int) Math.round(l[L_BGSRC] * sx), (int) Math.round(l[L_BGSRC + 1] * sy),
                    (int) Math.round((l[L_BGSRC] + l[L_BGSRC + 2]) * sx),
                    (int) Math.round((l[L_BGSRC + 1] + l[L_BGSRC + 3]) * sy));
            cv.drawBitmap(bg, src, r(l, L_BGDST, dst), paint);
        }

        // Fresh rectangles each frame, so later calls to r() cannot overwrite them.
        RectF tb = r(l, L_TITLE, new RectF());
        RectF pb = r(l, L_PCT, new RectF());
        RectF bb = r(l, L_BODY, new RectF());
        RectF sb = r(l, L_SUB, new RectF());
        RectF brand = r(l, L_BRAND, new RectF());
        RectF track = r(l, L_BAR, new RectF());
        RectF fill = r(l, L_FILL, new RectF());

        // A darkening gradient starts 48 dp above the title and runs to the bottom, from
        // transparent to semi-opaque black.
        float mid = tb.top - 48;
        paint.setShader(new LinearGradient(0, mid, 0, vh, 0x00000000, 0x9E000000, Shader.TileMode.CLAMP));
        cv.drawRect(0, mid, vw, vh, paint);
        paint.setShader(null);

        float rad = (float) l[L_RADIUS];
        if (l[L_SHOWBAR] > 0) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(rgb(nativeColor(C_TRACK))); paint.setAlpha(230);
            cv.drawRoundRect(track, rad, rad, paint);
            paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(1f);
            paint.setColor(rgb(nativeColor(C_EDGE)));
            // The edge stroke sits half a dp outside the track so the 1 dp line straddles its
            // boundary.
            cv.drawRoundRect(new RectF(track.left - 0.5f, track.top - 0.5f,
                    track.right + 0.5f, track.bottom + 0.5f), rad + 0.5f, rad + 0.5f, paint);
            paint.setStyle(Paint.Style.FILL);
            // The fill is skipped below 1 dp wide; the highlight line needs more than 4 dp because
            // it is inset 2 dp on each side.
            if (fill.width() > 1f) {
                paint.setColor(rgb(nativeColor(C_FILL)));
                paint.setShadowLayer(6, 0, 0, 0x99FF7319);
                cv.drawRoundRect(fill, rad, rad, paint);
                paint.clearShadowLayer();
                paint.setColor(0x8CFFC773);
                if (fill.width() > 4) cv.drawRect(fill.left + 2, fill.top + 1, fill.right - 2, fill.top + 2, paint);
            }
        }

        // 静音按钮：与角落块同一透明度
        if (l[L_MUTE + 2] > 0) {
            // The layer is widened 3 dp so the oval outline is not clipped, and is drawn at the
            // corner block's alpha.
            RectF mb = r(l, L_MUTE, new RectF());
            mb.inset(-3, -3);
            int sc = cv.saveLayerAlpha(mb, (int) l[L_COMMALPHA]);
            muteIcon(cv, r(l, L_MUTE, new RectF()), nativeMuted());
            cv.restoreToCount(sc);
        }

        // The logo is only read once the layout gives it a positive width.
        if (l[L_LOGO + 2] > 0) loadLogo();
        if (logo != null && l[L_LOGO + 2] > 0) {
            cv.drawBitmap(logo, null, r(l, L_LOGO, new RectF()), paint);
        } else {
            text(cv, s[4], brand, (float) l[L_BRANDPT], nativeColor(C_TITLE), false, serif);
        }
        String heroTitle = titleOverride != null ? titleOverride : s[0];
        text(cv, heroTitle, tb, (float) l[L_TITLEPT], nativeColor(C_TITLE), false, serif);
        // The percentage is right-aligned in its box and shares the title's point size.
        text(cv, s[1], pb, (float) l[L_TITLEPT], nativeColor(C_PCT), true, serif);
        text(cv, s[2], bb, (float) l[L_BODYPT], nativeColor(C_BODY), false, sans);
        text(cv, s[3], sb, (float) l[L_SUBPT], nativeColor(C_SUB), false, sans);
        // 角落块：首次出现时 0.4s 渐入
        if (l[L_COMM] > 0) {
            // For example, 200 ms after the block first appears fadeIn is 0.5, giving layer alpha
            // 127.
            long nowMs = android.os.SystemClock.uptimeMillis();
            if (footerSince == 0) footerSince = nowMs;
            float fadeIn = Math.min(1f, (nowMs - footerSince) / 400f);
            if (fadeIn < 1f) {
                int sc = cv.saveLayerAlpha(0, 0, vw, vh, (int) (fadeIn * 255));
                footer(cv, l, s);
                cv.restoreToCount(sc);
            } else footer(cv, l, s);
        } else footerSince = 0;
        // Balances the save before the scale.
        cv.restore();
    }

    /**
     * In dp; written by footer() each frame and read by onTouchEvent.
     */
    private final RectF copyHit = new RectF();
    /**
     * footer() sets this for its two lines and resets it to 255 so other text draws opaque.
     */
    private int lineAlpha = 255;  // text() 画字时用的透明度

    /** 角落块：两行小字，第一行后面跟复制图标和状态标签。 */
    private void footer(Canvas cv, double[] l, String[] s) {
        float pt = (float) l[L_COMMPT];
        int alpha = (int) l[L_COMMALPHA];
        RectF aboveR = r(l, L_COMM1, new RectF());
        // Shortens the first line by 1.6 point sizes to leave room for the icon; the max keeps
        // right no smaller than left. With pt 10 and a box from 20 to 220 the right edge becomes
        // 204.
        RectF ap = new RectF(aboveR.left, aboveR.top, Math.max(aboveR.left, aboveR.right - pt * 1.6f), aboveR.bottom);
        lineAlpha = alpha;
        text(cv, s[5], ap, pt, nativeColor(C_SUB), false, sans);
        text(cv, s[6], r(l, L_COMM2, new RectF()), pt, nativeColor(C_SUB), false, sans);
        lineAlpha = 255;
        // Re-ellipsizes with the same font and size as text() so the icon lands just after the
        // visible text, not the full string.
        text.setTypeface(sans); text.setTextSize(pt);
        CharSequence ell = TextUtils.ellipsize(s[5], text, ap.width(), TextUtils.TruncateAt.END);
        float lineWidth = text.measureText(ell, 0, ell.length());
        // 复制图标紧跟第一行文字，纵向居中
        float iconsz = pt + 4;
        float iconX = ap.left + lineWidth + pt * .6f, iconY = ap.centerY() - iconsz / 2;
        // 命中框以图标居中外扩，至少 48dp 见方
        float hit = Math.max(10f, (48 - iconsz) / 2), iconRight = iconX + iconsz, iconBottom = iconY + iconsz;
        copyHit.set(iconX - hit, iconY - hit, iconRight + hit, iconBottom + hit);
        boolean pad = nativePadMode();
        // State string "0" dims the icon and, outside gamepad mode, hides the label.
        boolean copied = "0".equals(s[8]);
        paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(1.3f);
        paint.setColor(rgb(nativeColor(pad ? C_TITLE : C_BODY))); paint.setAlpha(pad || !copied ? 255 : alpha);
        // 复制图标：两页叠放，后页在右上
        float u = iconsz / 16f;
        cv.drawRoundRect(new RectF(iconX + 5*u, iconY + u, iconX + 15*u, iconY + 11*u), 2*u, 2*u, paint);
        paint.setStyle(Paint.Style.FILL);
        // The front page is filled first with a fixed dark colour so the back page's outline
        // behind it is hidden.
        paint.setColor(0xFF0A0705); // 前页先填底色，遮住后页被挡住的线
        cv.drawRoundRect(new RectF(iconX + u, iconY + 5*u, iconX + 11*u, iconY + 15*u), 2*u, 2*u, paint);
        paint.setStyle(Paint.Style.STROKE); paint.setColor(rgb(nativeColor(pad ? C_TITLE : C_BODY)));
        paint.setAlpha(!pad && copied ? alpha : 255);
        cv.drawRoundRect(new RectF(iconX + u, iconY + 5*u, iconX + 11*u, iconY + 15*u), 2*u, 2*u, paint);
        if (pad) {
            // 手柄模式：图标外加一圈发光的焦点环
            paint.setStrokeWidth(1.2f);
            paint.setShadowLayer(4, 0, 0, 0x80C8A850);
            cv.drawCircle(iconX + iconsz / 2, iconY + iconsz / 2, iconsz * .85f, paint);
            paint.clearShadowLayer();
        }
        paint.setStyle(Paint.Style.FILL); paint.setAlpha(255);
        if (copied && !pad) return;    // 非手柄模式且状态为 "0" 时不画标签
        // The gap after the icon is wider in gamepad mode to fit the focus ring.
        float statX = iconX + iconsz + (pad ? iconsz * .6f : pt * .5f);
        float statY = aboveR.centerY();
        text.setShadowLayer(2, 0, 1, 0xD9000000);
        if (pad && copied) {
            // 手柄模式下在标签前画一个 A 键徽标
            float badgeRadius = pt / 2;
            // Draws the button badge, then centres the letter on it with the same baseline formula
            // as the label.
            paint.setColor(rgb(nativeColor(C_TITLE))); cv.drawCircle(statX + badgeRadius, statY, badgeRadius, paint);
            text.setColor(0xFF1A1008);
            text.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)); text.setTextSize(pt * .75f);
            text.clearShadowLayer();
            Paint.FontMetrics fm = text.getFontMetrics();
            cv.drawText("A", statX + badgeRadius - text.measureText("A") / 2, statY - (fm.ascent + fm.descent) / 2, text);
            text.setTypeface(sans); text.setTextSize(pt); text.setShadowLayer(2, 0, 1, 0xD9000000);
            // Moves the label past the badge.
            statX += iconsz;
        }
        // 标签颜色按状态："-1" 用 C_FILL，"0" 用 C_BODY，其余用 C_TITLE
        int labelColor = "-1".equals(s[8]) ? C_FILL : !copied ? C_TITLE : C_BODY;
        text.setColor(rgb(nativeColor(labelColor))); text.setAlpha(255);
        Paint.FontMetrics fm = text.getFontMetrics();
        // Baseline that centres the text's ascent-to-descent span on the first line's middle.
        float statBase = statY - (fm.ascent + fm.descent) / 2;
        cv.drawText(s[7], statX, statBase, text);
    }

    /** 静音按钮：圆底 + 喇叭，静音时画叉，否则画两道声波。 */
    private void muteIcon(Canvas cv, RectF r, boolean muted) {
        // Takes one flag for the state, so the same drawing serves both muted and unmuted.
        float cx = r.centerX(), cy = r.centerY();
        float s = r.width() / 40f;     // 按 40 单位宽的图标网格缩放
        // Left edge of the speaker, 9 grid units left of centre.
        float x = cx - 9*s;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0x73000000);
        cv.drawOval(r, paint);
        paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(1.2f);
        paint.setColor(rgb(nativeColor(C_EDGE)));
        // Inset by half the stroke width so the outline stays inside the filled oval.
        cv.drawOval(new RectF(r.left + 0.6f, r.top + 0.6f, r.right - 0.6f, r.bottom - 0.6f), paint);
        android.graphics.Path ic = new android.graphics.Path();  // 喇叭
        // Speaker shape: a 5-unit box widening to a 19-unit-high cone 11 units from the left edge.
        ic.moveTo(x, cy - 4*s); ic.lineTo(x + 5*s, cy - 4*s); ic.lineTo(x + 11*s, cy - 9.5f*s);
        ic.lineTo(x + 11*s, cy + 9.5f*s); ic.lineTo(x + 5*s, cy + 4*s); ic.lineTo(x, cy + 4*s); ic.close();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(rgb(nativeColor(C_TITLE)));
        cv.drawPath(ic, paint);
        paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(2f*s);
        paint.setStrokeCap(Paint.Cap.ROUND);
        if (muted) {       // 叉
            // With s of 1 the cross starts 15 units right of the speaker, is 7 units wide and 8.4
            // units tall.
            float sx = x + 15*s, xr = 7*s, xm = xr / 2 * 1.2f;
            cv.drawLine(sx, cy - xm, sx + xr, cy + xm, paint);
            cv.drawLine(sx + xr, cy - xm, sx, cy + xm, paint);
        } else {
            // 声波：以喇叭口为圆心的两道弧
            for (int i = 0; i < 2; i++) {
                // Radii of 5.5 and 10 units around the speaker mouth, each sweeping 48.7 degrees
                // either side of horizontal.
                float rr = (5.5f + i*4.5f)*s;
                cv.drawArc(new RectF(x + 11*s - rr, cy - rr, x + 11*s + rr, cy + rr),
                        -48.7f, 97.4f, false, paint);
            }
        }
        // Restores fill style and butt caps on the shared paint.
        paint.setStyle(Paint.Style.FILL); paint.setStrokeCap(Paint.Cap.BUTT);
    }

    /**
     * Draws one line in a box; null, empty text or a box of zero or negative width draws nothing.
     */
    private void text(Canvas cv, String s, RectF box, float sp, int color, boolean right, Typeface face) {
        if (s == null || s.isEmpty() || box.width() <= 0) return;
        // In the shadow colour the arithmetic binds before the shift, so lineAlpha 255 gives 0xD9
        // in the alpha byte.
        text.setTypeface(face); text.setTextSize(sp); text.setColor(rgb(color)); text.setAlpha(lineAlpha);
        // 阴影透明度随 lineAlpha 一起变
        text.setShadowLayer(2.5f, 0, 1, lineAlpha * 0xD9 / 255 << 24);
        // 超宽省略，纵向居中，right 时右对齐
        CharSequence e = TextUtils.ellipsize(s, text, box.width(), TextUtils.TruncateAt.END);
        float w = text.measureText(e, 0, e.length());
        Paint.FontMetrics fm = text.getFontMetrics();
        float h = fm.descent - fm.ascent;
        // For example, a box top of 100 and height 40 with ascent -30 and descent 8 gives h 38 and
        // a baseline at 131.
        cv.drawText(e, 0, e.length(), right ? box.right - w : box.left, box.top + (box.height() - h) / 2 - fm.ascent, text);
    }

    /**
     * Forces full alpha whatever alpha bits native returned.
     */
    private static int rgb(int argb) { return 0xFF000000 | argb; }

    /**
     * Returns the cached player or builds one; on failure it returns null, so musicTick tries
     * again on the next tick while music is wanted.
     */
    private MediaPlayer player() {
        if (music != null) return music;
        try (AssetFileDescriptor fd = getContext().getAssets().openFd(nativeMusicName())) {
            music = new MediaPlayer();
            music.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            music.setLooping(true);
            // Starts silent so the first ticks fade it in.
            vol = 0f; music.setVolume(0f, 0f);   // 从 0 渐起
            music.prepare();
        } catch (IOException | RuntimeException e) {
            android.util.Log.w("dm", "加载页：音乐打不开，不放：" + e);
            if (music != null) { music.release(); music = null; }
        }
        return music;
    }

    /**
     * Called each tick and right after a mute toggle; the step is one sixth of the peak, so a full
     * fade takes six ticks, about 600 ms.
     */
    private void musicTick() {
        boolean want = nativeMusicWanted();
        if (want && !musicOn) {
            MediaPlayer p = player();
            // Without a player there is nothing to fade.
            if (p == null) return;
            musicOn = true;
            try { p.start(); } catch (RuntimeException e) { android.util.Log.w("dm", "加载页：音乐放不了：" + e); }
        }
        if (music != null) {
            // 要音乐时渐强到 musicVol，不要时渐弱到 0
            float target = want ? musicVol : 0f, step = musicVol / 6f;
            // For example, with a peak of 0.55 each step adds or removes about 0.092, clamped to
            // the peak or to 0.
            vol = want ? Math.min(target, vol + step) : Math.max(0f, vol - step);
            try {
                music.setVolume(vol, vol);
                // 渐弱到 0 后暂停
                if (!want && musicOn && vol <= 0) {
                    // Pausing only after reaching zero lets the fade-out finish audibly.
                    musicOn = false;
                    music.pause();
                }
            } catch (RuntimeException ignored) {}
        }
    }

    /**
     * Fully releases the player; the next musicTick that wants music builds a new one through
     * player().
     */
    private void musicStop() {
        musicOn = false;
        if (music != null) {
            try { music.stop(); } catch (RuntimeException ignored) {}
            music.release(); music = null;
        }
    }
}
