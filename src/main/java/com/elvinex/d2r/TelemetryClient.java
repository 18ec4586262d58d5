/*
 * Builds the signed body for one telemetry upload. transcript makes the exact bytes that get
 * signed, and envelope signs them with the key from the seed and wraps the result in JSON. The
 * same upload id goes into both the transcript and the JSON, so a receiver can rebuild the signed
 * text from the JSON fields.
 */
package com.elvinex.d2r;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** Native-free canonical transcript and envelope helpers for signed telemetry uploads. */
final class TelemetryClient {
    private TelemetryClient() {
    }

    private static byte[] sha256(byte[] value) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(value);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e); // mandatory provider missing
        }
    }

    /**
     * Every field ends in a newline. For example, challenge "c" and id "u" give
     * "D2R-TELEMETRY-V1\nc\nu\n" plus the hex digest and a final newline. The event enters only as
     * its SHA-256 digest.
     */
    static byte[] transcript(String challenge, String uploadId, byte[] event) {
        return ("D2R-TELEMETRY-V1\n" + challenge + "\n" + uploadId + "\n"
                + DiagUploadClient.hex(sha256(event)) + "\n").getBytes(StandardCharsets.UTF_8);
    }

    static byte[] envelope(byte[] seed, String challenge, byte[] event) {
        // A fresh id per envelope makes two uploads of the same event and challenge sign different
        // transcripts.
        String id = DiagUploadClient.newId();
        byte[] sig = Ed25519Lite.sign(seed, transcript(challenge, id, event));
        return ("{\"challenge\":\"" + challenge + "\",\"payload\":\""
                + DiagUploadClient.b64(event) + "\",\"public_key\":\""
                + DiagUploadClient.b64(Ed25519Lite.publicKey(seed))
                + "\",\"signature\":\"" + DiagUploadClient.b64(sig)
                + "\",\"upload_id\":\"" + id + "\"}").getBytes(StandardCharsets.UTF_8);
    }
}
