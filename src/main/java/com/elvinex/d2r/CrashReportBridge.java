package com.elvinex.d2r;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Build;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;
import java.util.Map;

/**
 * Connects the native crash reporter to DiagUploadClient: the stored report, the identity seed,
 * connectivity policy and HTTP. The host calls the entry points below; each answers once through
 * nativeResult.
 */
final class CrashReportBridge {
  private CrashReportBridge() {}

  /** This build compiles no diagnostics origin, so uploads answer CONFIG. */
  private static final String ORIGIN = "";

  private static Context app;

  /** Must run first: upload, uploadManual and clear all use app. */
  static void init(Context c) {
    // Only the application context is kept in the static field, so no Activity is retained.
    app = c.getApplicationContext();
    nativeConfigure(DiagUploadClient.validOrigin(ORIGIN, false));
  }

  private static boolean metered() {
    try {
      ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
      // An unknown network, or any runtime failure here, counts as metered.
      return cm == null || cm.isActiveNetworkMetered();
    } catch (RuntimeException re) {
      return true;
    }
  }

  /** The stored report and the identity key live in the no-backup directory. */
  private static File dir() {
    return app.getNoBackupFilesDir();
  }

  private static Map<String, String> metadata() {
    return DiagUploadClient.metadata(
        "1.1.8",
        String.valueOf(1794853591),
        "995f14f5d0e9063265d038264d1272eade3eb2c9",
        Build.VERSION.RELEASE,
        Locale.getDefault().toLanguageTag());
  }

  /** Reads the crash log the host wrote and redacts it before it can be stored or sent. */
  private static DiagUploadClient.Collect collect(String crashLog) {
    return () ->
        DiagUploadClient.scrubUpload(
            new String(Files.readAllBytes(new File(crashLog).toPath()), StandardCharsets.UTF_8));
  }

  /** One short-lived low-priority worker thread for a blocking upload. */
  private static void bg(Runnable r) {
    Thread t = new Thread(r, "dm-crash");
    t.setPriority(Thread.MIN_PRIORITY);
    t.start();
  }

  private static void uploadOn(int seq, String crashLog, boolean manual) {
    bg(
        () -> {
          // Without a compiled origin nothing is collected, signed or sent.
          if (!DiagUploadClient.validOrigin(ORIGIN, false)) {
            nativeResult(seq, DiagUploadClient.CONFIG, "config", 0, 0, 0L, 0);
            return;
          }
          byte[] seed;
          try {
            seed = DiagUploadClient.loadOrCreateSeed(new File(dir(), "diag_identity.key"));
          } catch (IOException | RuntimeException e) {
            nativeResult(seq, DiagUploadClient.PREPARE, "identity", 0, 0, 0L, 0);
            return;
          }
          DiagUploadClient.Http http =
              DiagUploadClient.urlConnection(ORIGIN, "D2R-Mobile-Plus-Diagnostics/1");
          DiagUploadClient.Result r =
              manual
                  ? DiagUploadClient.attemptManual(dir(), http, seed, metadata(), collect(crashLog))
                  // On a metered network the automatic upload sends only the summary.
                  : DiagUploadClient.attempt(
                      dir(), http, seed, metadata(), collect(crashLog), metered());
          nativeResult(seq, r.outcome, r.detail, r.flags, r.retryAfter, r.expiresAt, r.retention);
        });
  }

  /** Automatic upload of the crash log at crashLog (summary only on a metered network). */
  static void upload(int seq, String crashLog) {
    uploadOn(seq, crashLog, false);
  }

  /** Upload the user asked for: always the full report. */
  static void uploadManual(int seq, String crashLog) {
    uploadOn(seq, crashLog, true);
  }

  /** Removes the stored report and its summary; answers OK with detail "cleared". */
  static void clear(int seq) {
    bg(
        () -> {
          DiagUploadClient.clear(dir());
          nativeResult(seq, DiagUploadClient.OK, "cleared", 0, 0, 0L, 0);
        });
  }

  static native void nativeConfigure(boolean compiledOrigin);

  /** The update manifest (null when none was reachable), handed over by TelemetryBridge.probe. */
  static native void nativeManifest(byte[] manifest);

  static native void nativeResult(
      int seq, int outcome, String detail, int flags, int retryAfter, long expiresAt, int retention);
}
