// Stand-in for Bazel's JavaBuilder, the host program that loads the agent; not Bazel's code.
package com.google.devtools.build.buildjar.javac.plugins.processing;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

/**
 * Writes the source files, one a line, as plain text; nothing without a manifest file.
 */
public final class AnnotationProcessingModule {
    private final String manifestProtoPath;
    private final List<String> sourceFiles;

    public AnnotationProcessingModule(String manifestProtoPath, List<String> sourceFiles) {
        this.manifestProtoPath = manifestProtoPath;
        this.sourceFiles = sourceFiles;
    }

    public void emitManifestProto() throws IOException {
        if (manifestProtoPath != null) {
            Files.write(Paths.get(manifestProtoPath), sourceFiles);
        }
    }
}
