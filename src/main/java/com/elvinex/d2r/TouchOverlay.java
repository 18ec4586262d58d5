/*
 * Draws touch controls and a HUD over the presented game picture, and feeds touches to native
 * code. While the view is attached, a Choreographer callback runs each vsync: it checks the native
 * present count, applies picture changes, probes the native layout and invalidates when the layout
 * or the HUD values differ from what was last drawn. onDraw fetches the layout again, keeps a copy
 * for that comparison, and paints in DIP relative to the picture rectangle, using art loaded from
 * the overlay directory and cached in memory. resizeNative pushes picture size, insets and cutouts
 * to native, and touches go to TouchDispatch, which is given nativeMap as its projection and
 * nativeEvent and DmActivity.nativeTouch as outputs. Polling and drawing do nothing until
 * setInputEnabled(true) loads the art.
 */
package com.elvinex.d2r;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlendMode;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.view.Choreographer;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

// Transparent touch-control overlay drawn above the game picture; layout and HUD values come from native.
public final class TouchOverlay extends View {
    /**
     * Glyph records follow the control block: slot s owns floats GLYPHS + 8*s through GLYPHS + 8*s
     * + 7, so skill slots 0 to 5 end at 166, just before HUD.
     */
    private static final int GLYPHS = 119;      // start of the eight-float per-slot glyph records
    private static final int HUD = 167;         // HUD-visible flag in the native layout
    /**
     * Every array handed to nativeLayout (layout, probe, drawn) has this length; the HUD reads
     * indices up to 184.
     */
    private static final int DRAW_FLOATS = 185; // size of the native layout buffer
    private static native boolean nativeViewport(float[] out); // presented game picture rectangle
    private static native void nativePicture(float pictureW, float pictureH, float offX, float offY);
    private static native void nativeCutouts(float[] rects, float gestureBottom); // DIP, relative to the picture
    private static native void nativeResize(float viewW, float viewH, float safeL, float safeR,
                                            float safeB, boolean tablet); // DIP
    private static native void nativeLayout(float[] out);  // fills `out` with the current layout
    private static native long nativePresentCount();        // number of presented game frames
    private static native int nativeFpsHud();               // FPS to show in the HUD, or 0
    private static native int nativeHudMask();              // bit0 controls, bit1 HUD panel, bit2 level line
    private static native boolean nativeMap(float[] sPtr);  // in x,y; out x,y and a mapped flag
    private static native void nativeEvent(int type, int id, float x, float y);

    /**
     * Shared text and HUD paint: caption changes its typeface, size, alignment and color, and
     * hudImage resets it to opaque white before each bitmap, so no caller can rely on its state
     * from an earlier call.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * drawnValid false makes the next poll invalidate even when the probe equals `drawn`; it is
     * cleared on attach, on an input toggle and on a picture change, and set again in onDraw.
     */
    private boolean inputEnabled, drawnValid;
    private boolean running;
    /**
     * Starting at 7 sets all three mask bits until the first poll reads the native mask.
     */
    private int fpsHud, hudMask = 7;
    private float safeLeft, safeRight, safeBottom;
    private int gestureBottomPx; // gesture navigation area at the bottom of the view, in pixels
    private final float[] layout = new float[DRAW_FLOATS];
    /**
     * `probe` is filled by each poll and compared with `drawn`, the copy onDraw made of the layout
     * it last painted; `layout` itself is written only in onDraw.
     */
    private final float[] probe = new float[DRAW_FLOATS], drawn = new float[DRAW_FLOATS];
    /**
     * lastPresent is the present count at the last requested redraw; seenPresent and seenPresentNs
     * hold the latest count and the vsync time it was first seen, which the poll uses to measure a
     * stall.
     */
    private long lastPresent = -1, seenPresent = -1, seenPresentNs;
    // Vsync poll: the layout is only fetched and compared when the game presented a new frame, or when no
    // frame has been presented for 200 ms.
    private final Choreographer.FrameCallback poll = new Choreographer.FrameCallback() {
        @Override public void doFrame(long nanos) {
            if (!running) return;
            long present = nativePresentCount();
            // The timestamp moves only when the count changes, so nanos - seenPresentNs is the
            // time since the game last presented.
            if (present != seenPresent) { seenPresent = present; seenPresentNs = nanos; }
            // Example: with present and lastPresent both at 500 and no new frame for 250 ms,
            // stalled is true and the layout is probed on every vsync until the count moves; a
            // count that advances needs no 200 ms wait.
            boolean stalled = present == lastPresent && nanos - seenPresentNs > 200_000_000L;
            // Nothing is probed while input is disabled or the view is not shown, but the callback
            // still reposts itself below.
            if (inputEnabled && isShown() && (present != lastPresent || stalled)) {
                // The picture change is applied before probing, so the layout native returns
                // already reflects the new geometry.
                if (viewportChanged()) {
                    resizeNative(); drawnValid = false;
                }
                nativeLayout(probe);
                int fps = nativeFpsHud(), mask = nativeHudMask();
                // lastPresent advances only here, so after a frame whose layout matches `drawn`,
                // present != lastPresent stays true and the next vsync probes again.
                if (!drawnValid || fps != fpsHud || mask != hudMask || !Arrays.equals(probe, drawn)) {
                    fpsHud = fps; hudMask = mask; lastPresent = present; invalidate(); // onDraw re-snapshots
                }
            }
            // Reposting each vsync keeps the poll alive until onDetachedFromWindow clears running.
            Choreographer.getInstance().postFrameCallback(this);
        }
    };
    // x, y, width, height of the presented picture, then its origin and full size.
    private final float[] vp = new float[8];
    private final float[] vpProbe = new float[8];     // scratch copy; promoted only after the touches accept it
    /**
     * True once native has reported a picture of at least 1 by 1 pixel; while false, drawing and
     * the view size helpers use the whole view.
     */
    private boolean vpValid;
    /**
     * Because mapP is a single shared array, map calls must not overlap.
     */
    private final float[] mapP = new float[5];      // reused map call: in x,y, out x,y, mapped flag
    /**
     * `images` is keyed by relative path and also records misses; `art` is keyed by art key plus
     * pixel size; `glyphs` holds icon crops and glow masks, and `glowOffsets` holds the mask
     * offsets under the same glow keys.
     */
    private final HashMap<String, Bitmap> images = new HashMap<>();
    private final HashMap<String, Bitmap> art = new HashMap<>();
    private final HashMap<String, Bitmap> glyphs = new HashMap<>();
    private final HashMap<String, int[]> glowOffsets = new HashMap<>();
    /**
     * Nine entries match the atlas range 0 to 8 that skill accepts.
     */
    private final Bitmap[] skillAtlases = new Bitmap[9];
    private final Bitmap[] silAtlases = new Bitmap[9];
    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
    private final ArrayList<Rect> cutRects = new ArrayList<>();
    private Bitmap mapArt, circleArt, socketArt;
    private JSONObject hudUi;
    private final float density = getResources().getDisplayMetrics().density;
    private final TouchDispatch touches = new TouchDispatch(density, new TouchDispatch.Out() {
        @Override public void event(int t, int id, float x, float y) { nativeEvent(t, id, x, y); }
        @Override public void raw(int t, int[] i, float[] x, float[] y) { DmActivity.nativeTouch(t, i, x, y); }
    }, new TouchDispatch.Projection() {
        // When nativeMap returns false the point passes through unchanged and counts as mapped;
        // otherwise out gets mapP[2] and mapP[3], and the mapped flag is mapP[4] != 0.
        @Override public boolean map(float x, float y, float[] out) {
            mapP[0] = x; mapP[1] = y;
            if (!nativeMap(mapP)) { out[0] = x; out[1] = y; return true; }
            out[0] = mapP[2]; out[1] = mapP[3]; return mapP[4] != 0;
        }
    });

    private final String[] gameLabels, menuLabels;
    private final String lifeFormat, manaFormat, levelFormat, cancelLabel;
    private final File overlayRoot;
    /**
     * 8L << 20 is 8,388,608 bytes; larger overlay images are treated as missing.
     */
    private static final long OVERLAY_MAX_BYTES = 8L << 20;

    public TouchOverlay(Context context, String[] gameLabels, String[] menuLabels) {
        super(context);
        // Keep independent copies of the caller's label arrays.
        this.gameLabels = gameLabels == null ? new String[15] : gameLabels.clone();
        this.menuLabels = menuLabels == null ? new String[5] : menuLabels.clone();
        lifeFormat = context.getString(R.string.dmHudLife);
        manaFormat = context.getString(R.string.dmHudMana);
        levelFormat = context.getString(R.string.dmAndroidHudLevel);
        cancelLabel = context.getString(R.string.dmTcCancel);
        // Every overlay image and ui.json path below is resolved under this directory.
        overlayRoot = new File(context.getFilesDir(), "dm/overlay");
        setWillNotDraw(false);
        setFocusable(false);
        setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    /**
     * Keeps copies of at most four non-empty areas in view pixels. Nothing is sent to native here,
     * so the values take effect at the next resizeNative: an inset change, a size change, input
     * being enabled or a picture change.
     */
    public void setCutouts(List<Rect> areas, int gestureBottomPx) {
        cutRects.clear();
        if (areas != null) {
            for (Rect area : areas)
                if (area != null && !area.isEmpty() && cutRects.size() < 4)
                    cutRects.add(new Rect(area));
        }
        // Negative heights clamp to zero.
        this.gestureBottomPx = Math.max(0, gestureBottomPx);
    }
    public void setSafeInsets(int leftPx, int rightPx, int bottomPx) { // physical -> DIP
        // Example: 48 px at density 2 becomes 24 DIP.
        safeLeft = leftPx / density;
        safeRight = rightPx / density;
        safeBottom = bottomPx / density;
        // resizeNative returns at once while input is disabled or the view has no size, so insets
        // set early are sent later when input is enabled.
        resizeNative();
    }
    public void setInputEnabled(boolean enabled) {
        if (inputEnabled == enabled) return;
        // Cancelling before the flag flips makes cancelTouches take the TouchDispatch.cancel
        // branch rather than reset.
        if (!enabled) cancelTouches(); // a pointer still down must already see the inactive state
        inputEnabled = enabled;
        drawnValid = false; invalidate();
        if (enabled) {
            // Enabling clears every art cache, so overlay files are read again, including ones
            // that were missing before.
            images.clear(); art.clear(); glyphs.clear(); glowOffsets.clear();
            for (int f = 0; f < skillAtlases.length; f++) {
                // Atlases 0 to 8 load in pairs, a skill atlas under touchart and a silhouette
                // atlas under hud_v4_ui; either may be null.
                skillAtlases[f] = image("touchart/dm_native_skill_" + f + ".png");
                silAtlases[f] = image("hud_v4_ui/sil_dm_native_skill_" + f + ".png");
            }
            mapArt = image("touchart/dm_native_map.png");
            circleArt = image("touchart/dm_native_circle.png");
            socketArt = image("touchart/dm_mobile_socket.png");
            // Any read or parse failure leaves hudUi null, which hides the whole HUD and the count
            // badges.
            try { hudUi = new JSONObject(new String(Files.readAllBytes(
                    new File(overlayRoot, "hud_v4_ui/ui.json").toPath()), StandardCharsets.UTF_8)); }
            catch (Exception e) { hudUi = null; }
            resizeNative();
        }
    }

    // Tell native the presented picture rectangle, the safe insets and cutouts relative to it.
    private void resizeNative() {
        // With no size or with input off there is nothing to lay out; a later call sends the
        // values.
        if (!inputEnabled || getWidth() <= 0 || getHeight() <= 0) return;
        int w = getWidth(), h = getHeight();
        touches.setViewSize(w, h);
        // vp receives x, y, width and height, then origin and full size, in view pixels; a picture
        // under 1 by 1 falls back to the whole view at zero.
        vpValid = nativeViewport(vp) && vp[2] >= 1f && vp[3] >= 1f;
        float left = vpValid ? vp[0] : 0f;
        float top = vpValid ? vp[1] : 0f;
        float pw = vpValid ? vp[2] : w;
        float ph = vpValid ? vp[3] : h;
        // Full size and origin are used only when native reports them as at least 1; otherwise the
        // visible rectangle serves as its own origin and size.
        float dw = (vpValid && vp[6] >= 1f) ? vp[6] : pw;
        float dh = (vpValid && vp[7] >= 1f) ? vp[7] : ph;
        float originX = (vpValid && vp[6] >= 1f) ? vp[4] : left;
        float originY = (vpValid && vp[7] >= 1f) ? vp[5] : top;
        // Native gets the full picture size in DIP and where the visible part starts inside it:
        // left 100 px, originX 40 px and density 2 give an x offset of 30 DIP.
        nativePicture(dw / density, dh / density, (left - originX) / density, (top - originY) / density);
        // Each safe inset is reduced by the gap between that view edge and the picture, never
        // below zero: safeLeft 24 DIP with the picture at 40 px and density 2 leaves aLeft 4 DIP.
        float aLeft = Math.max(0f, safeLeft - left / density);
        float aRight = Math.max(0f, safeRight - (w - left - pw) / density);
        float aBottom = Math.max(0f, safeBottom - (h - top - ph) / density);
        // Four floats per cutout (left, top, right, bottom), moved into picture coordinates and
        // converted to DIP.
        float[] cuts = new float[cutRects.size() * 4];
        for (int index = 0; index < cutRects.size(); index++) {
            Rect rr = cutRects.get(index); int at = index * 4;
            cuts[at] = (rr.left - left) / density; cuts[at + 1] = (rr.top - top) / density;
            cuts[at + 2] = (rr.right - left) / density; cuts[at + 3] = (rr.bottom - top) / density;
        }
        // Only the part of the gesture area that reaches above the picture's bottom edge counts:
        // 60 px with a 20 px gap below the picture sends 40 px, or 20 DIP at density 2.
        nativeCutouts(cuts, Math.max(0f, gestureBottomPx - (h - top - ph)) / density);
        // The last argument is true when the smallest screen width is at least 600 dp.
        nativeResize(pw / density, ph / density, aLeft, aRight, aBottom,
                getResources().getConfiguration().smallestScreenWidthDp >= 600);
    }

    /**
     * Picture size in DIP, or the whole view's size when no picture has been reported.
     */
    private float viewW() { return (vpValid ? vp[2] : getWidth()) / density; }
    private float viewH() { return (vpValid ? vp[3] : getHeight()) / density; }

    // Adopt a new picture rectangle only when the touch dispatcher accepts it.
    private boolean viewportChanged() {
        // A failed query or a size under one pixel keeps the current vp and reports no change.
        if (!nativeViewport(vpProbe) || vpProbe[2] < 1f || vpProbe[3] < 1f) return false;
        // A rejected rectangle leaves vp as it was, so the poll does not resize native.
        if (!touches.updatePicture(vpProbe)) return false;
        System.arraycopy(vpProbe, 0, vp, 0, vp.length);
        vpValid = true;
        return true;
    }

    @Override protected void onSizeChanged(int w, int h, int ow, int oh) {
        // Pointers held across a size change are cancelled first, since their coordinates were
        // recorded against the old size.
        cancelTouches();
        resizeNative();
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // running is set before the first post because doFrame stops reposting once it is false.
        running = true;
        drawnValid = false;
        invalidate();
        Choreographer.getInstance().postFrameCallback(poll);
    }

    @Override protected void onDetachedFromWindow() {
        // Clearing running also stops a callback that was already dispatched from reposting
        // itself.
        running = false;
        Choreographer.getInstance().removeFrameCallback(poll);
        cancelTouches();
        super.onDetachedFromWindow();
    }

    public void cancelTouches() {
        // While input is enabled, held pointers go through TouchDispatch.cancel; otherwise
        // TouchDispatch.reset is used.
        if (inputEnabled) touches.cancel(); else touches.reset();
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        // Returning false while disabled lets touches reach the views below the overlay.
        if (!inputEnabled) return false;
        int action = event.getActionMasked();
        int actionIndex = event.getActionIndex();
        // On down and up only the pointer at the action index changes; move events carry every
        // active pointer, so each one is forwarded.
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN) {
            touches.down(event.getPointerId(actionIndex), event.getX(actionIndex), event.getY(actionIndex));
        } else if (action == MotionEvent.ACTION_MOVE) {
            for (int index = 0; index < event.getPointerCount(); index++)
                touches.move(event.getPointerId(index), event.getX(index), event.getY(index));
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP) {
            touches.up(event.getPointerId(actionIndex), event.getX(actionIndex), event.getY(actionIndex));
            // The view reports a click when the last pointer lifts, as View expects from views
            // that override onTouchEvent.
            if (action == MotionEvent.ACTION_UP) performClick();
        } else if (action == MotionEvent.ACTION_CANCEL) {
            cancelTouches();
        }
        // Every event is consumed while input is enabled, including actions not handled above.
        return true;
    }
    @Override public boolean performClick() { super.performClick(); return true; }

    /**
     * Slots 15 and above get numbers: slot 15 gives "1", slot 16 gives "2". Menu labels cover
     * slots 0 to 4 only, other slots use game labels, and null or out-of-range entries give "".
     * Slot 13 always shows a Roman numeral, two when layout[3] is nonzero and one otherwise. Slot
     * 11 shows the cancel text when layout[182] is nonzero.
     */
    private String label(int slot, boolean menu) {
        if (slot >= 15) return Integer.toString(slot - 14);
        String[] labels = menu && slot < 5 ? menuLabels : gameLabels;
        String label = slot < labels.length && labels[slot] != null ? labels[slot] : "";
        if (slot == 13) return layout[3] != 0f ? "\u2161" : "\u2160";
        if (slot == 11 && layout[182] != 0f) return cancelLabel;
        return label;
    }

    private Bitmap image(String relative) {
        if (images.containsKey(relative)) return images.get(relative);
        Bitmap bitmap = null;
        File file = new File(overlayRoot, relative);
        // Files over the size limit, or that fail to decode, are cached as null.
        if (file.isFile() && file.length() <= OVERLAY_MAX_BYTES)
            bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
        images.put(relative, bitmap); // null is also cached so a missing file is not probed every frame
        return bitmap;
    }

    /**
     * Each channel is a fraction 0 to 1 rounded to 0 to 255, so 0.5 becomes 128 because
     * Math.round(127.5) is 128; the result is packed in ARGB order.
     */
    private static int rgba(double red, double green, double blue, double alpha) {
        return Color.argb((int)Math.round(alpha * 255), (int)Math.round(red * 255),
                (int)Math.round(green * 255), (int)Math.round(blue * 255));
    }

    /**
     * A square of side size shrunk by `by` on every edge: size 80 and by 4 give (4,4) to (76,76).
     */
    private static RectF inset(float size, float by) { return new RectF(by, by, size - by, size - by); }

    private static Shader vgrad(RectF bounds, int... colors) {
        // A vertical gradient from the top to the bottom of bounds, with colors evenly spaced and
        // clamped outside.
        return new LinearGradient(0, bounds.top, 0, bounds.bottom, colors, null, Shader.TileMode.CLAMP);
    }

    private static Paint stroke(int color, float width) {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setStyle(Paint.Style.STROKE);
        p.setColor(color);
        p.setStrokeWidth(width);
        return p;
    }

    /**
     * Draws into a canvas already scaled so its coordinates are DIP; px is the art size in DIP,
     * output the target bitmap and scale its pixels per DIP.
     */
    private interface Art { void draw(Canvas canvas, float px, Bitmap output, float scale); }

    // Render art once at on-screen resolution and cache it by key and pixel size.
    private Bitmap artBitmap(String key, float dip, Art draw) {
        // Example: 40 DIP at density 2.625 gives 105 px and scale 2.625. The pixel size is part of
        // the key, so a new density or size makes a new entry.
        int px = Math.max(1, Math.round(dip * density));
        key += ":" + px;
        Bitmap cached = art.get(key);
        if (cached == null) {
            // Clearing everything at 64 entries also drops art still in use, which is simply drawn
            // again on its next request.
            if (art.size() >= 64) art.clear(); // layout-changing sizes must not grow without bound
            cached = Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(cached); float scale = px / dip;
            c.scale(scale, scale);
            draw.draw(c, dip, cached, scale);
            art.put(key, cached);
        }
        return cached;
    }

    private void drawArt(Canvas canvas, String key, float x, float y, float dip, Art draw) {
        // Stretches the cached bitmap over a dip-sized square at x, y in the current DIP canvas.
        canvas.drawBitmap(artBitmap(key, dip, draw), null,
                new RectF(x, y, x + dip, y + dip), bitmapPaint);
    }

    /**
     * Draws a round button on a px square: a shaded outer disc with a dark rim, a darker inner
     * disc, and an inner rim whose color and width depend on active and down. When red and not
     * down it adds a second ring; when down it adds a plus sign and lowers both discs' alphas.
     */
    private static void buttonArt(Canvas canvas, float px, boolean active, boolean down, boolean red) {
        float outerInset = px * 0.018f, innerInset = px * 0.055f;
        RectF outer = inset(px, outerInset), inner = inset(px, innerInset);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(vgrad(outer, rgba(0.26, 0.28, 0.28, down ? 0.22 : 0.90),
                rgba(0.055, 0.065, 0.070, down ? 0.22 : 0.95), rgba(0.16, 0.11, 0.10, down ? 0.16 : 0.7)));
        canvas.drawOval(outer, paint);
        canvas.drawOval(outer, stroke(rgba(0.008, 0.012, 0.015, down ? 0.38 : 0.90), px * 0.025f));
        paint.setShader(vgrad(inner, rgba(0.021, 0.021, 0.021, down ? 0.08 : 0.94), rgba(0.050, 0.050, 0.050, down ? 0.16 : 0.94)));
        canvas.drawOval(inner, paint);
        int rim = down ? (active ? rgba(0.72, 0.72, 0.72, 0.80) : rgba(0.62, 0.62, 0.62, 0.60))
                       : (active ? rgba(0.64, 0.64, 0.64, 0.72) : rgba(0.26, 0.29, 0.28, 0.55));
        canvas.drawOval(inner, stroke(rim, (active ? 0.018f : down ? 0.012f : 0.009f) * px));
        if (red && !down) canvas.drawOval(inset(px, px * 0.035f), stroke(rgba(0.31, 0.23, 0.22, 0.52), px * 0.012f));
        if (down) { // plus sign on a pressed button
            // Each plus arm reaches innerInset (5.5% of px) from the center, and the outer inset
            // (1.8% of px) is its stroke width.
            float center = px / 2, a = innerInset; Paint p = stroke(active ? rgba(0.60, 0.65, 0.64, 0.75)
                    : rgba(0.60, 0.65, 0.64, 0.25), outerInset); p.setStrokeCap(Paint.Cap.ROUND);
            canvas.drawLine(center - a, center, center + a, center, p); canvas.drawLine(center, center - a, center, center + a, p);
        }
    }

    // Grey value of a pixel, blended toward mid-grey by its transparency.
    private static int neutral(int sourcePixel) {
        // Example: a fully transparent pixel gives grey 0.5, or 128; opaque white gives 255, since
        // the weights .30, .59 and .11 sum to 1.
        double sourceAlpha = Color.alpha(sourcePixel) / 255d;
        double grey = (1d - sourceAlpha) * 0.5d + sourceAlpha * ((Color.red(sourcePixel) * .30d
                + Color.green(sourcePixel) * .59d + Color.blue(sourcePixel) * .11d) / 255d);
        int value = (int)Math.round(grey * 255d);
        return Color.argb(255, value, value, value);
    }

    // Replace the circular well of the socket art with its neutral grey, weighted by the anti-aliased
    // circle coverage.
    private static void neutralizeWell(Bitmap bitmap, float dip, float scale) {
        int width = bitmap.getWidth(), height = bitmap.getHeight();
        // The ALPHA_8 aperture holds the circle, inset 8% of dip and drawn at the art's scale, so
        // each byte is that pixel's coverage.
        Bitmap aperture = Bitmap.createBitmap(width, height, Bitmap.Config.ALPHA_8);
        Canvas c = new Canvas(aperture); c.scale(scale, scale);
        c.drawOval(inset(dip, dip * .08f), new Paint(Paint.ANTI_ALIAS_FLAG));
        int count = width * height;
        int[] pixels = new int[count];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        byte[] circle = new byte[count];
        aperture.copyPixelsToBuffer(ByteBuffer.wrap(circle));
        aperture.recycle();
        for (int i = 0; i < count; i++) {
            double cover = (circle[i] & 255) / 255d;
            // Pixels outside the circle keep their source values.
            if (cover == 0) continue;
            int source = pixels[i];
            int grey = neutral(source);
            // rest is the share of the source that stays visible, and total becomes the output
            // alpha: cover 0.5 over an opaque pixel gives rest 0.5, total 1 and an even mix of
            // grey and source, while cover 1 gives opaque grey.
            double rest = (1d - cover) * (Color.alpha(source) / 255d);
            double total = cover + rest;
            int red = (int)Math.round((Color.red(grey) * cover + Color.red(source) * rest) / total);
            int green = (int)Math.round((Color.green(grey) * cover + Color.green(source) * rest) / total);
            int blue = (int)Math.round((cover * Color.blue(grey) + rest * Color.blue(source)) / total);
            pixels[i] = Color.argb((int)Math.round(total * 255d), red, green, blue);
        }
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
    }

    /**
     * The key encodes the four flags in order, so "skill:1001" is an active orb. Orb art is the
     * socket image with its well greyed plus an optional active ring; all other art comes from
     * buttonArt. The lambda's px is the art size in DIP.
     */
    private Bitmap buttonBitmap(float dip, boolean active, boolean down, boolean red, boolean orb) {
        return artBitmap("skill:" + (active ? 1 : 0) + (down ? 1 : 0) + (red ? 1 : 0) + (orb ? 1 : 0), dip,
                (canvas, px, output, scale) -> {
            if (orb) {
                canvas.drawBitmap(socketArt, null, new RectF(0, 0, px, px), bitmapPaint);
                neutralizeWell(output, px, scale);
                if (active) canvas.drawOval(inset(px, px * .052f), stroke(rgba(.64, .64, .64, .72), px * .015f));
                return;
            }
            buttonArt(canvas, px, active, down, red);
        });
    }

    private void button(Canvas canvas, float x, float y, float dip, boolean active, boolean down, boolean red) {
        // dip is the radius: art is rendered at twice dip and centered on x, y. Socket art
        // replaces the drawn button whenever it is loaded and the button is not pressed.
        boolean orb = socketArt != null && !down;
        Bitmap bitmap = buttonBitmap(dip * 2, active, down, red, orb);
        canvas.drawBitmap(bitmap, null, new RectF(x - dip, y - dip, x + dip, y + dip), bitmapPaint);
    }

    /**
     * Loads the socket and the first silhouette atlas even while input is disabled, then writes
     * fifteen PNGs: eight plain buttons at 80 DIP for every active, down and red combination, two
     * sockets, stick bases at 120 DIP and thumbs at 46 DIP for both states, and all of silhouette
     * atlas 0 greyed by iconCrop. Stick art shares its cache keys with onDraw. Missing art or a
     * directory that cannot be made throws IOException, and write failures propagate from the
     * stream.
     */
    void dumpArt(File output) throws IOException {
        socketArt = image("touchart/dm_mobile_socket.png");
        silAtlases[0] = image("hud_v4_ui/sil_dm_native_skill_0.png");
        if (socketArt == null || silAtlases[0] == null) throw new IOException("overlay art missing");
        if (!output.isDirectory() && !output.mkdirs()) throw new IOException("mkdir " + output);
        HashMap<String, Bitmap> exports = new HashMap<>();
        for (int active = 0; active < 2; active++)
            for (int down = 0; down < 2; down++)
                for (int red = 0; red < 2; red++)
                    exports.put("button_h" + active + "e" + down + "p" + red,
                            buttonBitmap(80, active == 1, down == 1, red == 1, false));
        for (int active = 0; active < 2; active++)
            exports.put("socket_h" + active, buttonBitmap(80, active == 1, false, false, true));
        for (int active = 0; active < 2; active++) {
            boolean down = active == 1;
            exports.put("joybase_a" + active, artBitmap("stick:1:" + active, 120,
                    (canvas, px, bitmap, scale) -> joyBaseArt(canvas, px, down)));
            exports.put("joythumb_a" + active, artBitmap("stick:0:" + active, 46,
                    (canvas, px, bitmap, scale) -> joyThumbArt(canvas, px, down)));
        }
        exports.put("silver0", iconCrop(0, 0, 0, silAtlases[0].getWidth(), silAtlases[0].getHeight()));
        for (Map.Entry<String, Bitmap> item : exports.entrySet()) try (FileOutputStream out =
                new FileOutputStream(new File(output, item.getKey() + ".png"))) {
            item.getValue().compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * Draws the stick base on a px square: a radial shade fading to clear at 48% of px, four ring
     * arcs and four arrow-shaped notches, each with a short tail toward the center. Each arc
     * starts 0.20 rad past a quarter turn and sweeps 1.1708 rad, a quarter turn less 0.4 rad, so
     * the 0.4 rad gaps are centered on 0, 90, 180 and 270 degrees, where the rotated notches sit.
     * Pressed raises every alpha.
     */
    private static void joyBaseArt(Canvas canvas, float px, boolean down) {
        float center = px / 2;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new RadialGradient(center, center, px * .48f, new int[] {
                rgba(0.025, 0.025, 0.025, down ? .10 : .045), rgba(0.025, 0.025, 0.025, down ? .22 : .12),
                rgba(0.025, 0.025, 0.025, 0) }, new float[] { 0, .78f, 1 }, Shader.TileMode.CLAMP));
        canvas.drawCircle(center, center, px * .48f, paint);
        int coolSteel = rgba(0.63, 0.63, 0.63, down ? .12 : .055);
        Paint ring = stroke(coolSteel, px * .004f); ring.setStrokeCap(Paint.Cap.ROUND);
        Paint tick = stroke(rgba(0.68, 0.68, 0.68, down ? .25 : .13), px * .004f); tick.setStrokeCap(Paint.Cap.ROUND);
        float radius = px * .416f; RectF arc = new RectF(center - radius, center - radius, center + radius, center + radius);
        for (int sector = 0; sector < 4; sector++) {
            canvas.drawArc(arc, (float)Math.toDegrees(sector * Math.PI / 2 + .20),
                    (float)Math.toDegrees(1.1707963267948966), false, ring);
            canvas.save(); canvas.translate(center, center); canvas.rotate(90 * sector);
            float inner = px * .414f, size = px * .028f;
            Path notch = new Path();
            notch.moveTo(inner + size, 0); notch.lineTo(inner - size, -size * .65f);
            notch.lineTo(inner - size * .42f, 0); notch.lineTo(inner - size, size * .65f); notch.close();
            canvas.drawPath(notch, tick);
            canvas.drawLine(inner - size * .42f, 0, inner - size * 2.1f, 0, tick);
            canvas.restore();
        }
    }

    /**
     * Draws the thumb disc with a vertical gradient and a dark rim, then two highlight arcs across
     * its top: one from about 193 to 344 degrees at 43.7% of px, and a fainter one from about 202
     * to 338 degrees at 41%. Canvas angles run clockwise from the right, so both pass through 270,
     * the top.
     */
    private static void joyThumbArt(Canvas canvas, float px, boolean down) {
        RectF body = inset(px, px * .055f); Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        float center = px / 2;
        paint.setShader(vgrad(body, rgba(0.23, 0.23, 0.23, down ? .78 : .46),
                rgba(0.14, 0.14, 0.14, down ? .82 : .49), rgba(0.065, 0.065, 0.065, down ? .84 : .52)));
        canvas.drawOval(body, paint); canvas.drawOval(body, stroke(rgba(0.025, 0.025, 0.025, down ? .65 : .32), px * .035f));
        float radius = px * .437f;
        canvas.drawArc(new RectF(center - radius, center - radius, center + radius, center + radius),
                (float)Math.toDegrees(3.3615041393410787), (float)Math.toDegrees(2.638937829015426), false,
                stroke(rgba(0.64, 0.64, 0.64, down ? .40 : .22), px * .014f));
        radius = px * .41f;
        canvas.drawArc(new RectF(center - radius, center - radius, center + radius, center + radius),
                (float)Math.toDegrees(3.518583772020569), (float)Math.toDegrees(2.3876104167282426), false,
                stroke(rgba(0.42, 0.42, 0.42, down ? .20 : .10), px * .012f));
    }

    /**
     * Centers value on centerX with its ascent line at centerY, since subtracting the negative
     * ascent moves the baseline down. Only the typeface is reset afterwards; size, alignment and
     * color stay on the shared paint.
     */
    private void caption(Canvas canvas, String value, float centerX, float centerY, float size, float alpha) {
        paint.setTypeface(Typeface.SERIF);
        paint.setTextSize(size);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setColor(rgba(0.85, 0.79, 0.65, alpha));
        canvas.drawText(value, centerX, centerY - paint.ascent(), paint);
        paint.setTypeface(null);
    }

    // Crop one skill icon from a silhouette atlas (raw, then greyed) or, without one, from the skill
    // atlas with an 8% inset.
    private Bitmap iconCrop(int atlas, int left, int top, int width, int height) {
        Bitmap source = silAtlases[atlas] != null ? silAtlases[atlas] : skillAtlases[atlas];
        if (source == null) return null;
        // Example without a silhouette atlas: width 100 gives inset 8, so the crop is 84 by 84 and
        // starts 8 pixels in.
        int inset = silAtlases[atlas] != null ? 0 : Math.round(width * .08f);
        int x = left + inset, y = top + inset, w = width - inset * 2, h = height - inset * 2;
        // Rectangles that fall outside the atlas give null, and skill then treats the slot as
        // having no icon.
        if (w <= 0 || h <= 0 || x < 0 || y < 0 || x + w > source.getWidth() ||
                y + h > source.getHeight()) return null;
        String key = atlas + ":" + x + ":" + y + ":" + w + ":" + h;
        Bitmap cached = glyphs.get(key);
        if (cached != null) return cached;
        Bitmap crop = Bitmap.createBitmap(source, x, y, w, h)
                .copy(Bitmap.Config.ARGB_8888, true);
        if (silAtlases[atlas] != null) {
            int[] pixels = new int[w * h]; crop.getPixels(pixels, 0, w, 0, 0, w, h);
            for (int i = 0; i < pixels.length; i++)
                pixels[i] = (pixels[i] & 0xFF000000) | (neutral(pixels[i]) & 0x00FFFFFF);
            crop.setPixels(pixels, 0, w, 0, 0, w, h);
        }
        // Glow masks live in glyphs too, so their offsets are dropped together to keep both maps
        // in step.
        if (glyphs.size() >= 96) { glyphs.clear(); glowOffsets.clear(); }
        glyphs.put(key, crop); return crop;
    }

    // Blurred alpha mask of an icon at screen resolution; `offset` receives the mask's offset in pixels.
    private Bitmap glow(Bitmap crop, RectF rect, float dip, int[] offset) {
        int width = Math.max(1, Math.round(rect.width() * density));
        int height = Math.max(1, Math.round(rect.height() * density));
        // The key ties the mask to this crop instance, its pixel size and the blur width in tenths
        // of a pixel.
        String key = "glow:" + System.identityHashCode(crop) + ":" + width + ":" + height + ":" +
                Math.round(density * dip * 10);
        Bitmap cached = glyphs.get(key);
        if (cached == null) {
            Bitmap large = Bitmap.createScaledBitmap(crop, width, height, true);
            Paint blur = new Paint();
            float sigma = dip * density / 2;
            // Solves sigma = 0.57735 r + 0.5 for the radius: 2.2 DIP of glow at density 2 gives
            // sigma 2.2 and a radius of about 2.94, never below 0.5.
            blur.setMaskFilter(new BlurMaskFilter(Math.max(.5f, (sigma - .5f) / .57735f),
                    BlurMaskFilter.Blur.NORMAL));
            // The blurred mask is larger than the icon. `blurOffset` gets its offset from the
            // icon's top-left, normally negative, and it is cached with the mask.
            int[] blurOffset = new int[2]; cached = large.extractAlpha(blur, blurOffset);
            large.recycle();
            glyphs.put(key, cached); glowOffsets.put(key, blurOffset);
        }
        int[] cachedOffset = glowOffsets.get(key);
        // The offsets are copied out, so callers never hold the cached array.
        offset[0] = cachedOffset[0]; offset[1] = cachedOffset[1];
        return cached;
    }

    /**
     * Record fields per slot: 0 icon kind, 1 atlas, 2 to 5 the crop rectangle, 6 flags, 7 count.
     * Kind 2 with atlas 0 to 8 gets an icon. Slot 0, or kind 1, without an icon draws the
     * pressed-style button with its plus sign; other slots without an icon draw label art. Only
     * slot 0 gets the red ring.
     */
    private void skill(Canvas canvas, int slot, float centerX, float centerY, float dip, boolean active, boolean down) {
        int base = slot * 8;
        int atlas = (int)this.layout[base + GLYPHS + 1];
        int icon = (int)this.layout[base + GLYPHS];
        boolean attack = slot == 0 || icon == 1;
        Bitmap source = icon == 2 && atlas >= 0 && atlas < 9
                ? iconCrop(atlas, (int)this.layout[base + GLYPHS + 2], (int)this.layout[base + GLYPHS + 3],
                (int)this.layout[base + GLYPHS + 4], (int)this.layout[base + GLYPHS + 5]) : null;
        boolean fixedAttack = attack && source == null;
        button(canvas, centerX, centerY, dip, active, fixedAttack, slot == 0);
        if (!fixedAttack && source == null) { // no icon: draw the slot's label art below the center
            Bitmap labelArt = image("hud_v4_ui/" + (slot == 0 ? "lbl_main.png"
                    : "lbl_f" + (slot + (this.layout[3] != 0f ? 4 : 0)) + ".png"));
            if (labelArt != null) {
                float labelSize = dip * (slot == 0 ? .30f : .36f);
                float labelWidth = labelSize * labelArt.getWidth() / labelArt.getHeight();
                canvas.drawBitmap(labelArt, null, new RectF(centerX - labelWidth / 2, centerY + dip * .5f - labelSize / 2,
                        centerX + labelWidth / 2, centerY + dip * .5f + labelSize / 2), bitmapPaint);
                return;
            }
        } else if (source != null) {
                // The icon's longer side fills 76% of the button diameter: dip 40 gives 60.8 DIP.
                float scale = dip * 2 * .76f / Math.max(source.getWidth(), source.getHeight());
                RectF destination = new RectF(
                        centerX - source.getWidth() * scale / 2, centerY - source.getHeight() * scale / 2,
                        centerX + source.getWidth() * scale / 2, centerY + source.getHeight() * scale / 2);
                int flags = (int)this.layout[base + GLYPHS + 6];
                // Bit 1 with a count of zero or less draws the icon dimmed.
                int dark = (flags & 2) != 0 && this.layout[base + GLYPHS + 7] <= 0 ? 1 : 0;
                canvas.save();
                Path clip = new Path();
                clip.addCircle(centerX, centerY, dip * .82f, Path.Direction.CW);
                canvas.clipPath(clip);
                Paint icons = new Paint(bitmapPaint);
                if (dark != 0) {
                    Paint socket = new Paint(Paint.ANTI_ALIAS_FLAG);
                    socket.setColor(rgba(0.3, 0.3, 0.3, 1.0));
                    canvas.drawCircle(centerX, centerY, dip * .84f, socket);
                    // The dimmed icon keeps only its luminosity over the grey disc at alpha 140 of
                    // 255, then a slightly wider 35% black disc darkens the whole circle.
                    icons.setBlendMode(BlendMode.LUMINOSITY);
                    icons.setAlpha(140);
                    canvas.drawBitmap(source, null, destination, icons);
                    socket.setColor(rgba(0, 0, 0, .35));
                    canvas.drawCircle(centerX, centerY, dip * .88f, socket);
                } else {
                    // The glow is 10% of the radius wide when active and 5.5% otherwise.
                    int[] offset = new int[2]; Bitmap glowArt = glow(source, destination, (active ? .10f : .055f) * dip, offset);
                    // The glow mask is in device pixels, so it is drawn with the DIP scale undone.
                    Paint tint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
                    tint.setColor(rgba(0.65, 0.65, 0.65, 0.32));
                    canvas.save();
                    canvas.translate(destination.left, destination.top);
                    canvas.scale(1 / density, 1 / density);
                    // The offset places the larger mask so its blur spreads evenly around the
                    // icon.
                    canvas.drawBitmap(glowArt, offset[0], offset[1], tint);
                    canvas.restore();
                    icons.setAlpha(active ? 255 : 240); canvas.drawBitmap(source, null, destination, icons);
                }
                canvas.restore();
                // Flag bit 0 adds a small disc at the upper right, 0.74 radius out on each axis,
                // holding the Roman numeral two.
                if ((flags & 1) != 0) {
                    float r = dip * .30f, off = dip * .74f, bx = centerX + off, by = centerY - off;
                    Paint back = new Paint(Paint.ANTI_ALIAS_FLAG);
                    back.setColor(rgba(0.11, 0.094, 0.078, 0.95));
                    float ringWidth = Math.max(1f, r * .14f);
                    canvas.drawCircle(bx, by, r, back); canvas.drawCircle(bx, by, r - Math.max(1f, r * .08f),
                            stroke(rgba(0.63, 0.50, 0.27, 1), ringWidth));
                    caption(canvas, "\u2161", bx, by - r * 1.15f * .62f, r * 1.15f, 1);
                }
                if ((flags & 2) != 0 && hudUi != null) {
                    // Example: a picture 660 DIP high gives hudScale 0.5, so a point 100 DIP right
                    // of center maps to HUD x 1634. Negative counts show as 0, and any JSON error
                    // skips the badge.
                    float hudScale = viewH() / 1320f;
                    float center = viewW() / 2;
                    // Count badge, placed in HUD coordinates (1320 units high, 1434 at the center).
                    try { hudText(canvas, Integer.toString(Math.max(0, (int)this.layout[base + GLYPHS + 7])),
                            hudUi.getJSONObject("badge").getJSONObject("glyphs"),
                            (dip * .66f + centerX - center) / hudScale + 1434, (dip * .42f + centerY) / hudScale,
                            true, hudScale); } catch (Exception ignored) { }
                }
            }
        }

    // HUD images are laid out 1320 units high around a center x of 1434.
    private float hudX(double x, float scale) { return viewW() / 2 + ((float)x - 1434f) * scale; }

    private void hudImage(Canvas canvas, String name, double x, double y, float scale) {
        // Draws the named image at its natural size times scale, with x mapped through hudX and y
        // simply scaled; missing files draw nothing.
        Bitmap bitmap = image("hud_v4_ui/" + name);
        if (bitmap == null) return;
        float left = hudX(x, scale), top = (float)y * scale;
        paint.setColor(Color.WHITE);
        canvas.drawBitmap(bitmap, null, new RectF(left, top, bitmap.getWidth() * scale + left,
                bitmap.getHeight() * scale + top), paint);
    }

    // Draw text from per-character glyph images; `right` aligns its end to x, otherwise it is centered.
    private void hudText(Canvas canvas, String text, JSONObject font, double x, double baseline, boolean right,
                         float scale) throws Exception {
        // The first pass sums the advances of characters the font has; missing characters are
        // skipped without advancing. Example: advances 20 and 22 at x 500 start the pen at 458
        // when right-aligned, or at 479 when centered.
        double width = 0;
        for (int i = 0; i < text.length(); i++) {
            JSONObject glyph = font.optJSONObject(text.substring(i, i + 1));
            if (glyph != null) width += glyph.optDouble("adv");
        }
        double pen = x - (right ? width : width / 2);
        for (int i = 0; i < text.length(); i++) {
            JSONObject glyph = font.optJSONObject(text.substring(i, i + 1));
            if (glyph != null) {
                // A glyph without a file only advances the pen.
                if (!glyph.isNull("file"))
                    hudImage(canvas, glyph.getString("file"), pen + glyph.optDouble("dx"),
                            baseline + glyph.optDouble("dy"), scale);
                pen += glyph.optDouble("adv");
            }
        }
    }

    /**
     * Works in units 1320 high, scaled to the picture. Mask bit 1 adds the base panel, level art,
     * experience bar, vitals, badges, difficulty image and picker; bit 2 adds the level line. A
     * missing key or bad value in ui.json jumps to the catch and ends the HUD for this frame.
     */
    private void hud(Canvas canvas) {
        if (hudUi == null || this.layout[HUD] == 0f) return;
        float scale = viewH() / 1320f;
        int mask = hudMask;
        try {
            boolean full = (mask & 2) != 0, level = (mask & 4) != 0;
            JSONObject base = hudUi.getJSONObject("base");
            if (full) hudImage(canvas, "base_full.png", base.getDouble("x"), base.getDouble("y"), scale);
            JSONArray slots = hudUi.getJSONArray("slots");
            JSONArray inner = hudUi.getJSONArray("inner");
            // Entry 5 of slots holds the level art's left, top, right and bottom in HUD units;
            // entries 1 to 4 anchor count badges, and entry 0 anchors the difficulty image.
            JSONArray levelSlot = slots.getJSONArray(5);
            // lit picks the lvl_ files over lvl_d when layout[179] or layout[180] is positive, and
            // layout[58] picks file 1 or 0.
            boolean lit = layout[179] > 0f || layout[180] > 0f;
            int levelState = layout[58] != 0f ? 1 : 0;
            Bitmap levelArt = image("hud_v4_ui/" + (lit ? "lvl_" : "lvl_d") + levelState + ".png");
            if (full && levelArt != null)
                canvas.drawBitmap(levelArt, null, new RectF(hudX(levelSlot.getDouble(0), scale),
                        (float)levelSlot.getDouble(1) * scale, hudX(levelSlot.getDouble(2), scale),
                        (float)levelSlot.getDouble(3) * scale), paint);
            JSONObject exp = hudUi.getJSONObject("exp");
            float ex = hudX(exp.getDouble("x0"), scale);
            float ey = (float)exp.getDouble("y") * scale;
            float ew = (float)(exp.getDouble("x1") - exp.getDouble("x0")) * scale;
            float eh = (float)exp.getDouble("h") * scale;
            if (full) { // experience bar: frame, fill (layout[169] in 0..1000) and 20 tick marks
                paint.setColor(-15330802);
                float right = ex + ew, bottom = eh + ey;
                canvas.drawRect(ex, ey, right, bottom, paint);
                paint.setColor(-3891130);
                float fillLeft = ex + scale, fillTop = ey + scale;
                // Example: layout[169] at 250 fills a quarter of the width inside the one-unit
                // frame.
                float fillRight = fillLeft + (ew - 2f * scale) * Math.max(0f, Math.min(1000f, layout[169])) / 1000f;
                float fillBottom = bottom - scale;
                canvas.drawRect(fillLeft, fillTop, fillRight, fillBottom, paint);
                paint.setColor(-12174808);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(scale);
                canvas.drawRect(ex, ey, right, bottom, paint);
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(-15330802);
                // Nineteen interior ticks split the bar into twenty equal parts.
                for (int n = 1; n < 20; n++) {
                    float tx = ex + n * ew / 20f;
                    canvas.drawRect(tx, fillTop, tx + scale, fillBottom, paint);
                }
            }
            JSONObject lv = hudUi.getJSONObject("lv");
            JSONObject vital = hudUi.getJSONObject("vital");
            JSONObject badge = hudUi.getJSONObject("badge");
            // layout[169] / 10 turns the 0 to 1000 value into the format's second number, so 250
            // gives 25.
            String levelText = String.format(Locale.ROOT, levelFormat, (int)layout[168], (int)layout[169] / 10);
            if (fpsHud > 0) levelText = levelText + " \u00b7 " + fpsHud + " FPS";
            if (level) hudText(canvas, levelText, lv.getJSONObject("glyphs"), lv.getDouble("x"),
                    lv.getDouble("baseline"), false, scale);
            // Without the full panel only the level line is drawn.
            if (!full) return;
            hudText(canvas, String.format(Locale.ROOT, lifeFormat, (int)layout[175], (int)layout[176]),
                    vital.getJSONObject("glyphs"), vital.getDouble("left_x"), vital.getDouble("baseline"), false, scale);
            hudText(canvas, String.format(Locale.ROOT, manaFormat, (int)layout[177], (int)layout[178]),
                    vital.getJSONObject("glyphs"), vital.getDouble("right_x"), vital.getDouble("baseline"), false, scale);
            // Indices 170 to 173 hold the counts for slots 1 to 4; zero or less shows no badge.
            for (int i = 1; i <= 4; i++) {
                int at = i + 169;
                if (layout[at] > 0f) {
                    JSONArray slot = slots.getJSONArray(i);
                    hudText(canvas, Integer.toString((int)layout[at]), badge.getJSONObject("glyphs"),
                            slot.getDouble(0) + inner.getDouble(2) + badge.getDouble("dx"),
                            slot.getDouble(1) + inner.getDouble(3) + badge.getDouble("dy"), true, scale);
                }
            }
            int difficulty = (int)layout[174];
            // Centers the image in slot 0's inner box, whose left, top, right and bottom offsets
            // are in inner; the +1 treats those bounds as inclusive.
            if (difficulty >= 1 && difficulty <= 8) {
                JSONArray slot = slots.getJSONArray(0);
                Bitmap diffArt = image("hud_v4_ui/diff_" + difficulty + ".png");
                if (diffArt != null)
                    hudImage(canvas, "diff_" + difficulty + ".png",
                            slot.getDouble(0) + (inner.getDouble(0) + inner.getDouble(2) + 1 - diffArt.getWidth()) / 2,
                            slot.getDouble(1) + (inner.getDouble(1) + inner.getDouble(3) + 1 - diffArt.getHeight()) / 2,
                            scale);
            }
            if (layout[82] != 0f) { // picker row of the eight diff images, the current one opaque
                JSONObject pick = hudUi.getJSONObject("pick");
                Bitmap slotArt = image("hud_v4_ui/slot.png");
                for (int n = 1; n <= 8; n++) {
                    // Positions run from 3.5 pitches left of center_x for n = 1 to 3.5 pitches
                    // right for n = 8.
                    double cx = pick.getDouble("center_x") + (n - 4.5) * pick.getDouble("pitch");
                    double cy = pick.getDouble("y");
                    // Entries other than the current one use alpha 209 of 255, and the alpha is
                    // reset after each entry.
                    paint.setAlpha(n == difficulty ? 255 : 209);
                    if (slotArt != null)
                        canvas.drawBitmap(slotArt, null, new RectF(hudX(cx - slotArt.getWidth() / 2.0, scale),
                                (float)(cy - slotArt.getHeight() / 2.0) * scale,
                                hudX(cx + slotArt.getWidth() / 2.0, scale),
                                (float)(cy + slotArt.getHeight() / 2.0) * scale), paint);
                    Bitmap diffArt = image("hud_v4_ui/diff_" + n + ".png");
                    if (diffArt != null)
                        canvas.drawBitmap(diffArt, null, new RectF(hudX(cx - diffArt.getWidth() / 2.0, scale),
                                (float)(cy - diffArt.getHeight() / 2.0) * scale,
                                hudX(cx + diffArt.getWidth() / 2.0, scale),
                                (float)(cy + diffArt.getHeight() / 2.0) * scale), paint);
                    paint.setAlpha(255);
                }
            }
        } catch (Exception ignored) { }
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!inputEnabled) return;
        // The layout is refreshed here and copied into drawn, so the poll compares later probes
        // with exactly what was painted.
        nativeLayout(layout);
        System.arraycopy(layout, 0, drawn, 0, layout.length);
        drawnValid = true;
        canvas.save();
        // From here on the canvas works in DIP from the picture's top-left corner and is clipped
        // to the picture.
        canvas.scale(density, density);
        if (vpValid) {
            canvas.translate(vp[0] / density, vp[1] / density);
            canvas.clipRect(0f, 0f, vp[2] / density, vp[3] / density);
        }
        // With mask bit 0 clear only the HUD is drawn.
        if ((hudMask & 1) == 0) {
            hud(canvas);
            canvas.restore();
            return;
        }
        boolean menu = layout[2] != 0f;
        // unit ties captions and the thumb to the stick radius, layout[66]: a 60 DIP stick gives
        // unit 1, so slot 0 captions are 13 DIP.
        float unit = layout[66] / 60f;
        // Fourteen controls of five floats each: x, y, radius, visible, active.
        for (int i = 0; i < 14; i++) {
            int at = i * 5;
            // Control 12 is the stick, drawn after the loop from the same five floats at indices
            // 64 to 68.
            if (layout[at + 7] == 0f || i == 12) continue;
            float x = layout[at + 4], y = layout[at + 5], r = layout[at + 6];
            // Controls 6 to 10 are never drawn here.
            if (r <= 0f || (i > 5 && i <= 10)) continue;
            boolean active = layout[at + 8] != 0f;
            // Outside the menu, controls 0 to 5 are drawn as skill buttons.
            if (!menu && i <= 5) {
                skill(canvas, i, x, y, r, active, menu);
                continue;
            }
            // Control 13 uses the game button, captioned with the Roman numeral from label.
            if (!menu && i == 13) {
                button(canvas, x, y, r, active, false, false);
                float size = 12f * unit;
                caption(canvas, label(i, false), x, y - 0.65f * size, size, active ? 1f : 0.86f);
                continue;
            }
            RectF box = new RectF(x - r, y - r, x + r, y + r);
            boolean cancel = !menu && i == 11 && layout[182] != 0f;
            if (cancel) {
                Paint back = new Paint();
                back.setColor(rgba(0.55, 0.05, 0.04, 0.36));
                canvas.drawRect(box, back);
            }
            if (circleArt != null) {
                // The circle frame uses alpha 153 (60%) when active and 71 (about 28%) otherwise.
                bitmapPaint.setAlpha(active ? 153 : 71);
                canvas.drawBitmap(circleArt, null, box, bitmapPaint);
                bitmapPaint.setAlpha(255);
            }
            // Otherwise, or while control 11 shows cancel, it falls back to its text label.
            if (!menu && i == 11 && !cancel && mapArt != null && mapArt.getWidth() >= mapArt.getHeight() * 2) {
                // Map art holds two square frames side by side: idle, then active.
                int side = mapArt.getHeight();
                int frame = active ? side : 0;
                // The map icon spans 62% of the radius each way from the center.
                float half = r * 0.62f;
                bitmapPaint.setAlpha(active ? 255 : 209);
                canvas.drawBitmap(mapArt, new Rect(frame, 0, frame + side, side),
                        new RectF(x - half, y - half, x + half, half + y), bitmapPaint);
                bitmapPaint.setAlpha(255);
            } else {
                // Menu control 5 draws its frame with no caption.
                String text = menu && i == 5 ? "" : label(i, menu);
                float size = (i == 0 ? 13 : 10) * unit;
                caption(canvas, text, x, y - 0.6f * size, size, active ? 1f : 0.84f);
            }
        }
        // The stick is drawn when its visible flag is set, outside the menu, and while layout[181]
        // is zero.
        if (layout[67] != 0f && !menu && layout[181] == 0f) {
            float radius = layout[66];
            if (radius > 0f) {
                float cx = layout[64], cy = layout[65];
                final int lit = layout[68] != 0f ? 1 : 0;
                drawArt(canvas, "stick:1:" + lit, cx - radius, cy - radius, radius * 2f,
                        (c, px, bitmap, artScale) -> joyBaseArt(c, px, lit != 0));
                // Axis values are divided by 32767, so 32767 puts the thumb center on the rim; y
                // is negated so a positive value moves it up. Example: 16384 with radius 60 moves
                // it about 30 DIP right.
                float tx = cx + layout[183] / 32767f * radius;
                float ty = cy - layout[184] / 32767f * radius;
                // The thumb radius is 23 units, which is 23 DIP for a 60 DIP stick.
                float thumb = unit * 23f;
                drawArt(canvas, "stick:0:" + lit, tx - thumb, ty - thumb, thumb * 2f,
                        (c, px, bitmap, artScale) -> joyThumbArt(c, px, lit != 0));
            }
        }
        hud(canvas);
        canvas.restore();
    }
}
