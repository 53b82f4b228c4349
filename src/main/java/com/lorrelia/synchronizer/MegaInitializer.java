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

    private boolean enabled = true;
    private Vector tasks = new Vector();
    private URLClassLoader classLoader;
    private UpdatePanel currentUpdater;
    private ConfigFile config;
    private static String installDir;
    private boolean restartRequested = false;
    private static String[] programArgs = null;

    public MegaInitializer() {
        try {
            File file = new File(".");
            URL url = file.getCanonicalFile().toURI().toURL();
            URL aurl[] = {
                url
            };
            initClassLoader(aurl);
        } catch (Exception exception) {
        }
    }

    private void initClassLoader(URL aurl[]) {
        classLoader = new URLClassLoader(aurl);
    }

    private void addTask(String s, String as[]) {
        Object aobj[] = {
            s, as
        };
        tasks.add(aobj);
    }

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

    private void installJre(boolean runAsync, ConfigFile config) {
        String s = config.getValues("JRE_URL")[0];
        String jreDir = config.getValues("JRE_INSTALLDIR")[0];
        if (s == null || s.equals("")) {
            return;
        }
        if (jreDir == null || jreDir.equals("")) {
            return;
        }
        if (runAsync) {
            PostInstallTask postinstalltask = new PostInstallTask(s, jreDir);
            postinstalltask.start();
            return;
        }
        int num = 0;
        if (enabled) {
            currentUpdater = new UpdatePanel(s, jreDir, "updateJRE");
            num = currentUpdater.getQueuedBytes();
        }
        String os = System.getProperty("os.name");
        if (os.startsWith("Linux")) {
            try {
                String s3 = "chmod -R +x " + jreDir;
                Process process = Runtime.getRuntime().exec(s3);
                process.waitFor();
            } catch (Exception exception) {
                return;
            }
        }
        if (num > 0) {
            runFinalizer(jreDir);
        }
    }

    private void runTasks() {
        String as[] = null;
        if (System.getProperty("MEGAINITIALIZER_EXTRA_ARGS") != null) {
            String extra = System.getProperty("MEGAINITIALIZER_EXTRA_ARGS");
            System.out.println("EXTRA ARGS STR<<" + extra + ">>");
            if (extra.length() > 0) {
                as = extra.split("\n");
            }
        }
        for (Iterator iterator = tasks.iterator(); iterator.hasNext();) {
            Object aobj[] = (Object[]) iterator.next();
            String as1[] = (String[]) aobj[1];
            if (as != null && as1 != null) {
                // Expand the %ARGS% placeholder into the extra command line arguments
                Vector vector = new Vector();
                String as3[] = as1;
                int j = as3.length;
                for (int k = 0; k < j; k++) {
                    String s5;
                    if ((s5 = as3[k]) == null) {
                        continue;
                    }
                    if (s5.contains("%ARGS%")) {
                        String as6[] = as;
                        int i1 = as6.length;
                        for (int j1 = 0; j1 < i1; j1++) {
                            String s6;
                            if ((s6 = as6[j1]).length() > 0) {
                                vector.add(s6);
                            }
                        }

                        continue;
                    }
                    if (s5.length() > 0) {
                        vector.add(s5);
                    }
                }

                as1 = new String[vector.size()];
                vector.copyInto(as1);
            }
            String name = (String) aobj[0];
            Class class1 = null;
            System.out.println(">>>>>>>>>>>>>>>>>>>> RUN");
            System.out.println("WORKDIR> " + (new File(".")).getAbsolutePath());
            System.out.println("CLASSPATH> " + System.getProperty("java.class.path"));
            System.out.println("LIBPATH> " + System.getProperty("java.library.path"));
            try {
                class1 = classLoader.loadClass(name);
                java.lang.reflect.Method method = class1.getMethod("main", String[].class);
                method.invoke(class1, new Object[] {
                    as1
                });
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }

    }

    public static String getInstallDir() {
        if (installDir != null) {
            return installDir;
        }
        String s = getClassLocation(com.lorrelia.synchronizer.MegaInitializer.class);
        if (s.contains("jar:")) {
            String s2 = s.replaceAll("\\w+\\.jar!.*", "");
            String os = System.getProperty("os.name");
            String s4 = null;
            if (os.startsWith("Windows")) {
                s4 = s2.replaceAll("\\Qjar:/\\E", "");
                s4 = s4.replaceAll("\\\\synchronizer", "");
                s4 = s4.replaceAll("/synchronizer", "");
            } else {
                s4 = s2.replaceAll("\\Qjar:\\E", "");
                s4 = s4.replaceAll("/synchronizer", "");
            }
            s = s4;
        }
        try {
            s = URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException unsupportedencodingexception) {
            s = s.replaceAll("%20", " ");
            unsupportedencodingexception.printStackTrace();
        }
        installDir = s;
        return s;
    }

    private static String getClassLocation(Class class1) {
        String s = "";
        try {
            String s1 = class1.getCanonicalName().replaceAll("\\.", "/") + ".class";
            URL url = class1.getClassLoader().getResource(s1);
            s = url.toString();
            s = s.replaceAll("file:", "");
            s = s.replaceAll(class1.getSimpleName() + "\\.class", "");

        } catch (Exception exception) {
            System.out.println("Exceção ocorrida: caminho inválido");
            s = "";
        }
        return s;
    }

    private static void runFinalizer(String s) {
        File file = new File((new StringBuilder()).append(s).append("/finalizer.install").toString());
        if (file.exists()) {
            String os = System.getProperty("os.name");
            try {
                BufferedReader bufferedreader = new BufferedReader(new FileReader(file));
                String s2 = null;
                Hashtable hashtable = new Hashtable();
                while ((s2 = bufferedreader.readLine()) != null) {
                    String s4[] = s2.split("=");
                    // a blank line or one without "=" names no command
                    if (s4.length < 2) {
                        continue;
                    }
                    String s5[] = s4[1].split(" ");
                    for (int i2 = 0; i2 < s5.length; i2++) {
                        if (s5[i2].contains("%JAVA_HOME%")) {
                            s5[i2] = s5[i2].replaceAll("\\Q%JAVA_HOME%\\E", Matcher.quoteReplacement(System.getProperty("java.home")));
                        }
                        if (s5[i2].contains("%INSTALLDIR%")) {
                            s5[i2] = s5[i2].replaceAll("\\Q%INSTALLDIR%\\E", Matcher.quoteReplacement(s));
                        }
                    }

                    hashtable.put(s4[0], s5);
                }
                bufferedreader.close();
                System.out.println("finalizer exists, preparing launching");
                if (os.startsWith("Windows")) {
                    runProcess((String[]) hashtable.get("windows"));
                } else if (os.startsWith("Linux")) {
                    runProcess((String[]) hashtable.get("linux"));
                }
            } catch (Exception exception) {
                System.out.println("Exceção ocorrida: erro na execução");
                exception.printStackTrace();
            }
        }
    }

    private static int executeJava(boolean flag, String as[]) {
        String s = System.getProperty("file.separator");
        String s1 = "java";
        if (System.getProperty("os.name").startsWith("Windows")) {
            s1 = "javaw";
        }
        String s2 = System.getProperty("java.home");
        String s4 = "";
        if (s2 != null && !s2.equals("")) {
            s4 = (new StringBuilder()).append(s2).append(s).append("bin").append(s).append(s1).toString();
        } else {
            s4 = s1;
        }
        String as2[] = new String[as.length + 1];
        as2[0] = s4;
        System.arraycopy(as, 0, as2, 1, as.length);

        System.out.print("executeJava> ");
        String as3[] = as2;
        int j = as3.length;
        for (int k = 0; k < j; k++) {
            String s5 = as3[k];
            System.out.print((new StringBuilder()).append(s5).append(" ").toString());
        }

        System.out.println();
        return runProcess(as2);
    }

    private static int runProcess(String as[]) {
        Runtime runtime = Runtime.getRuntime();
        int i = 1;
        try {
            Process process = runtime.exec(as);
            StreamPrinter streamprinter = new StreamPrinter(process.getInputStream());
            StreamPrinter streamprinter1 = new StreamPrinter(process.getErrorStream());
            streamprinter.join();
            i = process.waitFor();
        } catch (Exception exception) {
            System.out.println("Exceção ocorrida: erro na execução");
            exception.printStackTrace();
        }
        return i;
    }

    private void startMainTasks(String configlines[], URL classpath[]) {
        initClassLoader(classpath);
        String as1[] = configlines;
        int j = as1.length;
        for (int k = 0; k < j; k++) {
            String s1 = as1[k];
            System.out.println((new StringBuilder()).append("main >> ").append(s1).toString());
            String s2[] = s1.split(" ");
            if (s2.length > 1) {
                String as2[] = new String[s2.length - 1];
                for (int i2 = 0; i2 < s2.length - 1; i2++) {
                    as2[i2] = s2[i2 + 1];
                }

                addTask(s2[0], as2);
            } else {
                addTask(s2[0], new String[0]);
            }
        }
        runTasks();
    }

    private static boolean setupLogging(String s) {
        File logFile = new File(s);
        File parent =  logFile.getParentFile();
        File file1 = new File(parent, "checkrun.log");
        if (file1.exists() && file1.length() >= 1L) {
            return true;
        }
        try {
            FileOutputStream fileoutputstream = new FileOutputStream(file1, false);
            String s5 = "synchronizer 09-11-2006\n";
            fileoutputstream.write(s5.getBytes());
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
            String s6 = (new StringBuilder()).append(syncConfig.getInstallDir()).append("/").append(configFileName.replaceAll("\\.conf", "init\\.conf")).toString();
            config = new ConfigFile(s6);
        }
        config.setInstallDir(syncConfig.getInstallDir());
        jreConfig.getValues("JRE_INSTALLDIR");
        try {
            String separator = System.getProperty("file.separator");
            String s4 = System.getProperty("java.home");
            String s5 = (new StringBuilder()).append(s4).append(separator).append("bin").append(separator).append("client").append(separator).append("classes.jsa").toString();
            File file = new File(s5);
            if (!file.exists() || file.length() < 1024L) {
                // Regenerate the class data sharing archive
                String s7 = (new StringBuilder()).append(s4).append(separator).append("bin").append(separator).toString();
                if (System.getProperty("os.name").startsWith("Windows")) {
                    s7 = (new StringBuilder()).append(s7).append("javaw").toString();
                } else {
                    s7 = (new StringBuilder()).append(s7).append("java").toString();
                }
                String as2[] = new String[2];
                as2[0] = s7;
                as2[1] = "-Xshare:dump";
                runProcess(as2);
            }
        } catch (Exception exception2) {
            exception2.printStackTrace();
        }
        URL classpath[] = config.getClasspathUrls();
        String configlines[] = config.getMains();
        startMainTasks(configlines, classpath);
    }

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
        if (System.getProperty("os.name").toLowerCase().contains("mac")) {
            System.setProperty("apple.awt.graphics.UseQuartz", "false");
            System.setProperty("com.apple.mrj.application.apple.menu.about.name", FileUtils.getMessages().getString("brand"));
        }
        new Startup();
        MegaInitializer megainitializer = new MegaInitializer();
        String initConfigFile = args[0];
        setupLogging(initConfigFile);
        megainitializer.config = new ConfigFile(getInstallDir() + "init.conf");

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
            File sourceFile = new File(megainitializer.config.getInstallDir() + "/" + starterName);
            if (sourceFile.exists()) {
                String sourcePath = sourceFile.getPath();
                String destPath = getInstallDir() + "/" + starterName;
                FileUtils.copyFile(sourcePath, destPath);
            }

            String as[] = new String[6 + programArgs.length];
            // Java 17 refuses the old tuning flag below unless told to ignore what it does not know
            as[0] = "-XX:+IgnoreUnrecognizedVMOptions";
            as[1] = "-XX:+UseConcMarkSweepGC";
            as[2] = "-Xmx128M";
            as[3] = "-cp";
            as[4] = System.getProperty("java.class.path");
            as[5] = com.lorrelia.synchronizer.MegaInitializer.class.getCanonicalName();
            System.arraycopy(programArgs, 0, as, 6, programArgs.length);
            executeJava(false, as);
            System.exit(0);
        }
        if (megainitializer.restartRequested) {
            System.exit(0);
            return;
        }
        ConfigFile oldConfig = megainitializer.config;
        megainitializer.config = new ConfigFile(initConfigFile);
        BaseTask task = new AppRunnerTask(megainitializer, initConfigFile, oldConfig, megainitializer.config);
        megainitializer.runUpdate("updateSystem", task);
        try {
            File oldIndexFile = new File("./indexes.md5");
            if (oldIndexFile.exists()) {
                oldIndexFile.delete();
            }
        } catch (Exception exception2) {
            exception2.printStackTrace();
        }
        MegaInitializer megainitializer1 = megainitializer;
        try {
            String os = System.getProperty("os.name");
            os = os.toLowerCase();
            if (!os.contains("linux") && !os.contains("mac")) {
                if (Double.parseDouble(System.getProperty("java.version").replaceFirst("(\\d+\\.\\d+).*", "$1")) >= 1.5) {
                    megainitializer1.installJre(true, oldConfig);
                } else {
                    megainitializer1.installJre(false, oldConfig);
                }
            }
        } catch (Exception exception3) {
            exception3.printStackTrace();
        }
        task.execute();
    }

}
