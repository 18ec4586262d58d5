/*
 * Runs CrashReportBridge with the native library loaded under Robolectric, against a report
 * already stored in the no-backup directory. Without a compiled origin, both upload paths must
 * answer before creating an identity key and must leave the stored report unchanged. clear must
 * remove the report, and no worker thread may throw.
 */
package com.elvinex.d2r;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CrashReportBridgeTest {
  private final List<Throwable> errors = new ArrayList<>();

  /**
   * Joins each live thread that bg named "dm-crash", waiting up to 10 s for each. Threads that
   * have already ended are not listed and need no wait.
   */
  private void settle() throws InterruptedException {
    for (Thread t : Thread.getAllStackTraces().keySet()) {
      if (t.getName().equals("dm-crash")) t.join(10000);
    }
  }

  /** No origin compiled in: the host's uploads answer CONFIG, sign and change nothing; clear removes. */
  @Test
  public void uploadsWithoutOriginLeaveReportAndClearRemovesIt() throws Exception {
    System.loadLibrary("dm");
    Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
    // Exceptions thrown on the worker threads are collected here, so the final assert fails on any
    // of them. The previous handler is restored before that assert.
    Thread.setDefaultUncaughtExceptionHandler((t, e) -> errors.add(e));
    Context app = RuntimeEnvironment.getApplication();
    File dir = app.getNoBackupFilesDir();
    byte[] payload = DiagUploadClient.payload(new java.util.HashMap<>(), "signal 11\n");
    String id = DiagUploadClient.newId();
    DiagUploadClient.save(dir, new DiagUploadClient.Report(id, payload, false));
    File log = new File(app.getFilesDir(), "crash.log");
    Files.write(log.toPath(), "signal 6\n".getBytes(StandardCharsets.UTF_8));

    CrashReportBridge.init(app);
    CrashReportBridge.upload(1, log.getPath());
    CrashReportBridge.uploadManual(2, log.getPath());
    settle();
    // uploadOn answers CONFIG before loadOrCreateSeed runs, so no key file is ever created.
    assertFalse(new File(dir, "diag_identity.key").exists());
    assertEquals(id, DiagUploadClient.load(dir).id);
    assertArrayEquals(payload, DiagUploadClient.load(dir).payload);

    CrashReportBridge.clear(3);
    settle();
    Thread.setDefaultUncaughtExceptionHandler(before);
    // After clear, load finds no stored report and returns null.
    assertNull(DiagUploadClient.load(dir));
    assertEquals(List.of(), errors);
  }
}
