package com.telnovia.bazel.visitors;

import org.objectweb.packaged.asm.MethodVisitor;
import org.objectweb.packaged.asm.Opcodes;

/**
 * Prepends a printArgs call to the method. The original body still follows through the delegate
 * but is not reached when printArgs exits.
 */
public final class PrintJavacArgsMethodVisitor extends MethodVisitor {
    public PrintJavacArgsMethodVisitor(MethodVisitor methodVisitor) {
        super(Opcodes.ASM9, methodVisitor);
    }

    @Override
    public void visitCode() {
        // JavacTool.getTask args:
        // 1. Writer out
        // 2. JavaFileManager fileManager
        // 3. DiagnosticListener<? super javax.tools.JavaFileObject> diagnosticListener
        // 4. Iterable<java.lang.String> optionList
        // 5. Iterable<java.lang.String> classes
        // 6. Iterable<? extends javax.tools.JavaFileObject> objects

        // Push fileManager onto the stack, to later be an argument to JavacArgPrinter.printArgs.
        visitVarInsn(Opcodes.ALOAD, 2);
        // Push optionList onto the stack, to later be an argument to JavacArgPrinter.printArgs.
        visitVarInsn(Opcodes.ALOAD, 4);
        // Push objects onto the stack, to later be an argument to JavacArgPrinter.printArgs.
        visitVarInsn(Opcodes.ALOAD, 6);
        // Pop fileManager, optionList, and objects off of the stack, then run printArgs. No
        // need to push anything else back on to the stack -- this is as if we replaced
        // `public JavaCompiler.Task getTask(...) {`
        // with
        // `public JavaCompiler.Task getTask(...) {
        //      JavacArgPrinter.printArgs(fileManager, optionList, objects);`
        visitMethodInsn(
            Opcodes.INVOKESTATIC, "com/telnovia/bazel/JavacArgPrinter", "printArgs",
            "(Ljavax/tools/JavaFileManager;Ljava/lang/Iterable;Ljava/lang/Iterable;)V",
            false
        );
    }
}
