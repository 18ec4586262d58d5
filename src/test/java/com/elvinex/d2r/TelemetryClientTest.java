/*
 * Checks that a telemetry envelope carries its challenge, payload, public key, signature and a
 * fresh 32-hex-digit upload_id, and that its Ed25519 signature covers a transcript built from
 * these.
 */
package com.elvinex.d2r;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;

import java.security.MessageDigest;
import java.util.Base64;
import org.bouncycastle.math.ec.rfc8032.Ed25519;
import org.junit.Test;

public class TelemetryClientTest {
  @Test public void envelopeIsSignedOverTheTranscriptOfItsOwnId() throws Exception {
    byte[] seed = new byte[32], event = "{\"e\":\"boot\"}".getBytes(UTF_8);
    seed[0] = 7;
    String ch = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQ";
    byte[] env = TelemetryClient.envelope(seed, ch, event);
    String json = new String(env, UTF_8), id = DiagUploadClient.field(env, "upload_id");
    // Fields appear in this order, all as strings; payload, public key and signature are URL-safe
    // Base64.
    assertTrue(json, json.matches("\\{\"challenge\":\"" + ch + "\",\"payload\":\"[^\"]+\",\"public_key\":\"[^\"]+\","
        + "\"signature\":\"[^\"]+\",\"upload_id\":\"[0-9a-f]{32}\"}"));
    Base64.Decoder d = Base64.getUrlDecoder();
    assertArrayEquals(event, d.decode(DiagUploadClient.field(env, "payload")));
    String hash = DiagUploadClient.hex(MessageDigest.getInstance("SHA-256").digest(event));
    // The transcript is four newline-ended lines: a fixed tag, the challenge, the id and the hex
    // SHA-256 of the event.
    byte[] msg = ("D2R-TELEMETRY-V1\n" + ch + "\n" + id + "\n" + hash + "\n").getBytes(UTF_8);
    assertArrayEquals(msg, TelemetryClient.transcript(ch, id, event));
    byte[] pk = d.decode(DiagUploadClient.field(env, "public_key"));
    byte[] sig = d.decode(DiagUploadClient.field(env, "signature"));
    assertTrue(Ed25519.verify(sig, 0, pk, 0, msg, 0, msg.length));
    // The same seed, challenge and event still give a new upload_id.
    assertNotEquals(id, DiagUploadClient.field(TelemetryClient.envelope(seed, ch, event), "upload_id"));
  }
}
