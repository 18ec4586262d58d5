/*
 * Passes device details, network state and HTTP results between Android and native telemetry code.
 * init must run first, because it stores the application context that metered, send and forget
 * read. probe, challenge and send each do their blocking work on a new minimum-priority thread.
 * They report back through the native callbacks: probe echoes its generation number, and challenge
 * and send echo their sequence number. A successful HTTP exchange goes to nativeHttp, and a
 * failure goes to nativeResult with a status and a kind string. send and forget both use the seed
 * file tele_identity.key in the no-backup directory.
 */
package com.elvinex.d2r;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Build;
import android.provider.Settings;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

/**
 * Connects the native telemetry code to Android device info, connectivity policy,
 * HTTP and the persistent device seed.
 */
final class TelemetryBridge {
  private TelemetryBridge() {}

  private static Context app;

  static void init(Context c) {
    // Keeping the application context rather than the caller's context avoids holding an Activity
    // in this static field.
    app = c.getApplicationContext();
    String androidId =
        Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID);
    nativeDevice(
        "1.1.8",
        String.valueOf(1794853591),
        "995f14f5d0e9063265d038264d1272eade3eb2c9",
        "unknown",
        Build.MANUFACTURER + " " + Build.MODEL,
        Build.SOC_MODEL,
        Build.VERSION.RELEASE,
        Locale.getDefault().toLanguageTag(),
        androidId != null ? androidId : "");
    nativeConfigure(DiagUploadClient.validOrigin("", false));
  }

  /**
   * Any unknown state counts as metered: a missing ConnectivityManager and a RuntimeException both
   * yield true.
   */
  private static boolean metered() {
    try {
      ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
      return cm == null || cm.isActiveNetworkMetered();
    } catch (RuntimeException re) {
      return true;
    }
  }

  /** Fetch the manifest on a low-priority thread, then report it and the network state. */
  static void probe(int gen) {
    Thread t =
        new Thread(
            () -> {
              CrashReportBridge.nativeManifest(
                  DiagUploadClient.fetchManifest(
                      CommunityFetch.urls(
                          "https://d2rplus.updates.example/d2r/v1/latest.json https://updates.example/d2r/v1/latest.json"),
                      CommunityFetch.urlConnection("D2RMobilePlus-Android/1.1.8")));
              // Runs on the same thread after the manifest fetch returns, so the network report
              // always follows the manifest report for this generation.
              nativeNet(gen, metered());
            },
            "dm-telemetry");
    t.setPriority(Thread.MIN_PRIORITY);
    t.start();
  }

  /**
   * Builds a new client for every call, so no connection state is shared between concurrent
   * requests.
   */
  private static DiagUploadClient.Http http() {
    return DiagUploadClient.urlConnection("", "D2R-Mobile-Plus-Telemetry/1", "telemetry/v1/");
  }

  /** One short-lived low-priority worker thread for a blocking HTTP call. */
  private static void bg(Runnable r) {
    Thread t = new Thread(r, "dm-telemetry");
    t.setPriority(Thread.MIN_PRIORITY);
    t.start();
  }

  static void challenge(int seq) {
    bg(
        () -> {
          try {
            DiagUploadClient.Response r = http().send("GET", "challenge", null);
            // Any response that arrives, whatever its status code, is passed through with its body
            // and retry header; only an IOException takes the failure path.
            nativeHttp(seq, r.code, r.body, r.retryAfter);
          } catch (IOException e) {
            nativeResult(seq, 3, "network", 0);
          }
        });
  }

  static void send(int seq, String challenge, byte[] event) {
    bg(
        () -> {
          byte[] seed;
          try {
            // The seed is read on the worker thread for each send, so a deleted key file takes
            // effect on the next upload.
            seed = DiagUploadClient.loadOrCreateSeed(new File(app.getNoBackupFilesDir(), "tele_identity.key"));
          } catch (IOException e) {
            // Identity failure returns before any request is made, so no unsigned event is ever
            // posted.
            nativeResult(seq, 9, "identity", 0);
            return;
          }
          try {
            DiagUploadClient.Response r =
                http().send("POST", "events", TelemetryClient.envelope(seed, challenge, event));
            nativeHttp(seq, r.code, r.body, r.retryAfter);
          } catch (IOException e) {
            // Kept apart from the challenge failure (status 3, network), because the POST may have
            // reached the server before the response was lost.
            nativeResult(seq, 2, "response_lost", 0);
          }
        });
  }

  static void forget() {
    // Deletes the file that send reads its seed from; the boolean result of delete is ignored.
    new File(app.getNoBackupFilesDir(), "tele_identity.key").delete();
  }

  static native void nativeDevice(
      String app,
      String version,
      String buildHash,
      String abi,
      String deviceModel,
      String soc,
      String android,
      String locale,
      String androidId);

  static native void nativeConfigure(boolean compiledOrigin);

  static native void nativeNet(int generation, boolean metered);

  static native void nativeHttp(int seq, int code, byte[] body, int retryHeader);

  static native void nativeResult(int seq, int status, String kind, int retryAfter);
}
