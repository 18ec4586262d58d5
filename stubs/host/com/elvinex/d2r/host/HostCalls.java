package com.elvinex.d2r.host;

// Stand-in: the host's part for Robolectric, standing in for the native game host's calls into
// the app and for the system's document picker. The real host calls static entry points of
// DmActivity, TelemetryBridge and CrashReportBridge from threads of its own (the text dialog, the
// boot failure page, the save and driver pickers, notices, clipboard, sharing, telemetry and crash
// uploads); call makes the same call. The pickers that DmActivity opens are answered by answer,
// as the user picking a file or folder of the shared storage (or cancelling) would.

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import org.robolectric.shadows.ShadowActivity;

public final class HostCalls {
  private static final String[] OWNERS = {"DmActivity", "TelemetryBridge", "CrashReportBridge"};

  private HostCalls() {}

  /** "[Owner.]name[:arg,arg,...]", e.g. "showNativeFailure:-6" or "CrashReportBridge.clear:1". */
  public static void call(String spec) throws Exception {
    String[] a = spec.split(":", 2);
    call(a[0], (Object[]) (a.length > 1 ? a[1].split(",", -1) : new String[0]));
  }

  /**
   * Calls the static entry point from a thread of its own, as the native host does, and waits for
   * it to return. Text arguments become the parameter's type (long, int, boolean or text).
   */
  public static void call(String name, Object... args) throws Exception {
    int dot = name.indexOf('.');
    for (String owner : dot < 0 ? OWNERS : new String[] {name.substring(0, dot)})
      for (Method m : Class.forName("com.elvinex.d2r." + owner).getDeclaredMethods()) {
        if (!m.getName().equals(name.substring(dot + 1)) || !Modifier.isStatic(m.getModifiers())
            || m.getParameterCount() != args.length) continue;
        Object[] v = new Object[args.length];
        for (int i = 0; i < v.length; i++) {
          Class<?> t = m.getParameterTypes()[i];
          String s = args[i] instanceof String && t != String.class ? (String) args[i] : null;
          v[i] = s == null ? args[i] : t == long.class ? Long.parseLong(s)
              : t == int.class ? Integer.parseInt(s) : Boolean.parseBoolean(s);
        }
        m.setAccessible(true);
        Throwable[] err = {null};
        Thread t = new Thread(() -> {
          try {
            m.invoke(null, v);
          } catch (Throwable e) {
            err[0] = e;
          }
        }, "dm-host-call");
        t.start();
        t.join();
        if (err[0] != null) throw new AssertionError(name, err[0]);
        return;
      }
    throw new IllegalArgumentException("no entry point " + name + " taking " + args.length);
  }

  /**
   * Answers the picker DmActivity opened last: picked is the file or folder of the shared storage
   * that the user picks (for a created document: where it goes), null cancels. Returns the
   * picker's intent.
   */
  public static Intent answer(Host h, File picked) {
    HostDocuments.install();
    ShadowActivity sa = shadowOf(h.activity());
    ShadowActivity.IntentForResult asked = sa.getNextStartedActivityForResult();
    if (asked == null) throw new AssertionError("no picker is open");
    boolean tree = Intent.ACTION_OPEN_DOCUMENT_TREE.equals(asked.intent.getAction());
    sa.receiveResult(asked.intent, picked == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
        picked == null ? null : new Intent().setData(HostDocuments.uri(picked, tree)));
    return asked.intent;
  }
}
