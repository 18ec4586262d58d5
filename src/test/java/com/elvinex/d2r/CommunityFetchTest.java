package com.elvinex.d2r;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CommunityFetchTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();
  private final List<String> gets = new ArrayList<>();
  private final List<String> shown = new ArrayList<>();
  private final List<String> log = new ArrayList<>();
  private final List<Long> sleeps = new ArrayList<>();

  private static byte[] b(String s) {
    return s.getBytes(StandardCharsets.UTF_8);
  }

  /** Replies in order of the requests; null stands for a failed connection. */
  private CommunityFetch.Http http(DiagUploadClient.Response... replies) {
    return url -> {
      gets.add(url);
      // Replies are taken by request count modulo the number of replies. In the second test, two
      // replies therefore serve all six requests.
      DiagUploadClient.Response r = replies[(gets.size() - 1) % replies.length];
      if (r == null) throw new IOException("connect");
      return r;
    };
  }

  private static DiagUploadClient.Response ok(String body) {
    return new DiagUploadClient.Response(200, b(body), 0);
  }

  /** Stands in for LoadPageView::manifest: "M:" and four fields, or null. */
  private static String[] parse(byte[] body) {
    String s = new String(body, StandardCharsets.UTF_8);
    // "M:new,2,9,b" becomes {new, 2, 9, b}. Any text without the prefix is rejected, like an
    // unrecognised manifest.
    return s.startsWith("M:") ? s.substring(2).split(",") : null;
  }

  private void run(File cache, CommunityFetch.Http http) throws Exception {
    // The extra spaces check that urls() trims and splits on runs of whitespace into exactly two
    // candidates.
    new CommunityFetch(CommunityFetch.urls(" https://a/m.json  https://b/m.json "), cache, http,
        CommunityFetchTest::parse, log::add, sleeps::add)
        .run((code, used, total, lines, msg) -> shown.add(code + used + total + lines));
  }

  @Test
  public void showsCacheThenTriesCandidatesInOrderAndStoresTheAcceptedOne() throws Exception {
    File cache = tmp.newFile("community_manifest.json");
    Files.write(cache.toPath(), b("M:old,1,9,a"));
    // Trace: in round 1, a fails to connect and b returns 404, so the fetcher sleeps 3000 ms. In
    // round 2, a's 200 body is over MAX_BYTES and rejected, and b is accepted. That gives four
    // requests, one sleep, and the cached then the new fields shown.
    run(cache, http(null, new DiagUploadClient.Response(404, new byte[0], 0),
        ok("M:big,1,9," + "x".repeat(CommunityFetch.MAX_BYTES)), ok("M:new,2,9,b")));
    assertEquals(List.of("old19a", "new29b"), shown);
    assertEquals(List.of("https://a/m.json", "https://b/m.json", "https://a/m.json",
        "https://b/m.json"), gets);
    assertEquals(List.of(CommunityFetch.FIRST_WAIT_MS), sleeps);
    assertArrayEquals(b("M:new,2,9,b"), Files.readAllBytes(cache.toPath()));
    // store writes to the .tmp file and moves it over the cache, so no temp file remains.
    assertFalse(new File(cache.getPath() + ".tmp").exists());
    assertEquals("社区信息：已从候选 2/2 更新", log.get(log.size() - 1));
  }

  @Test
  public void givesUpAfterBoundedRoundsKeepingAnUnusableCache() throws Exception {
    File cache = tmp.newFile("community_manifest.json");
    Files.write(cache.toPath(), b("garbage"));
    // Every request fails: a's body does not parse and b returns 500. That makes 3 rounds × 2
    // requests = 6, with sleeps of 3000 and 6000 ms between rounds. The invalid cache is neither
    // shown nor overwritten.
    run(cache, http(ok("not a manifest"), new DiagUploadClient.Response(500, new byte[0], 0)));
    assertEquals(List.of(), shown);
    assertEquals(2 * CommunityFetch.ROUNDS, gets.size());
    assertEquals(CommunityFetch.ROUNDS - 1, sleeps.size());
    assertEquals((Long) (2 * CommunityFetch.FIRST_WAIT_MS), sleeps.get(1));
    assertArrayEquals(b("garbage"), Files.readAllBytes(cache.toPath()));
  }

  /** TelemetryBridge.probe's path: the first 200 reply within 4096 bytes, else null. */
  @Test
  public void probeTakesFirstSmallEnoughReply() {
    List<String> urls = CommunityFetch.urls("https://a/m.json https://b/m.json");
    // The first reply is MAX_BYTES + 1 bytes, so it is skipped and the second candidate's reply is
    // returned.
    assertArrayEquals(b("M:p,1,2,3"), DiagUploadClient.fetchManifest(urls,
        http(ok("x".repeat(CommunityFetch.MAX_BYTES + 1)), ok("M:p,1,2,3"))));
    // A single null reply makes every candidate fail to connect.
    assertNull(DiagUploadClient.fetchManifest(urls, http((DiagUploadClient.Response) null)));
  }
}
