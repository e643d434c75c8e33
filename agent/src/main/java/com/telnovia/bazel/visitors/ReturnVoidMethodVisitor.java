/*
 * Replaces the targeted method body with a bare RETURN that pushes nothing, so the method does
 * nothing; the base class writes the entry frame.
 */
package com.telnovia.bazel.visitors;

import org.objectweb.packaged.asm.MethodVisitor;
import org.objectweb.packaged.asm.Opcodes;

public final class ReturnVoidMethodVisitor extends BaseReturnOnlyMethodVisitor {
    public ReturnVoidMethodVisitor(
        MethodVisitor target, String descriptor, boolean isMethodVirtual
    ) {
        super(target, descriptor, isMethodVirtual);
    }

    @Override
    protected int addReturnValue() {
        // Nothing changes, we don't return a value
        return Opcodes.RETURN;
    }
}
