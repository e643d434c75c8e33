/*
 * Checks the agent's rewrite of OptionsParser without a child JVM. The class bytes are read from
 * the test class path, passed through Agent.transform and defined in a loader with no parent.
 * getOutputJar, called on an instance built from "--output out.jar", must then return output.jar
 * inside a directory whose name starts with covbzl, rather than the requested out.jar.
 */
package com.telnovia.bazel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class AgentTest {
    @Test
    void getOutputJarReturnsAJarInAFreshTempDir() throws Exception {
        String className = "com/google/devtools/build/buildjar/OptionsParser";
        byte[] original;
        // getResourceAsStream gives null if the class file is not on the class path, and
        // readAllBytes would then throw a NullPointerException.
        try (InputStream in = AgentTest.class.getResourceAsStream("/" + className + ".class")) {
            original = in.readAllBytes();
        }
        // Only the class name and bytes are supplied; the loader, redefined class and protection
        // domain are null.
        byte[] rewritten = new Agent().transform(null, className, null, null, original);
        // Defined on its own, so the rewritten method is verified as the JVM loads it.
        Class<?> optionsParser = new ClassLoader(null) {
            Class<?> define() {
                // A null name makes the class take its name from the bytes.
                return defineClass(null, rewritten, 0, rewritten.length);
            }
        }.define();

        // Reflection is required because this class is distinct from the OptionsParser compiled
        // into the test.
        Object options = optionsParser.getConstructor(List.class)
            .newInstance(Arrays.asList("--output", "out.jar"));
        Path outputJar = Paths.get((String) optionsParser.getMethod("getOutputJar").invoke(options));

        assertEquals("output.jar", outputJar.getFileName().toString());
        assertTrue(Files.isDirectory(outputJar.getParent()));
        assertTrue(outputJar.getParent().getFileName().toString().startsWith("covbzl"));
    }
}
