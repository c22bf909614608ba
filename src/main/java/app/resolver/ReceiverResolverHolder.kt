/*
 * A SamResolver that keeps the given resolvers and creates its own storage handle from the manager
 * at construction.
 */
package app.resolver

import storage.StorageHandle
import storage.StorageManager

class ReceiverResolverHolder(storageManager: StorageManager, samWithReceiverResolvers: Iterable<*>): SamResolver {
    private val receiverResolvers = samWithReceiverResolvers
    private val storageHandle: StorageHandle = storageManager.createHandle()

}
