package com.elvinex.d2r;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Pure (Android-free, unit-testable) startup decisions: what to do with the configured
 * pack dir at boot, which bundle files mark a pack ready, and the retry budget for a
 * pack whose generation keeps failing.
 */
final class StartupDecision {
  private StartupDecision() {}

  enum Action {
    /** Boot normally. */
    BOOT,
    /** The bundle carries this product's pack — import it. */
    IMPORT,
    /** The configured dir is not usable — generate. */
    GENERATE,
  }

  enum GenOutcome {
    READY,
    FAILED,
    RETRY,
  }

  /**
   * Every module image under out/ that must exist (and be readable) before a pack is
   * considered intact; overlay, shaders, derived.tsv and pack_info.txt are checked too.
   */
  static final String[] MODULES = {
    "main.patched.bin", "main.fixups.tsv", "main.gates.tsv",
    "sdk.patched.bin", "sdk.fixups.tsv", "sdk.gates.tsv",
  };

  /** Failures allowed for the SAME input key before generation stops. */
  static final int GEN_TRIES_MAX = 2;

  /** Update the retry budget after one outcome; a changed key restarts the count. */
  static int genTriesNext(GenOutcome o, long lastKey, long key, int tries) {
    // READY and RETRY both clear the count.
    if (o != GenOutcome.FAILED) return 0;
    // A new key starts fresh: tries=2 with a changed key gives 1, with the same key gives 3.
    if (key != lastKey) tries = 0;
    return tries + 1;
  }

  /** Read a text file fully, or null when it cannot be read. */
  static String readText(File f) {
    try {
      // Any IOException, a missing file included, yields null.
      return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    } catch (IOException e) {
      return null;
    }
  }

  /** The PRODUCT= value out of a pack_info.txt body, or null. */
  static String packProduct(String body) {
    if (body != null) {
      // Only "\n" splits lines; trim drops a trailing "\r" from CRLF files. The first PRODUCT=
      // line wins.
      for (String ln : body.split("\n")) {
        if (ln.startsWith("PRODUCT=")) return ln.substring("PRODUCT=".length()).trim();
      }
    }
    return null;
  }

  /** True only when the bundle layout of {@code product} is complete in {@code dir}. */
  static boolean contentReady(File dir, String product) {
    // A pending install is never ready, even when every file is present.
    if (dir == null || PackGenerator.installPending(dir)) return false;
    File o = new File(dir, "out");
    for (String m : MODULES) {
      if (!new File(o, m).canRead()) return false;
    }
    // list is null when shaders is missing; an empty directory fails the .xgs test below.
    String[] shaders = new File(dir, "shaders").list();
    if (shaders == null) return false;
    boolean xgs = false;
    for (String f : shaders) if (f.endsWith(".xgs")) { xgs = true; break; }
    if (!xgs) return false;
    if (!new File(dir, "overlay").isDirectory()) return false;
    if (!new File(dir, "derived.tsv").canRead()) return false;
    String tag = packProduct(readText(new File(dir, "pack_info.txt")));
    // A null expected product never matches.
    return tag != null && product != null && product.equals(tag);
  }

  /**
   * @param bundle         dir holding the pack bundle to import from
   * @param configured     the configured pack dir
   * @param previous       the fallback pack dir used when the configured one has no output
   * @param product        the expected PRODUCT= tag
   * @param forceGenerate  always generate
   */
  static Action decide(
      File bundle, File configured, File previous, String product, boolean forceGenerate) {
    // Overrides every other check, a pending import included.
    if (forceGenerate) {
      return Action.GENERATE;
    }
    String bundleBody = bundle == null ? null : readText(new File(bundle, "pack_info.txt"));
    String configBody = configured != null ? readText(new File(configured, "pack_info.txt")) : null;
    // Import only when the bundle's pack_info.txt differs from the configured one (or the
    // configured one is unreadable); an identical body means the pack is already in place.
    if (bundleBody != null
        && !bundleBody.equals(configBody)
        && product != null
        && product.equals(packProduct(bundleBody))) {
      return Action.IMPORT;
    }
    // An interrupted install regenerates, unless only an import was interrupted (no
    // pending marker, import.part present) and the bundle still matches the product.
    if (configured != null && PackGenerator.installPending(configured)) {
      if (!new File(configured, "install.pending").exists()
          && new File(configured, "import.part").exists()
          && bundleBody != null
          && product != null
          && product.equals(packProduct(bundleBody))) {
        return Action.IMPORT;
      }
      return Action.GENERATE;
    }
    boolean configOk = contentReady(configured, product);
    // Fallback is taken only when the configured dir has no main.patched.bin at all; a partially
    // written configured dir generates instead.
    boolean previousFallback =
        configured != null
            && !new File(configured, "out/main.patched.bin").canRead()
            && contentReady(previous, product);
    if (configOk || previousFallback) {
      return Action.BOOT;
    }
    return Action.GENERATE;
  }

  /** True when the same input key has already exhausted its retry budget. */
  static boolean generationLimitReached(long lastKey, long key, int tries) {
    // With GEN_TRIES_MAX 2, two failures on one key stop generation; a different key is never
    // limited.
    return key == lastKey && tries >= GEN_TRIES_MAX;
  }
}
