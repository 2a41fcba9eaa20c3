/*
 * Turns the sidecar command line into an options value. `parse` scans the arguments once: it
 * translates known options into Spring-style "--property=value" arguments, copies selected
 * arguments verbatim into the raw list for the procmgr launcher, and sets JVM system properties
 * for the gateway options. Most errors stop the scan at once. Afterwards it decides the action,
 * fills in a default listen address, and requires an app name for a non-local run. Fields are
 * final and set only by the private constructor, so `parse` is the only way to build an instance.
 */
package com.alibaba.csp.sentinel.sidecar.app;

import java.util.ArrayList;

public class SentinelSidecarOptions {
    /**
     * Never null after `parse`. It is the explicit `--addr=` value, "localhost:<port>" from
     * `--port=`, or a unix socket path as a fallback.
     */
    public final String addr;
    /**
     * Arguments forwarded verbatim to the procmgr launcher. `--addr=`, `--port=`,
     * `--extension-info=`, `--help` and `--version` are never copied here.
     */
    public final String rawArgs[];
    /**
     * Translated arguments handed to `SpringApplication.run`. `-D`, `-J` and `--local` are never
     * copied here.
     */
    public final String[] args;
    public final Action action;
    /**
     * Non-null exactly when `action` is `Error`.
     */
    public final String error;
    /**
     * Set by `--local` and cleared by `--app=`, so whichever of the two comes last decides the
     * mode.
     */
    public final boolean local;

    public static final String DaemonHelp = "start sentinel-procmgr daemon with sentinel-sidecar";
    public static final String QuitHelp = "quit sentinel-procmgr daemon with sentinel-sidecar";

    public static final String HelpText =
        "sentinel sidecar.\n" +
        "usage:\n" +
        "--help          show this help message\n" +
        "--version       show version\n" +
        "\n" +
        "--app=<app>          AHAS app name (Required)\n" +
        "--ns=<namespace>     AHAS namespace (Optional)\n" +
        "--license=<license>  AHAS license (Optional, for PUBLIC region only)\n" +
        "\n" +
        "--agw-type=<type>    AHAS gateway type (Optional)\n" +
        "--agw-addr=<type>    AHAS gateway address (Optional)\n" +
        "";

    public static void printHelp() {
        System.out.print(HelpText);
    }

    @SuppressWarnings("all")
    public static SentinelSidecarOptions parse(final String[] args) {
        ArrayList<String> rawArgList = new ArrayList<>();
        ArrayList<String> argList = new ArrayList<>();
        Action action = null;
        String error = null;
        boolean local = false;
        String addr = null;
        String port = null;
        String app = null;
        final int count = args.length;
        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < count; i++) {
            String arg = args[i];

            // A bare option name lacks its "=value" part. For example, "--app" gives the error
            // "--app= missing argumemnt" and ends the scan.
            if (arg.equals(Opt.app) || arg.equals(Opt.type) ||
                arg.equals(Opt.ns) || arg.equals(Opt.license) ||
                arg.equals(Opt.extensionInfo) ||
                arg.equals(Opt.addr) || arg.equals(Opt.port) ||
                arg.equals(Opt.agwType) || arg.equals(Opt.agwAddr)
            ) {
                error = arg + "= missing argumemnt";
                break;
            }

            // A later `--help` or `--version` replaces an earlier one, and neither is forwarded.
            // `--daemon` and `--quit` record an error but do not stop the scan, so a later error
            // can replace their message.
            if (arg.equals(Opt.help)) {
                action = Action.Help;
            } else if (arg.equals(Opt.version)) {
                action = Action.Version;
            } else if (arg.equals(Opt.daemon)) {
                error = "unsupported option: " + arg;
            } else if (arg.equals(Opt.quit)) {
                error = "unsupported option: " + arg;
            } else if (arg.equals(Opt.local)) {
                local = true;
                rawArgList.add(arg);
            }

            // -Dxxx options are passed through
            else if (arg.startsWith(Opt.jvm_D)) {
                rawArgList.add(arg);
            }

            // -Jxxx options are passed through
            else if (arg.startsWith(Opt.jvm_J)) {
                rawArgList.add(arg);
            }

            else if (arg.startsWith(Opt.appEq)) {
                // Every "--name=" option with an empty value, such as "--app=", is an error that
                // stops the scan.
                if (arg.length() == Opt.appEq.length()) {
                    error = arg + " missing argumemnt";
                    break;
                }

                // `--app=` also turns local mode off. The value becomes `--project.name=<app>` and
                // is remembered for the app check after the loop.
                local = false;
                rawArgList.add(arg);
                sb.setLength(0);

                app = arg.substring(Opt.appEq.length());
                sb.append("--project.name=").append(app);
                argList.add(sb.toString());
            } else if (arg.startsWith(Opt.typeEq)) {
                if (arg.length() == Opt.typeEq.length()) {
                    error = arg + " missing argumemnt";
                    break;
                }
                rawArgList.add(arg);
                sb.setLength(0);
                sb.append("--csp.sentinel.app.type=").append(arg.substring(Opt.typeEq.length()));
                argList.add(sb.toString());
            } else if (arg.startsWith(Opt.addrEq)) {
                if (arg.length() == Opt.addrEq.length()) {
                    error = arg + " missing argumemnt";
                    break;
                }
                sb.setLength(0);

                addr = arg.substring(Opt.addrEq.length());
                sb.append("--ahas.sidecar.addr=").append(addr);
                argList.add(sb.toString());
            } else if (arg.startsWith(Opt.portEq)) {
                if (arg.length() == Opt.portEq.length()) {
                    error = arg + " missing argumemnt";
                    break;
                }
                sb.setLength(0);

                port = arg.substring(Opt.portEq.length());
                sb.append("--ahas.sidecar.port=").append(port);
                argList.add(sb.toString());
            } else if (arg.startsWith(Opt.nsEq)) {
                if (arg.length() == Opt.nsEq.length()) {
                    error = arg + " missing argumemnt";
                    break;
                }
                rawArgList.add(arg);
                sb.setLength(0);
                sb.append("--ahas.namespace=").append(arg.substring(Opt.nsEq.length()));
                argList.add(sb.toString());
            } else if (arg.startsWith(Opt.licenseEq)) {
                if (arg.length() == Opt.licenseEq.length()) {
                    error = arg + " missing argumemnt";
                    break;
                }
                rawArgList.add(arg);
                sb.setLength(0);
                sb.append("--ahas.license=").append(arg.substring(Opt.licenseEq.length()));
                argList.add(sb.toString());
            } else if (arg.startsWith(Opt.agwTypeEq)) {
                if (arg.length() == Opt.agwTypeEq.length()) {
                    error = arg + " missing argumemnt";
                    break;
                }
                rawArgList.add(arg);
                String value = arg.substring(Opt.agwTypeEq.length());
                System.setProperty("ahas.agw.type", value);
            } else if (arg.startsWith(Opt.agwAddrEq)) {
                if (arg.length() == Opt.agwAddrEq.length()) {
                    error = arg + " missing argumemnt";
                    break;
                }
                rawArgList.add(arg);
                String value = arg.substring(Opt.agwAddrEq.length());
                System.setProperty("ahas.gateway.address", value);

            } else if (arg.startsWith(Opt.extensionInfoEq)) {
                if (arg.length() == Opt.extensionInfoEq.length()) {
                    error = arg + " missing argumemnt";
                    break;
                }

                String extensionInfoStr = arg.substring(Opt.extensionInfoEq.length());
                sb.setLength(0);

                sb.append("--").append("ahas.extensionInfo").append('=').append(extensionInfoStr);
                argList.add(sb.toString());
            }

            // '--xxx.yyy=zzz' is passed through unchanged
            else if (arg.startsWith("--")) {
                if (!arg.contains(".")) {
                    error = "Unknown option: " + arg;
                    break;
                }

                rawArgList.add(arg);
                argList.add(arg);
            }

            // plain arguments are passed through unchanged
            else {
                // Single-dash options other than `-D`/`-J` are rejected. Anything not starting
                // with a dash is forwarded to both lists.
                if (arg.startsWith("-")) {
                    error = "Unknown option: " + arg;
                    break;
                }

                rawArgList.add(arg);
                argList.add(arg);
            }
        }

        // An error overrides any action. With no flag-chosen action, an empty command line means
        // `Help`, while any arguments, even just "--local", mean `Run`.
        if (error != null) {
            action = Action.Error;
        } else if (action == null) {
            if (args.length == 0) {
                action = Action.Help;
            } else {
                action = Action.Run;
            }
        }

        // A port without an address yields a local TCP address; for example, "--port=8719" gives
        // "localhost:8719". When both are given, `--addr=` wins.
        if (addr == null && port != null) {
            addr = "localhost:" + port;
            argList.add("--ahas.sidecar.addr=" + addr);
        }

        // The unix socket default is added even for `Help` or `Error` results, so `addr` is always
        // set.
        if (addr == null) {
            // fallback to unix addr
            addr = "unix:/tmp/sentinel-sidecar.sock";
            argList.add("--ahas.sidecar.addr=" + addr);
        }

        // Only a run needs an app name, and only outside local mode. For example, "--foo.bar=1"
        // alone becomes `Error` with "missing --app=<app>". `Help` and `Version` skip this check.
        if ((action == Action.Run || action == Action.ProcmgrRun) && !local && app == null) {
            action = Action.Error;
            error = "missing --app=<app>";
        }

        String[] newRawArgs = rawArgList.toArray(new String[rawArgList.size()]);
        String[] newArgs = argList.toArray(new String[argList.size()]);

        return new SentinelSidecarOptions(addr, newRawArgs, newArgs, action, error, local);
    }

    private SentinelSidecarOptions(final String addr, final String rawArgs[], final String[] args, final Action action, final String error, final boolean local) {
        this.addr = addr;
        this.rawArgs = rawArgs;
        this.args = args;
        this.action = action;
        this.error = error;
        this.local = local;
    }


    /**
     * Option spellings. The bare forms without "=" are used only to detect options given without a
     * value.
     */
    public static interface Opt {
        public static final String help = "--help", version = "--version";
        public static final String daemon = "--daemon", quit = "--quit";

        public static final String app = "--app", appEq = "--app=";
        public static final String type = "--type", typeEq = "--type=";
        public static final String ns = "--ns", nsEq = "--ns=";
        public static final String license = "--license", licenseEq = "--license=";
        public static final String agwType = "--agw-type", agwTypeEq = "--agw-type=";
        public static final String agwAddr = "--agw-addr", agwAddrEq = "--agw-addr=";
        public static final String extensionInfo = "--extension-info", extensionInfoEq = "--extension-info=";

        public static final String addr = "--addr", addrEq = "--addr=";
        public static final String port = "--port", portEq = "--port=";

        public static final String local = "--local";

        public static final String jvm_D = "-D";
        public static final String jvm_J = "-J";
    }

    /**
     * `main` dispatches on this value. `Help`, `Error` and the procmgr actions finish before
     * Spring starts, while `Run` and `Version` start Spring, where a listener prints the version.
     */
    public static enum Action {
        Run, ProcmgrRun, ProcmgrQuit, Error, Version, Help
    }
}
