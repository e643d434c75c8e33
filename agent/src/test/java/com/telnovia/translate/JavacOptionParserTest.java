/*
 * Drives JavacOptionParser.GetAppropriateParser with javac, kotlinc and scalac command lines. Each
 * test compares getCovTranslateOptions with an exact list, order included, and getExtraPaths with
 * the plain path arguments. The files and directories are created for real under a per-test temp
 * directory, because the translation depends on whether paths exist; for example, the missing.jar
 * class path entry disappears. The version, default source level and default encoding are computed
 * from the running JVM, so the expectations hold on any JDK.
 */
package com.telnovia.translate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.UnsupportedCharsetException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JavacOptionParserTest {
    @TempDir
    Path tmp;

    // The runtime's version as the parser reports it: "1.8" for 1.8.0_292, "17" for 17.0.15.
    private static String runtimeVersion() {
        String version = System.getProperty("java.version");
        // A runtime version with no dots, such as "21", gives ["21"] from split and so returns
        // "21".
        return version.startsWith("1.") ? version.substring(0, 3) : version.split("\\.")[0];
    }

    /**
     * Every expected list in these tests ends with this tail, and only the encoding differs.
     */
    private static List<String> miscOptions(String encoding) {
        return Arrays.asList("--encoding", encoding, "--unsupported-encoding-warning",
            "--tolerate-missing-jars", "--no-compiler-outputs");
    }

    /**
     * Files.createFile fails if the file already exists, so each name can be used only once per
     * test.
     */
    private String file(String name) throws IOException {
        Path path = tmp.resolve(name);
        Files.createDirectories(path.getParent());
        return Files.createFile(path).toString();
    }

    private String dir(String name) throws IOException {
        return Files.createDirectories(tmp.resolve(name)).toString();
    }

    @Test
    void translatesJavacCommandLine() throws IOException {
        String lib = dir("lib");
        String sourcePath = dir("srcpath");
        String source = file("Main.java");
        file("src/A.java");
        // The source directory is passed as a plain argument and comes back in getExtraPaths after
        // Main.java.
        String sourceDir = tmp.resolve("src").toString();

        // The two --add-modules spellings, a separate value and =, merge into a single value,
        // "a,b". Of the -cp entries only lib survives, because missing.jar does not exist.
        JavacOptionParser parser = JavacOptionParser.GetAppropriateParser(Arrays.asList(
            "-d", "out", "-cp", lib + File.pathSeparator + tmp.resolve("missing.jar"),
            "-sourcepath", sourcePath, "--add-modules", "a", "--add-modules=b",
            "-encoding", "utf8", "--release", "11", source, sourceDir));

        // The order is fixed by the parser, not by the input. --system is the running JVM's
        // java.home because no JDK option is given.
        List<String> expected = new ArrayList<>(Arrays.asList(
            "--output-dir", "out", "--release", "11", "--add-modules", "a,b",
            "--classpath", lib, "--sourcepath", sourcePath,
            "--system", System.getProperty("java.home"), "--javac-version", runtimeVersion()));
        expected.addAll(miscOptions("UTF-8"));
        assertEquals(expected, parser.getCovTranslateOptions());
        assertEquals(Arrays.asList(source, sourceDir), parser.getExtraPaths());
    }

    @Test
    void translatesKotlinCommandLine() throws IOException {
        String lib = dir("lib");
        String source = file("Main.kt");

        // The marker must not take the source after it, and -kotlin-home must take the
        // existing directory after it.
        JavacOptionParser parser = JavacOptionParser.GetAppropriateParser(Arrays.asList(
            "-kotlin-jvm", source, "-jdk-home", "/opt/jdk", "-kotlin-home", lib,
            "-module-name", "main", "-cp", lib));

        // --sourcepath is empty because the Kotlin parser disables the class path fallback.
        // --system comes from -jdk-home, and --source defaults to the runtime version.
        // -kotlin-home and -module-name are dropped together with their values.
        List<String> expected = new ArrayList<>(Arrays.asList(
            "--classpath", lib, "--sourcepath", "", "--system", "/opt/jdk",
            "--javac-version", runtimeVersion(), "--source", runtimeVersion()));
        // With no -encoding, the expected encoding is the display name of file.encoding, or UTF-8
        // when that property is absent.
        expected.addAll(miscOptions(
            Charset.forName(System.getProperty("file.encoding", "UTF-8")).displayName()));
        assertEquals(expected, parser.getCovTranslateOptions());
        assertEquals(Arrays.asList(source), parser.getExtraPaths());
    }

    @Test
    void translatesScalaCommandLine() throws IOException {
        String lib = dir("lib");
        String source = file("Main.scala");
        String plugin = file("plugin.jar");
        String bootJar = file("boot.jar");
        // ext/x.jar is the only jar in the directory given to -javaextdirs.
        String extJar = file("ext/x.jar");

        // -Xplugin with its jar is dropped, and -release maps to --release.
        JavacOptionParser parser = JavacOptionParser.GetAppropriateParser(Arrays.asList(
            "-scala", source, "-Xplugin:" + plugin, "-release", "11",
            "-javabootclasspath", bootJar, "-javaextdirs", tmp.resolve("ext").toString(),
            "-cp", lib, "-encoding", "utf8"));

        // The Scala parser keeps lib as the fallback source path. --bootclasspath joins boot.jar
        // with the jar found in the ext directory, and no --system entry appears here.
        List<String> expected = new ArrayList<>(Arrays.asList(
            "--release", "11", "--classpath", lib, "--sourcepath", lib,
            "--bootclasspath", bootJar + File.pathSeparator + extJar,
            "--javac-version", runtimeVersion()));
        expected.addAll(miscOptions("UTF-8"));
        assertEquals(expected, parser.getCovTranslateOptions());
        assertEquals(Arrays.asList(source), parser.getExtraPaths());
    }

    @Test
    void rejectsOrStopsOnBadCommandLines() {
        // -kotlin-jvm anywhere other than first makes GetAppropriateParser throw an
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> JavacOptionParser.GetAppropriateParser(
            Arrays.asList("-d", "out", "-kotlin-jvm")));
        // With -proc:only the parser returns no translated options at all.
        assertTrue(JavacOptionParser.GetAppropriateParser(Arrays.asList(
            "-d", "out", "-proc:only", "-encoding", "utf8")).getCovTranslateOptions().isEmpty());
        // An unknown encoding name surfaces as the UnsupportedCharsetException thrown by the
        // charset lookup.
        assertThrows(UnsupportedCharsetException.class, () -> JavacOptionParser.GetAppropriateParser(
            Arrays.asList("-encoding", "no-such-charset")));
    }
}
