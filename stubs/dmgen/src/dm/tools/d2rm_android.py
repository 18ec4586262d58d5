"""Stand-in for the bundled pack generator (run by the stand-in libdmgen_py.so).

Usage: d2rm_android.py <game> <out>. <game> is the view DmActivity links together
(ExeFS/ and RomFS/data/); the pack is written to <out>/android, where DmActivity installs it
from: out/ modules, overlay/, shaders/*.xgs, derived.tsv and, last, pack_info.txt. Every file is
derived from the inputs. stdout carries the @progress/@summary/@fail lines PackGenerator.State
reads; each step keeps its work and log under $DM_ROOT/build/cache/dm/out/<step>/.
Python 3.11 standard library only.
"""
import errno
import hashlib
import os
import shutil
import sys
import tempfile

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


def overlay(work, log, rows):
    """overlay/index.tsv: each asset name with the hash of its manifest row."""
    lines = ["%s\t%s\n" % (r[0], hashlib.sha256("|".join(r).encode()).hexdigest()[:16]) for r in rows]
    write(os.path.join(work, "overlay", "index.tsv"), "".join(lines))
    log.write("overlay：%d 项\n" % len(lines))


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
