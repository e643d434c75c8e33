package com.telnovia.bazel;

import com.telnovia.bazel.visitors.ModifyMethodClassVisitor;
import com.telnovia.bazel.visitors.PrintJavacArgsMethodVisitor;
import com.telnovia.bazel.visitors.ReturnOutputJarPathMethodVisitor;
import com.telnovia.bazel.visitors.ReturnVoidMethodVisitor;

import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Map;

import org.objectweb.packaged.asm.ClassVisitor;

/**
 * Keys are internal class names with slashes, as transformers receive them, e.g.
 * com/sun/tools/javac/api/JavacTool. Dotted names never match. Each class maps to exactly one
 * method name and the factory for its replacement visitor. A second put for the same class would
 * overwrite the first entry.
 */
public final class InstrumentationSource {
    // Information about all of the places that we need to inject instrumentation. This is the heart
    // of this software, so I'm going to produce a table of what this contains:
    // Class / Method Name / Changes
    // JarCreator / execute / Replaces with no-op
    // AnnotationProcessingModule / emitManifestProto / Replaces with no-op
    // DependencyModule / emitDependencyInformation / Replaces with no-op
    // OptionsParser / getOutputJar / Replaces with a path to a temporary output jar
    // JavacTool / getTask / Prepends a print call (to print out all java args)
    private static final Map<String, Map.Entry<
        String,
        ModifyMethodClassVisitor.MethodVisitorConstructor
    >> INSTRUMENTATION_INFO;

    static {
        // Filled once during class initialisation and only read afterwards, so lookups from
        // concurrent transform calls never write.
        INSTRUMENTATION_INFO = new HashMap<>();
        INSTRUMENTATION_INFO.put(
            "com/google/devtools/build/buildjar/jarhelper/JarCreator",
            new AbstractMap.SimpleImmutableEntry<>(
                "execute",
                (mv, descriptor, virtual) -> new ReturnVoidMethodVisitor(
                    mv, descriptor, virtual
                )
            )
        );

        INSTRUMENTATION_INFO.put(
            "com/google/devtools/build/buildjar/javac/plugins/processing/AnnotationProcessingModule",
            new AbstractMap.SimpleImmutableEntry<>(
                "emitManifestProto",
                (mv, descriptor, virtual) -> new ReturnVoidMethodVisitor(
                    mv, descriptor, virtual
                )
            )
        );

        INSTRUMENTATION_INFO.put(
            "com/google/devtools/build/buildjar/javac/plugins/dependency/DependencyModule",
            new AbstractMap.SimpleImmutableEntry<>(
                "emitDependencyInformation",
                (mv, descriptor, virtual) -> new ReturnVoidMethodVisitor(
                    mv, descriptor, virtual
                )
            )
        );

        INSTRUMENTATION_INFO.put(
            "com/google/devtools/build/buildjar/OptionsParser",
            new AbstractMap.SimpleImmutableEntry<>(
                "getOutputJar",
                (mv, descriptor, virtual) -> new ReturnOutputJarPathMethodVisitor(
                    mv, descriptor, virtual
                )
            )
        );

        // Unlike the other entries, this visitor ignores the descriptor and the static flag. It
        // keeps the original body and only prepends a call. Every method named getTask is matched,
        // whatever its descriptor.
        INSTRUMENTATION_INFO.put(
            "com/sun/tools/javac/api/JavacTool",
            new AbstractMap.SimpleImmutableEntry<>(
                "getTask",
                (mv, descriptor, virtual) -> new PrintJavacArgsMethodVisitor(mv)
            )
        );
    }

    public InstrumentationSource() {
    }

    public boolean shouldInstrument(String className) {
        return INSTRUMENTATION_INFO.containsKey(className);
    }

    public ClassVisitor addInstrumentation(String className, ClassVisitor outputClass) {
        Map.Entry<
            String,
            ModifyMethodClassVisitor.MethodVisitorConstructor
        > instrumentationData = INSTRUMENTATION_INFO.get(className);
        // An unlisted class gets the writer itself, so it is copied without changes.
        if (instrumentationData == null) {
            return outputClass;
        }

        return new ModifyMethodClassVisitor(
            outputClass, instrumentationData.getKey(), instrumentationData.getValue()
        );
    }
}
