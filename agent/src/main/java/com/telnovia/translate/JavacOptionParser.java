/*
 * Turns a javac-style argument list into a flat list of cov-translate options plus a list of extra
 * source paths found on disk. Static tables map each javac spelling to a cov-translate name and
 * sort those names into emission groups, and each parser copies the tables in its constructor.
 * GetAppropriateParser picks the parser from the first argument and calls parse, after which
 * getCovTranslateOptions and getExtraPaths hold the results. parse splits attached values apart,
 * collects values per cov-translate name in optionStorage, and strips bracketed parts of path
 * values when ECJ is on the stack. It then emits each group and adds class path, source path,
 * system or boot path, version and encoding options, taken from the arguments or from the running
 * JVM. Subclasses hook in through ParseLangSpecificOddities and the protected per-instance tables.
 */
package com.telnovia.translate;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// Utility to help translate javac compiler options to cov-translate options
public class JavacOptionParser {
    // maps javac options to the matching cov-translate options
    // ex for these options --
    // javac -classpath stuff.jar -sourcepath src ...
    // the translated options would look like this:
    // --classpath ... --sourcepath ...
    // repeatAllowableOptions  is the list of cov-translate options where the
    // options may be repeated and the cov-translate option (and argument) should
    // be repeated.  lastInstanceOnlyOptions only pass on the last value given.
    // The repeatSquashOptions list is for cov-translate options where
    // if there are options that are duplicated they need to be squashed into a
    // single comma separated list, which is then applied as the sole instance
    // of the cov-translate option in the translate list.
    private static final Map<String,String> JAVAC_TO_COV_TRANSLATE = new HashMap<>();
    /**
     * The group lists below hold cov-translate names, not javac spellings, so one entry covers
     * every javac alias mapped to it; all static tables are only read by the constructor, which
     * copies them into each parser.
     */
    private static final List<String> LAST_INSTANCE_ONLY_OPTIONS = new ArrayList<>();
    private static final List<String> REPEAT_ALLOWABLE_OPTIONS;
    private static final List<String> NO_VALUE_OPTIONS;
    private static final List<String> REPEAT_SQUASH_OPTIONS;
    /**
     * NOT_COMPILATION_OPTIONS holds raw javac spellings compared against the argument itself,
     * while ECJ_PATH_OPTIONS holds cov-translate names whose stored values get bracket stripping.
     */
    private static final List<String> NOT_COMPILATION_OPTIONS;
    private static final List<String> ECJ_PATH_OPTIONS;

    static {
        // Each call maps the javac spelling and records the cov-translate name once; aliases such
        // as -m and --module share one entry, so "-m a --module b" emits only "--module b".
        addToMapAndList(JAVAC_TO_COV_TRANSLATE, LAST_INSTANCE_ONLY_OPTIONS,
                "--limit-modules", "--limit-modules");
        addToMapAndList(JAVAC_TO_COV_TRANSLATE, LAST_INSTANCE_ONLY_OPTIONS,
                "--module", "--module");
        addToMapAndList(JAVAC_TO_COV_TRANSLATE, LAST_INSTANCE_ONLY_OPTIONS,
                "-m", "--module");
        addToMapAndList(JAVAC_TO_COV_TRANSLATE, LAST_INSTANCE_ONLY_OPTIONS,
                "--module-source-path", "--module-source-path");
        addToMapAndList(JAVAC_TO_COV_TRANSLATE, LAST_INSTANCE_ONLY_OPTIONS,
                "--upgrade-module-path", "--upgrade-module-path");
        addToMapAndList(JAVAC_TO_COV_TRANSLATE, LAST_INSTANCE_ONLY_OPTIONS,
                "--module-path", "--module-path");
        addToMapAndList(JAVAC_TO_COV_TRANSLATE, LAST_INSTANCE_ONLY_OPTIONS,
                "-p", "--module-path");
        // -d and --output-dex both feed --output-dir, so whichever of them appears last on the
        // command line wins.
        addToMapAndList(JAVAC_TO_COV_TRANSLATE, LAST_INSTANCE_ONLY_OPTIONS,
                "-d", "--output-dir");
        addToMapAndList(JAVAC_TO_COV_TRANSLATE, LAST_INSTANCE_ONLY_OPTIONS,
                "--output-dex", "--output-dir");
        addToMapAndList(JAVAC_TO_COV_TRANSLATE, LAST_INSTANCE_ONLY_OPTIONS,
                "-s", "--annotation-processing-dir");
        addToMapAndList(JAVAC_TO_COV_TRANSLATE, LAST_INSTANCE_ONLY_OPTIONS,
                // cov-translate --release and --source can't both be used,
                // so --source is left out later when --release is given
                "--release", "--release");

        // Options in this group are emitted once per occurrence, each with its own flag, so
        // "--add-reads a=b --add-reads c=d" passes both pairs on in order.
        REPEAT_ALLOWABLE_OPTIONS = new ArrayList<>();
        addToMapAndList(JAVAC_TO_COV_TRANSLATE, REPEAT_ALLOWABLE_OPTIONS,
                "--add-exports", "--add-exports");
        addToMapAndList(JAVAC_TO_COV_TRANSLATE, REPEAT_ALLOWABLE_OPTIONS,
                "--add-reads", "--add-reads");
        addToMapAndList(JAVAC_TO_COV_TRANSLATE, REPEAT_ALLOWABLE_OPTIONS,
                "--patch-module", "--patch-module");

        // A no-value option never consumes the following argument and is emitted as a bare flag
        // whenever it appeared, because parse still creates its storage entry.
        NO_VALUE_OPTIONS = new ArrayList<>();
        addToMapAndList(JAVAC_TO_COV_TRANSLATE, NO_VALUE_OPTIONS,
                "--enable-preview", "--enable-preview");

        // Squashed options join every occurrence with commas: "--add-modules a --add-modules b,c"
        // emits the single pair "--add-modules a,b,c".
        REPEAT_SQUASH_OPTIONS = new ArrayList<>();
        addToMapAndList(JAVAC_TO_COV_TRANSLATE, REPEAT_SQUASH_OPTIONS,
                "--add-modules", "--add-modules");

        // Options mapped here but placed in no group are collected into optionStorage and emitted
        // only by the dedicated steps at the end of parse; names no step reads, such as
        // ignore-including-next, are collected and then dropped.
        JAVAC_TO_COV_TRANSLATE.put("--system", "--system");
        JAVAC_TO_COV_TRANSLATE.put("-source", "--source");
        JAVAC_TO_COV_TRANSLATE.put("-classpath", "--classpath");
        JAVAC_TO_COV_TRANSLATE.put("--class-path", "--classpath");
        JAVAC_TO_COV_TRANSLATE.put("-cp", "--classpath");
        JAVAC_TO_COV_TRANSLATE.put("-sourcepath", "--sourcepath");
        JAVAC_TO_COV_TRANSLATE.put("--source-path", "--sourcepath");
        // fabricated names, just to have something unique that we can find
        JAVAC_TO_COV_TRANSLATE.put("-bootclasspath", "bootclasspath");
        JAVAC_TO_COV_TRANSLATE.put("--boot-class-path", "bootclasspath");
        JAVAC_TO_COV_TRANSLATE.put("-Xbootclasspath", "bootclasspath");
        JAVAC_TO_COV_TRANSLATE.put("-extdirs", "extdirs");
        // After normalizeArgumentAttachment, "-Djava.ext.dirs=lib" arrives as "-Djava.ext.dirs"
        // followed by "lib", which is why a property spelling can be a map key.
        JAVAC_TO_COV_TRANSLATE.put("-Djava.ext.dirs", "extdirs");
        JAVAC_TO_COV_TRANSLATE.put("-endorseddirs", "endorseddirs");
        JAVAC_TO_COV_TRANSLATE.put("-Djava.endorsed.dirs", "endorseddirs");
        // Likewise "-Xbootclasspath/p:x.jar" is split at its first colon into "-Xbootclasspath/p"
        // and "x.jar" before lookup.
        JAVAC_TO_COV_TRANSLATE.put("-Xbootclasspath/p", "prebootclasspath");
        JAVAC_TO_COV_TRANSLATE.put("-Xbootclasspath/a", "postbootclasspath");
        // specify we do not support these but option takes an argument so skip
        // that too
        JAVAC_TO_COV_TRANSLATE.put("--compare-found-sources", "ignore-including-next");
        JAVAC_TO_COV_TRANSLATE.put("-copy", "ignore-including-next");
        JAVAC_TO_COV_TRANSLATE.put("-h", "ignore-including-next");
        JAVAC_TO_COV_TRANSLATE.put("-i", "ignore-including-next");
        JAVAC_TO_COV_TRANSLATE.put("-j", "ignore-including-next");
        JAVAC_TO_COV_TRANSLATE.put("-log", "ignore-including-next");
        JAVAC_TO_COV_TRANSLATE.put("--module-version", "ignore-including-next");
        JAVAC_TO_COV_TRANSLATE.put("-processor", "ignore-including-next");
        JAVAC_TO_COV_TRANSLATE.put("-profile", "ignore-including-next");
        JAVAC_TO_COV_TRANSLATE.put("-target", "ignore-including-next");
        JAVAC_TO_COV_TRANSLATE.put("-tr", "ignore-including-next");
        JAVAC_TO_COV_TRANSLATE.put("-x", "ignore-including-next");
        JAVAC_TO_COV_TRANSLATE.put("-Xmaxerrs", "ignore-including-next");
        JAVAC_TO_COV_TRANSLATE.put("-Xmaxwarns", "ignore-including-next");
        JAVAC_TO_COV_TRANSLATE.put("-Xstdout", "ignore-including-next");
        JAVAC_TO_COV_TRANSLATE.put("-processor", "ignore-including-next");
        JAVAC_TO_COV_TRANSLATE.put("-processorpath", "ignore-including-next");
        JAVAC_TO_COV_TRANSLATE.put("--processor-path", "ignore-including-next");
        JAVAC_TO_COV_TRANSLATE.put("--processor-module-path", "ignore-including-next");
        JAVAC_TO_COV_TRANSLATE.put("-profile", "ignore-including-next");
        JAVAC_TO_COV_TRANSLATE.put("-h", "ignore-including-next");

        JAVAC_TO_COV_TRANSLATE.put("--add-modules", "--add-modules");
        // The encoding value is read by addMiscOptions, which canonicalizes it through Charset.
        JAVAC_TO_COV_TRANSLATE.put("-encoding", "--encoding");
        JAVAC_TO_COV_TRANSLATE.put("--enable-preview","--enable-preview");

        // -src values are stored under an internal name, then split on the path separator by
        // addMiscOptions, which moves existing entries into extraPaths.
        JAVAC_TO_COV_TRANSLATE.put("-src", "source_files_or_dirs");

        // These javac options mean no compilation takes place; parse returns as soon as it meets
        // one, leaving covTranslateOptions empty.
        NOT_COMPILATION_OPTIONS = new ArrayList<>();
        NOT_COMPILATION_OPTIONS.add("-Xprint");
        NOT_COMPILATION_OPTIONS.add("-proc:only");

        ECJ_PATH_OPTIONS = new ArrayList<>();
        // in short any option where a multipart path is involved needs to be
        // run through correctPathForECJ if we are running ECJ
        ECJ_PATH_OPTIONS.add("bootclasspath");
        ECJ_PATH_OPTIONS.add("extdirs");
        ECJ_PATH_OPTIONS.add("endorseddirs");
        ECJ_PATH_OPTIONS.add("prebootclasspath");
        ECJ_PATH_OPTIONS.add("postbootclasspath");
        ECJ_PATH_OPTIONS.add("--classpath");
        ECJ_PATH_OPTIONS.add("--sourcepath");
        ECJ_PATH_OPTIONS.add("--module-path");
        ECJ_PATH_OPTIONS.add("--module-source-path");
    }

    /**
     * Puts k to v into the map and appends v to the list only if absent, so each list stays a set
     * of cov-translate names in first-added order; a null map or list is skipped.
     */
    protected static void addToMapAndList(Map<String,String> m, List<String> l, String k, String v) {
       if (m != null) {
           m.put(k, v);
       }
       if (l != null && !l.contains(v)) {
           l.add(v);
       }
     }

    /**
     * Keeps dst in order and appends the missing srcs values in srcs order.
     */
    protected static void addAllToListIfNotPresent(List<String> dst, List<String> srcs) {
        // add each src list value that is not already in the dst list
        for (String x : srcs) {
            if (!dst.contains(x)) {
                dst.add(x);
            }
        }
    }

    /**
     * Cache for isEcjInCallStack: null until the first check, then fixed for the life of this
     * parser.
     */
    private Boolean ecjInCallStack = null;

    /**
     * The argument list as given, kept by reference and only read by parse.
     */
    private List<String> rawOptions;

    /**
     * Paths found on disk: bare existing files or directories from the command line, plus files
     * from -src entries, with directories expanded one level.
     */
    private List<String> extraPaths;
    public List<String> getExtraPaths() {
        return extraPaths;
    }

    /**
     * Flat output in flag, value order; no-value flags and the three trailing flags from
     * addMiscOptions stand alone without a value.
     */
    protected List<String> covTranslateOptions;
    public List<String> getCovTranslateOptions() {
        return covTranslateOptions;
    }

    /**
     * Maps a cov-translate name to its values in the order seen; the key exists once the option
     * appears, even with no value, and several steps test presence with containsKey rather than
     * emptiness.
     */
    protected Map<String, List<String>> optionStorage;

    /**
     * Per-instance copies of the static tables, filled by the constructor and read by parse.
     */
    protected Map<String,String> javacToCovTranslate;
    protected List<String> repeatAllowableOptions;
    protected List<String> lastInstanceOnlyOptions;
    protected List<String> noValueOptions;
    protected List<String> repeatSquashOptions;
    protected List<String> notCompilationOptions;
    protected List<String> ecjPathOptions;
    // pass classpath as sourcepath default if no specific sourcepath
    protected boolean useClasspathAsFallbackSourcePath;

    /**
     * Lists the direct children of path, one level only, in whatever order listFiles gives; a path
     * that is not a directory or cannot be listed yields an empty list because listFiles then
     * returns null.
     */
    protected List<String> expandDir(String path) {
        File file = new File(path);

        List<String> results = new ArrayList<>();
        File[] files = file.listFiles();

        if (files != null) {
            for(File f : files) {
                results.add(f.getPath());
            }
        }
        return results;
     }

    /**
     * Moves a value attached to an option into its own element so parse can treat it like a
     * space-separated value: "--release=11" becomes "--release", "11" and
     * "-Xbootclasspath/a:lib.jar" becomes "-Xbootclasspath/a", "lib.jar". Only the first delimiter
     * splits, so "--add-exports=m/p=ALL-UNNAMED" keeps its second "=" in the value.
     */
    protected List<String> normalizeArgumentAttachment(List<String> args) {
        Map<String,String> splits = new HashMap<>();
        splits.put("--", "=");
        splits.put("-D", "=");
        splits.put("-X", ":");

        List<String> results = new ArrayList<>();

        for (String arg : args) {
            // A one-character argument has no two-character prefix to look up, so it passes
            // through unchanged.
            if (arg.length() < 2) {
                results.add(arg);
                continue;
            }
            String prefix = arg.substring(0, 2);

            if (splits.containsKey(prefix)) {
                String delimiter = splits.get(prefix);
                String[] tokens = arg.split(delimiter, 2);
                results.addAll(Arrays.asList(tokens));
            } else {
                results.add(arg);
            }
        }
        return results;
    }

    // picks the parser for the language named by the first argument
    // (kotlin or scala), otherwise the plain javac parser, and runs it
    public static JavacOptionParser GetAppropriateParser(Iterable<String> argv) {
        // Copies the Iterable so it can be searched and indexed; a language flag is detected
        // anywhere but must be the first element, otherwise IllegalArgumentException is thrown,
        // and an empty argv selects the plain parser.
        List<String> args = new ArrayList<>();
        for (String s : argv) {
            args.add(s);
        }

        JavacOptionParser jop;
        if (args.contains("-kotlin-jvm")) {
            if (!args.get(0).equals("-kotlin-jvm")) {
                throw new IllegalArgumentException("-kotlin-jvm must be first element in the passed argv");
            }
            jop = new KotlinJavacOptionParser(args);
        } else if (args.contains("-scala")) {
            if (!args.get(0).equals("-scala")) {
                throw new IllegalArgumentException("-scala must be first element in the passed argv");
            }
            jop = new ScalaJavacOptionParser(args);
        } else {
            jop = new JavacOptionParser(args);
        }

        // parse runs only after the chosen constructor finishes, so table changes a subclass makes
        // in its constructor are in effect during parsing.
        jop.parse();
        return jop;
    }

    /**
     * Every instance starts from its own copies of the static tables, so a subclass can add or
     * remove entries without touching other parsers.
     */
    protected JavacOptionParser(List<String> args) {
        rawOptions = args;

        extraPaths = new ArrayList<>();
        covTranslateOptions = new ArrayList<>();
        optionStorage = new HashMap<>();

        useClasspathAsFallbackSourcePath = true;

        // per-instance copies of the option tables so subclasses can change them
        javacToCovTranslate = new HashMap<>();
        javacToCovTranslate.putAll(JAVAC_TO_COV_TRANSLATE);

        repeatAllowableOptions = new ArrayList<>();
        repeatAllowableOptions.addAll(REPEAT_ALLOWABLE_OPTIONS);

        lastInstanceOnlyOptions = new ArrayList<>();
        lastInstanceOnlyOptions.addAll(LAST_INSTANCE_ONLY_OPTIONS);

        noValueOptions = new ArrayList<>();
        noValueOptions.addAll(NO_VALUE_OPTIONS);

        repeatSquashOptions = new ArrayList<>();
        repeatSquashOptions.addAll(REPEAT_SQUASH_OPTIONS);

        notCompilationOptions = new ArrayList<>();
        notCompilationOptions.addAll(NOT_COMPILATION_OPTIONS);

        ecjPathOptions = new ArrayList<>();
        ecjPathOptions.addAll(ECJ_PATH_OPTIONS);
    }

    /**
     * Works in three stages: collect values per option, apply ECJ path correction, then emit.
     * Output order is the last-instance group, the repeat group, the squash group, no-value flags,
     * class and source path, system and boot paths, version options, then encoding and the fixed
     * flags.
     */
    protected void parse() {
        List<String> normalizedArgs = normalizeArgumentAttachment(rawOptions);

        for (int i=0; i < normalizedArgs.size(); i++) {
            String arg = normalizedArgs.get(i);
            String data = null;

            // data is only a candidate value; it is consumed only by a mapped option that takes
            // one.
            if (i+1 < normalizedArgs.size()) {
                data = normalizedArgs.get(i+1);
            }

            // Anything not starting with "-" is treated as a possible source file or directory,
            // including arguments that follow an unknown option the hook did not consume.
            if (arg.startsWith("-")) {
                String covTranslate = javacToCovTranslate.get(arg);
                if (covTranslate != null) {
                    // The entry is created even when no value follows, so an option at the very
                    // end of the list still counts as present to containsKey checks, though
                    // getLastVal then gives null.
                    if (!optionStorage.containsKey(covTranslate)) {
                        optionStorage.put(covTranslate, new ArrayList<String>());
                    }
                    // if have any option that will be passed forward consume
                    // a (space delimited thus must assume existence)
                    // arg. ignore single is just a very temp state for bookkeeping
                    if (data != null && !noValueOptions.contains(covTranslate) && !covTranslate.equals("ignore-single")) {
                        // Example: "-cp a.jar Foo.java" stores "a.jar" under "--classpath" and
                        // advances i past it, so a.jar is not also taken as a source path.
                        optionStorage.get(covTranslate).add(data);
                        i++;
                    }

                } else if (notCompilationOptions.contains(arg)) {
                    // Returns before any emission, so covTranslateOptions stays empty.
                    return;
                } else {
                    // The hook reports how many arguments it used counting arg itself: 0 or 1
                    // means only arg, 2 means arg and data, and the loop skips the extra ones.
                    int occurrencesConsumed = ParseLangSpecificOddities(arg, data);
                    // subclasses handle options particular to their own
                    // compiler here, without interfering with the basic
                    // understanding of the javac command lines that this
                    // basic class attempts to capture
                    if (occurrencesConsumed > 1) {
                        // skip both that we saw and the things we consumed
                        i += (occurrencesConsumed - 1);
                    }
                }
            } else {
                // act like javac and pick up existing files and directories
                // given on the command line
                if (fileExists(arg)) {
                    // Paths that do not exist are silently dropped.
                    extraPaths.add(arg);
                }
            }

        }

        // Runs after collection so every stored path value, whichever alias supplied it, is
        // corrected exactly once; values change only when ECJ is on the stack.
        for (String opt : ecjPathOptions) {
            List<String> l = optionStorage.get(opt);
            if (l != null) {
                for (int i=0; i < l.size(); i++) {
                    l.set(i,correctPathForECJ(l.get(i)));
                }
            }
        }


        // consolidate supported options into items that can be passed down
        for (String k : lastInstanceOnlyOptions) {
            // Emits only the last stored value per name, e.g. "-d a -d b" gives "--output-dir b";
            // a name that appeared without a value yields null and is skipped.
            String v = getLastVal(k);
            if (v != null) {
                covTranslateOptions.add(k);
                covTranslateOptions.add(v);
            }
        }

        for (String k : repeatAllowableOptions) {
            List<String> l = optionStorage.get(k);
            if (l != null) {
                for (String v : l) {
                    covTranslateOptions.add(k);
                    covTranslateOptions.add(v);
                }
            }
        }

        // An empty list is skipped, so a trailing squash option with no value emits nothing.
        for (String k : repeatSquashOptions) {
            List<String> l = optionStorage.get(k);
            if (l == null || l.isEmpty()) {
                continue;
            }
            covTranslateOptions.add(k);
            covTranslateOptions.add(String.join(",", l));
        }

        // Presence alone decides, since no-value options never store values.
        for (String k : noValueOptions) {
            List<String> l = optionStorage.get(k);
            if (l != null) {
                covTranslateOptions.add(k);
            }
        }

        // These steps append after the group loops, in this order, reading optionStorage and JVM
        // properties.
        addClassAndSourcePath();
        addReleaseAndVersionOptions();
        addMiscOptions();
    }

    protected int ParseLangSpecificOddities(String arg, String data) { return 0; }

    /**
     * Returns the class of the bottom frame of the current thread's stack; on the main thread that
     * is the class whose main method started the program.
     */
    protected String getMainClassName(){
        Exception myself = new Exception();
        myself.fillInStackTrace();
        StackTraceElement[] calls = myself.getStackTrace();
        if (calls.length > 0) {
            return calls[calls.length-1].getClassName();
        }
        return null;
    }

    /**
     * When javac's Main class started the program, the default class path comes from the CLASSPATH
     * environment variable, as javac would use; otherwise from this JVM's java.class.path. Either
     * is bracket-corrected under ECJ and split on the path separator, and an unset value gives an
     * empty list.
     */
    protected List<String> getDefaultClassPath() {
        String classPath;
        String mainClassName = getMainClassName();

        if (mainClassName != null && mainClassName.startsWith("com.sun.tools.javac.Main")) {
            classPath = System.getenv("CLASSPATH");
        } else {
            classPath = System.getProperty("java.class.path");
        }

        if (classPath == null) {
            return new ArrayList<>();
        }

        classPath = correctPathForECJ(classPath);
        // splitPath returns a fixed-size list; getPathValOrDefault only reads this default.
        return splitPath(classPath);
    }

    private void addClassAndSourcePath(){
        // Explicit class path entries that exist win; if none of them exist, existing default
        // entries are used, and if those are empty too "." is used, so --classpath is always
        // emitted.
        List<String> classPath = getPathValOrDefault("--classpath", getDefaultClassPath());

        // classPath is a fresh list built by getPathValOrDefault, so adding to it is allowed.
        if (classPath.isEmpty()) {
            classPath.add(".");
        }

        covTranslateOptions.add("--classpath");
        covTranslateOptions.add(String.join(File.pathSeparator, classPath));

        List<String> sourcePath = new ArrayList<>();

        // An explicit source path takes precedence over the fallback even when none of its entries
        // exist, in which case --sourcepath is emitted with no entries.
        if (optionStorage.containsKey("--sourcepath")) {
            sourcePath = getPathVal("--sourcepath");
        } else if (useClasspathAsFallbackSourcePath) {
            // Shares the classPath list object; both are only read after this point.
            sourcePath = classPath;
        }

        covTranslateOptions.add("--sourcepath");
        covTranslateOptions.add(String.join(File.pathSeparator, sourcePath));
    }

    private void addReleaseAndVersionOptions() {

        // java.runtime.version is consulted only when java.version is unset.
        String runtimeJavaVersion = System.getProperty("java.version", System.getProperty("java.runtime.version"));

        // vers 1.8.x or under
        boolean isLegacyRuntime = runtimeJavaVersion != null && runtimeJavaVersion.startsWith("1.");

        boolean hasSystem = optionStorage.containsKey("--system");
        boolean hasBootclasspath = optionStorage.containsKey("bootclasspath");

        // only one of system and bootclasspath is left out, and only when
        // the other one was given explicitly
        boolean includeSystem = hasSystem || !hasBootclasspath;
        boolean includeBootclasspath = hasBootclasspath || !hasSystem;
        // if neither is specified pick by the runtime version
        if (!hasBootclasspath && !hasSystem) {
            // Example: on a 1.8.0_292 runtime with neither option only the boot class path is
            // considered; on a 17 runtime only --system, defaulting to java.home.
            if (isLegacyRuntime) {
                includeBootclasspath = true;
                includeSystem = false;
            } else {
                includeBootclasspath = false;
                includeSystem = true;
            }
        }
        if (includeSystem){
            covTranslateOptions.add("--system");
            String defaultSystem = System.getProperty("java.home");
            // The last --system value given, else this JVM's java.home.
            covTranslateOptions.add(getLastValOrDefault("--system", defaultSystem));
        }

        if (includeBootclasspath) {
            List<String> bootPaths = getBootclasspath();
            // The flag is skipped entirely when no boot entries are found, rather than emitted
            // with an empty value.
            if (!bootPaths.isEmpty()) {
                covTranslateOptions.add("--bootclasspath");
                covTranslateOptions.add(String.join(File.pathSeparator, bootPaths));
            }
        }

        // the coverity.javac.version property overrides the runtime version
        String runtimeVersionOverride = System.getProperty("coverity.javac.version", runtimeJavaVersion);
        // Example: -Dcoverity.javac.version=1.8.0 emits "--javac-version 1.8" even when running on
        // a newer JVM.
        if (runtimeVersionOverride != null) {
            covTranslateOptions.add("--javac-version");
            covTranslateOptions.add(parseVersionForCovTranslate(runtimeVersionOverride));
        }

        String sourceVersion = getLastValOrDefault("--source", runtimeJavaVersion);
        // Any --release occurrence, even without a value, suppresses --source; otherwise the last
        // -source or the runtime version is used, so "-source 8" emits "--source 1.8".
        if (sourceVersion != null && !optionStorage.containsKey("--release")) {
            covTranslateOptions.add("--source");
            covTranslateOptions.add(parseVersionForCovTranslate(sourceVersion));
        }
    }

    /**
     * Uses the last -encoding value, else file.encoding, else UTF-8; Charset.forName canonicalizes
     * aliases, so "utf8" becomes "UTF-8", and throws for unknown or illegal names, which aborts
     * parse.
     */
    protected void addMiscOptions() {
        String encoding = getLastValOrDefault("--encoding", System.getProperty("file.encoding", "UTF-8"));
        encoding = Charset.forName(encoding).displayName();
        covTranslateOptions.add("--encoding");
        covTranslateOptions.add(encoding);

        List<String> sourceFilesOrDirs = new ArrayList<>();

        List<String> srcOptionValues = optionStorage.get("source_files_or_dirs");

        if (srcOptionValues != null) {
            for (String f : srcOptionValues) {
                // One -src value may hold several entries separated by File.pathSeparator.
                sourceFilesOrDirs.addAll(splitPath(f));
            }
        }

        // Missing paths are dropped; a directory contributes its direct children only, not files
        // in its subdirectories; a plain file is added as is.
        for (String path : sourceFilesOrDirs) {
            if (!fileExists(path)) {
                continue;
            }
            if (fileIsDir(path)) {
                extraPaths.addAll(expandDir(path));
                continue;
            }
            extraPaths.add(path);
        }

        // Fixed flags appended after every other option, each without a value.
        covTranslateOptions.add("--unsupported-encoding-warning");
        covTranslateOptions.add("--tolerate-missing-jars");
        covTranslateOptions.add("--no-compiler-outputs");
    }

    /**
     * Reduces a Java version to the form cov-translate takes: "1.8.0_292" gives "1.8", "11.0.2"
     * gives "11", "8" gives "1.8", and a non-numeric first part such as "17-ea" is returned
     * unchanged.
     */
    protected String parseVersionForCovTranslate(String version){
        String[] verVals = version.split("\\.");
        int verCount = verVals.length;

        if (verCount <= 0) {
            return "";
        }
        // Legacy versions already carry the "1." prefix, so the first two parts are kept.
        if (verCount > 1 && verVals[0].equals("1")){
            return verVals[0] + "." + verVals[1];
        }
        try {
            int i = Integer.parseInt(verVals[0]);
            // Bare numbers below 9 get "1." prepended, matching the 1.x numbering of those
            // releases.
            if (i < 9){
                return "1." + verVals[0];
            }
        } catch (NumberFormatException nfe) {
            return verVals[0];
        }

        return verVals[0];

   }

    /**
     * Last value recorded for opt, or def when the option never appeared or appeared without a
     * value.
     */
    protected String getLastValOrDefault(String opt, String def) {
        List<String> vals = optionStorage.get(opt);
        if (vals == null || vals.isEmpty()) {
            return def;
        } else {
            return vals.get(vals.size()-1);
        }
    }

    protected String getLastVal(String opt) {
        return getLastValOrDefault(opt, null);
    }

    /**
     * Tries the explicit values, then def, splitting each on the path separator and keeping only
     * paths that exist; the first source with at least one existing path wins, so defaults are
     * never mixed into explicit values. Example: "-cp gone.jar:lib/a.jar" with lib/a.jar present
     * gives [lib/a.jar], while "-cp gone.jar" alone falls back to def.
     */
    protected List<String> getPathValOrDefault(String opt, List<String> def) {
        List<String> result = new ArrayList<>();
        List<String> vals = new ArrayList<>();
        List<String> tmp = optionStorage.get(opt);
        if (tmp != null) {
            vals.addAll(tmp);
        }

        List<List<String>> possibleSources = new ArrayList<>();
        possibleSources.add(vals);
        possibleSources.add(def);

        for (List<String> src : possibleSources) {
            for (String t : src) {
                for (String v : splitPath(t)) {
                    // skip over paths that do not exist
                    if (!fileExists(v)) {
                        continue;
                    }
                    result.add(v);
                }
            }
            if (!result.isEmpty()){
                return result;
            }
        }

        return result;
    }
    /**
     * With no default, an absent option or one naming only missing paths gives an empty list.
     */
    protected List<String> getPathVal(String opt) {
        return getPathValOrDefault(opt, new ArrayList<String>());
    }

    /**
     * Null gives an empty list; otherwise the result is a fixed-size view from Arrays.asList, so
     * callers must copy it before adding.
     */
    protected List<String> splitPath(String path) {
        if (path == null) {
            return new ArrayList<>();
        }
        return Arrays.asList(path.split(File.pathSeparator));
    }

    /**
     * Scans the current stack once for ECJ's batch Main class and caches the answer; later calls
     * return the cached value without rescanning.
     */
    protected boolean isEcjInCallStack() {
        if (ecjInCallStack != null) {
            return ecjInCallStack;
        }

        // stack order isn't important in this case ... the stack shouldn't be
        // so deep it become a concern
        for (StackTraceElement se : (new Exception()).getStackTrace()) {
            if (se.getClassName().equals("org.eclipse.jdt.internal.compiler.batch.Main")) {
                ecjInCallStack = true;
                return true;
            }
        }
        ecjInCallStack = false;
        return false;
    }

    /*
    This function implements the ECJ/JDT quirk which strips out values in
    square braces from a path value.  It applies that behavior to the given
    string only if it was called by ECJ
    */
    protected String correctPathForECJ(String path) {
        // Without ECJ on the stack the path passes through unchanged, null included.
        if (!isEcjInCallStack()) {
            return path;
        }
        if (path == null) {
            path = "";
        }

        int depth = 0;
        StringBuilder result = new StringBuilder();
        for (char ch : path.toCharArray()) {
             switch(ch) {
                 case ']':
                     depth--;
                     break;
                 case '[':
                     depth++;
                     break;
                 default:
                     if (depth == 0) {
                         result.append(ch);
                     }
            }
        }
        return result.toString();
    }

    /**
     * Builds the boot class path, starting from this JVM's sun.boot.class.path, else
     * java.boot.class.path.
     */
    private List<String> getBootclasspath(){
        List<String> bootVal = splitPath(System.getProperty("sun.boot.class.path", System.getProperty("java.boot.class.path")));

        // An explicit boot class path replaces the JVM value; if none of its entries exist,
        // nothing at all is returned, not even prepend, append or ext jars.
        if (optionStorage.containsKey("bootclasspath")) {
            bootVal = getPathVal("bootclasspath");
            if (bootVal.isEmpty()) {
                return new ArrayList<>();
            }
        } else if (bootVal.isEmpty()){
            String runtimeJavaVersion = System.getProperty("java.version", System.getProperty("java.runtime.version"));

            if (runtimeJavaVersion != null && runtimeJavaVersion.startsWith("1.")) {
                bootVal = splitPath(System.getenv("COVERITY_EMIT_JAVA_BOOTCLASSPATH"));
            } else {
                return new ArrayList<>();
            }
        }

        List<String> foundBootJarCandidates = new ArrayList<>();
        // Entries that do not exist on disk are dropped.
        for (String v : bootVal) {
            if (!fileExists(v)) {
                continue;
            }
            foundBootJarCandidates.add(v);
        }

        // endorsed and ext dirs come from this runtime unless given as options
        List<String> endorsedSpaths = splitPath(System.getProperty("java.endorsed.dirs"));
        // An -endorseddirs or -Djava.endorsed.dirs value replaces the JVM property, last
        // occurrence winning; extdirs below follows the same rule.
        String endorsedSpathOverride = getLastVal("endorseddirs");
        if (endorsedSpathOverride != null) {
            endorsedSpaths = splitPath(correctPathForECJ(endorsedSpathOverride));
        }

        List<String> endorsedJars = expandToJars(endorsedSpaths);

        List<String> extSpaths = splitPath(System.getProperty("java.ext.dirs"));

        String extSpathOverride = getLastVal("extdirs");
        if (extSpathOverride != null) {
            extSpaths = splitPath(correctPathForECJ(extSpathOverride));
        }

        List<String> extJars = expandToJars(extSpaths);

        // Example: endorsed dir e with e.jar, prepend p.jar, boot rt.jar, append a.jar and ext dir
        // x with x.jar gives e.jar, p.jar, rt.jar, a.jar, x.jar.
        List<List<String>> bootPathGroups = new ArrayList<>();
        // NOTE: expanded jars from endorsed dirs go first, then the prepended
        // boot paths, the boot classpath items, the appended boot paths and
        // finally jars expanded from the ext dirs
        bootPathGroups.add(endorsedJars);
        bootPathGroups.add(getPathVal("prebootclasspath"));
        bootPathGroups.add(foundBootJarCandidates);
        bootPathGroups.add(getPathVal("postbootclasspath"));
        bootPathGroups.add(extJars);

        List<String> result = new ArrayList<>();
        for (List<String> l: bootPathGroups){
            for (String s: l){
                result.add(s);
            }
        }
        return result;
    }

    /**
     * Collects jar files from the given entries: an existing directory contributes its direct
     * children, an existing plain file itself, and missing entries nothing.
     */
    private List<String> expandToJars(List<String> dirs){
        List<String> candidates = new ArrayList<>();
        for (String dir : dirs) {
            if (fileExists(dir)) {
                if (fileIsDir(dir)) {
                    for (String x : expandDir(dir)) {
                        // Each candidate is inserted at the front, so the result runs in reverse
                        // of scan order: jars from the last directory listed come first.
                        candidates.add(0, x);
                    }
                } else {
                    // NOTE: it is fine to blindly put any file in here, even if
                    // it is not a jar.  The for loop below will take care of
                    // only returning the jar files
                    candidates.add(0, dir);
                }
            }
        }

        List<String> jars = new ArrayList<>();
        for (String f : candidates) {
            // The suffix test ignores case, so "LIB.JAR" also counts.
            if (f.toLowerCase().endsWith(".jar")) {
                jars.add(f);
            }
        }
        return jars;
    }

    protected boolean fileExists(String path) {
        File f = new File(path);
        return f.exists();
    }

    protected boolean fileIsDir(String path) {
        File f = new File(path);
        return f.isDirectory();
    }
}
