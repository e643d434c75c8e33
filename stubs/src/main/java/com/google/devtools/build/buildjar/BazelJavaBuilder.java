// Stand-in for Bazel's JavaBuilder, the host program that loads the agent; not Bazel's code.
package com.google.devtools.build.buildjar;

import com.google.devtools.build.buildjar.jarhelper.JarCreator;
import com.google.devtools.build.buildjar.javac.plugins.dependency.DependencyModule;
import com.google.devtools.build.buildjar.javac.plugins.processing.AnnotationProcessingModule;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.tools.JavaCompiler;
import javax.tools.StandardJavaFileManager;
import javax.tools.StandardLocation;
import javax.tools.ToolProvider;

/**
 * Compiles the sources with the JDK's javac into a fresh classes dir, then writes the
 * dependency file, the manifest file and the output jar. Exits 1 when the compile fails.
 */
public final class BazelJavaBuilder {
    public static void main(String[] args) throws IOException {
        OptionsParser options = new OptionsParser(Arrays.asList(args));
        String outputJar = options.getOutputJar();
        Path classes = Files.createTempDirectory("classes");

        if (!options.getSourceFiles().isEmpty()) {
            JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
            try (StandardJavaFileManager fileManager = javac.getStandardFileManager(null, null, null)) {
                List<File> classPath = new ArrayList<>();
                for (String entry : options.getClassPath()) {
                    classPath.add(new File(entry));
                }
                fileManager.setLocation(StandardLocation.CLASS_PATH, classPath);
                fileManager.setLocation(
                    StandardLocation.CLASS_OUTPUT, Collections.singleton(classes.toFile())
                );
                // Runs the JDK's plain javac with only the class path and javacopts set; Bazel's
                // JavaBuilder runs javac with its own plugins, such as strict dependency checking,
                // and also takes source jars and processor paths.
                boolean compiled = javac.getTask(
                    null, fileManager, null, options.getJavacOpts(), null,
                    fileManager.getJavaFileObjectsFromStrings(options.getSourceFiles())
                ).call();
                if (!compiled) {
                    System.exit(1);
                }
            }
        }

        new DependencyModule(options.getOutputDepsProtoFile())
            .emitDependencyInformation(options.getClassPath(), true);
        new AnnotationProcessingModule(options.getManifestProtoPath(), options.getSourceFiles())
            .emitManifestProto();
        new JarCreator(outputJar, classes).execute();
    }
}
