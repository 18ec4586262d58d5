/*
 * Checks Ed25519Lite in two ways. It verifies a telemetry envelope's signature with the JDK's
 * Ed25519 provider, which shares no code with the signer. It also checks the key and signature
 * derived from a fixed seed against published values.
 */
package com.elvinex.d2r;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.HexFormat;
import org.junit.Test;

public class Ed25519LiteTest {
  /** The telemetry envelope's signature verifies with the JDK's own Ed25519 and its reported key. */
  @Test
  public void envelopeSignatureVerifiesIndependently() throws Exception {
    byte[] seed = new byte[32];
    new SecureRandom().nextBytes(seed);
    // Any 43-character string can act as the challenge here, since no server is involved.
    String challenge = "c".repeat(43);
    byte[] event = "{\"event\":\"boot\"}".getBytes(StandardCharsets.UTF_8);
    byte[] env = TelemetryClient.envelope(seed, challenge, event);
    Base64.Decoder b64 = Base64.getUrlDecoder();
    // The fixed prefix wraps the 32-byte raw public key in the encoding X509EncodedKeySpec
    // expects, so the JDK KeyFactory can load it.
    byte[] spki = HexFormat.of().parseHex("302a300506032b6570032100" + HexFormat.of().formatHex(
        b64.decode(DiagUploadClient.field(env, "public_key"))));
    byte[] sig = b64.decode(DiagUploadClient.field(env, "signature"));
    String id = DiagUploadClient.field(env, "upload_id");
    Signature v = Signature.getInstance("Ed25519");
    v.initVerify(KeyFactory.getInstance("Ed25519").generatePublic(new X509EncodedKeySpec(spki)));
    // The transcript is rebuilt from the same challenge, id and event, and only byte-identical
    // input verifies.
    v.update(TelemetryClient.transcript(challenge, id, event));
    assertTrue(v.verify(sig));
    // verify resets the Signature, so this update starts a new message; swapping in a different
    // event must make the same signature fail.
    v.update(TelemetryClient.transcript(challenge, id, "{}".getBytes(StandardCharsets.UTF_8)));
    assertFalse(v.verify(sig));
  }

  /** RFC 8032 section 7.1, test 1: the key and signature from the seed are the standard's. */
  @Test
  public void matchesRfc8032Vector() {
    HexFormat h = HexFormat.of();
    byte[] seed = h.parseHex("9d61b19deffd5a60ba844af492ec2cc44449c5697b326919703bac031cae7f60");
    assertArrayEquals(h.parseHex("d75a980182b10ab7d54bfed3c964073a0ee172f3daa62325af021a68f707511a"),
        Ed25519Lite.publicKey(seed));
    assertArrayEquals(h.parseHex("e5564300c360ac729086e2cc806e828a84877f1eb8e5d974d873e065224901555f"
        + "b8821590a33bacc61e39701cf9b46bd25bf5f0595bbe24655141438e7a100b"),
        Ed25519Lite.sign(seed, new byte[0]));
  }
}
