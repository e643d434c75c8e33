// Stand-in for Bazel's JavaBuilder, the host program that loads the agent; not Bazel's code.
package com.google.devtools.build.buildjar;

import java.util.ArrayList;
import java.util.List;

/**
 * Parses --output, --output_deps_proto, --output_manifest_proto (one value each), --classpath and
 * --sources (values up to the next flag) and --javacopts (values up to a lone "--").
 */
public final class OptionsParser {
    private String outputJar;
    private String outputDepsProtoFile;
    private String manifestProtoPath;
    private final List<String> classPath = new ArrayList<>();
    private final List<String> sourceFiles = new ArrayList<>();
    private final List<String> javacOpts = new ArrayList<>();

    public OptionsParser(List<String> args) {
        for (int i = 0; i < args.size(); i++) {
            String flag = args.get(i);
            switch (flag) {
                case "--output":
                    outputJar = args.get(++i);
                    break;
                case "--output_deps_proto":
                    outputDepsProtoFile = args.get(++i);
                    break;
                case "--output_manifest_proto":
                    manifestProtoPath = args.get(++i);
                    break;
                case "--classpath":
                    i = collect(args, i, classPath, false);
                    break;
                case "--sources":
                    i = collect(args, i, sourceFiles, false);
                    break;
                case "--javacopts":
                    i = collect(args, i, javacOpts, true);
                    break;
                default:
                    throw new IllegalArgumentException("unknown flag " + flag);
            }
        }
    }

    /**
     * Adds the values after the flag at index i and returns the index of the last token taken.
     */
    private static int collect(List<String> args, int i, List<String> values, boolean toDashDash) {
        while (++i < args.size()) {
            String arg = args.get(i);
            if (toDashDash ? arg.equals("--") : arg.startsWith("--")) {
                return toDashDash ? i : i - 1;
            }
            values.add(arg);
        }
        return i;
    }

    public String getOutputJar() {
        return outputJar;
    }

    public String getOutputDepsProtoFile() {
        return outputDepsProtoFile;
    }

    public String getManifestProtoPath() {
        return manifestProtoPath;
    }

    public List<String> getClassPath() {
        return classPath;
    }

    public List<String> getSourceFiles() {
        return sourceFiles;
    }

    public List<String> getJavacOpts() {
        return javacOpts;
    }
}
