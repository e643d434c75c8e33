/*
 * Forwards a class to the next visitor unchanged except for methods whose name equals
 * instrumentedMethodName. For each such method, the downstream method visitor is wrapped by the
 * supplied constructor. Only the name is compared, so every overload with that name gets wrapped.
 */
package com.telnovia.bazel.visitors;

import org.objectweb.packaged.asm.ClassVisitor;
import org.objectweb.packaged.asm.MethodVisitor;
import org.objectweb.packaged.asm.Opcodes;

public final class ModifyMethodClassVisitor extends ClassVisitor {
    private final String instrumentedMethodName;
    private final MethodVisitorConstructor methodVisitorConstructor;

    public ModifyMethodClassVisitor(
        ClassVisitor classVisitor, String instrumentedMethodName,
        MethodVisitorConstructor methodVisitorConstructor
    ) {
        super(Opcodes.ASM9, classVisitor);

        this.instrumentedMethodName = instrumentedMethodName;
        this.methodVisitorConstructor = methodVisitorConstructor;
    }

    @Override
    public MethodVisitor visitMethod(
        int access, String name, String descriptor, String signature, String[] exceptions
    ) {
        // The downstream visitor is obtained first so the wrapper writes into it. A null result
        // means downstream drops the method, leaving nothing to wrap.
        MethodVisitor methodVisitor = cv.visitMethod(
            access, name, descriptor, signature, exceptions
        );
        if (methodVisitor == null) {
            return null;
        }
        if (instrumentedMethodName.equals(name)) {
            return methodVisitorConstructor.construct(
                methodVisitor, descriptor, (access & Opcodes.ACC_STATIC) == 0
            );
        }
        return methodVisitor;
    }

    public interface MethodVisitorConstructor {
        /**
         * isMethodVirtual receives true for non-static methods, since the caller tests ACC_STATIC.
         */
        MethodVisitor construct(MethodVisitor mv, String descriptor, boolean isMethodVirtual);
    }
}
