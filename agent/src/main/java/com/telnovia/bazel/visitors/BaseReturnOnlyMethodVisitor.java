package com.telnovia.bazel.visitors;

import java.util.ArrayList;

import org.objectweb.packaged.asm.MethodVisitor;
import org.objectweb.packaged.asm.Opcodes;
import org.objectweb.packaged.asm.Type;

/**
 * Replaces a method's whole body with a single return. No delegate is given to super, so the
 * reader's original instructions reach no writer. Only what visitCode sends to target ends up in
 * the method.
 */
public abstract class BaseReturnOnlyMethodVisitor extends MethodVisitor {
    protected final MethodVisitor target;
    private final String descriptor;
    private final boolean isMethodVirtual;

    protected BaseReturnOnlyMethodVisitor(
        MethodVisitor target, String descriptor, boolean isMethodVirtual
    ) {
        super(Opcodes.ASM9);
        this.target = target;
        this.descriptor = descriptor;
        this.isMethodVirtual = isMethodVirtual;
    }

    /**
     * Must leave the return value, if any, on target's stack and return the matching opcode:
     * ARETURN after pushing a reference, RETURN for void.
     */
    protected abstract int addReturnValue();

    @Override
    public void visitCode() {
        target.visitCode();

        // Construct the local variable types for the method's entry frame.
        // If the method is not static, the first local is the 'this' reference. The declaring
        // class isn't known here, so Object is used as a generic replacement.
        ArrayList<Object> localTypeList = new ArrayList<>();
        if (isMethodVirtual) {
            localTypeList.add("java/lang/Object");
        }
        // Add each argument type to the list, in order.
        for (Type argumentType : Type.getArgumentTypes(descriptor)) {
            Object type = getTypeObject(argumentType);
            if (type != null) {
                localTypeList.add(type);
            }
        }
        // Now that we know how big the full list needs to be, construct the Object[] array that
        // we need to actually pass in to visitFrame
        Object[] localTypes = new Object[localTypeList.size()];
        localTypeList.toArray(localTypes);
        // Issue NEW frame with the finished Object[] array containing our local variable type(s)
        target.visitFrame(Opcodes.F_NEW, localTypes.length, localTypes, 0, new Object[0]);

        // Let subclass add return information here. It doesn't matter where it goes, as long as it
        // ends up on the stack. Return the instruction for actually returning the value.
        int returnInstruction = addReturnValue();

        // A void return type yields null here, so no second frame is written.
        Object returnObject = getTypeObject(Type.getReturnType(descriptor));
        if (returnObject != null) {
            // If the method doesn't have a void return value, we have another NEW frame with the
            // return value's type on the stack.
            target.visitFrame(Opcodes.F_NEW, 0, null, 1, new Object[] { returnObject });
        }
        target.visitInsn(returnInstruction);

        // The method is closed here, because the reader's own visitEnd reaches only this visitor.
        target.visitEnd();
    }

    /**
     * Maps a type to its frame entry. Boolean, char, byte and short widen to INTEGER, and long and
     * double take a single entry. Arrays keep their descriptor, e.g. [I, and classes use the
     * internal name, e.g. java/lang/String.
     */
    private Object getTypeObject(Type type) {
        switch (type.getSort()) {
            case Type.BOOLEAN:
            case Type.CHAR:
            case Type.BYTE:
            case Type.SHORT:
            case Type.INT:
                return Opcodes.INTEGER;

            case Type.FLOAT:
                return Opcodes.FLOAT;

            case Type.LONG:
                return Opcodes.LONG;

            case Type.DOUBLE:
                return Opcodes.DOUBLE;

            case Type.ARRAY:
                return type.getDescriptor();

            case Type.OBJECT:
                String descriptor = type.getDescriptor();
                if (descriptor.length() < 2) {
                    return descriptor;
                }
                // Each java class descriptor starts with an L and ends with ;, and the visitFrame
                // call in visitCode requires the internal name of the class, not its full
                // descriptor:
                // (non-array class) * L --> start at second character
                //                   * ; --> end at second-last character
                return descriptor.substring(1, descriptor.length() - 1);

            // void and method types have no frame entry, return nothing
            default:
                return null;
        }
    }
}
