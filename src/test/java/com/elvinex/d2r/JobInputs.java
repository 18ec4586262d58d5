package com.elvinex.d2r;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Inputs the user lays out for the start jobs: game files and a generated pack. */
final class JobInputs {
  static final String PRODUCT = "3.3.94012-r47";

  /** The game files generation reads (PackGenerator.INPUTS) under base, with this manifest. */
  static void game(File base, String manifest) throws IOException {
    write(new File(base, "ExeFS/main"), "main image");
    write(new File(base, "ExeFS/sdk"), "sdk image");
    if (manifest != null) write(new File(base, "data/build_manifest.psv"), manifest);
  }

  /** A pack as the generator leaves it (what StartupDecision.contentReady checks). */
  static void pack(File dir) throws IOException {
    for (String m : StartupDecision.MODULES) write(new File(dir, "out/" + m), m);
    write(new File(dir, "shaders/0000.xgs"), "XGS1");
    write(new File(dir, "overlay/index.tsv"), "ui/a.png\t0\n");
    write(new File(dir, "derived.tsv"), "input\tsize\tsha256\n");
    write(new File(dir, "pack_info.txt"), "PRODUCT=" + PRODUCT + "\n");
  }

  static void write(File f, String text) throws IOException {
    f.getParentFile().mkdirs();
    Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
  }

  private JobInputs() {}
}
