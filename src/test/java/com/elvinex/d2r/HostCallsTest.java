/*
 * Drives a Robolectric-hosted DmActivity through the calls the native host makes, and checks what
 * comes back to the host. Each test starts from running(), which lays out a pack and game data,
 * launches, and waits for the host to log nativeFocus(state=3) before the window gets focus. Calls
 * enter through host(), which runs HostCalls.call and then idles the main looper. Answers are read
 * from h.calls(), one growing log, usually through await(), which polls that log. HostPickersTest
 * reuses running, host, await and write.
 */
package com.elvinex.d2r;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ApplicationExitInfo;
import android.appwidget.AppWidgetManager;
import android.content.ClipboardManager;
import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import com.elvinex.d2r.host.Host;
import com.elvinex.d2r.host.HostCalls;
import com.elvinex.d2r.widget.HeroWidgetProvider;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The jobs that the native host asks of a running DmActivity and of the bridges. */
@RunWith(RobolectricTestRunner.class)
public class HostCallsTest {
  /** DmActivity started up to a running host: a pack bundle and game data in the game folder. */
  static Host running() throws Exception {
    Host h = new Host(true);
    // The game folder sits under the fake Downloads folder. The pack goes into its android/
    // subfolder, the place the start job imports it from.
    File base = new File(h.downloads, "S2X/D2R Mobile Plus");
    new File(base, "data").mkdirs();
    JobInputs.pack(new File(base, "android"));
    h.launch();
    // Focus is given only after the host has reported state 3, so every test starts from the same
    // point in startup.
    await(h, "nativeFocus(state=3)");
    // The window manager gives the window in front the input focus.
    h.controller().windowFocusChanged(true);
    return h;
  }

  static void write(File f, String text) throws Exception {
    f.getParentFile().mkdirs();
    Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
  }

  /** An entry point called as the native host calls it; then the main looper runs. */
  static void host(String name, Object... args) throws Exception {
    HostCalls.call(name, args);
    idle();
  }

  static void idle() {
    // Runs the tasks due within 50 ms on the paused main looper's clock. Work posted from other
    // threads needs repeated rounds, which await() provides.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
  }

  /** Runs the main looper until the native host got a line holding needle; returns all lines. */
  static String await(Host h, String needle) throws Exception {
    // Polls for up to 20 seconds of wall time. Each round idles the looper and sleeps 20 ms so
    // background threads can post their results. The whole log is returned, so later checks may
    // also see lines from before the call.
    for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; ) {
      if (h.calls().contains(needle)) return h.calls();
      idle();
      Thread.sleep(20);
    }
    throw new AssertionError("the host did not get " + needle + ":\n" + h.calls());
  }

  /**
   * Depth-first, pre-order search that returns the first view of the type, or null. A view that is
   * not a group ends the loop at once.
   */
  static <T extends View> T find(View v, Class<T> type) {
    if (type.isInstance(v)) return type.cast(v);
    for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
      T t = find(((ViewGroup) v).getChildAt(i), type);
      if (t != null) return t;
    }
    return null;
  }

  @Test
  public void textDialogAnswersTheHostExactlyOnce() throws Exception {
    Host h = running();
    // Request 7 starts with the text ab-c_d. The dialog filters it to ab-cd by dropping the
    // underscore.
    host("showNativeInput", 7L, "", "", "", "ab-c_d", 8, 1, -1);
    AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
    EditText field = find(d.getWindow().getDecorView(), EditText.class);
    assertEquals("ab-cd", field.getText().toString());
    field.setText("x");
    idle();
    // A one-letter name leaves the positive button disabled.
    assertFalse(d.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
    field.setText("Hero-x9");
    idle();
    // Typed Hero-x9 is cut back to Hero-x, and that text enables the button.
    assertEquals("Hero-x", field.getText().toString());
    assertTrue(d.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
    d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    idle();
    assertFalse(d.isShowing());

    // For request 8 the field shows the last argument, 50, not the given 0099.
    host("showNativeInput", 8L, "", "", "", "0099", 0, 0, 50);
    AlertDialog q = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("50", find(q.getWindow().getDecorView(), EditText.class).getText().toString());
    // Request 9 arrives while the dialog for request 8 is still open. The test expects request 9
    // to be refused with empty text.
    host("showNativeInput", 9L, "", "", "", "", 0, 0, -1);
    // Cancelling and then dismissing the same dialog must still answer request 8 only once.
    q.cancel();
    q.dismiss();
    String c = await(h, "reqId=8");
    assertTrue(c, c.contains("nativeTextResult(reqId=7, accepted=true, text=\"Hero-x\")"));
    assertTrue(c, c.contains("nativeTextResult(reqId=9, accepted=false, text=\"\")"));
    assertTrue(c, c.contains("nativeTextResult(reqId=8, accepted=false, text=\"\")"));
    // Splitting on a request id gives two pieces only when the id occurs exactly once and not at
    // the end. This shows each request got a single answer.
    for (String id : new String[] {"reqId=7,", "reqId=8,"}) assertEquals(c, 2, c.split(id).length);
  }

  /** A key through the window, as Android delivers it: an unused D-pad key moves the focus. */
  static void key(Host h, int code) {
    // Down and up share one timestamp and go through the view root, so the window's own focus
    // navigation applies as it would on a device.
    long t = SystemClock.uptimeMillis();
    for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP})
      h.activity().getWindow().getDecorView().getViewRootImpl().dispatchInputEvent(
          new KeyEvent(t, t, action, code, 0, 0, 0, 0, 0, InputDevice.SOURCE_GAMEPAD));
    idle();
  }

  @Test
  public void graphicsFailurePageActsOnTheFocusedButtonOtherCodesStop() throws Exception {
    Host h = running();
    // The driver setting cannot be read or written: Restore is offered and fails.
    new File(h.app.getFilesDir(), "gpu-driver/mode").mkdirs();
    host("showNativeFailure", -6);
    // Button A acts on the button that has focus first, the restore button.
    key(h, KeyEvent.KEYCODE_BUTTON_A);
    String page = h.settle(3000);
    assertTrue(page, page.contains("[恢复自动驱动并重启]") && page.contains("恢复失败"));
    // D-pad down moves focus to the share-log button, which the test identifies by its label.
    key(h, KeyEvent.KEYCODE_DPAD_DOWN);
    assertEquals("分享日志", ((TextView) h.activity().getCurrentFocus()).getText().toString());
    key(h, KeyEvent.KEYCODE_BUTTON_A);
    String c = await(h, "nativeShareBootDiagnostics()");
    // Restore reported -1 to the host, and no key pressed on this page was passed on as
    // nativePadKey.
    assertTrue(c, c.contains("nativeGpuDriverRestore() -> -1") && !c.contains("nativePadKey"));

    // Code -3 gives a page that holds only the stopped message.
    host("showNativeFailure", -3);
    assertEquals("游戏已停止运行。\n", h.settle(3000));
  }

  @Test
  public void noticesClipboardAndDiagnosticsShare() throws Exception {
    Host h = running();
    // Startup already reported that the notices asset is present.
    assertTrue(h.calls().contains("nativeThirdPartyNotices(present=true)"));
    host("showThirdPartyNotices");
    assertTrue(h.settle(3000).contains("\nStand-in notices asset for tests"));

    host("copyToClipboard", "种子 1234");
    ClipboardManager cm = h.app.getSystemService(ClipboardManager.class);
    assertEquals("种子 1234", cm.getPrimaryClip().getItemAt(0).getText().toString());

    File diag = new File(h.app.getExternalFilesDir(null), "dm/diag.txt");
    write(diag, "诊断");
    host("shareDiagnostics", diag.getPath(), "分享诊断");
    // The share goes out as a chooser that wraps the send intent. Its stream must open through the
    // content resolver and yield the diagnostic file's bytes.
    Intent chooser = shadowOf(h.activity()).getNextStartedActivity();
    Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
    assertEquals("分享诊断", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE));
    assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    try (InputStream in = h.app.getContentResolver().openInputStream(
        send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class))) {
      assertArrayEquals(Files.readAllBytes(diag.toPath()), in.readAllBytes());
    }
  }

  @Test
  public void lifecycleReachesTheHostAndLeavesExitReasonsAndTheWidget() throws Exception {
    // The exit record is added before launch, so startup finds it and writes exit_reasons.txt. The
    // value 3 is ApplicationExitInfo.REASON_LOW_MEMORY.
    shadowOf(org.robolectric.RuntimeEnvironment.getApplication()
        .getSystemService(ActivityManager.class)).addApplicationExitInfo(
        ApplicationExitInfoBuilder.newBuilder().setReason(ApplicationExitInfo.REASON_LOW_MEMORY)
            .setDescription("lmk").build());
    Host h = running();
    File dm = new File(h.app.getFilesDir(), "dm");
    String exits = new String(Files.readAllBytes(new File(dm, "exit_reasons.txt").toPath()),
        StandardCharsets.UTF_8);
    assertTrue(exits, exits.contains("reason=3 ") && exits.contains("desc=lmk"));
    int widget = shadowOf(AppWidgetManager.getInstance(h.app))
        .createWidget(HeroWidgetProvider.class, R.layout.hero_widget);
    write(new File(dm, "hero.txt"), "Lv 9 Hero\n");

    // Only calls made after this offset are checked below.
    int from = h.calls().length();
    h.controller().pause().stop();
    // Stopping refreshes the widget with the line from hero.txt, without its newline.
    assertEquals("Lv 9 Hero", ((TextView) shadowOf(AppWidgetManager.getInstance(h.app))
        .getViewFor(widget)).getText().toString());
    h.controller().restart().resume();
    // The trim callback and onLowMemory must reach the host as levels 10 and 15. Removing input
    // device 5 must reach it as a pad drop.
    h.activity().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
    h.activity().onLowMemory();
    h.activity().onInputDeviceRemoved(5);
    h.activity().finish();
    h.controller().pause().stop().destroy();
    String c = h.calls().substring(from);
    StringBuilder focus = new StringBuilder();
    // Collects the digit of every nativeFocus call in order. The lifecycle steps above must yield
    // exactly 0, 1, 2, 3, 0, 1.
    for (Matcher m = Pattern.compile("nativeFocus\\(state=(\\d)\\)").matcher(c); m.find(); )
      focus.append(m.group(1));
    assertEquals("012301", focus.toString());
    assertTrue(c, c.contains("nativeMemoryWarning(level=10)")
        && c.contains("nativeMemoryWarning(level=15)") && c.contains("nativePadDrop(dev=5)")
        && c.contains("nativeShutdown()"));
  }

  @Test
  public void bridgesTellTheHostTheirFactsAndAnswerWithoutAnOrigin() throws Exception {
    Host h = running();
    String c = h.calls();
    // Startup reports the app's version facts and configures both bridges without a compiled
    // origin.
    assertTrue(c, c.contains("nativeDevice(app=\"1.1.8\", version=\"1794853591\"")
        && c.contains("TelemetryBridge.nativeConfigure(compiledOrigin=false)")
        && c.contains("CrashReportBridge.nativeConfigure(compiledOrigin=false)"));
    // Sets a connected, metered mobile network, so the probe reports metered=true.
    shadowOf(h.app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(
        ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
    host("probe", 5);
    host("challenge", 6);
    File log = new File(h.app.getFilesDir(), "dm/crash.txt");
    write(log, "crash");
    host("upload", 3, log.getPath());
    await(h, "nativeNet(");
    await(h, "TelemetryBridge.nativeResult(seq=6,");
    c = await(h, "seq=3,");
    // The null manifest must be sent before the probe's network answer.
    int manifest = c.indexOf("nativeManifest(manifest=null)");
    assertTrue(c, manifest >= 0 && c.indexOf("nativeNet(generation=5, metered=true)") > manifest);
    // Without an origin, the challenge ends with status 3 and kind network, and the upload ends
    // with outcome 10 and detail config. Neither creates the identity key file.
    assertTrue(c, c.contains("TelemetryBridge.nativeResult(seq=6, status=3, kind=\"network\""));
    assertTrue(c, c.contains("nativeResult(seq=3, outcome=10, detail=\"config\""));
    assertFalse(new File(h.app.getNoBackupFilesDir(), "diag_identity.key").exists());
  }
}
