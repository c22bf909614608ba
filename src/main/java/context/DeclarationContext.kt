/*
 * Pairs any declaration descriptor, kept public, with a receiver type and an optional context
 * label, and hands the receiver type and type holder to ReceiverBase.
 */
package context

import descriptors.DeclarationDescriptor
import labels.ContextLabel
import types.KotlinType

class DeclarationContext(
    val declarationDescriptor: DeclarationDescriptor,
    receiverType: KotlinType,
    override val declarationContext: ContextLabel?,
    typeHolder: TypeHolder?
) : ReceiverBase(receiverType, typeHolder), ContextOwner {
    override fun toString(): String = "Cxt { $declarationDescriptor }"
}
