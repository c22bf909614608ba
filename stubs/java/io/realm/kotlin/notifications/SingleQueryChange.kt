// Stand-in for realm-kotlin's change notifications of a single-object query (see
// io.realm.kotlin.Realm): asFlow() emits the first state (InitialObject, or PendingObject when no
// object matches), then an UpdatedObject naming the changed fields after each write that changes
// the object, and DeletedObject when it no longer matches.
package io.realm.kotlin.notifications

import io.realm.kotlin.query.RealmSingleQuery
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

sealed interface SingleQueryChange<O> {
    val obj: O?
}

class InitialObject<O>(override val obj: O) : SingleQueryChange<O>

class PendingObject<O> : SingleQueryChange<O> {
    override val obj: O? get() = null
}

class DeletedObject<O> : SingleQueryChange<O> {
    override val obj: O? get() = null
}

class UpdatedObject<O>(override val obj: O, val changedFields: Array<String>) : SingleQueryChange<O> {
    fun isFieldChanged(fieldName: String): Boolean = fieldName in changedFields
}

private fun snapshot(obj: Any): Map<String, Any?> = obj.javaClass.declaredFields
    .filter { !java.lang.reflect.Modifier.isStatic(it.modifiers) }
    .associate { it.isAccessible = true; it.name to it.get(obj) }

internal fun <T> singleQueryFlow(query: RealmSingleQuery<T>): Flow<SingleQueryChange<T>> = flow {
    var first = true
    var last: T? = null
    var lastValues: Map<String, Any?>? = null
    query.query.store.version.collect {
        val obj = query.find()
        val values = obj?.let { o -> synchronized(query.query.store) { snapshot(o as Any) } }
        when {
            first -> emit(if (obj == null) PendingObject() else InitialObject(obj))
            obj == null && last != null -> emit(DeletedObject())
            obj != null && values != lastValues -> {
                val old = lastValues.orEmpty()
                emit(UpdatedObject(obj, values!!.keys.filter { k -> values[k] != old[k] }.toTypedArray()))
            }
        }
        first = false
        last = obj
        lastValues = values
    }
}
