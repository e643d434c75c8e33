// Stand-in for Bazel's JavaBuilder, the host program that loads the agent; not Bazel's code.
package com.google.devtools.build.buildjar.jarhelper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Iterator;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;

/**
 * Writes the jar of a classes dir.
 */
public final class JarCreator {
    private final String jarPath;
    private final Path classesDir;

    public JarCreator(String jarPath, Path classesDir) {
        this.jarPath = jarPath;
        this.classesDir = classesDir;
    }

    public void execute() throws IOException {
        try (JarOutputStream jar = new JarOutputStream(Files.newOutputStream(Paths.get(jarPath)));
             Stream<Path> files = Files.walk(classesDir)) {
            // Entries follow walk order and get the write time, whereas Bazel's JarCreator sorts
            // entries and can normalize their timestamps.
            Iterator<Path> it = files.filter(Files::isRegularFile).iterator();
            while (it.hasNext()) {
                Path file = it.next();
                String name = classesDir.relativize(file).toString();
                jar.putNextEntry(new JarEntry(name.replace(File.separatorChar, '/')));
                Files.copy(file, jar);
                jar.closeEntry();
            }
        }
    }
}
