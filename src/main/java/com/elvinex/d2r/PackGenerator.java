/*
 * Builds a game pack by running an external generator script, then installs and reports on what it
 * produced. Callers locate the game folders with gameBase and gameData and check inputs with
 * missingInputs and listInputs. They then start the script from command and environment through
 * run, which streams every output line into a log file, a State parser and a bounded tail.
 * classify turns the exit code, State.failKind and the log lines into a Failure, and install moves
 * the products into the runtime directory behind an install.pending marker. genLog, section,
 * scrubLog and stepLogs assemble the report, while State keeps volatile fields and a synchronized
 * list so they can be read while run is still feeding lines.
 */
package com.elvinex.d2r;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/** 生成 pack 的工具方法：输入检查、启动生成脚本、解析进度、安装产物、整理日志。 */
final class PackGenerator {
    private PackGenerator() {}

    // 标记产物已过期时写进 PRODUCT= 的值。
    static final String STALE_PRODUCT = "stale-overlay";

    // install.pending 存在 = 上次安装没做完。
    static final String PENDING = "install.pending";

    // 生成需要的剩余空间（3 GiB）。
    static final long SPACE_NEEDED = 3221225472L;

    // 产物；最后一项 pack_info.txt 最后装。
    static final String[] ITEMS = {"out", "shaders", "overlay", "derived.tsv", "pack_info.txt"};

    // 可选的：没有不算失败。
    static final String[] OPTIONAL_ITEMS = {"overlay_variants"};

    // 着色器总数（SHADERS 阶段的百分比按它算）与各阶段的参考耗时（毫秒）。
    static final int SHADER_TOTAL = 6931;
    /**
     * There are seven weights, the same count as the Step constants, and loadStage returns an
     * ordinal in that 0 to 6 range.
     */
    static final int[] LOAD_WEIGHTS_MS = {2000, 31000, 58000, 84000, 53000, 168000, 2000};

    /**
     * Each step owns a percent range, and the ranges chain in declaration order from 0 to 100,
     * each to equal to the next from; SHADERS spans 61 points, the largest share.
     */
    enum Step {
        PREPARE(0, 3), PATCH(3, 10), ASSETS(10, 18), OVERLAY(18, 30),
        PACKS(30, 36), SHADERS(36, 97), FINISH(97, 100);
        final int from, to;
        Step(int f, int t) {
            from = f;
            to = t;
        }
    }

    enum Failure {
        NONE, NEED_FILES, NO_SPACE, BAD_FILES, VERSION, STEP_FAILED, INTERRUPTED
    }

    /** 要装的产物：固定项 + 存在的可选项，pack_info.txt 放最后。 */
    static List<String> itemsIn(File output) {
        // The sublist is copied into a new ArrayList so it can grow; with overlay_variants present
        // the result is out, shaders, overlay, derived.tsv, overlay_variants, pack_info.txt.
        List<String> items = new ArrayList<>(Arrays.asList(ITEMS).subList(0, ITEMS.length - 1));
        for (String item : OPTIONAL_ITEMS) {
            // Existence is checked in output, so this must run before the items are moved out, as
            // install does.
            if (new File(output, item).exists()) items.add(item);
        }
        items.add(ITEMS[ITEMS.length - 1]);
        return items;
    }

    /** 这次没有的可选项从 runtime 里删掉，免得留下旧的。 */
    static void dropStaleOptional(List<String> items, File runtime) throws IOException {
        for (String item : OPTIONAL_ITEMS) {
            // deleteTree returns quietly on a path that does not exist, so an optional item that
            // was never installed costs nothing.
            if (!items.contains(item)) deleteTree(new File(runtime, item));
        }
    }

    /**
     * 游戏目录：优先 "D2R Mobile Plus"，只有它没有游戏文件而 "D2R Mobile" 有时才用后者。
     */
    static File gameBase(File saveDir) {
        File plus = new File(saveDir, "S2X/D2R Mobile Plus");
        File oldName = new File(saveDir, "S2X/D2R Mobile");
        // If neither folder holds game files, or both do, the Plus folder is returned.
        if (!holdsGameFiles(plus) && holdsGameFiles(oldName)) return oldName;
        return plus;
    }

    private static boolean holdsGameFiles(File dir) {
        // Any one of these three names, whether file or folder, is enough to count.
        for (String name : new String[] {"data", "ExeFS", "android"}) {
            if (new File(dir, name).exists()) return true;
        }
        return false;
    }

    /** data 目录：依次找自己的、旁边 D2R Mobile 的、上一级的；都没有就用自己的。 */
    static File gameData(File base) {
        File parent = base.getParentFile();
        File own = new File(base, "data");
        // Checked in this order: the base's own data, the sibling D2R Mobile/data, then data two
        // levels up; the fallback returns own even when it does not exist, so callers always get a
        // path.
        for (File dir : new File[] {own, new File(parent, "D2R Mobile/data"),
                new File(parent.getParentFile(), "data")}) {
            if (dir.isDirectory()) return dir;
        }
        return own;
    }

    /** 生成日志写到 D2R Mobile Plus 目录下的 gen_log.txt。 */
    static File genLogFile(File baseDir) {
        // Taking the parent means a base of D2R Mobile still logs into the sibling D2R Mobile Plus
        // folder, which is created if missing.
        File logDir = new File(baseDir.getParentFile(), "D2R Mobile Plus");
        logDir.mkdirs();
        return new File(logDir, "gen_log.txt");
    }

    static List<String> missingInputs(File inputs) {
        List<String> missing = new ArrayList<>();
        for (String input : INPUTS) {
            // isFile means a folder with an input's name still counts as missing; the list keeps
            // INPUTS order and is empty when everything is present.
            if (!new File(inputs, input).isFile()) missing.add(input);
        }
        return missing;
    }

    static int loadStage(Step step) {
        // Gives 0 for PREPARE up to 6 for FINISH.
        return step.ordinal();
    }

    static Failure classify(int exitCode, List<String> logLines) {
        // With a null detail, only the log text and the exit code decide.
        return classify(exitCode, logLines, null);
    }

    /**
     * 按退出码、@fail 种类和日志判断失败原因；有 @fail 种类时先信它。
     */
    static Failure classify(int exitCode, List<String> logLines, String detail) {
        // 0 means success whatever the log says.
        if (exitCode == 0) return Failure.NONE;
        // A @fail kind wins over the log; "internal" maps to STEP_FAILED only with exit code 1, so
        // for example exit 137 with "internal" and a clean log ends as INTERRUPTED.
        if ("files".equals(detail)) return Failure.BAD_FILES;
        if ("version".equals(detail)) return Failure.VERSION;
        if ("space".equals(detail)) return Failure.NO_SPACE;
        if ("internal".equals(detail) && exitCode == 1) return Failure.STEP_FAILED;
        for (String line : logLines) {
            // Either text means out of space, and this is checked before missing-file lines.
            if (line.contains("No space left on device") || line.contains("[Errno 28]")) {
                return Failure.NO_SPACE;
            }
        }
        // Missing game files outrank the exit code; after that exit 1 is STEP_FAILED and any other
        // nonzero code is INTERRUPTED.
        if (!missingDetail(logLines).isEmpty()) return Failure.NEED_FILES;
        if (exitCode == 1) return Failure.STEP_FAILED;
        return Failure.INTERRUPTED;
    }

    /** 从日志里摘出缺的游戏文件名。 */
    static String missingDetail(List<String> logLines) {
        List<String> missing = new ArrayList<>();
        for (String line : logLines) {
            // The marker may sit anywhere in the line; the name runs from after it up to a
            // full-width opening parenthesis, so marker plus "ExeFS/main（…）" yields "ExeFS/main".
            int at = line.indexOf("  - 游戏文件 ");
            if (at < 0) continue;
            String name = line.substring(at + "  - 游戏文件 ".length());
            int paren = name.indexOf('（');
            if (paren >= 0) name = name.substring(0, paren);
            missing.add(name.trim());
        }
        // Names are joined with ", "; with none the result is empty, which classify reads as no
        // missing files.
        return String.join(", ", missing);
    }

    /** 启动生成脚本的命令行。 */
    static List<String> command(File home, File source, File asset, File out) {
        // The script runs in UTF-8 mode (-X utf8) and receives asset and out as its two arguments.
        return Arrays.asList(new File(home, "libdmgen_py.so").getPath(), "-X", "utf8",
                new File(source, "src/dm/tools/d2rm_android.py").getPath(),
                asset.getPath(), out.getPath());
    }

    static Map<String, String> environment(File home, File runtime, int threads) {
        Map<String, String> env = new LinkedHashMap<>();
        File root = new File(runtime, "root");
        env.put("PYTHONHOME", new File(runtime, "rt/py").getPath());
        env.put("LD_LIBRARY_PATH", new File(runtime, "rt/lib").getPath());
        env.put("PYTHONDONTWRITEBYTECODE", "1");
        env.put("HOME", runtime.getPath());
        // run reads TMPDIR back from this map to create the folder, so this key must stay.
        env.put("TMPDIR", new File(root, "tmp").getPath());
        env.put("DM_ROOT", root.getPath());
        env.put("DM_GEN_ASSETS", new File(root, "gen-assets").getPath());
        env.put("DMSH_XLATE", new File(home, "libdmgen_xlate.so").getPath());
        env.put("SPIRV_OPT", new File(home, "libdmgen_spvopt.so").getPath());
        env.put("SPIRV_VAL", new File(home, "libdmgen_spvval.so").getPath());
        env.put("DM_DESWIZZLE_LIB", new File(home, "libdmdeswizzle.so").getPath());
        env.put("DM_PREBUILT_QUERIES", new File(runtime, "queries").getPath());
        env.put("DOTNET_SYSTEM_GLOBALIZATION_INVARIANT", "1");
        // 打开进度输出。
        env.put("DM_GEN_PROGRESS", "1");
        // J carries the worker thread count as a decimal string.
        env.put("J", Integer.toString(threads));
        // 字库：font.txt = file=<ttf> + weight=<0~8>，TTF 在同目录。
        // 文件名只收白名单字符（直接路径拼接，不许路径穿越）；读不出来就不设字库。
        File font = new File(runtime, "font");
        File table = new File(font, "font.txt");
        if (table.isFile()) {
            String file = null, weight = "0";
            try {
                String found = null;
                for (String line : java.nio.file.Files.readAllLines(table.toPath(), StandardCharsets.UTF_8)) {
                    // Later lines override earlier ones, so the last file= and weight= win; weight
                    // defaults to "0".
                    if (line.startsWith("file=")) found = line.substring(5).trim();
                    else if (line.startsWith("weight=")) weight = line.substring(7).trim();
                }
                // file is set only once the whole table was read, so a read error leaves it null
                // and no font keys are set.
                file = found;
            } catch (IOException ignored) {
            }
            // For example "my-font.ttf" with weight "4" passes, "../x.ttf" fails because the slash
            // is outside the allowed characters, ".x.ttf" fails the dot check, and weight "9"
            // fails the range.
            if (file != null && file.matches("[A-Za-z0-9._-]+\\.ttf")
                    && !file.startsWith(".") && weight.matches("[0-8]")) {
                env.put("DM_UI_FONT", new File(font, file).getPath());
                env.put("DM_UI_FONT_WEIGHT", weight);
            }
        }
        return env;
    }

    /**
     * 跑一次生成脚本：输出逐行写进日志、交给 state 解析，tail 留最后 40 行。
     * 返回脚本的退出码。
     */
    static int run(List<String> command, Map<String, String> env, File cwd, File log,
                   State state, Deque<String> tail) throws IOException, InterruptedException {
        // Merging stderr puts both streams into the log in order, and draining this one pipe keeps
        // the child from blocking on a full buffer.
        ProcessBuilder pb = new ProcessBuilder(command).directory(cwd).redirectErrorStream(true);
        pb.environment().putAll(env);
        // env must contain TMPDIR, as the map from environment does.
        new File(env.get("TMPDIR")).mkdirs();
        Process process = pb.start();
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
             OutputStream logOut = new FileOutputStream(log)) {
            String line;
            // An interrupt ends the loop at the next line, so the finally below kills the child.
            while (!Thread.currentThread().isInterrupted() && (line = reader.readLine()) != null) {
                // Flushing every line keeps the log current even if the app stops mid-run.
                logOut.write((line + "\n").getBytes(StandardCharsets.UTF_8));
                logOut.flush();
                state.accept(line);
                tail.addLast(line);
                while (tail.size() > 40) tail.removeFirst();
            }
        } finally {
            // 被中断就把子进程杀掉，不留在后台。
            if (Thread.interrupted()) process.destroyForcibly();
        }
        // Thread.interrupted clears the flag, so waitFor here waits for the killed child instead
        // of throwing at once.
        return process.waitFor();
    }

    static Deque<String> newTail() {
        // The deque is unbounded; run trims it to 40 lines.
        return new ArrayDeque<>();
    }

    /** 解压到 dest；条目落到 dest 之外就报错。 */
    static void unzip(InputStream in, File dest) throws IOException {
        // The trailing separator stops a sibling such as dest2 from passing the prefix test; with
        // dest /a/b, entry "../bc/x" resolves to /a/bc/x and is rejected.
        String root = dest.getCanonicalPath() + File.separator;
        byte[] buf = new byte[65536];
        try (ZipInputStream zip = new ZipInputStream(in)) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                File target = new File(dest, entry.getName());
                // An entry that resolves to dest itself, such as ".", also fails, since its path
                // lacks the trailing separator.
                if (!target.getCanonicalPath().startsWith(root)) {
                    throw new IOException("zip entry outside: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    target.mkdirs();
                    continue;
                }
                File parent = target.getParentFile();
                // Parents are created here because a zip may list files without listing their
                // folders.
                if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                    throw new IOException("mkdir " + parent);
                }
                // An existing file at the target is overwritten.
                try (OutputStream out = new FileOutputStream(target)) {
                    int n;
                    while ((n = zip.read(buf)) > 0) out.write(buf, 0, n);
                }
            }
        }
    }

    /**
     * 把 output 里的产物装进 runtime：先落 pending 标记，经 import.part 中转后逐项替换，
     * 全部换完才删标记。
     */
    static void install(File output, File runtime) throws IOException {
        // Every ITEMS entry is checked before runtime is touched, so a missing product leaves
        // runtime exactly as it was.
        for (String item : ITEMS) {
            if (!new File(output, item).exists()) throw new IOException("missing " + item);
        }
        if (!runtime.isDirectory() && !runtime.mkdirs()) throw new IOException("mkdir runtime");
        try (FileOutputStream marker = new FileOutputStream(new File(runtime, PENDING))) {
            marker.write('1');
            // Syncing makes the marker survive a crash, so installPending reports an install that
            // stopped anywhere after this point.
            marker.getFD().sync();
        }
        File staging = new File(runtime, "import.part");
        // Clears any staging folder left by an earlier interrupted install.
        deleteTree(staging);
        if (!staging.mkdirs()) throw new IOException("mkdir import.part");
        // itemsIn must run now, while the items are still in output.
        List<String> items = itemsIn(output);
        for (String item : items) {
            // renameTo moves without copying, so output and runtime need to be on one file system
            // for it to succeed.
            if (!new File(output, item).renameTo(new File(staging, item))) {
                throw new IOException("rename " + item);
            }
        }
        dropStaleOptional(items, runtime);
        for (String item : items) {
            File from = new File(staging, item);
            File to = new File(runtime, item);
            // The old item is deleted just before its replacement; if a step throws, the marker
            // and import.part remain and installPending returns true.
            deleteTree(to);
            if (!from.renameTo(to)) throw new IOException("rename " + item);
        }
        deleteTree(staging);
        // The marker goes last, only after every rename succeeded.
        if (!new File(runtime, PENDING).delete()) throw new IOException("delete install.pending");
    }

    /** 把内存里的条目写成 zip。 */
    static void writeZip(File zip, Map<String, byte[]> entries) throws IOException {
        File parent = zip.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("mkdir " + parent);
        }
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // Entries are written in the map's iteration order, and an existing zip file is
            // replaced.
            for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
                out.putNextEntry(new ZipEntry(entry.getKey()));
                out.write(entry.getValue());
                out.closeEntry();
            }
        }
    }

    /** 日志只保留可复现证据，不携带个人或设备路径。 */
    static String scrubLog(String line, String apk, String appDataDir, String packageName) {
        String scrubbed = line;
        // The length check keeps a one-character value such as "/" from being replaced everywhere.
        if (apk != null && apk.length() > 1) scrubbed = scrubbed.replace(apk, "<apk>");
        if (appDataDir != null && appDataDir.length() > 1) scrubbed = scrubbed.replace(appDataDir, "~");
        if (packageName != null && !packageName.isEmpty()) {
            // Full paths are replaced before the bare package name, so "/data/user/0/" plus the
            // package plus "/files/a" becomes "~/files/a" rather than a path containing <app-id>.
            scrubbed = scrubbed.replace("/data/data/" + packageName, "~")
                    .replace("/data/user/0/" + packageName, "~");
        }
        // "/storage/emulated/0/Download" becomes "~/Download" and "/sdcard/x" becomes "~/x".
        scrubbed = scrubbed.replaceAll("/storage/emulated/[0-9]+", "~")
                .replace("/sdcard/", "~/");
        if (packageName != null && !packageName.isEmpty()) {
            scrubbed = scrubbed.replace(packageName, "<app-id>");
        }
        return scrubbed;
    }

    /** 从脚本输出的 @summary / @fail / @progress 行推出阶段和百分比。 */
    static final class State {
        /**
         * step and the counters are volatile so percent sees current values from another thread;
         * percent reads shadersMade, and reset zeroes it.
         */
        volatile Step step = Step.PREPARE;
        volatile String shaderDir;
        volatile int shadersMade;
        final List<String> summary = java.util.Collections
                .synchronizedList(new ArrayList<String>());

        void reset() {
            step = Step.PREPARE;
            shaderDir = null;
            shadersMade = 0;
            summary.clear();
            failKind = null;
            product = null;
        }

        volatile String failKind;
        volatile String product;  // @progress product 报的产品名

        boolean accept(String line) {
            if (line.startsWith("@summary ")) {
                summary.add(line.substring(9));
                return true;
            }
            if (line.startsWith("@fail ")) {
                // Only the first @fail is kept until reset; "@fail files " becomes "files", the
                // form classify compares against.
                if (failKind == null) failKind = line.substring(6).trim();
                return true;
            }
            if (!line.startsWith("@progress ")) return false;
            // Splits into the keyword and the untouched rest, so "@progress shaders /tmp/a b" sets
            // SHADERS with shaderDir "/tmp/a b", which unlike product is not trimmed.
            String[] parts = line.substring(10).split(" ", 2);
            switch (parts[0]) {
                case "product": product = parts.length > 1 ? parts[1].trim() : null; return true;
                case "patch": step = Step.PATCH; return true;
                case "assets": step = Step.ASSETS; return true;
                case "overlay": step = Step.OVERLAY; return true;
                case "shaders":
                    step = Step.SHADERS;
                    shaderDir = parts.length > 1 ? parts[1] : null;
                    return true;
                case "packs": step = Step.PACKS; return true;
                case "finish": step = Step.FINISH; return true;
                // An unknown keyword returns false and leaves step as it was.
                default: return false;
            }
        }

        int percent() {
            // Reading the volatile once keeps the branch and the arithmetic on one value.
            Step step = this.step;
            if (step == Step.SHADERS) {
                int done = Math.min(shadersMade, SHADER_TOTAL);
                int span = step.to - step.from;
                // Integer math: 3465 shaders give 36 + 61 * 3465 / 6931 = 36 + 30 = 66, and the
                // clamp above caps the result at 97.
                return step.from + span * done / SHADER_TOTAL;
            }
            // Other steps report only their start, so progress jumps at each marker.
            return step.from;
        }
    }

    static final String[] INPUTS = {"ExeFS/main", "ExeFS/sdk", "data/build_manifest.psv"};

    /**
     * 没有 PRODUCT、也没有装到一半，却已经有 main.patched.bin：说明是开发者直接推上来的。
     */
    static boolean pushedByDeveloper(String product, File dataDir, File patchedData) {
        if (product != null || installPending(dataDir)) return false;
        // patchedData may be null; a readable main.patched.bin in either folder is enough.
        return new File(dataDir, "out/main.patched.bin").canRead()
                || (patchedData != null && new File(patchedData, "out/main.patched.bin").canRead());
    }

    /** 上次安装是否没做完。 */
    static boolean installPending(File dataDir) {
        // Either the marker or a leftover staging folder counts.
        return new File(dataDir, PENDING).exists()
                || new File(dataDir, "import.part").exists();
    }

    /** 把第一行 PRODUCT= 换成过期标记；没有就加在最前面。 */
    static String markStale(String productFile) {
        StringBuilder sb = new StringBuilder();
        boolean wrote = false;
        // The -1 limit keeps trailing empty pieces, so a trailing newline survives.
        for (String line : productFile.split("\n", -1)) {
            if (!wrote && line.startsWith("PRODUCT=")) {
                sb.append("PRODUCT=" + STALE_PRODUCT);
                wrote = true;
            } else {
                sb.append(line);
            }
            sb.append('\n');
        }
        // Drops the extra newline added after the last piece; "A=1\nPRODUCT=x\n" becomes
        // "A=1\nPRODUCT=stale-overlay\n".
        String out = sb.substring(0, sb.length() - 1);
        // Only the first PRODUCT= line changes; with none, for example on "", the result is
        // "PRODUCT=stale-overlay\n" plus the input.
        return wrote ? out : "PRODUCT=" + STALE_PRODUCT + "\n" + productFile;
    }

    static String listInputs(File exeFS, File data) {
        StringBuilder sb = new StringBuilder();
        for (File dir : new File[] {exeFS, data}) {
            // list returns null when the folder is missing or not a folder.
            String[] names = dir.list();
            sb.append(dir == exeFS ? "ExeFS" : "data").append('：');
            if (names == null) {
                sb.append("（没有这个文件夹）\n");
                continue;
            }
            // Sorting keeps the listing stable across runs.
            Arrays.sort(names);
            sb.append(names.length).append(" 个\n");
            int others = 0;
            long otherBytes = 0;
            for (String name : names) {
                File f = new File(dir, name);
                // Known game names are printed with their size or a folder mark; other names are
                // only counted, and only regular files add to the byte total.
                if (gameName(name)) {
                    sb.append("  ").append(name).append('\t')
                            .append(f.isDirectory() ? "（文件夹）" : Long.toString(f.length())).append('\n');
                } else {
                    others++;
                    otherBytes += f.isFile() ? f.length() : 0;
                }
            }
            if (others > 0) {
                sb.append("  另有 ").append(others).append(" 个其他文件（共 ").append(otherBytes)
                        .append(" 字节，名字不记）\n");
            }
        }
        sb.append(new File(data, ".build.config").isFile()
                ? "data/.build.config：有\n" : "data/.build.config：没有（隐藏文件，要一起拷）\n");
        return sb.toString();
    }

    /**
     * Matches whole names only, for example "00-12345678.data.holes", "build.config" and
     * ".build.config".
     */
    private static final java.util.regex.Pattern GAME_NAME = java.util.regex.Pattern.compile(
            "(main|sdk|subsdk0|\\d{2}-\\d{8}\\.data(\\.holes)?|\\.?build\\.config|build_key\\.txt"
            + "|(archive|base|build|equivalent)_manifest\\.psv)");

    /** 已知的游戏文件名；其余文件在清单里不记名字。 */
    static boolean gameName(String name) {
        return GAME_NAME.matcher(name).matches();
    }

    static String section(String title, String body) {
        // The body gets exactly one closing newline plus a blank line, so section("A", "x") gives
        // "==== A ====\nx\n\n".
        return "==== " + title + " ====\n" + (body.endsWith("\n") ? body : body + "\n") + "\n";
    }

    /** 拼生成日志：结论、环境、输入文件、生成输出四段；message 里已经包含的条目不重复列。 */
    static String genLog(String verdict, String message, List<String> summaryLines,
                         String env, String inputs, String log) {
        StringBuilder sb = new StringBuilder(verdict).append('\n');
        // Iterating a synchronized list needs its own lock held, or a concurrent add could break
        // the loop.
        synchronized (summaryLines) {
            for (String line : summaryLines) {
                // The 游戏文件核对： prefix is stripped before the check, so a line already mentioned
                // in message is not listed twice.
                if (!message.contains(line.replace("游戏文件核对：", ""))) {
                    sb.append("· ").append(line).append('\n');
                }
            }
        }
        sb.append(message).append('\n');
        // Sections always come in this order: verdict, environment, inputs, output.
        return section("结论", sb.toString()) + section("环境", env)
                + section("输入文件", inputs) + section("生成输出", log);
    }

    /** gen.log 加上 android/ohos 打包日志和各 out/ 目录下的日志。 */
    static List<File> stepLogs(File genDir) {
        // Long.MIN_VALUE accepts every modification time.
        return stepLogs(genDir, Long.MIN_VALUE);
    }

    /** 同上，只要 since 之后改过的。 */
    static List<File> stepLogs(File genDir, long since) {
        List<File> logs = new ArrayList<>();
        File mainLog = new File(genDir, "gen.log");
        if (mainLog.isFile() && mainLog.lastModified() >= since) logs.add(mainLog);
        // The order is gen.log, then the android logs, then the ohos logs, then each phase
        // folder's logs, each group sorted by name.
        for (String sub : new String[] {"root/build/pack/android", "root/build/pack/ohos"}) {
            File[] found = new File(genDir, sub).listFiles((dir, name) -> name.endsWith(".log"));
            if (found != null) {
                Arrays.sort(found);
                for (File f : found) if (f.lastModified() >= since) logs.add(f);
            }
        }
        // Entries that are not folders give null from listFiles and are skipped.
        File[] phases = new File(genDir, "root/build/cache/dm/out").listFiles();
        if (phases != null) {
            Arrays.sort(phases);
            for (File phase : phases) {
                File[] found = phase.listFiles((dir, name) -> name.endsWith(".log"));
                if (found != null) {
                    Arrays.sort(found);
                    for (File f : found) if (f.lastModified() >= since) logs.add(f);
                }
            }
        }
        return logs;
    }

    /** 递归删除；删不掉就抛异常，符号链接只删链接本身不跟进去。 */
    static void deleteTree(File target) throws IOException {
        // A symlink to a folder is not descended into, so only the link is removed.
        File[] children = target.isDirectory() && !isLink(target) ? target.listFiles() : null;
        if (children != null) {
            for (File child : children) deleteTree(child);
        }
        // A missing path returns quietly, but a broken symlink fails exists yet is still a link,
        // so it is deleted.
        if (!target.exists() && !isLink(target)) return;
        if (!target.delete()) throw new IOException("delete " + target.getName());
    }

    private static boolean isLink(File f) {
        return java.nio.file.Files.isSymbolicLink(f.toPath());
    }

    static int count(File dir, String suffix) {
        // A null or unreadable folder counts as 0, and names are matched by suffix without
        // checking whether they are files.
        String[] names = dir == null ? null : dir.list();
        if (names == null) return 0;
        int n = 0;
        for (String name : names) if (name.endsWith(suffix)) n++;
        return n;
    }
}
