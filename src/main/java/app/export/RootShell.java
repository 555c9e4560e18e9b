/*
 * Runs shell scripts as root through su to list, copy, hash, delete and restore files under a
 * cache root directory. Each su command method calls probeRoot before starting its process.
 * probeRoot caches whether su accepts --mount-master, which decides between su -M -c and su -c.
 * While a process runs it is stored in context.activeProcess and cleared in a finally block, and
 * context.throwIfCancelled is checked between reads so cancellation surfaces as
 * OperationCanceledException. A nonzero exit becomes an IOException through throwCommandError, and
 * several public methods that do not declare IOException rethrow it unchecked through sneakyThrow.
 */
package app.export;

import android.os.OperationCanceledException;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

public final class RootShell {

    /**
     * Cancellation token checked between reads; it also carries activeProcess, which each method
     * sets to its running su process and resets to null when that process ends.
     */
    public final CancelToken context;
    /**
     * Set only after probeRoot completes a full run; once true, probeRoot returns immediately and
     * the cached mountMaster is reused.
     */
    public boolean probed;
    /**
     * True when su --help exited 0 and its text mentioned --mount-master; it selects su -M -c over
     * su -c for each later command.
     */
    public boolean mountMaster;

    public RootShell(CancelToken context) {
        this.context = context;
    }

    /**
     * Wraps the path in single quotes so the shell takes it literally, replacing each ' with '\''
     * (close, escaped quote, reopen); for example a'b becomes 'a'\''b'. NUL, LF and CR are refused
     * with IllegalArgumentException rather than quoted.
     */
    public static String shellQuote(String path) {
        if (path.indexOf('\0') >= 0 || path.indexOf('\n') >= 0 || path.indexOf('\r') >= 0) {
            throw new IllegalArgumentException("文件路径含不支持的字符");
        }
        return "'" + path.replace("'", "'\\''") + "'";
    }

    /**
     * Hashes a local file in 64 KiB chunks and returns the digest as text from HexUtil.toHex;
     * context may be null, in which case no cancellation check is made.
     */
    public static String fileSha256(File file, CancelToken context) throws IOException, NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (FileInputStream inputStream = new FileInputStream(file)) {
            byte[] buffer = new byte[65536];
            int read;
            while ((read = inputStream.read(buffer)) >= 0) {
                if (context != null) {
                    context.throwIfCancelled();
                }
                digest.update(buffer, 0, read);
            }
        }
        return HexUtil.toHex(digest.digest());
    }

    /**
     * Copies a root-only file into destination by streaming cat through streamCommand, hashing the
     * same bytes as they pass so the returned SHA-256 matches what was written without reading the
     * file back.
     */
    public final String pullFile(String path, File destination, TransferProgress progress)
            throws IOException, NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        // createNewFile refuses an existing file, so a stale cache file is reported as an error
        // instead of being silently overwritten; the caller must pass a fresh path.
        if (!destination.createNewFile()) {
            throw new IOException("缓存文件已存在，请重试");
        }
        try (FileOutputStream outputStream = new FileOutputStream(destination)) {
            streamCommand("cat " + shellQuote(path), outputStream, digest, progress);
            // Forces the written bytes to storage before the digest is returned to the caller.
            outputStream.getFD().sync();
        }
        return HexUtil.toHex(digest.digest());
    }

    /**
     * Runs su --help to learn whether --mount-master is supported; stderr is merged into stdout so
     * the help text is read from one stream whichever one su prints to.
     */
    public final void probeRoot() throws IOException {
        if (probed) {
            return;
        }
        context.throwIfCancelled();
        Process process;
        try {
            process = new ProcessBuilder("su", "--help")
                .redirectErrorStream(true)
                .start();
        } catch (IOException e) {
            // A failed start means su could not be launched at all, reported as
            // RootUnavailableException.
            throw new RootUnavailableException();
        }
        context.activeProcess = process;
        try (InputStream inputStream = process.getInputStream()) {
            // Closing stdin at once means su sees end of input instead of waiting for data.
            process.getOutputStream().close();
            ByteArrayOutputStream help = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int read;
            while ((read = inputStream.read(buffer)) >= 0) {
                context.throwIfCancelled();
                // Help text over 64 KiB is treated as abnormal output and aborts the probe,
                // keeping the buffer bounded.
                if (help.size() + read > 65536) {
                    throw new IOException("ROOT命令帮助输出异常");
                }
                help.write(buffer, 0, read);
            }
            int exitCode = process.waitFor();
            context.throwIfCancelled();
            // A nonzero exit leaves mountMaster false even if the flag appears in the text.
            mountMaster = exitCode == 0
                && new String(help.toByteArray(), StandardCharsets.UTF_8).contains("--mount-master");
            // probed is set only on this success path, so a cancelled or failed probe is retried
            // on the next call.
            probed = true;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            // Interruption is reported as cancellation after restoring the thread's interrupt
            // flag.
            throw new OperationCanceledException();
        } finally {
            // destroy runs on every exit path, including cancellation mid-read, so the child is
            // killed before activeProcess is cleared.
            process.destroy();
            context.activeProcess = null;
        }
    }

    /**
     * Always throws. It first decides whether the failure was really a loss of root: a failing id
     * -u itself, or id -u printing anything other than 0, becomes RootUnavailableException. The
     * equals check on id -u also stops recursion, since runCommand reaches back here when its own
     * command fails.
     */
    public final void throwCommandError(String command, int code, ByteArrayOutputStream errorOutput)
            throws IOException {
        if (command.equals("id -u")) {
            throw new RootUnavailableException();
        }
        if (!runCommand("id -u").equals("0")) {
            throw new RootUnavailableException();
        }
        String stderr = new String(errorOutput.toByteArray(), StandardCharsets.UTF_8);
        String reason;
        // Only the command's stderr is inspected; the two known messages map to specific reasons
        // and anything else to a generic one.
        if (stderr.contains("No such file or directory")) {
            reason = "目录或文件不存在，可能受应用隔离或QQ格式变化影响";
        } else if (stderr.contains("Permission denied")) {
            reason = "目录访问被拒绝";
        } else {
            reason = "读取命令失败";
        }
        // The action label comes from the command's leading word; commands that begin with none of
        // these prefixes, such as the set -f scripts, get the generic read label.
        String action = command.startsWith("find ")
            ? "扫描目录"
            : command.startsWith("stat ")
                ? "读取文件信息"
                : command.startsWith("sha256sum ") ? "校验源文件" : "读取文件";
        throw new IOException(action + "：" + reason + "（退出码" + code + "）");
    }

    /**
     * Lists regular files two levels below the chatraw, chatimg and chatthumb folders of rootDir,
     * handing each output line to a CacheIndexParser built around entries, the list that is
     * returned.
     */
    public final ArrayList<FileRecord> listCacheFiles(String rootDir) {
        try {
            if (!MediaCache.isValidRootDir(rootDir)) {
                throw new IOException("QQ图片缓存根目录无效");
            }
            String rootQuoted = shellQuote(rootDir);
            // The script exits 1 for a missing or symlinked root and skips a subfolder that is
            // missing or a symlink. Because of cd, %n prints paths relative to rootDir, so each
            // line reads size:mtime:relative path, for example 2048:<mtime>:chatimg/ab/photo.
            // -mindepth 2 -maxdepth 2 keeps only files directly inside one subfolder, and -exec
            // with + passes many files to each stat call.
            String script = "if [ ! -d " + rootQuoted + " ] || [ -L " + rootQuoted + " ]; then exit 1; fi;"
                + " cd " + rootQuoted + " || exit 1;"
                + " for d in chatraw chatimg chatthumb;"
                + " do if [ -d \"$d\" ] && [ ! -L \"$d\" ]; then"
                + " find \"$d\" -mindepth 2 -maxdepth 2 -type f -exec stat -c %s:%Y:%n {} +;"
                + " fi; done";
            ArrayList<FileRecord> entries = new ArrayList<>();
            CacheIndexParser collector = new CacheIndexParser(entries);
            context.throwIfCancelled();
            probeRoot();
            Process process;
            try {
                ProcessBuilder builder = mountMaster
                    ? new ProcessBuilder("su", "-M", "-c", script)
                    : new ProcessBuilder("su", "-c", script);
                process = builder.start();
            } catch (IOException e) {
                throw new RootUnavailableException();
            }
            context.activeProcess = process;
            AtomicReference<IOException> readError = new AtomicReference<>();
            ByteArrayOutputStream errorOutput = new ByteArrayOutputStream();
            // stderr is consumed on its own thread while stdout is read here, so one full pipe
            // does not stall reading of the other; errorOutput and readError are looked at only
            // after join.
            Thread stderrDrainer = new Thread(
                new StreamDrainer(process, errorOutput, readError, 3), "root-stderr");
            stderrDrainer.start();
            try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                process.getOutputStream().close();
                String line;
                int count = 0;
                while ((line = reader.readLine()) != null) {
                    context.throwIfCancelled();
                    count++;
                    // More than two million lines aborts the scan to bound memory and time.
                    if (count > 2000000) {
                        throw new IOException("QQ图片缓存文件数量过多，已停止扫描");
                    }
                    collector.parseLine(line);
                }
                int exitCode = process.waitFor();
                // Joining the stderr thread before reading errorOutput and readError makes sure
                // they hold its final state.
                stderrDrainer.join();
                context.throwIfCancelled();
                if (exitCode != 0 || readError.get() != null) {
                    // A nonzero exit or a stderr read error ends in an exception, because
                    // throwCommandError never returns normally.
                    throwCommandError(script, exitCode, errorOutput);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new OperationCanceledException();
            } finally {
                process.destroy();
                context.activeProcess = null;
            }
            return entries;
        } catch (IOException e) {
            // sneakyThrow rethrows the IOException without the method declaring it; callers still
            // receive an IOException at run time.
            throw sneakyThrow(e);
        }
    }

    /**
     * Deletes one cached file as root only if, in the same shell run, its SHA-256 still equals
     * expectedSha and neither it nor any folder from rootDir down to its parent is a symlink.
     */
    public final void deleteVerified(String rootDir, String relPath, String expectedSha)
            throws IOException {
        String sourcePath = MediaCache.resolvePath(rootDir, relPath);
        // expectedSha must be exactly 64 lowercase hex digits, the form compared against sha256sum
        // output below.
        if (!expectedSha.matches("[0-9a-f]{64}")) {
            throw new IOException("文件SHA-256校验未通过，已停止操作");
        }
        // A relPath such as chatimg/ab/photo splits into chatimg, ab and photo, giving scope
        // rootDir/chatimg and parent rootDir/chatimg/ab for the symlink checks.
        String[] parts = relPath.split("/", 3);
        String scopePath = rootDir + "/" + parts[0];
        String parentPath = scopePath + "/" + parts[1];
        String sourceQuoted = shellQuote(sourcePath);
        String parentQuoted = shellQuote(parentPath);
        String scopeQuoted = shellQuote(scopePath);
        String rootQuoted = shellQuote(rootDir);
        // All tests are chained with && so rm runs only after each passes; set -f stops glob
        // expansion, and ${out%% *} keeps the text before the first space, which is the digest in
        // sha256sum's digest-space-path output. A failed test makes the chain exit nonzero, which
        // runCommand reports as an exception.
        runCommand("set -f &&"
            + " out=$(sha256sum " + sourceQuoted + ") &&"
            + " [ \"${out%% *}\" = " + shellQuote(expectedSha) + " ] &&"
            + " [ -f " + sourceQuoted + " ] &&"
            + " [ ! -L " + sourceQuoted + " ] &&"
            + " [ ! -L " + parentQuoted + " ] &&"
            + " [ ! -L " + scopeQuoted + " ] &&"
            + " [ ! -L " + rootQuoted + " ] &&"
            + " rm -- " + sourceQuoted);
    }

    /**
     * Writes backupFile back to relPath under rootDir as root, checking the backup's digest before
     * writing and the target's digest after writing.
     */
    public final void restoreFile(File backupFile, String rootDir, String relPath, String expectedSha) {
        try {
            String targetPath = MediaCache.resolvePath(rootDir, relPath);
            if (expectedSha == null || !expectedSha.matches("[0-9a-f]{64}")) {
                throw new IOException("恢复文件SHA-256摘要无效");
            }
            // The local copy is hashed first so a backup that does not match expectedSha is never
            // written over the cache.
            if (!backupFile.isFile() || !fileSha256(backupFile, context).equals(expectedSha)) {
                throw new IOException("备份副本SHA-256校验未通过，无法恢复");
            }
            String[] parts = relPath.split("/", 3);
            String scopePath = rootDir + "/" + parts[0];
            String parentPath = scopePath + "/" + parts[1];
            String targetQuoted = shellQuote(targetPath);
            String parentQuoted = shellQuote(parentPath);
            String scopeQuoted = shellQuote(scopePath);
            String rootQuoted = shellQuote(rootDir);
            // The shell prints OK only when the target is a regular non-symlink file already
            // holding the expected digest; in that case nothing is rewritten.
            String existState = runCommand("set -f &&"
                + " if [ -f " + targetQuoted + " ] && [ ! -L " + targetQuoted + " ]; then"
                + " out=$(sha256sum " + targetQuoted + " 2>/dev/null) &&"
                + " [ \"${out%% *}\" = " + shellQuote(expectedSha) + " ] && echo OK; fi");
            if ("OK".equals(existState)) {
                return;
            }
            // mkdir -p recreates the parent if it was removed, and the parent is checked for a
            // symlink after creation; cat then copies stdin into the target, truncating any
            // existing content.
            String restoreScript = "set -f &&"
                + " [ ! -L " + rootQuoted + " ] &&"
                + " [ ! -L " + scopeQuoted + " ] &&"
                + " mkdir -p " + parentQuoted + " &&"
                + " [ ! -L " + parentQuoted + " ] &&"
                + " [ ! -L " + targetQuoted + " ] &&"
                + " cat > " + targetQuoted;
            context.throwIfCancelled();
            probeRoot();
            Process process;
            try {
                ProcessBuilder builder = mountMaster
                    ? new ProcessBuilder("su", "-M", "-c", restoreScript)
                    : new ProcessBuilder("su", "-c", restoreScript);
                process = builder.start();
            } catch (IOException e) {
                throw new RootUnavailableException();
            }
            context.activeProcess = process;
            AtomicReference<IOException> readError = new AtomicReference<>();
            ByteArrayOutputStream errorOutput = new ByteArrayOutputStream();
            Thread stderrDrainer = new Thread(
                new StreamDrainer(process, errorOutput, readError, 2), "root-stderr");
            // stdout is handled on its own thread as well, while this thread feeds the backup into
            // the process's stdin.
            Thread stdoutDrainer = new Thread(new ProcessPump(1, process), "root-stdout");
            stderrDrainer.start();
            stdoutDrainer.start();
            try {
                // Closing output at the end of this block gives cat end of input; waitFor must
                // come after it or cat would never finish.
                try (FileInputStream input = new FileInputStream(backupFile);
                        OutputStream output = process.getOutputStream()) {
                    byte[] buffer = new byte[65536];
                    int read;
                    while ((read = input.read(buffer)) >= 0) {
                        context.throwIfCancelled();
                        output.write(buffer, 0, read);
                    }
                    output.flush();
                }
                int exitCode = process.waitFor();
                stderrDrainer.join();
                stdoutDrainer.join();
                context.throwIfCancelled();
                if (exitCode != 0 || readError.get() != null) {
                    throwCommandError(restoreScript, exitCode, errorOutput);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new OperationCanceledException();
            } finally {
                process.destroy();
                context.activeProcess = null;
            }
            // A second root shell rehashes the written target; a mismatch ends with an exception,
            // either from the shell's nonzero exit or from the OK check.
            String verification = runCommand("set -f &&"
                + " out=$(sha256sum " + targetQuoted + ") &&"
                + " [ \"${out%% *}\" = " + shellQuote(expectedSha) + " ] && echo OK");
            if (!"OK".equals(verification)) {
                throw new IOException("恢复后文件校验未通过");
            }
        } catch (IOException | NoSuchAlgorithmException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Runs command as root and copies its stdout into out, feeding digest and reporting progress
     * when they are given; pullFile and runCommand both go through here.
     */
    public final void streamCommand(String command, OutputStream out,
            MessageDigest digest, TransferProgress progress) {
        try {
            context.throwIfCancelled();
            probeRoot();
            Process process;
            try {
                ProcessBuilder builder = mountMaster
                    ? new ProcessBuilder("su", "-M", "-c", command)
                    : new ProcessBuilder("su", "-c", command);
                process = builder.start();
            } catch (IOException e) {
                throw new RootUnavailableException();
            }
            context.activeProcess = process;
            AtomicReference<IOException> readError = new AtomicReference<>();
            ByteArrayOutputStream errorOutput = new ByteArrayOutputStream();
            Thread stderrDrainer = new Thread(
                new StreamDrainer(process, errorOutput, readError, 1), "root-stderr");
            stderrDrainer.start();
            try (InputStream inputStream = process.getInputStream()) {
                // The command gets no input, so stdin is closed immediately.
                process.getOutputStream().close();
                byte[] buffer = new byte[65536];
                int read;
                long sourceRead = 0L;
                while ((read = inputStream.read(buffer)) >= 0) {
                    context.throwIfCancelled();
                    out.write(buffer, 0, read);
                    if (digest != null) {
                        digest.update(buffer, 0, read);
                    }
                    sourceRead += read;
                    if (progress != null) {
                        // Percent covers bytes finished before this command plus bytes read so
                        // far: with completedBytes 500, sourceRead 250 and totalBytes 1000 it
                        // reports 75; Math.max keeps a totalBytes of 0 from dividing by zero.
                        progress.listener.report(
                            (int) ((progress.completedBytes + sourceRead) * 100L
                                / Math.max(1L, progress.totalBytes)),
                            "正在加载聊天记录…");
                    }
                }
                int exitCode = process.waitFor();
                stderrDrainer.join();
                context.throwIfCancelled();
                if (exitCode != 0 || readError.get() != null) {
                    throwCommandError(command, exitCode, errorOutput);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new OperationCanceledException();
            } finally {
                process.destroy();
                context.activeProcess = null;
            }
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * 批量同步：每批最多 100 条记录，用一条 root 进程按记录顺序流出文件内容，
     * 逐个写入预览缓存。已存在且大小匹配的记录直接跳过。
     */
    public final void syncFiles(String rootDir, List<FileRecord> entries, Map<String, File> targets,
            Consumer<String> onSynced) {
        try {
            if (!MediaCache.isValidRootDir(rootDir) || entries == null || entries.isEmpty()) {
                return;
            }
            // First pass: records with no target are dropped, records whose target already has the
            // same positive length go straight to onSynced, and the rest are queued for pulling.
            ArrayList<FileRecord> pending = new ArrayList<>();
            for (FileRecord entry : entries) {
                context.throwIfCancelled();
                File target = targets.get(entry.path);
                if (target == null) {
                    continue;
                }
                // A record size of 0 never counts as already synced, so such records are queued
                // rather than skipped.
                if (target.isFile() && entry.size > 0 && target.length() == entry.size) {
                    onSynced.accept(entry.path);
                    continue;
                }
                // resolvePath 仅做校验：源路径不合法就拒绝纳入拉取。
                MediaCache.resolvePath(rootDir, entry.path);
                pending.add(entry);
            }
            if (pending.isEmpty()) {
                return;
            }
            final byte[] buffer = new byte[65536];
            // 每批最多 100 条记录，各用一个 root 进程。
            final int batch = 100;
            for (int offset = 0; offset < pending.size(); offset += batch) {
                context.throwIfCancelled();
                List<FileRecord> slice =
                    pending.subList(offset, Math.min(pending.size(), offset + batch));
                // Builds one script that loops over the batch paths in the same order as slice.
                // For each path it prints a decimal size line followed by exactly that many bytes
                // from cat, or just 0 when the path is not a regular non-symlink file. For two
                // files of 3 and 0 bytes the stream is 3, newline, three bytes, then 0, newline.
                StringBuilder script = new StringBuilder("set -f\nfor f in");
                for (FileRecord entry : slice) {
                    script.append(' ').append(shellQuote(rootDir + "/" + entry.path));
                }
                script.append("; do\n")
                    .append("  if [ -f \"$f\" ] && [ ! -L \"$f\" ]; then\n")
                    .append("    sz=$(stat -c %s \"$f\" 2>/dev/null)\n")
                    .append("    case \"$sz\" in \"\"|*[!0-9]*) sz=0 ;; esac\n")
                    .append("    printf '%s\\n' \"$sz\"\n")
                    .append("    if [ \"$sz\" -gt 0 ]; then cat -- \"$f\"; fi\n")
                    .append("  else\n    printf '0\\n'\n  fi\n")
                    .append("done");
                context.throwIfCancelled();
                probeRoot();
                Process process;
                try {
                    ProcessBuilder builder = mountMaster
                        ? new ProcessBuilder("su", "-M", "-c", script.toString())
                        : new ProcessBuilder("su", "-c", script.toString());
                    process = builder.start();
                } catch (IOException e) {
                    throw new RootUnavailableException();
                }
                context.activeProcess = process;
                AtomicReference<IOException> readError = new AtomicReference<>();
                ByteArrayOutputStream errorOutput = new ByteArrayOutputStream();
                Thread stderrDrainer =
                    new Thread(new StreamDrainer(process, errorOutput, readError, 0), "root-stderr");
                stderrDrainer.start();
                // Sizes and contents share this one buffered stream, so readDecimalLine and the
                // copy loop must consume it strictly in record order.
                try (BufferedInputStream in = new BufferedInputStream(process.getInputStream(), 65536)) {
                    process.getOutputStream().close();
                    for (FileRecord entry : slice) {
                        context.throwIfCancelled();
                        Long size = readDecimalLine(in);
                        // 流已结束或大小行无效：结束本批。
                        if (size == null) {
                            break;
                        }
                        // A zero size has no content after it, so the next record's size line
                        // follows directly.
                        if (size <= 0) {
                            continue;
                        }
                        File target = targets.get(entry.path);
                        if (target == null) {
                            break;
                        }
                        File parent = target.getParentFile();
                        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                            throw new IOException("无法创建预览缓存目录");
                        }
                        // Content goes to a .tmp sibling first and is renamed only when complete,
                        // so target never holds a partial copy.
                        File tmp = new File(parent, target.getName() + ".tmp");
                        if (tmp.exists()) {
                            //noinspection ResultOfMethodCallIgnored
                            tmp.delete();
                        }
                        boolean ok = false;
                        try {
                            try (FileOutputStream out = new FileOutputStream(tmp)) {
                                long left = size;
                                while (left > 0) {
                                    context.throwIfCancelled();
                                    // Reads at most the bytes still owed to this record, so the
                                    // next size line is never consumed as content.
                                    int read = in.read(buffer, 0, (int) Math.min(buffer.length, left));
                                    if (read < 0) {
                                        break;
                                    }
                                    out.write(buffer, 0, read);
                                    left -= read;
                                }
                                // left reaches 0 only when all size bytes arrived; an early end of
                                // stream leaves ok false.
                                if (left == 0) {
                                    out.flush();
                                    ok = true;
                                }
                            }
                        } catch (Throwable t) {
                            //noinspection ResultOfMethodCallIgnored
                            tmp.delete();
                            throw t;
                        }
                        // 数据不完整：删除临时文件并结束本批。
                        if (!ok) {
                            //noinspection ResultOfMethodCallIgnored
                            tmp.delete();
                            break;
                        }
                        // The old target is removed so renameTo can take its place; if the rename
                        // still fails, the temp file is dropped and onSynced is not called.
                        if (target.exists()) {
                            //noinspection ResultOfMethodCallIgnored
                            target.delete();
                        }
                        if (tmp.renameTo(target)) {
                            onSynced.accept(entry.path);
                        } else {
                            //noinspection ResultOfMethodCallIgnored
                            tmp.delete();
                        }
                    }
                    // After a break the shell may still be writing; closing stdout ends it on a
                    // broken pipe instead of leaving it blocked, so waitFor returns.
                    in.close();
                    int exitCode = process.waitFor();
                    stderrDrainer.join();
                    context.throwIfCancelled();
                    if (exitCode != 0 || readError.get() != null) {
                        throwCommandError(script.toString(), exitCode, errorOutput);
                    }
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new OperationCanceledException();
                } finally {
                    process.destroy();
                    context.activeProcess = null;
                }
            }
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    /** 从批量流读取一行十进制大小；流已结束或不是数字时返回 null。 */
    private Long readDecimalLine(InputStream in) throws IOException {
        ByteArrayOutputStream digits = new ByteArrayOutputStream(16);
        for (;;) {
            // Reads one byte at a time from the shared stream so no content byte after the newline
            // is taken.
            int value = in.read();
            if (value < 0) {
                if (digits.size() == 0) {
                    return null;
                }
                break;
            }
            context.throwIfCancelled();
            if (value == '\n') {
                break;
            }
            // CR is ignored, and bytes past the 32nd are dropped so a garbled line cannot grow the
            // buffer without limit; for example 123, CR, LF yields 123.
            if (value == '\r' || digits.size() >= 32) {
                continue;
            }
            digits.write(value);
        }
        try {
            // An empty or non-numeric line makes parseLong fail, which returns null and ends the
            // batch.
            return Long.parseLong(digits.toString("US-ASCII"));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Runs command through streamCommand and returns stdout as trimmed UTF-8 text, so id -u yields
     * 0 without its newline.
     */
    public final String runCommand(String command) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        streamCommand(command, new CappedOutputStream(output), null, null);
        return new String(output.toByteArray(), StandardCharsets.UTF_8).trim();
    }

    /** 不声明受检异常，原样抛出。 */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked, so the original checked exception propagates unchanged,
        // while the RuntimeException return type lets callers write throw sneakyThrow(e).
        throw (T) thrown;
    }
}
