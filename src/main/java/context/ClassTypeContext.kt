/*
 * Pairs a class descriptor with a receiver type and an optional context label, and hands the
 * receiver type and type holder to ReceiverBase.
 */
package context

import descriptors.ClassDescriptor
import labels.ContextLabel
import types.KotlinType

class ClassTypeContext(
    private val classDescriptor: ClassDescriptor,
    receiverType: KotlinType,
    override val declarationContext: ContextLabel?,
    typeHolder: TypeHolder?
) : ReceiverBase(receiverType, typeHolder), ContextOwner {
    override fun toString(): String = "$type: Ctx { $classDescriptor }"
}
