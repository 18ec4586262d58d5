package com.elvinex.d2r;

import static com.elvinex.d2r.DiagUploadClient.*;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.bouncycastle.math.ec.rfc8032.Ed25519;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DiagUploadClientTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();
  static final String CH = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQ", RID = "0123456789abcdef0123456789abcdef";
  static final Map<String, String> META = metadata("1.2.3", "45", "rev abc1234 dirty", "14", "zh-CN");
  final byte[] seed = new byte[32];
  final ArrayDeque<Object> replies = new ArrayDeque<>();
  final List<byte[]> posted = new ArrayList<>();
  int calls;
  File dir;
  String log = "first\nsecond\n";
  final Http http = (method, path, body) -> {
    calls++;
    assertEquals(body == null ? "GET challenge" : "POST reports", method + " " + path);
    if (body != null) posted.add(body);
    Object r = replies.removeFirst();
    if (r instanceof IOException) throw (IOException) r;
    return (Response) r;
  };

  static Response r(int code, String body, int retryAfter) {
    return new Response(code, body.getBytes(UTF_8), retryAfter);
  }

  static Response ch(int max) {
    return r(200, "{\"challenge\":\"" + CH + "\",\"max_payload_bytes\":" + max + ",\"retention_days\":30}", 0);
  }

  static final Response CH_OK = ch(262144), RECEIPT =
      r(201, "{\"report_id\":\"" + RID + "\",\"duplicate\":false,\"expires_at\":99}", 0);

  Result up(boolean summary, Object... rs) throws IOException {
    if (dir == null) dir = tmp.newFolder();
    replies.addAll(Arrays.asList(rs));
    calls = 0;
    posted.clear();
    Result res = attempt(dir, http, seed, META, () -> log, summary);
    assertTrue(replies.isEmpty());
    return res;
  }

  static byte[] sent(byte[] body) {
    return Base64.getUrlDecoder().decode(field(body, "payload"));
  }

  byte[] lastSent() {
    return sent(posted.get(posted.size() - 1));
  }

  @Test public void payloadKeepsFieldOrderFallbacksAndRoundTripsTheLog() {
    assertEquals("{\"log\":\"x\",\"metadata\":{\"app_version\":\"1.2.3\",\"build\":\"45\",\"locale\":\"zh-CN\","
        + "\"model\":\"unknown\",\"os_version\":\"14.0\",\"source_revision\":\"abc1234\"},\"schema\":1}",
        new String(payload(META, "x"), UTF_8));
    Map<String, String> bad = new HashMap<>(META);
    bad.put("os_version", "14");
    bad.put("model", "Pixel");
    bad.put("locale", "zh CN");
    String p = new String(payload(bad, "x"), UTF_8);
    assertTrue(p, p.contains("\"locale\":\"und\",\"model\":\"unknown\",\"os_version\":\"0.0\""));
    String text = "行1 \"q\" \\n \\ \t\r\n\u0001end";
    assertEquals(text.replace('\u0001', '?'), logOf(payload(META, text)));
    String big = "H".repeat(20000) + "M".repeat(300000) + "T";
    String t = trim(big, PACK_LIMIT);
    assertEquals(PACK_LIMIT, t.getBytes(UTF_8).length);
    assertTrue(t.startsWith("H".repeat(HEAD_KEEP) + "\n\n====="));
    assertTrue(t.endsWith("MMT"));
    assertEquals(t, logOf(payload(META, t)));
    assertSame(t, trim(t, PACK_LIMIT));
  }

  @Test public void scrubUploadRedactsSecretsUrlsAndAddresses() {
    assertEquals("ok\n<sensitive-line-redacted>\n<sensitive-line-redacted>\n"
        + "get <url> from <ip>:80, v 1.2.3.4.5, <ip> and <ip>.",
        scrubUpload("ok\nAuthorization: Bearer abc\nmy password=1\n"
        + "get https://h.example/x?y=1 from 10.0.0.1:80, v 1.2.3.4.5, fe80::1 and 2001:db8::2:1."));
  }

  @Test public void challengeRejectedIsRetriedOnceAndTheSignatureBindsTheUpload() throws Exception {
    Result res = up(false, CH_OK, r(403, "{\"error\":\"challenge_rejected\"}", 0), CH_OK, RECEIPT);
    assertEquals(OK, res.outcome);
    assertEquals(RID, res.detail);
    assertEquals(99, res.expiresAt);
    assertEquals(30, res.retention);
    assertEquals(4, calls);
    byte[] body = posted.get(1), pk = Base64.getUrlDecoder().decode(field(body, "public_key"));
    Report stored = load(dir);
    assertEquals(stored.id, field(body, "upload_id"));
    assertArrayEquals(stored.payload, sent(body));
    assertTrue(logOf(stored.payload).startsWith("D2R Mobile Plus crash report (automatic, full)\nsecond"));
    byte[] sig = Base64.getUrlDecoder().decode(field(body, "signature")), msg = ("D2R-DIAGNOSTICS-V1\n" + CH + "\n"
        + stored.id + "\n" + hex(java.security.MessageDigest.getInstance("SHA-256").digest(stored.payload)) + "\n").getBytes(UTF_8);
    assertTrue(Ed25519.verify(sig, 0, pk, 0, msg, 0, msg.length));
    res = up(false, CH_OK, r(403, "{\"error\":\"challenge_rejected\"}", 0), CH_OK,
        r(403, "{\"error\":\"challenge_rejected\"}", 0));
    assertEquals(REJECTED, res.outcome);
    assertEquals("challenge_rejected", res.detail);
  }

  @Test public void tooLargeShrinksThreeTimesWithNewIds() throws IOException {
    StringBuilder b = new StringBuilder();
    for (int i = 0; b.length() < 200_000; i++) b.append("line ").append(i).append('\n');
    log = b.toString();
    Response big = r(413, "{\"error\":\"payload_too_large\"}", 0);
    Result res = up(false, CH_OK, big, CH_OK, big, CH_OK, big, CH_OK, big);
    assertEquals(TOO_LARGE, res.outcome);
    assertEquals(8, calls);
    for (int i = 1; i < 4; i++) {
      assertTrue(sent(posted.get(i)).length <= sent(posted.get(i - 1)).length / 2);
      assertNotEquals(field(posted.get(i), "upload_id"), field(posted.get(i - 1), "upload_id"));
    }
    assertArrayEquals(load(dir).payload, lastSent());
  }

  @Test public void ambiguousFailuresFreezeTheReport() throws IOException {
    log = "x\n".repeat(3000);
    dir = tmp.newFolder();
    replies.addAll(Arrays.asList(CH_OK, r(500, "", 0)));
    Result res = attemptManual(dir, http, seed, META, () -> log);
    assertEquals(UNCONFIRMED, res.outcome);
    assertEquals(F_MAYBE, res.flags);
    byte[] frozen = lastSent();
    String id = field(posted.get(0), "upload_id");
    assertTrue(load(dir).maybe);
    log = "changed";
    res = up(false, CH_OK, new IOException("reset"));
    assertEquals("response_lost", res.detail);
    assertArrayEquals(frozen, lastSent());
    assertEquals(id, field(posted.get(0), "upload_id"));
    assertEquals(UNCONFIRMED, up(false, new ConnectException()).outcome);
    assertEquals(TOO_LARGE, up(false, CH_OK, r(413, "", 0)).outcome);
    assertEquals(2, calls);
    assertEquals("limit_shrank", up(false, ch(4096)).detail);
    assertEquals(WAIT_WIFI, up(true).outcome);
    dir = null;
    res = up(false, CH_OK, new ConnectException());
    assertEquals(UNAVAILABLE, res.outcome);
    assertEquals("connect", res.detail);
    assertFalse(load(dir).maybe);
    assertEquals("timeout", up(false, CH_OK, new SocketTimeoutException()).detail);
    assertTrue(load(dir).maybe);
    dir = null;
    res = up(false, CH_OK, r(201, "{\"duplicate\":false}", 0));
    assertEquals("bad_receipt", res.detail);
    assertTrue(load(dir).maybe);
  }

  @Test public void rateLimitAndMaintenanceCarryRetryAfter() throws IOException {
    Result res = up(false, r(429, "{\"retry_after\":7200}", 0));
    assertEquals(RATE_LIMITED, res.outcome);
    assertEquals(3600, res.retryAfter);
    assertEquals(60, up(false, r(429, "", 0)).retryAfter);
    res = up(false, CH_OK, r(503, "{\"error\":\"diagnostic_maintenance\",\"retry_after\":5}", 120));
    assertEquals(MAINTENANCE, res.outcome);
    assertEquals(120, res.retryAfter);
    res = up(false, CH_OK, r(503, "{\"error\":\"busy\"}", 0));
    assertEquals(UNAVAILABLE, res.outcome);
    assertEquals("busy", res.detail);
    assertEquals(0, res.flags);
    assertFalse(load(dir).maybe);
  }

  @Test public void summaryFirstThenFullReferencingIt() throws IOException {
    StringBuilder b = new StringBuilder("crash\n");
    while (b.length() < 40_000) b.append("frame ").append(b.length()).append('\n');
    log = b.toString();
    assertEquals(UNAVAILABLE, up(true, CH_OK, new ConnectException()).outcome);
    String sid = field(posted.get(0), "upload_id");
    assertEquals(SUMMARY_SENT, up(true, CH_OK, RECEIPT).outcome);
    assertEquals(sid, field(posted.get(0), "upload_id"));
    String summary = logOf(lastSent());
    assertEquals(withFirstLine(log.substring(0, log.lastIndexOf('\n', 15 * 1024 - 1) + 1),
        "D2R Mobile Plus crash report (automatic, summary)"), summary);
    assertTrue(summaryDone(dir));
    assertEquals(WAIT_WIFI, up(true).outcome);
    assertEquals(0, calls);
    assertEquals(OK, up(false, CH_OK, RECEIPT).outcome);
    assertEquals(withFirstLine(log, "D2R Mobile Plus crash report (automatic, full) summary_of=" + sid),
        logOf(lastSent()));
  }

  @Test public void keyFileIsCreatedOwnerOnlyAndMustBe32PlainBytes() throws IOException {
    File k = new File(tmp.getRoot(), "key");
    byte[] seed = loadOrCreateSeed(k);
    assertEquals(32, seed.length);
    assertEquals("rw-------", PosixFilePermissions.toString(Files.getPosixFilePermissions(k.toPath())));
    assertArrayEquals(seed, loadOrCreateSeed(k));
    File link = new File(tmp.getRoot(), "link"), shortKey = tmp.newFile();
    Files.createSymbolicLink(link.toPath(), k.toPath());
    Files.write(shortKey.toPath(), new byte[31]);
    for (File bad : new File[] {link, shortKey}) {
      try {
        loadOrCreateSeed(bad);
        fail();
      } catch (IOException e) {
        assertEquals("key_file_unsafe", e.getMessage());
      }
    }
  }
}
