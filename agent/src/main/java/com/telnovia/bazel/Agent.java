/*
 * Rewrites chosen classes as the JVM loads them. premain registers one Agent as a transformer, and
 * the JVM then calls transform for each class it loads. Classes that InstrumentationSource does
 * not target pass through with their bytes unchanged. Targeted classes are read with ASM, sent
 * through the visitor chain InstrumentationSource builds, and written back. If rewriting throws,
 * the error is printed and the original bytes are kept.
 */
package com.telnovia.bazel;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.IllegalClassFormatException;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;

import org.objectweb.packaged.asm.ClassReader;
import org.objectweb.packaged.asm.ClassWriter;

public final class Agent implements ClassFileTransformer {
    private static InstrumentationSource instrumentationSource;

    static {
        instrumentationSource = new InstrumentationSource();
    }

    @Override
    public byte[] transform(
        ClassLoader loader, String className,
        Class<?> classBeingRedefined, ProtectionDomain protectionDomain,
        byte[] classFileBuffer
    ) throws IllegalClassFormatException {
        if (!instrumentationSource.shouldInstrument(className)) {
            return classFileBuffer;
        }

        // With flags 0 the writer computes no frames, so the method visitors in the chain must
        // emit their own frames through visitFrame.
        ClassWriter outputClass = new ClassWriter(0);
        ClassReader inputClass = new ClassReader(classFileBuffer);
        try {
            inputClass.accept(
                instrumentationSource.addInstrumentation(className, outputClass),
                ClassReader.EXPAND_FRAMES
            );
        } catch (Exception e) {
            System.err.println(e);
            return classFileBuffer;
        }

        return outputClass.toByteArray();
    }

    public static void premain(String args, Instrumentation inst) {
        inst.addTransformer(new Agent());
    }
}
