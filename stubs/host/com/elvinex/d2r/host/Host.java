package com.elvinex.d2r.host;

// Stand-in: the host's part for Robolectric, standing in for what Android gives and Robolectric
// lacks, shared by the tests and the start. Android gives the app: a new process (fresh static
// state), ApplicationInfo.nativeLibraryDir pointing at its native libraries (here the stand-ins
// that stubs/build.sh builds, -Dd2r.nativeDir), disk space that StatFs reports, external storage
// with Downloads and the all-files access setting, a display that draws the windows every frame,
// and services that run when started. Like the device's user, it launches DmActivity, lets the
// main looper and the app's background work run until the screen settles, keeps the text of each
// page and the screens and services the app opened, the clipboard's text and a placed home-screen
// widget's text, and the media players' changes, and writes a PNG of the last screen. Nothing here
// stands in for the project's own classes.

import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import com.elvinex.d2r.DmActivity;
import com.elvinex.d2r.LoadPageView;
import com.elvinex.d2r.R;
import com.elvinex.d2r.widget.HeroWidgetProvider;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.util.DataSource;

public final class Host {
  /** The app's worker threads; the screen has not settled while one of them runs. */
  private static final Set<String> WORKERS =
      Set.of("dm-s2x-zip", "dm-generate", "dm-import", "dm-gen-share");
  /** The per-process state of the app's classes as a new process has it. */
  private static final Map<Field, Object> FRESH = new LinkedHashMap<>();

  static {
    for (Class<?> c : new Class<?>[] {DmActivity.class, LoadPageView.class})
      for (Field f : c.getDeclaredFields())
        if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
          f.setAccessible(true);
          FRESH.put(f, get(f, null));
        }
  }

  public final Application app = RuntimeEnvironment.getApplication();
  /** Downloads (Environment.getExternalStoragePublicDirectory), where the user puts the inputs. */
  public final File downloads;
  /** Every screen shown, in order (the text of each, as text() gives it). */
  public final List<String> pages = new ArrayList<>();
  /** Screens the app opened (settings, share sheet, pickers), in order. */
  public final List<Intent> opened = new ArrayList<>();
  /** What happened besides the pages: screens opened, services started and stopped. */
  public final List<String> events = new ArrayList<>();
  /** Gets each page's text as it changes and each event; null prints nothing. */
  public Consumer<String> out;
  private final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
  private ActivityController<DmActivity> controller;
  /** Where the native host stand-in appends each line it prints (the pom's DM_STUB_LOG). */
  private final File calls = new File(System.getenv().getOrDefault("DM_STUB_LOG", "dm-calls.log"));
  private final long callsFrom = calls.length();
  private String shown = "";
  private int startId;
  /** The clipboard's text and the placed widget's id (0: none) and text, as last recorded. */
  private String clipboard, widgetText;
  private int widget;
  /** The app's media players, each with what the record last said of it. */
  private final Map<ShadowMediaPlayer, Played> players = new LinkedHashMap<>();

  private static final class Played {
    String said = "";
    float vol = -1, seen = -1;
    long since;
  }

  /** A new app process on a device with external storage; all-files access as given. */
  public Host(boolean allFilesAccess) {
    freshProcess();
    // The display: a frame every 15 ms as the clock runs, not all at once whenever a view asks.
    ShadowChoreographer.setPaused(true);
    app.getApplicationInfo().nativeLibraryDir = System.getProperty("d2r.nativeDir");
    ShadowEnvironment.addExternalDir("emulated");
    downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
    downloads.mkdirs();
    access(allFilesAccess);
    File ext = app.getExternalFilesDir(null);
    for (File f : new File[] {app.getFilesDir().getParentFile(), ext, downloads})
      if (f != null) space(f, f.getUsableSpace());
    // Android's MediaPlayer reads the file it is given; Robolectric's knows a source by name only,
    // with media info for it: a WAV file gets its name and duration from its header.
    DataSource.setFileDescriptorTransform(Host::wave);
    ShadowMediaPlayer.setCreateListener((p, s) -> players.put(s, new Played()));
  }

  /** The media source of a file: "wav <ms> ms" with media info for a WAV file, else unknown. */
  private static String wave(FileDescriptor fd, long offset) {
    byte[] h = new byte[256];
    int n;
    try {
      // Not closed: the descriptor stays the player's.
      n = Math.max(0, new FileInputStream(fd).getChannel().read(ByteBuffer.wrap(h), offset));
    } catch (IOException e) {
      n = 0;
    }
    ByteBuffer b = ByteBuffer.wrap(h).order(ByteOrder.LITTLE_ENDIAN);
    String riff = new String(h, 0, 12, StandardCharsets.ISO_8859_1);
    if (!riff.startsWith("RIFF") || !riff.endsWith("WAVE")) n = 0;
    long rate = 0;
    for (int at = 12; at + 8 <= n; at += 8 + Math.max(0, b.getInt(at + 4))) {
      String id = new String(h, at, 4, StandardCharsets.ISO_8859_1);
      if (id.equals("fmt ") && at + 20 <= n) rate = b.getInt(at + 16);   // bytes a second
      if (id.equals("data") && rate > 0) {
        long ms = (b.getInt(at + 4) & 0xFFFFFFFFL) * 1000 / rate;
        String name = "wav " + ms + " ms";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(name),
            new ShadowMediaPlayer.MediaInfo((int) ms, 0));
        return name;
      }
    }
    return fd.toString() + offset;
  }

  /** The all-files access setting (Settings > all-files access) for this app. */
  public void access(boolean allowed) {
    shadowOf(app.getSystemService(AppOpsManager.class)).setMode(
        AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, app.getApplicationInfo().uid,
        app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
  }

  /** The free space StatFs reports for dir and below. */
  public static void space(File dir, long bytes) {
    int blocks = (int) Math.min(Integer.MAX_VALUE, bytes / ShadowStatFs.BLOCK_SIZE);
    ShadowStatFs.registerStats(dir, blocks, blocks, blocks);
  }

  /** Launches DmActivity as the launcher does. */
  public DmActivity launch() {
    controller = Robolectric.buildActivity(DmActivity.class).setup();
    return activity();
  }

  /** The user leaves the app (for Settings, the share sheet) and comes back to it. */
  public void comeBack() {
    // Android takes the stopped activity's window off the screen and shows it again on return.
    View d = activity().getWindow().getDecorView();
    controller.pause().stop();
    d.dispatchWindowVisibilityChanged(View.GONE);
    controller.restart().start().resume();
    d.dispatchWindowVisibilityChanged(View.VISIBLE);
  }

  public DmActivity activity() {
    return controller.get();
  }

  public ActivityController<DmActivity> controller() {
    return controller;
  }

  /** Runs until the text stays the same for 1.5 s with no app worker running, or timeoutMs. */
  public String settle(long timeoutMs) {
    long end = System.currentTimeMillis() + timeoutMs, quiet = System.currentTimeMillis();
    while (System.currentTimeMillis() < end) {
      // Workers checked before the round, so what an ending worker posted runs before the end.
      boolean idle = !working();
      if (round()) quiet = System.currentTimeMillis();
      else if (System.currentTimeMillis() - quiet > 1500 && idle) break;
    }
    return shown;
  }

  /** Runs until the screen shows text or an event with it happens, or fails after timeoutMs. */
  public String waitFor(String text, long timeoutMs) {
    long end = System.currentTimeMillis() + timeoutMs;
    int from = events.size();
    while (!shown.contains(text)
        && !String.join("\n", events.subList(from, events.size())).contains(text)) {
      if (System.currentTimeMillis() > end)
        throw new AssertionError("the screen does not show \"" + text + "\":\n" + shown);
      round();
    }
    return shown;
  }

  /** The lines the native host printed since this process began. */
  public String calls() throws IOException {
    if (!calls.isFile()) return "";
    try (RandomAccessFile f = new RandomAccessFile(calls, "r")) {
      byte[] b = new byte[(int) Math.max(0, f.length() - callsFrom)];
      f.seek(callsFrom);
      f.readFully(b);
      return new String(b, StandardCharsets.UTF_8);
    }
  }

  /** The text of the screen: text views, buttons as [label], and what other views draw. */
  public String text() {
    return shown;
  }

  /** One frame: the main looper runs 50 ms of work, the display draws, services start. */
  private boolean round() {
    music();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    music();
    services();
    ShadowApplication sa = shadowOf(app);
    for (Intent i; (i = sa.getNextStartedActivity()) != null; ) {
      opened.add(i);
      note("打开：" + describe(i));
    }
    ClipData clip = app.getSystemService(ClipboardManager.class).getPrimaryClip();
    String text = clip == null ? null : String.valueOf(clip.getItemAt(0).getText());
    if (!Objects.equals(text, clipboard)) {
      clipboard = text;
      if (text != null) note("剪贴板：" + text);
    }
    if (widget != 0) {
      StringBuilder w = new StringBuilder();
      walk(shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widget), w);
      if (!w.toString().equals(widgetText)) {
        widgetText = w.toString();
        note("小部件：" + widgetText.trim());
      }
    }
    String now = screen();
    boolean changed = !now.equals(shown);
    if (changed) {
      shown = now;
      pages.add(now);
      if (out != null) out.accept("---- 画面 ----\n" + now);
    }
    try {
      Thread.sleep(20);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
    return changed;
  }

  /** Notes the music: started, paused, stopped, the volume a fade ends at (steady 150 ms). */
  private void music() {
    long now = SystemClock.uptimeMillis();
    for (Iterator<Map.Entry<ShadowMediaPlayer, Played>> i = players.entrySet().iterator();
        i.hasNext(); ) {
      Map.Entry<ShadowMediaPlayer, Played> e = i.next();
      State st = e.getKey().getState();
      Played p = e.getValue();
      float v = e.getKey().getLeftVolume();
      String vol = String.format(Locale.ROOT, "%.2f", v);
      String said = st == State.STARTED ? "播放" : st == State.PAUSED ? "暂停"
          : st == State.STOPPED || st == State.END ? "停止" : p.said;
      if (!said.equals(p.said)) {
        note("音乐：" + said + (said.equals("停止") ? "" : "，音量 " + vol));
        p.said = said;
        p.vol = v;
      }
      if (v != p.seen) {
        p.seen = v;
        p.since = now;
      } else if (now - p.since >= 150 && v != p.vol && st == State.STARTED) {
        note("音乐音量 " + vol);
        p.vol = v;
      }
      if (st == State.END) i.remove();
    }
  }

  private String screen() {
    StringBuilder s = new StringBuilder();
    if (controller != null && !activity().isDestroyed()) walk(activity().getWindow().getDecorView(), s);
    Dialog d = ShadowDialog.getLatestDialog();
    if (d != null && d.isShowing()) walk(d.getWindow().getDecorView(), s);
    return s.toString();
  }

  private static void walk(View v, StringBuilder s) {
    if (v.getVisibility() != View.VISIBLE) return;
    if (v instanceof TextView) {
      CharSequence t = ((TextView) v).getText(), error = ((TextView) v).getError();
      if (t.length() > 0)
        s.append(v instanceof Button ? "[" + t + "]" + (v.isEnabled() ? "" : "（不可用）") : t).append('\n');
      if (error != null) s.append("（").append(error).append("）\n");
    } else if (v instanceof ViewGroup) {
      ViewGroup g = (ViewGroup) v;
      for (int i = 0; i < g.getChildCount(); i++) walk(g.getChildAt(i), s);
    } else if (v.getWidth() > 0 && v.getHeight() > 0) {
      // A view that draws itself: the text it draws in this frame, as the display shows it.
      Canvas c = new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888));
      v.draw(c);
      ShadowCanvas sc = Shadow.extract(c);
      List<String> texts = new ArrayList<>();
      for (int i = 0; i < sc.getTextHistoryCount(); i++) {
        String t = sc.getDrawnTextEvent(i).text;
        if (!t.trim().isEmpty()) texts.add(t);
      }
      if (!texts.isEmpty()) s.append(String.join(" | ", texts)).append('\n');
      // Besides text, the image files it drew, in order: Robolectric describes a bitmap decoded
      // from a file as "Bitmap for file:<path>", also inside the bitmaps it was drawn into.
      List<String> art = new ArrayList<>();
      Matcher m = Pattern.compile("file:\\S*/([^/\\s]+)").matcher(sc.getDescription());
      while (m.find()) art.add(m.group(1));
      if (!art.isEmpty()) s.append("贴图：").append(String.join(" ", art)).append('\n');
    }
  }

  private static boolean working() {
    for (Thread t : Thread.getAllStackTraces().keySet())
      if (t.isAlive() && WORKERS.contains(t.getName())) return true;
    return false;
  }

  /** Services the app started run (created, started, in the foreground if they ask) until stopped. */
  private void services() {
    ShadowApplication sa = shadowOf(app);
    for (Intent i; (i = sa.getNextStartedService()) != null; ) {
      String name = i.getComponent().getClassName();
      ServiceController<? extends Service> c = services.get(name);
      if (c == null) {
        try {
          c = Robolectric.buildService(Class.forName(name, true, app.getClassLoader())
              .asSubclass(Service.class), i).create();
        } catch (ClassNotFoundException e) {
          throw new AssertionError(e);
        }
        services.put(name, c);
      }
      c.withIntent(i).startCommand(0, ++startId);
      Notification n = shadowOf(c.get()).getLastForegroundNotification();
      note("服务运行：" + name + (n == null ? "" : "（前台，通知："
          + n.extras.getCharSequence(Notification.EXTRA_TITLE) + "）"));
    }
    for (Intent i; (i = sa.getNextStoppedService()) != null; ) stop(i.getComponent().getClassName());
    for (Map.Entry<String, ServiceController<? extends Service>> e : new ArrayList<>(services.entrySet()))
      if (shadowOf(e.getValue().get()).isStoppedBySelf()) stop(e.getKey());
  }

  private void stop(String name) {
    ServiceController<? extends Service> c = services.remove(name);
    if (c == null) return;
    c.destroy();
    note("服务停止：" + name);
  }

  private void note(String line) {
    events.add(line);
    if (out != null) out.accept(line);
  }

  private static String describe(Intent i) {
    if (Intent.ACTION_CHOOSER.equals(i.getAction())) {
      Intent in = i.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
      Uri u = in.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
      return "分享面板 " + in.getType() + " " + u + "（" + in.getStringExtra(Intent.EXTRA_SUBJECT) + "）";
    }
    return i.getAction() + (i.getData() == null ? "" : " " + i.getData());
  }

  /** A gamepad button (KEYCODE_BUTTON_*, D-pad) or another key, pressed and released. */
  public void key(int code) {
    int source = KeyEvent.isGamepadButton(code) ? InputDevice.SOURCE_GAMEPAD : InputDevice.SOURCE_KEYBOARD;
    long t = SystemClock.uptimeMillis();
    for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP})
      activity().dispatchKeyEvent(new KeyEvent(t, t, action, code, 0, 0, 1, 0, 0, source));
    round();
  }

  /** A finger tapping at (x, y) of the window. */
  public void tap(float x, float y) {
    long t = SystemClock.uptimeMillis();
    for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
      MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
      e.setSource(InputDevice.SOURCE_TOUCHSCREEN);
      activity().dispatchTouchEvent(e);
      e.recycle();
    }
    round();
  }

  /** The left stick of a gamepad moved to (x, y), each -1..1. */
  public void stick(float x, float y) {
    MotionEvent.PointerProperties p = new MotionEvent.PointerProperties();
    p.toolType = MotionEvent.TOOL_TYPE_UNKNOWN;
    MotionEvent.PointerCoords c = new MotionEvent.PointerCoords();
    c.setAxisValue(MotionEvent.AXIS_X, x);
    c.setAxisValue(MotionEvent.AXIS_Y, y);
    long t = SystemClock.uptimeMillis();
    MotionEvent e = MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 1,
        new MotionEvent.PointerProperties[] {p}, new MotionEvent.PointerCoords[] {c},
        0, 0, 1f, 1f, 1, 0, InputDevice.SOURCE_JOYSTICK, 0);
    activity().dispatchGenericMotionEvent(e);
    e.recycle();
    round();
  }

  /** Clicks the shown button with this label. */
  public void click(String label) {
    Button b = find(activity().getWindow().getDecorView(), label);
    Dialog d = ShadowDialog.getLatestDialog();
    if (b == null && d != null && d.isShowing()) b = find(d.getWindow().getDecorView(), label);
    if (b == null) throw new AssertionError("no button \"" + label + "\" on:\n" + shown);
    // A finger's tap does nothing on a disabled button; the run stops there.
    if (!b.isEnabled()) throw new AssertionError("button disabled: \"" + label + "\" on:\n" + shown);
    b.performClick();
    round();
  }

  /** Types text into the focused field as the keyboard does (through its input connection). */
  public void type(String text) {
    Dialog d = ShadowDialog.getLatestDialog();
    View f = d != null && d.isShowing() ? d.getCurrentFocus() : activity().getCurrentFocus();
    if (!(f instanceof EditText)) throw new AssertionError("no focused field on:\n" + shown);
    f.onCreateInputConnection(new EditorInfo()).commitText(text, 1);
    round();
  }

  /** Places the home-screen widget as the launcher does; its text is recorded as it changes. */
  public void widget() {
    widget = shadowOf(AppWidgetManager.getInstance(app))
        .createWidget(HeroWidgetProvider.class, R.layout.hero_widget);
    round();
  }

  private static Button find(View v, String label) {
    if (v instanceof Button && v.isShown() && label.contentEquals(((Button) v).getText())) return (Button) v;
    if (v instanceof ViewGroup)
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
        Button b = find(((ViewGroup) v).getChildAt(i), label);
        if (b != null) return b;
      }
    return null;
  }

  /** Writes the last screen (the window drawn into a bitmap) as a PNG. */
  public File png(File file) throws IOException {
    View d = activity().getWindow().getDecorView();
    Bitmap b = Bitmap.createBitmap(Math.max(1, d.getWidth()), Math.max(1, d.getHeight()),
        Bitmap.Config.ARGB_8888);
    d.draw(new Canvas(b));
    file.getParentFile().mkdirs();
    try (OutputStream o = new FileOutputStream(file)) {
      b.compress(Bitmap.CompressFormat.PNG, 100, o);
    }
    return file;
  }

  /** A new process: the app's workers of the last one have ended, its static state starts over. */
  private static void freshProcess() {
    for (Thread t : Thread.getAllStackTraces().keySet())
      if (WORKERS.contains(t.getName())) {
        try {
          t.join(60_000);
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
        }
      }
    FRESH.forEach((f, v) -> set(f, null, v));
    for (Field f : DmActivity.class.getDeclaredFields()) {
      if (!Modifier.isStatic(f.getModifiers()) || !Modifier.isFinal(f.getModifiers())) continue;
      f.setAccessible(true);
      Object v = get(f, null);
      if (v instanceof AtomicBoolean) ((AtomicBoolean) v).set(false);
      else if (v != null && v.getClass().getName().startsWith("com.elvinex.d2r."))
        renew(v);
    }
  }

  /** Gives an object of the app (kept in a final static) the fields of a newly made one. */
  private static void renew(Object v) {
    try {
      java.lang.reflect.Constructor<?> k = v.getClass().getDeclaredConstructor();
      k.setAccessible(true);
      Object fresh = k.newInstance();
      for (Field f : v.getClass().getDeclaredFields())
        if (!Modifier.isStatic(f.getModifiers())) {
          f.setAccessible(true);
          set(f, v, get(f, fresh));
        }
    } catch (NoSuchMethodException e) {
      // no plain constructor: not state of this kind
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
  }

  private static Object get(Field f, Object o) {
    try {
      return f.get(o);
    } catch (IllegalAccessException e) {
      throw new AssertionError(e);
    }
  }

  private static void set(Field f, Object o, Object v) {
    try {
      f.set(o, v);
    } catch (IllegalAccessException e) {
      throw new AssertionError(e);
    }
  }
}
