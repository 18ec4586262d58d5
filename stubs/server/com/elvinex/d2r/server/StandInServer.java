/*
 * Stand-in for the diagnostics, telemetry and manifest services (not the real servers): one small
 * HTTP server on 127.0.0.1 (HTTPS with --tls-keystore, the PKCS12 keystore that stubs/build.sh makes for
 * the names in stubs/hosts, e.g. on port 443 for the manifest URLs that the app compiles in) that issues single-use challenges, verifies the Ed25519 signature over
 * the transcript that DiagUploadClient / TelemetryClient sign, stores each payload by upload_id
 * under --dir, and serves the manifest file it is given at /d2r/v1/latest.json.
 *
 *   java stubs/server/com/elvinex/d2r/server/StandInServer.java --port 8765 --dir /tmp/standin \
 *       [--manifest latest.json] [--max-bytes 262144] [--tls-keystore server.p12]
 *
 * Stored: <dir>/<diagnostics|telemetry>/<upload_id>.payload (the exact bytes) and <upload_id>.json
 * (the receipt: report_id, expires_at, public_key).
 */
package com.elvinex.d2r.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandInServer {
  static final int RETENTION_DAYS = 30;
  static final long CHALLENGE_TTL_MS = 5 * 60_000;
  /** SubjectPublicKeyInfo header of an Ed25519 key (RFC 8410); the raw 32 bytes follow. */
  private static final byte[] X509_PREFIX = HexFormat.of().parseHex("302a300506032b6570032100");
  private static final SecureRandom RNG = new SecureRandom();

  private final Path dir;
  private final Path manifest;
  private final int maxBytes;
  /** Open challenges per service ("diagnostics", "telemetry") -> issue time; removed when used. */
  private final Map<String, Long> challenges = new HashMap<>();
  private HttpServer http;

  public StandInServer(Path dir, Path manifest, int maxBytes) {
    this.dir = dir;
    this.manifest = manifest;
    this.maxBytes = maxBytes;
  }

  /** Binds 127.0.0.1:port (0 picks a free port) and returns the bound port. */
  public int start(int port) throws IOException {
    return start(port, null);
  }

  /** As start(port), with TLS when a PKCS12 keystore (password "standin") is given. */
  public int start(int port, Path keystore) throws IOException {
    InetSocketAddress at = new InetSocketAddress(InetAddress.getLoopbackAddress(), port);
    if (keystore == null) http = HttpServer.create(at, 0);
    else {
      HttpsServer https = HttpsServer.create(at, 0);
      https.setHttpsConfigurator(new HttpsConfigurator(tls(keystore)));
      http = https;
    }
    http.createContext("/", this::handle);
    http.start();
    return http.getAddress().getPort();
  }

  public void stop() {
    http.stop(0);
  }

  private synchronized void handle(HttpExchange ex) throws IOException {
    try (ex) {
      String path = ex.getRequestURI().getPath(), service = path.substring(1, Math.max(1, path.indexOf('/', 1)));
      switch (ex.getRequestMethod() + " " + path) {
        case "GET /d2r/v1/latest.json":
          if (manifest == null || !Files.isRegularFile(manifest)) reply(ex, 404, error("not_found"));
          else reply(ex, 200, Files.readAllBytes(manifest));
          break;
        case "GET /diagnostics/v1/challenge":
        case "GET /telemetry/v1/challenge":
          long now = System.currentTimeMillis();
          challenges.values().removeIf(issued -> now - issued > CHALLENGE_TTL_MS);
          byte[] raw = new byte[32]; // 43 characters in unpadded base64url
          RNG.nextBytes(raw);
          String challenge = Base64.getUrlEncoder().withoutPadding().encodeToString(raw);
          challenges.put(service + " " + challenge, now);
          reply(ex, 200, ("{\"challenge\":\"" + challenge + "\",\"max_payload_bytes\":" + maxBytes
              + ",\"retention_days\":" + RETENTION_DAYS + "}").getBytes(StandardCharsets.UTF_8));
          break;
        case "POST /diagnostics/v1/reports":
        case "POST /telemetry/v1/events":
          upload(ex, service);
          break;
        default:
          reply(ex, 404, error("not_found"));
      }
    } catch (RuntimeException e) {
      System.err.println("stand-in server: " + e);
    }
  }

  private void upload(HttpExchange ex, String service) throws IOException {
    // The base64 payload is 4/3 of its bytes; anything far beyond the limit is refused unread.
    byte[] body = readCapped(ex.getRequestBody(), maxBytes * 4 / 3 + 4096);
    if (body == null) { reply(ex, 413, error("payload_too_large")); return; }
    String challenge = field(body, "challenge"), id = field(body, "upload_id");
    // The challenge is used up by this request whatever its outcome.
    Long issued = challenge == null ? null : challenges.remove(service + " " + challenge);
    byte[] payload, key, signature;
    try {
      payload = Base64.getUrlDecoder().decode(field(body, "payload"));
      key = Base64.getUrlDecoder().decode(field(body, "public_key"));
      signature = Base64.getUrlDecoder().decode(field(body, "signature"));
    } catch (RuntimeException e) {
      payload = key = signature = null;
    }
    if (payload == null || id == null || !id.matches("[0-9a-f]{32}") || key.length != 32) {
      reply(ex, 400, error("bad_request"));
      return;
    }
    if (issued == null || System.currentTimeMillis() - issued > CHALLENGE_TTL_MS) {
      reply(ex, 403, error("challenge_rejected"));
      return;
    }
    if (payload.length > maxBytes) { reply(ex, 413, error("payload_too_large")); return; }
    String prefix = service.equals("telemetry") ? "D2R-TELEMETRY-V1" : "D2R-DIAGNOSTICS-V1";
    byte[] transcript = (prefix + "\n" + challenge + "\n" + id + "\n" + HexFormat.of().formatHex(sha256(payload))
        + "\n").getBytes(StandardCharsets.UTF_8);
    if (!verify(key, transcript, signature)) { reply(ex, 403, error("challenge_rejected")); return; }

    Path folder = dir.resolve(service), stored = folder.resolve(id + ".payload"), receiptFile = folder.resolve(id + ".json");
    if (Files.isRegularFile(receiptFile)) {
      if (!Arrays.equals(Files.readAllBytes(stored), payload)) { reply(ex, 409, error("upload_conflict")); return; }
      byte[] old = Files.readAllBytes(receiptFile);
      reply(ex, 200, receipt(true, field(old, "report_id"), Long.parseLong(field(old, "expires_at"))));
      return;
    }
    byte[] random = new byte[16];
    RNG.nextBytes(random);
    String reportId = HexFormat.of().formatHex(random);
    long expiresAt = System.currentTimeMillis() / 1000 + RETENTION_DAYS * 86400L;
    Files.createDirectories(folder);
    writeAtomic(stored, payload);
    // The receipt is written last: its presence is what marks the upload as stored.
    writeAtomic(receiptFile, ("{\"report_id\":\"" + reportId + "\",\"expires_at\":" + expiresAt
        + ",\"public_key\":\"" + HexFormat.of().formatHex(key) + "\"}\n").getBytes(StandardCharsets.UTF_8));
    System.out.println("stand-in server: stored " + service + "/" + id + " (" + payload.length + " bytes)");
    reply(ex, 201, receipt(false, reportId, expiresAt));
  }

  private static SSLContext tls(Path keystore) throws IOException {
    char[] password = "standin".toCharArray();
    try (InputStream in = Files.newInputStream(keystore)) {
      KeyStore keys = KeyStore.getInstance("PKCS12");
      keys.load(in, password);
      KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
      kmf.init(keys, password);
      SSLContext context = SSLContext.getInstance("TLS");
      context.init(kmf.getKeyManagers(), null, null);
      return context;
    } catch (GeneralSecurityException e) {
      throw new IOException(e);
    }
  }

  private static byte[] receipt(boolean duplicate, String reportId, long expiresAt) {
    return ("{\"duplicate\":" + duplicate + ",\"expires_at\":" + expiresAt + ",\"report_id\":\"" + reportId
        + "\"}").getBytes(StandardCharsets.UTF_8);
  }

  private static boolean verify(byte[] rawKey, byte[] message, byte[] signature) {
    try {
      byte[] spki = Arrays.copyOf(X509_PREFIX, X509_PREFIX.length + 32);
      System.arraycopy(rawKey, 0, spki, X509_PREFIX.length, 32);
      Signature verifier = Signature.getInstance("Ed25519");
      verifier.initVerify(KeyFactory.getInstance("Ed25519").generatePublic(new X509EncodedKeySpec(spki)));
      verifier.update(message);
      return verifier.verify(signature);
    } catch (GeneralSecurityException | RuntimeException e) {
      return false;
    }
  }

  private static byte[] sha256(byte[] bytes) {
    try {
      return MessageDigest.getInstance("SHA-256").digest(bytes);
    } catch (GeneralSecurityException e) {
      throw new IllegalStateException(e);
    }
  }

  /** The string value of a top-level "name":"value" pair (the clients' flat JSON), or null. */
  private static String field(byte[] body, String name) {
    Matcher m = Pattern.compile("\"" + Pattern.quote(name) + "\"\\s*:\\s*(?:\"([^\"\\\\]*)\"|([0-9]+))")
        .matcher(new String(body, StandardCharsets.UTF_8));
    return !m.find() ? null : m.group(1) != null ? m.group(1) : m.group(2);
  }

  /** The whole stream, or null when it is longer than cap. */
  private static byte[] readCapped(InputStream in, int cap) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buffer = new byte[8192];
    for (int n; (n = in.read(buffer)) > 0; ) {
      out.write(buffer, 0, n);
      if (out.size() > cap) return null;
    }
    return out.toByteArray();
  }

  private static void writeAtomic(Path file, byte[] bytes) throws IOException {
    Path temp = file.resolveSibling(file.getFileName() + ".tmp");
    Files.write(temp, bytes);
    Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
  }

  private static byte[] error(String code) {
    return ("{\"error\":\"" + code + "\"}").getBytes(StandardCharsets.UTF_8);
  }

  private static void reply(HttpExchange ex, int code, byte[] body) throws IOException {
    ex.getResponseHeaders().set("Content-Type", "application/json");
    ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
    ex.getResponseBody().write(body);
  }

  public static void main(String[] args) throws IOException {
    Map<String, String> opt = new HashMap<>();
    for (int i = 0; i + 1 < args.length; i += 2) opt.put(args[i], args[i + 1]);
    Path dir = Path.of(opt.getOrDefault("--dir", "standin-data"));
    Path manifest = opt.containsKey("--manifest") ? Path.of(opt.get("--manifest")) : null;
    StandInServer server = new StandInServer(dir, manifest,
        Integer.parseInt(opt.getOrDefault("--max-bytes", "262144")));
    Path keystore = opt.containsKey("--tls-keystore") ? Path.of(opt.get("--tls-keystore")) : null;
    int port = server.start(Integer.parseInt(opt.getOrDefault("--port", "8765")), keystore);
    System.out.println("stand-in server: " + (keystore == null ? "http" : "https") + "://127.0.0.1:" + port + "/ storing in " + dir.toAbsolutePath()
        + (manifest != null ? ", manifest " + manifest : ", no manifest"));
  }
}
