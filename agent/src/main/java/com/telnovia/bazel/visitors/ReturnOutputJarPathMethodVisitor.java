/*
 * Replaces a method body with a return of one fixed string. The string is the path of output.jar
 * inside a new temporary directory, made under java.io.tmpdir with prefix covbzl when the visitor
 * is built. The base class writes the frames and the return instruction.
 */
package com.telnovia.bazel.visitors;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.objectweb.packaged.asm.MethodVisitor;
import org.objectweb.packaged.asm.Opcodes;

public final class ReturnOutputJarPathMethodVisitor extends BaseReturnOnlyMethodVisitor {
    private String toReturn;

    public ReturnOutputJarPathMethodVisitor(
        MethodVisitor target, String descriptor, boolean isMethodVirtual
    ) {
        super(target, descriptor, isMethodVirtual);

        // The returned output jar path points into a fresh temporary directory.
        try {
            Path tmp = Files.createTempDirectory(
                Paths.get(System.getProperty("java.io.tmpdir")),
                "covbzl"
            );
            // deleteOnExit removes the directory at JVM exit only if it is empty then.
            tmp.toFile().deleteOnExit();
            toReturn = tmp.resolve("output.jar").toString();
        } catch (Exception e) {
            // If anything happens, just abort.
            System.err.println(
                "[ERROR] Failed to create a temporary directory while instrumenting a java call. "
                + "Native error:"
            );
            System.err.println(e.toString());
            // Exits with status 1, because the rewritten method would have no path to return.
            System.exit(1);
        }
    }

    @Override
    protected int addReturnValue() {
        // Pushes the path constant so ARETURN hands it back to the caller.
        target.visitLdcInsn(toReturn);
        return Opcodes.ARETURN;
    }
}
