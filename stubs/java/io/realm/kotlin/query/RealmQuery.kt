// Stand-in for realm-kotlin's queries (see io.realm.kotlin.Realm). A query is one or more
// "field OP $n" terms joined by AND, where OP is =, ==, !=, <, <=, >, >=, IN or BEGINSWITH,
// or TRUEPREDICATE.
package io.realm.kotlin.query

import io.realm.kotlin.RealmStore
import io.realm.kotlin.ext.copyFromRealm
import io.realm.kotlin.types.RealmObject
import io.realm.kotlin.types.annotations.PersistedName

class RealmResults<T> internal constructor(items: List<T>) : ArrayList<T>(items)

class RealmSingleQuery<T> internal constructor(internal val query: RealmQuery<T>) {
    fun find(): T? = query.find().firstOrNull()

    fun asFlow() = io.realm.kotlin.notifications.singleQueryFlow(this)
}

class RealmScalarQuery<T> internal constructor(private val value: () -> T) {
    fun find(): T = value()
}

class RealmQuery<T> internal constructor(
    internal val store: RealmStore,
    private val type: Class<T>,
    private val filter: String,
    private val args: Array<out Any?>,
    /** A Realm's own queries (not a write's) give frozen results, as the library does: copies that later writes don't change. */
    private val frozen: Boolean = false
) {
    fun find(): RealmResults<T> = synchronized(store) {
        RealmResults(matched().map { type.cast(if (frozen) (it as RealmObject).copyFromRealm() else it) })
    }

    fun first() = RealmSingleQuery(this)

    /** Counts the stored objects that match, without copying them. */
    fun count() = RealmScalarQuery { matched().size.toLong() }

    private fun matched(): List<Any> = synchronized(store) { store.all(type).filter { matches(it) } }

    private fun matches(obj: Any): Boolean {
        if (filter.trim().equals("TRUEPREDICATE", true)) return true
        // The query text is parsed only here, once for each stored object, so a malformed term on
        // a class with no stored objects is never reported, unlike realm-kotlin, which rejects it
        // with IllegalArgumentException when the query is built.
        return filter.split(Regex("\\s+AND\\s+", RegexOption.IGNORE_CASE)).all { term ->
            val m = Regex("^\\s*(\\w+)\\s*(==|=|!=|<=|>=|<|>|IN|BEGINSWITH)\\s*\\$(\\d+)\\s*$", RegexOption.IGNORE_CASE).find(term)
                ?: throw IllegalArgumentException("Unsupported query: $term")
            val (field, op, index) = m.destructured
            test(fieldValue(obj, field), op.uppercase(), args[index.toInt()])
        }
    }

    private fun fieldValue(obj: Any, name: String): Any? {
        val f = obj.javaClass.declaredFields.firstOrNull { it.name == name }
            ?: obj.javaClass.declaredFields.firstOrNull { f ->
                obj.javaClass.kotlin.members.any { it.name == f.name && it.annotations.any { a -> a is PersistedName && a.name == name } }
            }
            ?: throw IllegalArgumentException("No field $name in ${obj.javaClass.name}")
        f.isAccessible = true
        return f.get(obj)
    }

    @Suppress("UNCHECKED_CAST")
    private fun test(value: Any?, op: String, arg: Any?): Boolean = when (op) {
        "=", "==" -> value == arg
        "!=" -> value != arg
        "IN" -> (arg as Iterable<*>).contains(value)
        "BEGINSWITH" -> value is String && arg is String && value.startsWith(arg)
        else -> {
            if (value == null || arg == null) false
            else {
                val c = (value as Comparable<Any>).compareTo(arg)
                when (op) { "<" -> c < 0; "<=" -> c <= 0; ">" -> c > 0; else -> c >= 0 }
            }
        }
    }
}
