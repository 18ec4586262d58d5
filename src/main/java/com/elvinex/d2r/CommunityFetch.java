package com.elvinex.d2r;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * Fetches the community manifest for the load page: the cached copy is shown at once, then the
 * candidate URLs are tried in order for a bounded number of rounds, and the first accepted reply
 * replaces the cache and is shown.
 */
final class CommunityFetch {
  /** A reply is accepted only when it is 200 and at most this many bytes. */
  static final int MAX_BYTES = 4096;
  /** Rounds over all candidates; the sleeper waits between them, the wait doubling each time. */
  static final int ROUNDS = 3;
  static final long FIRST_WAIT_MS = 3000;

  interface Http {
    DiagUploadClient.Response get(String url) throws IOException;
  }

  /** Manifest body to its fields (code, used, total, shown), or null when not accepted. */
  interface Parse {
    String[] fields(byte[] body);
  }

  interface Sleeper {
    void sleep(long ms) throws InterruptedException;
  }

  interface Listener {
    void show(String code, String used, String total, String shown, String msg);
  }

  private final List<String> urls;
  private final File cache;
  private final Http http;
  private final Parse parse;
  private final Consumer<String> log;
  private final Sleeper sleeper;

  CommunityFetch(
      List<String> urls,
      File cache,
      Http http,
      Parse parse,
      Consumer<String> log,
      Sleeper sleeper) {
    this.urls = urls;
    this.cache = cache;
    this.http = http;
    this.parse = parse;
    this.log = log;
    this.sleeper = sleeper;
  }

  /** The candidate URLs of a space-separated list, in order. */
  static List<String> urls(String spaceSeparated) {
    List<String> out = new ArrayList<>();
    for (String u : spaceSeparated.trim().split("\\s+")) if (!u.isEmpty()) out.add(u);
    return out;
  }

  /** Plain GET of a full URL through DiagUploadClient's capped transport (no redirects). */
  static Http urlConnection(String userAgent) {
    return url -> {
      int slash = url.lastIndexOf('/') + 1;
      return DiagUploadClient.urlConnection(url.substring(0, slash), userAgent, "")
          .send("GET", url.substring(slash), null);
    };
  }

  /** Fields of an accepted manifest, or null. */
  private String[] accept(byte[] body) {
    if (body == null || body.length > MAX_BYTES) return null;
    String[] f = parse.fields(body);
    return f != null && f.length >= 4 ? f : null;
  }

  private static void report(Listener listener, String[] f, String msg) {
    listener.show(f[0], f[1], f[2], f[3], msg);
  }

  void run(Listener listener) throws InterruptedException {
    boolean cached = false;
    if (cache.isFile() && cache.length() <= MAX_BYTES) {
      String[] f = null;
      try {
        f = accept(Files.readAllBytes(cache.toPath()));
      } catch (IOException e) {
        // An unreadable cache counts as no cache.
      }
      if (f != null) {
        cached = true;
        String msg = "社区信息：先显示缓存";
        log.accept(msg);
        report(listener, f, msg);
      } else {
        log.accept("社区信息：缓存无效，忽略");
      }
    }
    if (urls.isEmpty()) {
      log.accept("社区信息：没有候选地址");
      return;
    }
    long wait = FIRST_WAIT_MS;
    for (int round = 1; round <= ROUNDS; round++) {
      for (int i = 0; i < urls.size(); i++) {
        String where = "候选 " + (i + 1) + "/" + urls.size();
        DiagUploadClient.Response r;
        try {
          r = http.get(urls.get(i));
        } catch (IOException e) {
          log.accept("社区信息：" + where + " 连接失败：" + e.getClass().getSimpleName());
          continue;
        }
        if (r.code != 200) {
          log.accept("社区信息：" + where + " 返回 " + r.code);
          continue;
        }
        String[] f = accept(r.body);
        if (f == null) {
          log.accept("社区信息：" + where + (r.body.length > MAX_BYTES
              ? " 超过 " + MAX_BYTES + " 字节" : " 内容无法识别"));
          continue;
        }
        String msg = "社区信息：已从" + where + " 更新";
        try {
          store(r.body);
        } catch (IOException e) {
          msg += "（缓存写入失败）";
        }
        log.accept(msg);
        report(listener, f, msg);
        return;
      }
      if (round < ROUNDS) {
        log.accept("社区信息：第 " + round + " 轮全部失败，" + wait / 1000 + " 秒后重试");
        sleeper.sleep(wait);
        wait *= 2;
      }
    }
    log.accept("社区信息：" + ROUNDS + " 轮都失败，" + (cached ? "继续显示缓存" : "不显示"));
  }

  /** Writes next to the cache, then moves over it, so a reader never sees half a file. */
  private void store(byte[] body) throws IOException {
    File temp = new File(cache.getPath() + ".tmp");
    Files.write(temp.toPath(), body);
    Files.move(temp.toPath(), cache.toPath(), StandardCopyOption.REPLACE_EXISTING,
        StandardCopyOption.ATOMIC_MOVE);
  }
}
