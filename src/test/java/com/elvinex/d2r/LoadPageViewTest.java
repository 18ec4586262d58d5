/*
 * Tests LoadPageView drawn onto a Robolectric canvas. Its text comes from the shadow canvas
 * history, and taps and pad keys are fed in directly. Title, progress, failure and community text
 * are set through static calls, so the tests clear them when done.
 */
package com.elvinex.d2r;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipboardManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCanvas;

@RunWith(RobolectricTestRunner.class)
public class LoadPageViewTest {
  private final Application app = RuntimeEnvironment.getApplication();

  private static LoadPageView page(Application app) {
    LoadPageView p = new LoadPageView(app);
    // Lays the page out at 800 by 360; the taps below use coordinates in this layout.
    p.layout(0, 0, 800, 360);
    return p;
  }

  private static List<String> drawn(LoadPageView p) {
    Canvas cv = new Canvas(Bitmap.createBitmap(800, 360, Bitmap.Config.ARGB_8888));
    p.draw(cv);
    ShadowCanvas sc = shadowOf(cv);
    List<String> out = new ArrayList<>();
    // Collects every drawn text in the order it was drawn.
    for (int i = 0; i < sc.getTextHistoryCount(); i++) out.add(sc.getDrawnTextEvent(i).text);
    return out;
  }

  private static void tap(LoadPageView p, float x, float y) {
    p.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
    p.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
  }

  @Test
  public void showsTheGenerationStageProgressThenItsFailureUnderTheTitleOverride() {
    LoadPageView p = page(app);
    LoadPageView.title("解压中");
    LoadPageView.begin(DmActivity.GEN_STAGES, PackGenerator.LOAD_WEIGHTS_MS);
    // Halfway through the shaders stage, with these weights, the page shows 78%.
    LoadPageView.set(PackGenerator.loadStage(PackGenerator.Step.SHADERS), 0.5, 3465, 6931, 0, 0);
    List<String> t = drawn(p);
    assertTrue(t.toString(), t.contains("解压中") && t.contains("78%"));

    LoadPageView.title(null);
    // A failure replaces the progress, and, with the override cleared, the title as well.
    LoadPageView.fail("缺 data/x.mpq");
    t = drawn(p);
    assertTrue(t.toString(), t.contains("缺 data/x.mpq") && !t.contains("解压中"));
    assertFalse(t.contains("78%"));
  }

  @Test
  public void muteTapPersistsAndOtherTapsGoToOnTapWhilePadACopiesTheCodeOnKeyUp() {
    LoadPageView p = page(app);
    int[] taps = {0};
    p.setOnTap(() -> taps[0]++);
    tap(p, 756, 36);                    // ignored before the first frame
    drawn(p);
    tap(p, 756, 36);                    // the mute button, top right
    // The mute state is stored in shared preferences, so a new page reads it and describes its
    // button as music-on.
    assertTrue(app.getSharedPreferences("dm_loadpage", 0).getBoolean("muted", false));
    assertEquals(LoadPageView.ui("dmLoadMusicOn"), page(app).getContentDescription());
    tap(p, 400, 200);
    assertEquals(1, taps[0]);

    LoadPageView.community("123456", "5", "10", "");
    drawn(p);
    ClipboardManager cb = app.getSystemService(ClipboardManager.class);
    KeyEvent a = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, 0, 0, -1, 0, 0,
        InputDevice.SOURCE_GAMEPAD);
    // Pad A down is consumed but copies nothing; the code is copied on key up.
    assertTrue(p.padKey(a));
    assertNull(cb.getPrimaryClip());
    assertTrue(p.padKey(KeyEvent.changeAction(a, KeyEvent.ACTION_UP)));
    assertEquals("123456", cb.getPrimaryClip().getItemAt(0).getText().toString());
    // Clears the community text so it does not carry over into other pages.
    LoadPageView.community("", "", "", "");
  }
}
