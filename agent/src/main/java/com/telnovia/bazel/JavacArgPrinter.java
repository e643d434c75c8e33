/*
 * Runs from code injected at the start of the compiler's getTask. It gathers the options plus the
 * paths a standard file manager holds and passes them to JavacOptionParser. It prints the parser's
 * translated options, then the .java source paths, one per line on stdout. It then ends the JVM
 * with status 0, so no compilation takes place.
 */
package com.telnovia.bazel;

import com.telnovia.translate.JavacOptionParser;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.tools.FileObject;
import javax.tools.JavaFileManager;
import javax.tools.StandardJavaFileManager;
import javax.tools.StandardLocation;

public final class JavacArgPrinter {
    /**
     * Explicit options come first and the flags derived from the file manager are appended after
     * them. This method never returns normally.
     */
    public static void printArgs(
        JavaFileManager manager, Iterable<String> options,
        Iterable<FileObject> sourceFiles
    ) {
        List<String> javacArgs = new ArrayList<>();
        for (String option : options) {
            javacArgs.add(option);
        }

        // Only a StandardJavaFileManager exposes its locations as Files; any other manager adds no
        // path flags.
        if (manager instanceof StandardJavaFileManager) {
            javacArgs.addAll(extractArgsFromFileManager((StandardJavaFileManager) manager));
        }

        JavacOptionParser javacOptionParser = JavacOptionParser.GetAppropriateParser(javacArgs);

        for (String arg : javacOptionParser.getCovTranslateOptions()) {
            System.out.println(arg);
        }
        for (String filePath : processSourceFilePaths(
            sourceFiles, javacOptionParser.getExtraPaths()
        )) {
            System.out.println(filePath);
        }

        // Exiting here stops getTask's own body from running, because the call to printArgs is
        // injected before it.
        System.exit(0);
    }

    /**
     * Emits flag and value pairs in a fixed order: class path, source path, module path, boot
     * class path, system. A location that is null or empty adds nothing. For example, class path
     * entries a.jar and b.jar give "--class-path" followed by "a.jar:b.jar" where
     * File.pathSeparator is ':'.
     */
    static List<String> extractArgsFromFileManager(StandardJavaFileManager fileManager) {
        List<String> retVal = new ArrayList<>();
        String classpath = getPathValue(fileManager, StandardLocation.CLASS_PATH, false);
        if (classpath != null) {
            retVal.add("--class-path");
            retVal.add(classpath);
        }
        String sourcepath = getPathValue(fileManager, StandardLocation.SOURCE_PATH, false);
        if (sourcepath != null) {
            retVal.add("--source-path");
            retVal.add(sourcepath);
        }
        String modulepath = getPathValue(
            fileManager, StandardLocation.locationFor("MODULE_PATH"), false
        );
        if (modulepath != null) {
            retVal.add("--module-path");
            retVal.add(modulepath);
        }
        String bootclasspath = getPathValue(fileManager, StandardLocation.PLATFORM_CLASS_PATH, false);
        if (bootclasspath != null) {
            retVal.add("--boot-class-path");
            retVal.add(bootclasspath);
        }
        // Only the first path of the SYSTEM_MODULES location is passed on.
        String systemModules = getPathValue(
            fileManager,
            StandardLocation.locationFor("SYSTEM_MODULES"),
            true
        );
        if (systemModules != null) {
            retVal.add("--system");
            retVal.add(systemModules);
        }

        return retVal;
    }

    /**
     * Returns null for a missing or empty location. Otherwise it returns the first path, and when
     * firstOnly is false it joins all the paths with File.pathSeparator.
     */
    private static String getPathValue(
        StandardJavaFileManager fileManager, JavaFileManager.Location location,
        boolean firstOnly
    ) {
        Iterable<? extends File> fileLocation = fileManager.getLocation(location);
        if (fileLocation == null) {
            return null;
        }
        Iterator<? extends File> fileLocationIterator = fileLocation.iterator();
        if (!fileLocationIterator.hasNext()) {
            return null;
        }

        StringBuilder retVal = new StringBuilder(fileLocationIterator.next().getPath());
        if (!firstOnly) {
            while (fileLocationIterator.hasNext()) {
                retVal.append(File.pathSeparator + fileLocationIterator.next().getPath());
            }
        }

        return retVal.toString();
    }

    /**
     * Each source's URI scheme-specific part becomes a path, so file:/w/src/A.java becomes
     * /w/src/A.java. The parser's extra paths are added as candidates too. A directory expands one
     * level only, into its direct entries. Candidates that do not exist are dropped.
     */
    private static Iterable<String> processSourceFilePaths(
        Iterable<FileObject> files, List<String> extraPaths
    ) {
        List<File> potentialFiles = new ArrayList<>();
        for (FileObject file : files) {
            potentialFiles.add(new File(file.toUri().getSchemeSpecificPart()));
        }
        for (String directory : extraPaths) {
            potentialFiles.add(new File(directory));
        }
        List<File> sourceFiles = new ArrayList<>();
        for (File potentialFile : potentialFiles) {
            if (potentialFile.isDirectory()) {
                File[] extraFiles = potentialFile.listFiles();
                if (extraFiles != null) {
                    for (File sourceFile : extraFiles) {
                        if (sourceFile.exists()) {
                            sourceFiles.add(sourceFile);
                        }
                    }
                }
            } else {
                if (potentialFile.exists()) {
                    sourceFiles.add(potentialFile);
                }
            }
        }

        List<String> retVal = new ArrayList<>();
        // Files under the working directory become relative: with user.dir /w, the file
        // /w/src/A.java gives src/A.java. relativize returns files outside it unchanged, so their
        // paths stay absolute.
        URI workingDirectoryURI = new File(System.getProperty("user.dir")).toURI();
        for (File sourceFile : sourceFiles) {
            // Only .java files are reported, relative to the working directory
            if (!sourceFile.getName().toLowerCase(Locale.ENGLISH).endsWith(".java")) {
                continue;
            }
            URI relativeURI = workingDirectoryURI.relativize(sourceFile.toURI());
            retVal.add(new File(relativeURI.getSchemeSpecificPart()).getPath());
        }

        return retVal;
    }
}
