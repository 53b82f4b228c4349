/*
 * Bootstraps an application from a config file given as the first argument. It picks a default
 * locale from the update server's host and records the launcher's directory in the user's home. It
 * then runs an updater for the synchronizer's own files, using init.conf beside the install dir.
 * If that update queues any bytes, it copies the new starter, relaunches this class in a fresh JVM
 * with the same arguments and exits. Otherwise it updates the system files, may install a JRE, and
 * executes an AppRunnerTask built with this instance and both configs. The public update method
 * builds a URL class loader from a config and invokes each configured main in order, so config
 * must be set before runUpdate or update runs.
 */
package com.lorrelia.synchronizer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLDecoder;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Vector;
import java.util.regex.Matcher;
import unnamed.HostConfig;

public class MegaInitializer {

    /**
     * Gates every UpdatePanel creation; when false, runUpdate returns 0 and installJre skips its
     * download step.
     */
    private boolean enabled = true;
    /**
     * Queue of Object[] pairs {main class name, String[] arguments} that runTasks executes in
     * insertion order; nothing removes entries, so a later startMainTasks call runs earlier tasks
     * again as well.
     */
    private Vector tasks = new Vector();
    /**
     * Loader used by runTasks; it starts over the current directory and is replaced wholesale by
     * startMainTasks with the config's classpath.
     */
    private URLClassLoader classLoader;
    private UpdatePanel currentUpdater;
    /**
     * main first points this at init.conf in the install dir, then at the file named by the first
     * argument.
     */
    private ConfigFile config;
    /**
     * Filled by the first getInstallDir call; later calls return it unchanged.
     */
    private static String installDir;
    private boolean restartRequested = false;
    /**
     * Copy of the original command-line arguments, reused verbatim when main relaunches this
     * class.
     */
    private static String[] programArgs = null;

    /**
     * If resolving the working directory fails, the exception is swallowed and classLoader stays
     * null until startMainTasks sets one.
     */
    public MegaInitializer() {
        try {
            URL url = new File(".").getCanonicalFile().toURI().toURL();
            initClassLoader(new URL[] {
                url
            });
        } catch (Exception exception) {
        }
    }

    private void initClassLoader(URL urls[]) {
        classLoader = new URLClassLoader(urls);
    }

    private void addTask(String className, String args[]) {
        Object task[] = {
            className, args
        };
        tasks.add(task);
    }

    /**
     * Returns the byte count the updater queued for the named task list, or 0 when updating is
     * disabled; a positive count means files changed, so the install dir's finalizer runs. main
     * treats a positive result for updateSynchronizer as the signal to relaunch.
     */
    private int runUpdate(String tasklist, BaseTask task) {
        int numUpdates = 0;
        if (enabled) {
            currentUpdater = new UpdatePanel(config.getUrl(), config.getInstallDir(), tasklist);
            numUpdates = currentUpdater.getQueuedBytes();
        }
        if (numUpdates > 0) {
            runFinalizer(config.getInstallDir());
        }
        return numUpdates;
    }

    /**
     * Only the first value of each key is used, and a null or empty URL or directory cancels the
     * install.
     */
    private void installJre(boolean runAsync, ConfigFile config) {
        String jreUrl = config.getValues("JRE_URL")[0];
        String jreDir = config.getValues("JRE_INSTALLDIR")[0];
        if (jreUrl == null || jreUrl.equals("")) {
            return;
        }
        if (jreDir == null || jreDir.equals("")) {
            return;
        }
        // Asynchronous mode hands both values to a PostInstallTask thread and returns at once, so
        // neither chmod nor the finalizer runs here.
        if (runAsync) {
            new PostInstallTask(jreUrl, jreDir).start();
            return;
        }
        int num = 0;
        if (enabled) {
            currentUpdater = new UpdatePanel(jreUrl, jreDir, "updateJRE");
            num = currentUpdater.getQueuedBytes();
        }
        // On Linux the downloaded files are made executable first; if chmod cannot run, the method
        // returns without running the finalizer.
        String os = System.getProperty("os.name");
        if (os.startsWith("Linux")) {
            try {
                Process process = Runtime.getRuntime().exec("chmod -R +x " + jreDir);
                process.waitFor();
            } catch (Exception exception) {
                return;
            }
        }
        if (num > 0) {
            runFinalizer(jreDir);
        }
    }

    /**
     * Runs each queued main synchronously on the calling thread, in queue order; an exception from
     * loading or from main is printed and the loop moves on to the next task.
     */
    private void runTasks() {
        String extraArgs[] = null;
        // The property holds main's arguments after the first, joined by newlines; an empty value
        // leaves extraArgs null, so task arguments pass through untouched.
        if (System.getProperty("MEGAINITIALIZER_EXTRA_ARGS") != null) {
            String extra = System.getProperty("MEGAINITIALIZER_EXTRA_ARGS");
            System.out.println("EXTRA ARGS STR<<" + extra + ">>");
            if (extra.length() > 0) {
                extraArgs = extra.split("\n");
            }
        }
        for (Iterator iterator = tasks.iterator(); iterator.hasNext();) {
            Object task[] = (Object[]) iterator.next();
            String args[] = (String[]) task[1];
            if (extraArgs != null && args != null) {
                // Expand the %ARGS% placeholder into the extra command line arguments
                Vector expanded = new Vector();
                // Example: args {-Dx, %ARGS%, empty} with extras {-v, game} become {-Dx, -v,
                // game}; an argument that merely contains %ARGS% is dropped whole, and null and
                // empty arguments are removed.
                for (String arg : args) {
                    if (arg == null) {
                        continue;
                    }
                    if (arg.contains("%ARGS%")) {
                        for (String extraArg : extraArgs) {
                            if (extraArg.length() > 0) {
                                expanded.add(extraArg);
                            }
                        }

                        continue;
                    }
                    if (arg.length() > 0) {
                        expanded.add(arg);
                    }
                }

                args = new String[expanded.size()];
                expanded.copyInto(args);
            }
            String name = (String) task[0];
            Class mainClass = null;
            System.out.println(">>>>>>>>>>>>>>>>>>>> RUN");
            System.out.println("WORKDIR> " + (new File(".")).getAbsolutePath());
            System.out.println("CLASSPATH> " + System.getProperty("java.class.path"));
            System.out.println("LIBPATH> " + System.getProperty("java.library.path"));
            try {
                mainClass = classLoader.loadClass(name);
                java.lang.reflect.Method method = mainClass.getMethod("main", String[].class);
                // main is static, so the receiver passed to invoke is ignored; wrapping args in
                // Object[] passes it as one String[] argument instead of spreading it as varargs.
                method.invoke(mainClass, new Object[] {
                    args
                });
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }

    }

    /**
     * Derives the directory above the synchronizer folder from where this class was loaded.
     * Example on Linux: jar:/opt/app/synchronizer/sync.jar!/com/lorrelia/synchronizer/ loses the
     * jar name and everything after it, then jar: and /synchronizer, giving /opt/app/; the
     * trailing slash is why main appends init.conf directly. A class loaded from a directory keeps
     * its package directory path.
     */
    public static String getInstallDir() {
        if (installDir != null) {
            return installDir;
        }
        String location = getClassLocation(com.lorrelia.synchronizer.MegaInitializer.class);
        if (location.contains("jar:")) {
            String jarDir = location.replaceAll("\\w+\\.jar!.*", "");
            String os = System.getProperty("os.name");
            String root = null;
            // Windows locations carry a slash before the drive letter, so jar:/ is stripped as a
            // whole: jar:/C:/app/synchronizer/ becomes C:/app/.
            if (os.startsWith("Windows")) {
                root = jarDir.replaceAll("\\Qjar:/\\E", "");
                root = root.replaceAll("\\\\synchronizer", "");
                root = root.replaceAll("/synchronizer", "");
            } else {
                root = jarDir.replaceAll("\\Qjar:\\E", "");
                root = root.replaceAll("/synchronizer", "");
            }
            location = root;
        }
        // Undoes URL escaping such as %20 for spaces; if the decoder is unavailable, only %20 is
        // replaced.
        try {
            location = URLDecoder.decode(location, "UTF-8");
        } catch (UnsupportedEncodingException unsupportedencodingexception) {
            location = location.replaceAll("%20", " ");
            unsupportedencodingexception.printStackTrace();
        }
        installDir = location;
        return location;
    }

    /**
     * Returns the class file's URL with every file: removed and the class file name cut off,
     * leaving a jar: prefix for classes inside a jar; any failure, such as a missing resource,
     * yields the empty string.
     */
    private static String getClassLocation(Class type) {
        String location = "";
        try {
            String resourceName = type.getCanonicalName().replaceAll("\\.", "/") + ".class";
            URL url = type.getClassLoader().getResource(resourceName);
            location = url.toString();
            location = location.replaceAll("file:", "");
            location = location.replaceAll(type.getSimpleName() + "\\.class", "");

        } catch (Exception exception) {
            System.out.println("Exceção ocorrida: caminho inválido");
            location = "";
        }
        return location;
    }

    /**
     * Reads dir/finalizer.install as key=value lines, turns each value into a command array and
     * runs the windows or linux entry matching os.name; other systems run nothing, and a missing
     * file does nothing.
     */
    private static void runFinalizer(String dir) {
        File file = new File(dir + "/finalizer.install");
        if (file.exists()) {
            String os = System.getProperty("os.name");
            try {
                BufferedReader bufferedreader = new BufferedReader(new FileReader(file));
                String line = null;
                Hashtable commands = new Hashtable();
                while ((line = bufferedreader.readLine()) != null) {
                    // Only the text between the first and second = is the value, and a repeated
                    // key replaces the earlier one.
                    String keyValue[] = line.split("=");
                    // a blank line or one without "=" names no command
                    if (keyValue.length < 2) {
                        continue;
                    }
                    // Values are split on single spaces, so each word becomes one command-line
                    // argument and a path containing spaces is split too.
                    String parts[] = keyValue[1].split(" ");
                    for (int i = 0; i < parts.length; i++) {
                        if (parts[i].contains("%JAVA_HOME%")) {
                            // quoteReplacement keeps backslashes and dollar signs in Windows paths
                            // literal instead of letting replaceAll read them as group references:
                            // with dir C:\app, %INSTALLDIR%\run.exe becomes C:\app\run.exe.
                            parts[i] = parts[i].replaceAll("\\Q%JAVA_HOME%\\E", Matcher.quoteReplacement(System.getProperty("java.home")));
                        }
                        if (parts[i].contains("%INSTALLDIR%")) {
                            parts[i] = parts[i].replaceAll("\\Q%INSTALLDIR%\\E", Matcher.quoteReplacement(dir));
                        }
                    }

                    commands.put(keyValue[0], parts);
                }
                bufferedreader.close();
                System.out.println("finalizer exists, preparing launching");
                if (os.startsWith("Windows")) {
                    runProcess((String[]) commands.get("windows"));
                } else if (os.startsWith("Linux")) {
                    runProcess((String[]) commands.get("linux"));
                }
            } catch (Exception exception) {
                System.out.println("Exceção ocorrida: erro na execução");
                exception.printStackTrace();
            }
        }
    }

    /**
     * Runs a new JVM from the current java.home (javaw on Windows, the bare name when java.home is
     * empty) with args appended, blocks until it exits and returns its exit code.
     */
    private static int executeJava(boolean flag, String args[]) {
        String separator = System.getProperty("file.separator");
        String javaName = "java";
        if (System.getProperty("os.name").startsWith("Windows")) {
            javaName = "javaw";
        }
        String javaHome = System.getProperty("java.home");
        String javaPath = "";
        if (javaHome != null && !javaHome.equals("")) {
            javaPath = javaHome + separator + "bin" + separator + javaName;
        } else {
            javaPath = javaName;
        }
        String command[] = new String[args.length + 1];
        command[0] = javaPath;
        System.arraycopy(args, 0, command, 1, args.length);

        System.out.print("executeJava> ");
        for (String part : command) {
            System.out.print(part + " ");
        }

        System.out.println();
        return runProcess(command);
    }

    /**
     * Starts the command and returns its exit code, or 1 if starting or waiting fails. Both output
     * streams get a StreamPrinter, but only the stdout one is joined before waitFor.
     */
    private static int runProcess(String command[]) {
        Runtime runtime = Runtime.getRuntime();
        int exitCode = 1;
        try {
            Process process = runtime.exec(command);
            StreamPrinter outputPrinter = new StreamPrinter(process.getInputStream());
            new StreamPrinter(process.getErrorStream());
            outputPrinter.join();
            exitCode = process.waitFor();
        } catch (Exception exception) {
            System.out.println("Exceção ocorrida: erro na execução");
            exception.printStackTrace();
        }
        return exitCode;
    }

    /**
     * Each config line is a class name followed by arguments, split on single spaces: com.x.Game
     * -a b queues com.x.Game with {-a, b}, and a one-word line gets an empty argument array. The
     * loader is replaced first so the tasks load from the given classpath.
     */
    private void startMainTasks(String configlines[], URL classpath[]) {
        initClassLoader(classpath);
        for (String line : configlines) {
            System.out.println("main >> " + line);
            String words[] = line.split(" ");
            if (words.length > 1) {
                String args[] = new String[words.length - 1];
                for (int i = 0; i < words.length - 1; i++) {
                    args[i] = words[i + 1];
                }

                addTask(words[0], args);
            } else {
                addTask(words[0], new String[0]);
            }
        }
        runTasks();
    }

    /**
     * Returns true on every path. An existing non-empty checkrun.log beside the config file leaves
     * output alone; otherwise the file is written and System.out and System.err are silenced for
     * this process, so the next launch prints normally.
     */
    private static boolean setupLogging(String configPath) {
        File configFile = new File(configPath);
        File parent =  configFile.getParentFile();
        File checkFile = new File(parent, "checkrun.log");
        if (checkFile.exists() && checkFile.length() >= 1L) {
            return true;
        }
        try {
            FileOutputStream fileoutputstream = new FileOutputStream(checkFile, false);
            fileoutputstream.write("synchronizer 09-11-2006\n".getBytes());
            fileoutputstream.flush();
            fileoutputstream.close();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        // Without a check file the output of this run is discarded
        System.setErr(new PrintStream(new NullOutputStream()));
        System.setOut(new PrintStream(new NullOutputStream()));
        return true;
    }

    /**
     * Requires config to be set already, because its getConf value chooses the next config file.
     * Without one, the part of configFilePath after its last / (or \ when no / exists) gets init
     * before .conf in syncConfig's install dir: /opt/app/game.conf leads to gameinit.conf there.
     * Then it makes sure a class data sharing archive exists and starts the configured mains.
     */
    public final void update(String configFilePath, ConfigFile jreConfig, ConfigFile syncConfig) {
        if (!HostConfig.initialized) {
            new StartupTask();
        }
        String basepath = config.getConf();
        int idx = configFilePath.lastIndexOf('/');
        if (idx == -1) {
            idx = configFilePath.lastIndexOf('\\');
        }
        String configFileName = configFilePath.substring(idx + 1);
        if (basepath != null) {
            config = new ConfigFile(basepath);
        } else {
            config = new ConfigFile(syncConfig.getInstallDir() + "/" + configFileName.replaceAll("\\.conf", "init\\.conf"));
        }
        config.setInstallDir(syncConfig.getInstallDir());
        jreConfig.getValues("JRE_INSTALLDIR");
        try {
            String separator = System.getProperty("file.separator");
            String javaHome = System.getProperty("java.home");
            File file = new File(javaHome + separator + "bin" + separator + "client" + separator + "classes.jsa");
            // An archive under 1024 bytes counts as missing; the dump runs synchronously through
            // runProcess, and its failure does not stop the launch.
            if (!file.exists() || file.length() < 1024L) {
                // Regenerate the class data sharing archive
                String javaPath = javaHome + separator + "bin" + separator;
                if (System.getProperty("os.name").startsWith("Windows")) {
                    javaPath = javaPath + "javaw";
                } else {
                    javaPath = javaPath + "java";
                }
                String command[] = new String[2];
                command[0] = javaPath;
                command[1] = "-Xshare:dump";
                runProcess(command);
            }
        } catch (Exception exception2) {
            exception2.printStackTrace();
        }
        URL classpath[] = config.getClasspathUrls();
        String configlines[] = config.getMains();
        startMainTasks(configlines, classpath);
    }

    /**
     * Expects the config file path first, then any extras, which become the newline-joined
     * MEGAINITIALIZER_EXTRA_ARGS property: {a.conf, -x, y} gives -x and y on two lines. The
     * property is set before the count check, so with no arguments it is empty and the process
     * exits with status 1.
     */
    public static void main(String args[]) {
        programArgs = new String[args.length];
        StringBuffer extraArgsBuffer = new StringBuffer();
        for (int i = 0; i < args.length; i++) {
            programArgs[i] = args[i];
            if (i > 0) {
                if (extraArgsBuffer.length() > 0) {
                    extraArgsBuffer.append("\n");
                }
                extraArgsBuffer.append(args[i]);
            }
        }

        System.setProperty("MEGAINITIALIZER_EXTRA_ARGS", extraArgsBuffer.toString());
        if (args.length < 1) {
            System.out.println("número errado de argumentos...");
            System.exit(1);
        }
        String configFilePath = args[0];

        String siteName = null;
        try {
            ConfigFile configFile = new ConfigFile(configFilePath);
            URL url = new URL(configFile.getUrl());
            siteName = null;
            // The default locale and a marker property come from the first known site name that
            // the update URL's host contains; an unknown host or an unreadable config leaves the
            // JVM default.
            if ((siteName = url.getHost()).contains("megajogos")) {
                System.setProperty("LOCALE_MEGAJOGOS", "");
                Locale.setDefault(new Locale("pt", "BR"));
            } else if (siteName.contains("clubdelgioco")) {
                System.setProperty("LOCALE_CLUBDELGIOCO", "");
                Locale.setDefault(new Locale("it", "IT"));
            } else if (siteName.contains("clubderspiele")) {
                System.setProperty("LOCALE_CLUBDERSPIELE", "");
                Locale.setDefault(new Locale("de", "DE"));
            } else if (siteName.contains("gamevelvet")) {
                System.setProperty("LOCALE_GAMEVELVET", "");
                Locale.setDefault(new Locale("en", "US"));
            } else if (siteName.contains("clubdejeux")) {
                System.setProperty("LOCALE_CLUBDEJEUX", "");
                Locale.setDefault(new Locale("fr", "FR"));
            } else if (siteName.contains("magnojuegos")) {
                System.setProperty("LOCALE_MAGNOJUEGOS", "");
                Locale.setDefault(new Locale("es", "ES"));
            }
        } catch (Exception exception) {
            siteName = null;
            exception.printStackTrace();
        }

        try {
            String baseName = com.lorrelia.synchronizer.MegaInitializer.class.getName();
            baseName = baseName.replaceAll("\\.", "/");
            String className = baseName + ".class";
            URL url2 = com.lorrelia.synchronizer.MegaInitializer.class.getClassLoader().getResource(className);
            // Cuts the class resource path off the class URL to get where the class was loaded
            // from; on a Unix-style path, jar:file:/x/synchronizer/app.jar!/... ends up as
            // file:/x/ after the steps below.
            File sourceUrl = new File(url2.toString().replaceFirst("\\Q" + className + "\\E.*", ""));
            siteName = null;
            String sourceFileName;
            if ((sourceFileName = sourceUrl.toString()).startsWith("jar:")) {
                sourceFileName = sourceFileName.replaceFirst("\\!.*$", "");
                sourceFileName = sourceFileName.replaceFirst("^jar:", "");
                sourceFileName = sourceFileName.replaceFirst("(?:synchronizer[/\\\\]+)?\\w+\\.jar$", "");
            }
            String userHome;
            if ((userHome = System.getProperty("user.home")) == null || userHome.equals("")) {
                userHome = "/";
            }
            // The name ends with the locale chosen above, such as .mjsync_pt_BR, so each locale
            // has its own file; it holds that directory plus a newline in ISO-8859-1.
            File sourceFile = new File(userHome + "/" + ".mjsync_" + Locale.getDefault());
            FileOutputStream write = new FileOutputStream(sourceFile);
            sourceFileName = sourceFileName + "\n";
            byte bytes[] = sourceFileName.getBytes("ISO-8859-1");
            write.write(bytes);
            write.flush();
            write.close();
        } catch (Exception exception1) {
            exception1.printStackTrace();
        }
        // On macOS the Quartz renderer is turned off and the application menu takes its name from
        // the brand entry of the message bundle.
        if (System.getProperty("os.name").toLowerCase().contains("mac")) {
            System.setProperty("apple.awt.graphics.UseQuartz", "false");
            System.setProperty("com.apple.mrj.application.apple.menu.about.name", FileUtils.getMessages().getString("brand"));
        }
        new Startup();
        MegaInitializer megainitializer = new MegaInitializer();
        String initConfigFile = args[0];
        // From here on, a first launch prints nothing; getInstallDir supplies the directory that
        // holds init.conf.
        setupLogging(initConfigFile);
        megainitializer.config = new ConfigFile(getInstallDir() + "init.conf");

        // First update phase, for the synchronizer itself, using the URL and install dir read from
        // init.conf.
        int updateCount = megainitializer.runUpdate("updateSynchronizer", null);
        System.out.println("QUANT retornou " + updateCount);
        if (updateCount > 0) {
            // The synchronizer itself was updated: copy the new starter and relaunch
            megainitializer.restartRequested = true;
            String flavor = System.getProperty("os.name").toLowerCase();
            String starterName = "starter";
            if (flavor.startsWith("win")) {
                starterName = "starter.exe";
            } else if (flavor.startsWith("mac")) {
                starterName = "starter";
            } else {
                starterName = "starter.sh";
            }
            // The fresh starter is taken from init.conf's install dir and copied into the
            // directory derived from this class's location, only when it exists.
            File sourceFile = new File(megainitializer.config.getInstallDir() + "/" + starterName);
            if (sourceFile.exists()) {
                String sourcePath = sourceFile.getPath();
                String destPath = getInstallDir() + "/" + starterName;
                FileUtils.copyFile(sourcePath, destPath);
            }

            // Six fixed slots (three VM options, -cp, the class path and this class) precede the
            // original arguments, so a launch with {a.conf} builds 7 entries; executeJava waits
            // for the relaunched JVM, and only then does this one exit.
            String javaArgs[] = new String[6 + programArgs.length];
            // Java 17 refuses the old tuning flag below unless told to ignore what it does not know
            javaArgs[0] = "-XX:+IgnoreUnrecognizedVMOptions";
            javaArgs[1] = "-XX:+UseConcMarkSweepGC";
            javaArgs[2] = "-Xmx128M";
            javaArgs[3] = "-cp";
            javaArgs[4] = System.getProperty("java.class.path");
            javaArgs[5] = com.lorrelia.synchronizer.MegaInitializer.class.getCanonicalName();
            System.arraycopy(programArgs, 0, javaArgs, 6, programArgs.length);
            executeJava(false, javaArgs);
            System.exit(0);
        }
        if (megainitializer.restartRequested) {
            System.exit(0);
            return;
        }
        // Second phase: init.conf stays available as oldConfig for the JRE settings and the task,
        // while config now reads the file given on the command line for the system update.
        ConfigFile oldConfig = megainitializer.config;
        megainitializer.config = new ConfigFile(initConfigFile);
        BaseTask task = new AppRunnerTask(megainitializer, initConfigFile, oldConfig, megainitializer.config);
        megainitializer.runUpdate("updateSystem", task);
        try {
            // A leftover index file in the working directory is removed after the system update.
            File oldIndexFile = new File("./indexes.md5");
            if (oldIndexFile.exists()) {
                oldIndexFile.delete();
            }
        } catch (Exception exception2) {
            exception2.printStackTrace();
        }
        try {
            String os = System.getProperty("os.name");
            os = os.toLowerCase();
            if (!os.contains("linux") && !os.contains("mac")) {
                // Keeps major.minor of java.version: 1.8.0_292 gives 1.8 and 17.0.2 gives 17.0,
                // both at least 1.5, so the JRE is fetched on a background thread, and only older
                // runtimes install it synchronously. The install is tried only when os.name
                // mentions neither linux nor mac.
                if (Double.parseDouble(System.getProperty("java.version").replaceFirst("(\\d+\\.\\d+).*", "$1")) >= 1.5) {
                    megainitializer.installJre(true, oldConfig);
                } else {
                    megainitializer.installJre(false, oldConfig);
                }
            }
        } catch (Exception exception3) {
            exception3.printStackTrace();
        }
        // Runs last, after both updates and any synchronous JRE install have finished.
        task.execute();
    }

}
