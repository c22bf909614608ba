// Stand-in for realm-kotlin (io.realm.kotlin:library-base): Realm, its configuration, queries and
// writes, over objects kept in memory for the life of the process (one store per realm name).
// The real library needs its compiler plugin and a native library that do not run here.
package io.realm.kotlin

import io.realm.kotlin.query.RealmQuery
import io.realm.kotlin.types.RealmObject
import io.realm.kotlin.types.annotations.PrimaryKey
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.concurrent.ConcurrentHashMap
import kotlin.reflect.KClass

enum class UpdatePolicy { ERROR, ALL }

class RealmConfiguration private constructor(val name: String, val schema: Set<KClass<out RealmObject>>, val schemaVersion: Long) {
    class Builder(private val schema: Set<KClass<out RealmObject>>) {
        private var name = "default.realm"
        private var schemaVersion = 0L
        fun name(name: String) = apply { this.name = name }
        fun schemaVersion(version: Long) = apply { this.schemaVersion = version }
        /**
         * Does nothing in this stub, unlike realm-kotlin, where it deletes the realm file when the
         * schema changes; no migration is ever checked here.
         */
        fun deleteRealmIfMigrationNeeded() = this
        fun build() = RealmConfiguration(name, schema, schemaVersion)
    }

    companion object {
        fun create(schema: Set<KClass<out RealmObject>>) = Builder(schema).build()
    }
}

/** The stored objects of one realm: a list per class. */
internal class RealmStore {
    val objects = HashMap<Class<*>, MutableList<Any>>()
    /** Bumped after every write; change listeners (asFlow) watch it. */
    val version = kotlinx.coroutines.flow.MutableStateFlow(0L)

    fun all(type: Class<*>): MutableList<Any> = objects.getOrPut(type) { ArrayList() }

    fun add(obj: Any, policy: UpdatePolicy) {
        val list = all(obj.javaClass)
        if (list.any { it === obj }) return
        val key = obj.javaClass.declaredFields.firstOrNull { f ->
            f.isAnnotationPresent(PrimaryKey::class.java) ||
                obj.javaClass.kotlin.members.any { it.name == f.name && it.annotations.any { a -> a is PrimaryKey } }
        }
        if (key != null) {
            key.isAccessible = true
            val value = key.get(obj)
            val old = list.indexOfFirst { key.get(it) == value }
            if (old >= 0) {
                if (policy == UpdatePolicy.ERROR) throw IllegalArgumentException("Duplicate primary key $value")
                list[old] = obj
            } else list.add(obj)
        } else list.add(obj)
        addReferenced(obj)
    }

    /** Objects a stored object refers to are stored with it (also those put in its lists later in a write). */
    fun addReferenced(obj: Any) {
        for (f in obj.javaClass.declaredFields) {
            f.isAccessible = true
            when (val v = f.get(obj)) {
                is RealmObject -> add(v, UpdatePolicy.ALL)
                is Collection<*> -> v.filterIsInstance<RealmObject>().forEach { add(it, UpdatePolicy.ALL) }
            }
        }
    }

    fun remove(obj: Any) {
        objects[obj.javaClass]?.removeIf { it === obj }
    }
}

interface TypedRealm {
    fun <T : RealmObject> query(clazz: KClass<T>, query: String = "TRUEPREDICATE", vararg args: Any?): RealmQuery<T>
}

interface MutableRealm : TypedRealm {
    fun <T : RealmObject> copyToRealm(instance: T, updatePolicy: UpdatePolicy = UpdatePolicy.ERROR): T

    /** Deletes a stored object or every object of a query result. */
    fun delete(deleteable: Any)
}

class Realm private constructor(val configuration: RealmConfiguration) : TypedRealm {
    private val store: RealmStore = stores.getOrPut(configuration.name) { RealmStore() }
    private var closed = false

    override fun <T : RealmObject> query(clazz: KClass<T>, query: String, vararg args: Any?): RealmQuery<T> =
        RealmQuery(store, clazz.java, query, args, frozen = true)

    private val mutable = object : MutableRealm {
        override fun <T : RealmObject> query(clazz: KClass<T>, query: String, vararg args: Any?) =
            RealmQuery(store, clazz.java, query, args)

        // Stores and returns the very instance it is given, unlike realm-kotlin, which returns a
        // managed copy and leaves the argument unmanaged, so later changes to the argument here
        // alter the store outside any write.
        override fun <T : RealmObject> copyToRealm(instance: T, updatePolicy: UpdatePolicy): T {
            store.add(instance, updatePolicy)
            return instance
        }

        override fun delete(deleteable: Any) {
            if (deleteable is Collection<*>) deleteable.toList().forEach { if (it != null) store.remove(it) }
            else store.remove(deleteable)
        }
    }

    fun <R> writeBlocking(block: MutableRealm.() -> R): R {
        check(!closed) { "Realm ${configuration.name} is closed" }
        return synchronized(store) {
            mutable.block().also { store.objects.values.flatMap { it.toList() }.forEach(store::addReferenced) }
        }.also { store.version.value++ }
    }

    suspend fun <R> write(block: MutableRealm.() -> R): R = withContext(Dispatchers.IO) { writeBlocking(block) }

    fun isClosed() = closed

    /**
     * Only writes check this flag, so queries on a closed realm still run here, where realm-kotlin
     * throws IllegalStateException.
     */
    fun close() {
        closed = true
    }

    companion object {
        private val stores = ConcurrentHashMap<String, RealmStore>()

        fun open(configuration: RealmConfiguration) = Realm(configuration)

        fun deleteRealm(configuration: RealmConfiguration) {
            stores.remove(configuration.name)
        }
    }
}
