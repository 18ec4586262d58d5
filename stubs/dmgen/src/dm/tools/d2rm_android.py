"""Stand-in for the bundled pack generator (run by the stand-in libdmgen_py.so).

Usage: d2rm_android.py <game> <out>. <game> is the view DmActivity links together
(ExeFS/ and RomFS/data/); the pack is written to <out>/android, where DmActivity installs it
from: out/ modules, overlay/, shaders/*.xgs, derived.tsv and, last, pack_info.txt. Every file is
derived from the inputs. stdout carries the @progress/@summary/@fail lines PackGenerator.State
reads; each step keeps its work and log under $DM_ROOT/build/cache/dm/out/<step>/.
Python 3.11 standard library only.
"""
import colorsys
import errno
import hashlib
import json
import os
import shutil
import struct
import sys
import tempfile
import zlib

PRODUCT = "3.3.94012-r47"
# PackGenerator.INPUTS -> (place in the game view, where the player finds it)
INPUTS = {
    "ExeFS/main": ("ExeFS/main", "游戏 ExeFS 文件夹里的 main"),
    "ExeFS/sdk": ("ExeFS/sdk", "游戏 ExeFS 文件夹里的 sdk"),
    "data/build_manifest.psv": ("RomFS/data/build_manifest.psv", "游戏 data 文件夹里的清单"),
}
MODULES = ("main", "sdk")
BLOCK = 1 << 16


def say(line):
    print(line, flush=True)


def progress(what):
    if os.environ.get("DM_GEN_PROGRESS") == "1":
        say("@progress " + what)


def sha256(path):
    with open(path, "rb") as f:
        return hashlib.file_digest(f, "sha256").hexdigest()


def write(path, text):
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "w", encoding="utf-8") as f:
        f.write(text)


def patch(work, log, inputs):
    """out/<m>.patched.bin (header + image), .fixups.tsv (per-block hashes), .gates.tsv."""
    for m in MODULES:
        with open(inputs["ExeFS/" + m], "rb") as f:
            image = f.read()
        digest = hashlib.sha256(image).hexdigest()
        with open(os.path.join(work, m + ".patched.bin"), "wb") as f:
            f.write(b"DMPATCH1" + bytes.fromhex(digest) + image)
        rows = ["%d\t%d\t%s" % (o, len(image[o:o + BLOCK]),
                                hashlib.sha256(image[o:o + BLOCK]).hexdigest())
                for o in range(0, len(image), BLOCK)]
        write(os.path.join(work, m + ".fixups.tsv"), "offset\tlength\tsha256\n" + "".join(r + "\n" for r in rows))
        write(os.path.join(work, m + ".gates.tsv"), "module\tsize\tsha256\n%s\t%d\t%s\n" % (m, len(image), digest))
        log.write("%s: %d 字节，%d 块\n" % (m, len(image), len(rows)))
    say("@summary 模块：" + "，".join("%s %d 字节" % (m, os.path.getsize(inputs["ExeFS/" + m])) for m in MODULES))


def assets(work, log, inputs):
    """Reads build_manifest.psv: one asset a line, fields separated by '|'."""
    rows = []
    with open(inputs["data/build_manifest.psv"], encoding="utf-8") as f:
        for n, line in enumerate(f, 1):
            line = line.rstrip("\r\n")
            if not line:
                continue
            if "|" not in line:
                raise ValueError("build_manifest.psv 第 %d 行不是用 | 分隔的" % n)
            rows.append(line.split("|"))
    write(os.path.join(work, "assets.tsv"), "".join("\t".join(r) + "\n" for r in rows))
    log.write("%d 行\n" % len(rows))
    say("@summary 资源清单：%d 行" % len(rows))
    return rows


def png(path, w, h, shape, n):
    """A PNG of one solid shape ("rect" fills it, "disc" on transparent) in the n-th colour."""
    rgba = bytes(round(c * 255) for c in colorsys.hsv_to_rgb(n * 0.618 % 1, 0.75, 0.95)) + b"\xff"
    rows = []
    for y in range(h):
        half = w / 2 if shape == "rect" else w / 2 * max(0, 1 - ((2 * y + 1 - h) / h) ** 2) ** 0.5
        pad = round(w / 2 - half)
        rows.append(b"\0" + b"\0\0\0\0" * pad + rgba * (w - 2 * pad) + b"\0\0\0\0" * pad)
    chunks = [(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 6, 0, 0, 0)), (b"IDAT", zlib.compress(b"".join(rows))), (b"IEND", b"")]
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "wb") as f:
        f.write(b"\x89PNG\r\n\x1a\n" + b"".join(struct.pack(">I", len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d)) for t, d in chunks))


# TouchOverlay's HUD (hud_v4_ui/ui.json): 1320 units high around x 1434; fonts: name, characters
# (the digits and ASCII of dmAndroidHudLevel, dmHudLife, dmHudMana and the badge counts), size.
FONTS = {"lv": ("LV %0123456789", 28, 40), "vital": ("/0123456789", 24, 36), "badge": ("0123456789", 16, 24)}
GLYPH_NAMES = {" ": None, "%": "pct", "/": "slash"}


def overlay(work, log, rows):
    """overlay/index.tsv: each asset name with the hash of its manifest row; the touch art and the
    HUD (ui.json and the images it names) as placeholders."""
    lines = ["%s\t%s\n" % (r[0], hashlib.sha256("|".join(r).encode()).hexdigest()[:16]) for r in rows]
    root = os.path.join(work, "overlay")
    write(os.path.join(root, "index.tsv"), "".join(lines))
    art = [("touchart/dm_native_skill_%d.png" % f, 64, 64, "disc") for f in range(9)]
    art += [("hud_v4_ui/sil_dm_native_skill_%d.png" % f, 64, 64, "disc") for f in range(9)]
    art += [("touchart/dm_native_map.png", 96, 48, "rect"), ("touchart/dm_native_circle.png", 96, 96, "disc"),
            ("touchart/dm_mobile_socket.png", 96, 96, "disc"), ("hud_v4_ui/lbl_main.png", 48, 16, "rect")]
    art += [("hud_v4_ui/lbl_f%d.png" % n, 32, 16, "rect") for n in range(1, 10)]
    art += [("hud_v4_ui/base_full.png", 800, 160, "rect"), ("hud_v4_ui/slot.png", 84, 84, "rect")]
    art += [("hud_v4_ui/lvl_%s%d.png" % (lit, s), 80, 80, "disc") for lit in ("", "d") for s in (0, 1)]
    art += [("hud_v4_ui/diff_%d.png" % n, 60, 60, "disc") for n in range(1, 9)]
    ui = {"base": {"x": 1034, "y": 1160}, "inner": [8, 8, 75, 75],
          "slots": [[1200 + i * 96, 1196, 1284 + i * 96, 1280] for i in range(5)] + [[1394, 1060, 1474, 1140]],
          "exp": {"x0": 1034, "x1": 1834, "y": 1146, "h": 10}, "lv": {"x": 1434, "baseline": 1040},
          "vital": {"left_x": 1134, "right_x": 1734, "baseline": 1240}, "badge": {"dx": -4, "dy": -4},
          "pick": {"center_x": 1434, "pitch": 100, "y": 600}}
    for font, (chars, w, h) in FONTS.items():
        ui.setdefault(font, {})["glyphs"] = glyphs = {}
        for c in chars:
            name = GLYPH_NAMES.get(c, c)
            glyphs[c] = {"file": name and "%s_%s.png" % (font, name), "adv": w + 2, "dx": 0, "dy": -h}
            if name:
                art.append(("hud_v4_ui/%s_%s.png" % (font, name), w, h, "rect"))
    write(os.path.join(root, "hud_v4_ui", "ui.json"), json.dumps(ui, indent=1) + "\n")
    for n, (name, w, h, shape) in enumerate(art):
        png(os.path.join(root, name), w, h, shape, n)
    log.write("overlay：%d 项，%d 张图\n" % (len(lines), len(art)))


def packs(pack, log, patch_work, overlay_work):
    """Assembles out/ and overlay/ of the pack from the earlier steps' work."""
    shutil.rmtree(pack, ignore_errors=True)
    os.makedirs(os.path.join(pack, "out"))
    for m in MODULES:
        for kind in (".patched.bin", ".fixups.tsv", ".gates.tsv"):
            shutil.copyfile(os.path.join(patch_work, m + kind), os.path.join(pack, "out", m + kind))
    shutil.copytree(os.path.join(overlay_work, "overlay"), os.path.join(pack, "overlay"))
    log.write("pack：%s\n" % pack)


def shaders(shader_dir, log, rows, seed):
    """One .xgs per manifest row (at least one); each lands complete through $TMPDIR."""
    os.makedirs(shader_dir, exist_ok=True)
    names = [r[0] for r in rows] or ["default"]
    for i, name in enumerate(names):
        fd, tmp = tempfile.mkstemp(suffix=".xgs")
        with os.fdopen(fd, "wb") as f:
            f.write(b"XGS1" + hashlib.sha256((seed + name).encode()).digest())
        shutil.move(tmp, os.path.join(shader_dir, "%04d.xgs" % i))
    log.write("%d 个着色器\n" % len(names))
    say("@summary 着色器：%d 个" % len(names))
    return len(names)


def finish(pack, log, inputs, count):
    """derived.tsv (every input with size and hash), then pack_info.txt last."""
    lines = ["input\tsize\tsha256\n"]
    lines += ["%s\t%d\t%s\n" % (n, os.path.getsize(p), sha256(p)) for n, p in inputs.items()]
    write(os.path.join(pack, "derived.tsv"), "".join(lines))
    source = hashlib.sha256("".join(lines).encode()).hexdigest()
    write(os.path.join(pack, "pack_info.txt"), "PRODUCT=%s\nSOURCE=%s\nSHADERS=%d\n" % (PRODUCT, source, count))
    log.write("PRODUCT=%s\n" % PRODUCT)
    say("@summary 产物：PRODUCT=%s" % PRODUCT)


def main(game, out):
    inputs = {n: os.path.join(game, view) for n, (view, _) in INPUTS.items()}
    missing = [n for n, p in inputs.items() if not os.path.isfile(p)]
    if missing:
        say("缺少生成需要的游戏文件：")
        for n in missing:
            say("  - 游戏文件 %s（%s）" % (n, INPUTS[n][1]))
        return 1
    empty = [n for n, p in inputs.items() if os.path.getsize(p) == 0]
    if empty:
        say("@summary 游戏文件核对：%s 内容不对（空文件）" % "、".join(empty))
        say("@fail files")
        return 1
    say("@summary 游戏文件核对：%s 都在" % "、".join(inputs))
    progress("product " + PRODUCT)

    cache = os.path.join(os.environ["DM_ROOT"], "build", "cache", "dm", "out")
    pack = os.path.join(out, "android")
    seed = sha256(inputs["ExeFS/main"])
    done = {}
    steps = [
        ("patch", "patch", lambda w, log: patch(w, log, inputs)),
        ("assets", "assets", lambda w, log: assets(w, log, inputs)),
        ("overlay", "overlay", lambda w, log: overlay(w, log, done["assets"])),
        ("packs", "packs", lambda w, log: packs(pack, log, os.path.join(cache, "patch"), os.path.join(cache, "overlay"))),
        ("shaders", "shaders " + os.path.join(pack, "shaders"),
         lambda w, log: shaders(os.path.join(pack, "shaders"), log, done["assets"], seed)),
        ("finish", "finish", lambda w, log: finish(pack, log, inputs, done["shaders"])),
    ]
    for name, report, run in steps:
        progress(report)
        work = os.path.join(cache, name)
        try:
            shutil.rmtree(work, ignore_errors=True)
            os.makedirs(work)
            with open(os.path.join(work, name + ".log"), "w", encoding="utf-8") as log:
                done[name] = run(work, log)
        except Exception as e:
            say("步骤 %s 失败：%s: %s" % (name, type(e).__name__, e))
            say("@fail " + ("space" if getattr(e, "errno", None) == errno.ENOSPC else "internal"))
            return 1
    say("pack 已写好：" + pack)
    return 0


if __name__ == "__main__":
    if len(sys.argv) != 3:
        say("用法：d2rm_android.py <game> <out>")
        sys.exit(2)
    sys.exit(main(sys.argv[1], sys.argv[2]))
