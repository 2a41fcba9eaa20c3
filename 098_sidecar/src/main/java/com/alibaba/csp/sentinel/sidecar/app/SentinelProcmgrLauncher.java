/*
 * Starts and stops the sentinel-procmgr daemon of an installation rooted at the app.home system
 * property. The constructor resolves every path from that root and creates the log directory. That
 * directory serves as the daemon prefix and holds the pid file and the generated configuration.
 * generateConf copies etc/sentinel-procmgr.conf.in into that configuration, rewriting the
 * sentinel_init and sentinel_sidecar_run lines. runSentinelProcmgr and quitSentinelProcmgr first
 * check the pid file through getRunningPid, then run the daemon binary and wait for it.
 */
package com.alibaba.csp.sentinel.sidecar.app;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;

public class SentinelProcmgrLauncher {

    public static final String ProcessName = "sentinel-procmgr";
    /**
     * ps on Linux cuts process names to 15 characters, so the 16-character name may be reported in
     * shortened form.
     */
    public static final int ProcessNameShortLen = 15;
    public static final String ProcessNameShort = StringUtils.left(ProcessName, ProcessNameShortLen);
    public static final String SentinelSidecarCommand = "sentinel-sidecar.sh";
    /**
     * The trailing space belongs to each prefix, so a line matches only if the directive is
     * followed by a space and not by more letters.
     */
    public static final String Nginx_sentinel_init = "sentinel_init ";
    public static final String Nginx_sentinel_sidecar_run = "sentinel_sidecar_run ";

    /**
     * The child shares this process's standard streams, so its output goes straight to the
     * console.
     */
    public static ProcessBuilder callBuilder(String... command) {
        return new ProcessBuilder().command(command)
                .redirectInput(ProcessBuilder.Redirect.INHERIT)
                .redirectOutput(ProcessBuilder.Redirect.INHERIT)
                .redirectError(ProcessBuilder.Redirect.INHERIT);
    }

    /**
     * Blocks until the command exits and returns its exit code; failures to start or wait are
     * rethrown as unchecked exceptions.
     */
    public static int call(String... command) {
        try {
            Process p = callBuilder(command).start();
            return p.waitFor();
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        } catch (InterruptedException ex) {
            throw new RuntimeException(ex);
        }
    }

    public final String addr;
    public final String[] args;
    public final File appHome;
    public final File prefix;
    public final File procmgrCommandFile;
    public final File pidFile;
    public final File confFileIn;
    public final File confFile;
    public final File sidecarCommandFile;

    public SentinelProcmgrLauncher(String addr, String[] args) {
        this.addr = addr;
        this.args = args;
        String appHome = System.getProperty("app.home");
        // A blank value counts as missing.
        if (appHome == null || (appHome = appHome.trim()).isEmpty()) {
            throw new IllegalStateException(String.format("missing -D%s=", "app.home"));
        }
        try {
            // Uses the canonical path so the generated statements carry a resolved absolute path.
            this.appHome = new File(appHome).getAbsoluteFile().getCanonicalFile();
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
        Validate.isTrue(this.appHome.isDirectory(),
                String.format("App home is not a directory: %s", appHome));
        this.prefix = new File(this.appHome, "log");
        try {
            FileUtils.forceMkdir(this.prefix);
        } catch (IOException ex) {
            throw new IllegalStateException(ex);
        }
        this.procmgrCommandFile = FileUtils.getFile(this.appHome, "lib", ProcessName, ProcessName);
        this.pidFile = new File(this.prefix, ProcessName +".pid");
        this.confFileIn = FileUtils.getFile(this.appHome, "etc", ProcessName +".conf.in");
        this.confFile = new File(this.prefix, ProcessName + ".conf");
        this.sidecarCommandFile = FileUtils.getFile(this.appHome, "bin", SentinelSidecarCommand);
    }

    /**
     * Returns the pid only when the pid file names a live process whose command is
     * sentinel-procmgr or its 15-character form. A missing file, a dead pid or a pid now used by
     * another program gives null.
     */
    public String getRunningPid() {
        if (!this.pidFile.exists()) {
            return null;
        }
        String pidStr;
        String name;
        try {
            // ISO-8859-1 maps each byte to one char, so no byte can cause a decoding error.
            pidStr = FileUtils.readFileToString(this.pidFile, StandardCharsets.ISO_8859_1);
            pidStr = pidStr.trim();
            Process ps = new ProcessBuilder().command("ps", "-p", pidStr, "-ocomm=")
                    .redirectInput(ProcessBuilder.Redirect.INHERIT)
                    .redirectError(ProcessBuilder.Redirect.INHERIT)
                    .start();
            // "ps -p pid -ocomm=" prints only the command name, with no header, and nothing when
            // no such process exists.
            name = IOUtils.toString(ps.getInputStream(), StandardCharsets.ISO_8859_1);
            ps.waitFor();
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        } catch (InterruptedException ex) {
            throw new RuntimeException(ex);
        }
        name = name.trim();
        if (!name.equals(ProcessName) && !name.equals(ProcessNameShort)) {
            return null;
        }
        return pidStr;
    }

    /**
     * With generateRunStmt true the two directive lines are replaced; with false they are
     * commented out with '#'. Example: a null addr and args {"-v"} give sentinel_init sidecar ;
     * and sentinel_sidecar_run "<appHome>/bin/sentinel-sidecar.sh" -v; with the arguments appended
     * unquoted.
     */
    public void generateConf(boolean generateRunStmt) {
        String line;
        Charset charset = StandardCharsets.ISO_8859_1;
        String initStmt = null;
        String runStmt = null;
        if (generateRunStmt) {
            StringBuilder sb = new StringBuilder();
            sb.setLength(0);
            sb.append(Nginx_sentinel_init).append("sidecar ");
            if (addr != null) {
                sb.append('"').append(addr).append('"');
            }
            sb.append(';');
            initStmt = sb.toString();
            sb.setLength(0);
            sb.append(Nginx_sentinel_sidecar_run).append('"').append(sidecarCommandFile.getPath()).append('"');
            for (String arg : args) {
                sb.append(' ').append(arg);
            }
            sb.append(';');
            runStmt = sb.toString();
        }
        try (BufferedReader in = new BufferedReader(
                new InputStreamReader(new FileInputStream(confFileIn), charset));
                BufferedWriter out = new BufferedWriter(
                        new OutputStreamWriter(new FileOutputStream(confFile), charset))) {
            // Every other line is copied unchanged, and each output line ends with the platform
            // line separator.
            while ((line = in.readLine()) != null) {
                if (line.startsWith(Nginx_sentinel_init)) {
                    if (generateRunStmt) {
                        out.append(initStmt);
                    } else {
                        out.append('#').append(line);
                    }
                } else if (line.startsWith(Nginx_sentinel_sidecar_run)) {
                    if (generateRunStmt) {
                        out.append(runStmt);
                    } else {
                        out.append('#').append(line);
                    }
                } else {
                    out.append(line);
                }
                out.newLine();
            }
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }

    public int runSentinelProcmgr() {
        // Returns 1 without starting anything when a live daemon is already recorded.
        if (getRunningPid() != null) {
            System.err.printf("ERROR: %s is already running\n", ProcessName);
            return 1;
        }
        System.out.printf("INFO: %s ...\n", "start sentinel-procmgr daemon with sentinel-sidecar");
        generateConf(true);
        // Returns the daemon binary's own exit status.
        return call(procmgrCommandFile.getPath(), "-p", prefix.getPath());
    }

    public int quitSentinelProcmgr() {
        String pidStr = getRunningPid();
        if (pidStr == null) {
            System.out.printf("INFO: %s is not running\n", ProcessName);
            return 0;
        }
        System.out.printf("INFO: %s ...\n", "quit sentinel-procmgr daemon with sentinel-sidecar");
        try {
            // Writes a configuration with the run statements commented out when none exists yet,
            // before asking the daemon to quit.
            if (!confFile.exists()) {
                generateConf(false);
            }
            return call(procmgrCommandFile.getPath(), "-p", prefix.getPath(), "-s", "quit");
        } catch (Throwable ex) {
            // Any failure of the quit command, including a start error wrapped by call, falls back
            // to sending SIGQUIT straight to the recorded pid.
            return call("kill", "-QUIT", pidStr);
        }
    }

}
