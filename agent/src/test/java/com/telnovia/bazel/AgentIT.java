/*
 * Runs BazelJavaBuilder in a child JVM with the agent jar attached through -javaagent, then checks
 * its standard output and working directory to confirm the agent replaces compilation. The agent
 * must print the translated options followed by the source paths, and no output jar, deps file or
 * manifest may appear. Before each test, JUnit supplies a fresh temp directory, and two sources
 * under src plus an empty lib directory are written into it. runBuilder fills stdout, which the
 * assertions then read.
 */
package com.telnovia.bazel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the JavaBuilder stand-in in a child JVM with the packaged agent jar, as a user does.
 */
class AgentIT {
    /**
     * These are the relative names passed to --output, --output_deps_proto and
     * --output_manifest_proto, so they resolve inside work.
     */
    private static final List<String> OUTPUTS = Arrays.asList("out.jar", "out.jdeps", "out.manifest");

    /**
     * The child process runs with this directory as its working directory.
     */
    @TempDir
    Path work;

    private String stdout;

    @BeforeEach
    void writeSources() throws IOException {
        Files.createDirectories(work.resolve("src"));
        Files.createDirectories(work.resolve("lib"));
        // A refers to B, so A only compiles when B is compiled with it.
        Files.write(work.resolve("src/A.java"), "class A { B b; }".getBytes(StandardCharsets.UTF_8));
        Files.write(work.resolve("src/B.java"), "class B {}".getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Uses the test runner's own JDK and takes the jar paths from the agent.jar and stubs.jar
     * system properties. It returns the child's exit code.
     */
    private int runBuilder(String... sources) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList(
            System.getProperty("java.home") + "/bin/java",
            "-javaagent:" + System.getProperty("agent.jar"),
            "-cp", System.getProperty("stubs.jar"),
            "com.google.devtools.build.buildjar.BazelJavaBuilder",
            "--output", "out.jar", "--output_deps_proto", "out.jdeps",
            "--output_manifest_proto", "out.manifest", "--classpath", "lib"));
        // With no sources the --sources flag is left out entirely, so the builder sees an empty
        // source list.
        if (sources.length > 0) {
            command.add("--sources");
            Collections.addAll(command, sources);
        }
        // The lone "--" ends the values of --javacopts in the builder's parser.
        Collections.addAll(command, "--javacopts", "-source", "8", "-encoding", "utf8", "--");

        Process process = new ProcessBuilder(command)
            .directory(work.toFile())
            .redirectError(ProcessBuilder.Redirect.INHERIT)
            .start();
        // All of stdout is read before waitFor, so the child cannot block on a full pipe.
        try (InputStream out = process.getInputStream()) {
            stdout = new String(out.readAllBytes(), StandardCharsets.UTF_8);
        }
        return process.waitFor();
    }

    private void assertNothingWritten() {
        for (String output : OUTPUTS) {
            assertFalse(Files.exists(work.resolve(output)), output);
        }
    }

    @Test
    void printsTranslatedOptionsAndSourcesInsteadOfCompiling() throws Exception {
        // File.separator is used because the output is expected to hold the paths exactly as they
        // were passed.
        String a = "src" + File.separator + "A.java";
        String b = "src" + File.separator + "B.java";
        assertEquals(0, runBuilder(a, b));

        // \R matches any line break, so both \n and \r\n output split correctly.
        List<String> lines = Arrays.asList(stdout.split("\\R"));
        assertEquals(Arrays.asList("--classpath", "lib"), lines.subList(0, 2));
        // An index above 0 means the pair is found somewhere after the first line. Here -source 8
        // must come back as --source 1.8, and utf8 as UTF-8.
        assertTrue(Collections.indexOfSubList(lines, Arrays.asList("--source", "1.8")) > 0);
        assertTrue(Collections.indexOfSubList(lines, Arrays.asList("--encoding", "UTF-8")) > 0);
        // The two source paths close the output, in the order given.
        assertEquals(Arrays.asList(a, b), lines.subList(lines.size() - 2, lines.size()));
        assertNothingWritten();
    }

    @Test
    void writesNothingWithoutSources() throws Exception {
        assertEquals(0, runBuilder());
        assertEquals("", stdout);
        assertNothingWritten();
    }
}
