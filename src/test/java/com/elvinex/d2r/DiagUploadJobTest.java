/*
 * Runs the crash-report client and the telemetry envelope end to end over real HTTP against a
 * loopback server that each test starts and stops. The server writes every accepted payload to the
 * served folder as service/id.payload. The crash test calls attempt in a fixed order: a metered
 * summary, a full report naming it, a duplicate resend, then clear and a fresh cycle. That order
 * matters because the report directory carries the state from one call to the next. The other
 * tests sign an event over a fetched challenge, and check that fetchManifest moves past a refused
 * URL.
 */
package com.elvinex.d2r;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elvinex.d2r.server.StandInServer;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The crash-report upload and the telemetry envelope against the loopback stand-in server. */
public class DiagUploadJobTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();
  private StandInServer server;
  private File served;
  private final byte[] manifest = "{\"code\":\"D2RM\",\"used\":12,\"total\":340}".getBytes(StandardCharsets.UTF_8);
  private String origin;
  private byte[] seed;

  @Before
  public void startServer() throws Exception {
    served = tmp.newFolder("served");
    File latest = tmp.newFile("latest.json");
    Files.write(latest.toPath(), manifest);
    server = new StandInServer(served.toPath(), latest.toPath(), DiagUploadClient.PACK_LIMIT);
    // Port 0 lets start pick a free port, and its return value becomes the port of the origin.
    origin = "http://127.0.0.1:" + server.start(0);
    // One seed, created once in the temp folder, signs every upload made in the test.
    seed = DiagUploadClient.loadOrCreateSeed(new File(tmp.getRoot(), "identity.key"));
  }

  @After
  public void stopServer() {
    server.stop();
  }

  /**
   * Reads what the server stored for an id under its service folder; if no file was written,
   * readAllBytes throws and the test errors.
   */
  private byte[] stored(String service, String id) throws Exception {
    return Files.readAllBytes(new File(served, service + "/" + id + ".payload").toPath());
  }

  /**
   * The id files keep the id on their first line; split drops anything after it.
   */
  private static String firstLine(File file) throws Exception {
    return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).split("\n")[0];
  }

  @Test
  public void crashLogGoesUpAsSummaryThenFullThenDuplicate() throws Exception {
    assertTrue(DiagUploadClient.validOrigin(origin, true));
    DiagUploadClient.Http http = DiagUploadClient.urlConnection(origin, "D2RMobilePlus-Android/1.1.8");
    File dir = tmp.newFolder("crash");
    Map<String, String> meta = DiagUploadClient.metadata("1.1.8", "1794853591",
        "99e103bd365a1f75fca8dc0866989fb22832a23f", "14", "zh-CN");
    DiagUploadClient.Collect collect = () -> "signal 11\n#00 pc 0001a2b4 libdm.so\n#01 pc 0002c3d4 libdm.so\n";

    // Metered network: only the summary goes up.
    DiagUploadClient.Result summary = DiagUploadClient.attempt(dir, http, seed, meta, collect, true);
    assertEquals(DiagUploadClient.SUMMARY_SENT, summary.outcome);
    // The summary's upload id is kept beside the report in dm_crash_report.summary.id, and the
    // server stores that payload under the same id.
    String summaryId = firstLine(new File(dir, "dm_crash_report.summary.id"));
    String summaryLog = DiagUploadClient.logOf(stored("diagnostics", summaryId));
    assertTrue(summaryLog, summaryLog.startsWith("D2R Mobile Plus crash report (automatic, summary)\n#00"));

    // Then the full report, naming the summary it follows.
    DiagUploadClient.Result full = DiagUploadClient.attempt(dir, http, seed, meta, collect, false);
    assertEquals(DiagUploadClient.OK, full.outcome);
    // No flags: the server took this as a fresh upload, neither duplicate nor uncertain.
    assertEquals(0, full.flags);
    // detail carries the server's report id, 32 lowercase hex characters.
    assertTrue(full.detail.matches("[0-9a-f]{32}"));
    assertEquals(30, full.retention);
    // expiresAt is in seconds since the epoch, so it is compared with the current milliseconds
    // divided by 1000.
    assertTrue(full.expiresAt > System.currentTimeMillis() / 1000);
    DiagUploadClient.Report report = DiagUploadClient.load(dir);
    assertArrayEquals(report.payload, stored("diagnostics", report.id));
    assertTrue(DiagUploadClient.logOf(report.payload).startsWith(
        "D2R Mobile Plus crash report (automatic, full) summary_of=" + summaryId + "\n#00"));

    // The same report once more: the server already holds it.
    DiagUploadClient.Result again = DiagUploadClient.attempt(dir, http, seed, meta, collect, false);
    assertEquals(DiagUploadClient.OK, again.outcome);
    // Resending the stored report still counts as OK, but the server marks it duplicate and
    // returns the report id it already gave.
    assertEquals(DiagUploadClient.F_DUPLICATE, again.flags);
    assertEquals(full.detail, again.detail);

    // Cleared after it went up: the next crash gets a summary of its own on a metered network.
    DiagUploadClient.clear(dir);
    DiagUploadClient.Collect next = () -> "signal 6\n#00 pc 0003e5f6 libdm.so\n";
    // Metered again, and a summary still goes up: after clear, the earlier summary no longer
    // stands in for this crash.
    assertEquals(DiagUploadClient.SUMMARY_SENT,
        DiagUploadClient.attempt(dir, http, seed, meta, next, true).outcome);
    String nextId = firstLine(new File(dir, "dm_crash_report.summary.id"));
    // The ending proves the new summary carries the second crash's frames, not the first one's.
    assertTrue(DiagUploadClient.logOf(stored("diagnostics", nextId)).endsWith("\n#00 pc 0003e5f6 libdm.so\n"));
    assertEquals(DiagUploadClient.OK, DiagUploadClient.attempt(dir, http, seed, meta, next, false).outcome);
    assertTrue(DiagUploadClient.logOf(DiagUploadClient.load(dir).payload).startsWith(
        "D2R Mobile Plus crash report (automatic, full) summary_of=" + nextId + "\n"));
  }

  @Test
  public void telemetryEnvelopeIsAccepted() throws Exception {
    // The transport as TelemetryBridge builds it, pointed at the loopback origin.
    DiagUploadClient.Http http =
        DiagUploadClient.urlConnection(origin, "D2R-Mobile-Plus-Telemetry/1", "telemetry/v1/");
    // The path is relative; the prefix given to urlConnection places it under telemetry/v1/ on the
    // origin.
    DiagUploadClient.Response challenge = http.send("GET", "challenge", null);
    assertEquals(200, challenge.code);
    byte[] event = "{\"event\":\"session_start\",\"fps\":60}".getBytes(StandardCharsets.UTF_8);
    // The challenge string is pulled out of the JSON reply, so the envelope is bound to this
    // server round.
    byte[] envelope =
        TelemetryClient.envelope(seed, DiagUploadClient.field(challenge.body, "challenge"), event);

    DiagUploadClient.Response reply = http.send("POST", "events", envelope);
    assertEquals(201, reply.code);
    // field returns the raw JSON literal, so the boolean is compared as the text false.
    assertEquals("false", DiagUploadClient.field(reply.body, "duplicate"));
    // The server keeps the bare event bytes under the envelope's upload id, not the whole
    // envelope.
    assertArrayEquals(event, stored("telemetry", DiagUploadClient.field(envelope, "upload_id")));
  }

  @Test
  public void manifestProbeFallsThroughToTheServingMirror() {
    // The first candidate refuses the connection; the second serves the manifest.
    byte[] body = DiagUploadClient.fetchManifest(
        CommunityFetch.urls("http://127.0.0.1:1/d2r/v1/latest.json " + origin + "/d2r/v1/latest.json"),
        CommunityFetch.urlConnection("D2RMobilePlus-Android/1.1.8"));
    assertArrayEquals(manifest, body);
  }
}
