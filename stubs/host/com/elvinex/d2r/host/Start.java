package com.elvinex.d2r.host;

// Stand-in: the host's part for Robolectric, standing in for what Android gives and Robolectric
// lacks: the device on which the app starts. It puts a folder into Downloads, sets all-files
// access, launches DmActivity as the launcher would, lets the main looper and the app's
// background work run until the screen settles, prints each page as it changes (the native
// stand-ins print their own lines), plays the user's optional inputs, and writes the last screen
// to a PNG. Not named *Test: normal test runs skip it. Run:
//   mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false \
//     -Dd2r.downloads=/path/to/folder -Dd2r.access=true|false [-Dd2r.input=...] [-Dd2r.wait=120] \
//     [-Dd2r.manifest=latest.json]
// d2r.manifest: for this run the stand-in server answers the manifest URLs that the app compiles
// in (https on 127.0.0.1:443, the names resolved by stubs/hosts) with this file.
// d2r.input: steps split by ';', each "action" (run once the screen settles) or "action@text"
// (run as soon as the screen shows text): tap | tap:x,y | click:<button label> | key:<KEYCODE_
// name without the prefix, e.g. BUTTON_A, BUTTON_B, BACK> | stick:x,y | access:true|false |
// return (the user comes back to the app, e.g. from the settings screen) | host:<[Owner.]entry
// point>[:args] (called as the native host calls it, see HostCalls) | pick:<path under Downloads>
// (answers the open picker; an empty pick: cancels) | type:<text> (typed into the focused field) |
// widget (the home-screen widget placed). A click on a disabled button stops the run.

import android.view.KeyEvent;
import android.view.View;
import com.elvinex.d2r.server.StandInServer;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Start {
  @Test
  public void start() throws Exception {
    String from = System.getProperty("d2r.downloads", "");
    long wait = Long.parseLong(System.getProperty("d2r.wait", "120")) * 1000;
    Host h = new Host(!"false".equals(System.getProperty("d2r.access", "true")));
    h.out = System.out::println;
    if (!from.isEmpty()) copy(new File(from).toPath(), h.downloads.toPath());
    String manifest = System.getProperty("d2r.manifest", "");
    if (!manifest.isEmpty()) {
      new StandInServer(Files.createTempDirectory("standin"), Path.of(manifest), 262144)
          .start(443, Path.of(System.getProperty("d2r.tlsKeystore")));
      System.out.println("==== 清单镜像（替身服务器 https://127.0.0.1:443）：" + manifest);
    }
    System.out.println("==== 下载文件夹 " + h.downloads + "（来自 " + (from.isEmpty() ? "无" : from)
        + "），所有文件访问：" + System.getProperty("d2r.access", "true"));
    h.launch();
    for (String step : System.getProperty("d2r.input", "").split(";")) {
      if (step.isBlank()) continue;
      int at = step.indexOf('@');
      String action = at < 0 ? step.trim() : step.substring(0, at).trim();
      if (at < 0) h.settle(wait);
      else h.waitFor(step.substring(at + 1), wait);
      System.out.println("==== 输入 " + action);
      act(h, action);
    }
    h.settle(wait);
    File png = h.png(new File(new File(System.getProperty("d2r.nativeDir")).getParentFile(),
        "start-last-screen.png"));
    System.out.println("==== 最后一屏：" + png);
  }

  private static void act(Host h, String action) throws Exception {
    String[] a = action.split(":", 2);
    String arg = a.length > 1 ? a[1] : "";
    switch (a[0]) {
      case "tap":
        View d = h.activity().getWindow().getDecorView();
        String[] xy = arg.isEmpty() ? new String[] {"" + d.getWidth() / 2, "" + d.getHeight() / 2}
            : arg.split(",");
        h.tap(Float.parseFloat(xy[0]), Float.parseFloat(xy[1]));
        break;
      case "click":
        h.click(arg);
        break;
      case "key":
        h.key(KeyEvent.class.getField("KEYCODE_" + arg).getInt(null));
        break;
      case "stick":
        String[] s = arg.split(",");
        h.stick(Float.parseFloat(s[0]), Float.parseFloat(s[1]));
        break;
      case "access":
        h.access(Boolean.parseBoolean(arg));
        break;
      case "return":
        h.comeBack();
        break;
      case "host":
        HostCalls.call(arg);
        break;
      case "type":
        h.type(arg);
        break;
      case "widget":
        h.widget();
        break;
      case "pick":
        HostCalls.answer(h, arg.isEmpty() ? null : new File(h.downloads, arg));
        break;
      default:
        throw new IllegalArgumentException("unknown input " + action);
    }
  }

  private static void copy(Path from, Path to) throws IOException {
    try (Stream<Path> all = Files.walk(from)) {
      for (Path p : (Iterable<Path>) all::iterator) {
        Path t = to.resolve(from.relativize(p).toString());
        if (Files.isDirectory(p)) Files.createDirectories(t);
        else Files.copy(p, t, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
      }
    }
  }
}
