// Stand-in for Bazel's JavaBuilder, the host program that loads the agent; not Bazel's code.
package com.google.devtools.build.buildjar.javac.plugins.dependency;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

/**
 * Writes the class path entries, one a line, as plain text; nothing without a deps file.
 */
public final class DependencyModule {
    private final String outputDepsProtoFile;

    public DependencyModule(String outputDepsProtoFile) {
        this.outputDepsProtoFile = outputDepsProtoFile;
    }

    public void emitDependencyInformation(List<String> classpath, boolean successful)
        throws IOException {
        if (outputDepsProtoFile != null) {
            Files.write(Paths.get(outputDepsProtoFile), classpath);
        }
    }
}
