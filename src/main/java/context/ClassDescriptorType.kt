/*
 * Wraps a class descriptor as a type holder whose type is the descriptor's default type. Equality
 * and hashing depend only on that descriptor.
 */
package context

import descriptors.ClassDescriptor
import types.DefaultType

open class ClassDescriptorType(final override val classDescriptor: ClassDescriptor, outer: ClassDescriptorType?): TypeHolder, ClassDescriptorHolder {
    /**
     * With no outer type given, the instance serves as its own outer type.
     */
    private val outerType: ClassDescriptorType = outer ?: this
    private val originalDescriptor = classDescriptor

    override val type: DefaultType get() = classDescriptor.defaultType

    override fun equals(other: Any?): Boolean = classDescriptor == (other as? ClassDescriptorType)?.classDescriptor

    override fun hashCode(): Int  = classDescriptor.hashCode()

    override fun toString(): String = "Class{${type}}"
}
