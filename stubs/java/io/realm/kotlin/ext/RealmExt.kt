// Stand-in for realm-kotlin's extension functions (see io.realm.kotlin.Realm).
package io.realm.kotlin.ext

import io.realm.kotlin.TypedRealm
import io.realm.kotlin.query.RealmQuery
import io.realm.kotlin.types.RealmList
import io.realm.kotlin.types.RealmObject
import io.realm.kotlin.types.UnmanagedRealmList
import io.realm.kotlin.types.annotations.Ignore
import java.lang.reflect.Modifier

inline fun <reified T : RealmObject> TypedRealm.query(query: String = "TRUEPREDICATE", vararg args: Any?): RealmQuery<T> =
    query(T::class, query, *args)

/**
 * An unmanaged copy, as the library makes: a new object with the stored fields copied, the objects and
 * lists it refers to copied too, and @Ignore fields left at their defaults. Later writes don't change it.
 */
fun <T : RealmObject> T.copyFromRealm(): T {
    val copy = javaClass.getDeclaredConstructor().newInstance()
    val ignored = javaClass.kotlin.members.filter { m -> m.annotations.any { it is Ignore } }.map { it.name }
    for (f in javaClass.declaredFields) {
        if (Modifier.isStatic(f.modifiers) || f.isAnnotationPresent(Ignore::class.java) || f.name in ignored) continue
        f.isAccessible = true
        f.set(copy, copied(f.get(this)))
    }
    return copy
}

private fun copied(value: Any?): Any? = when (value) {
    is RealmObject -> value.copyFromRealm()
    is RealmList<*> -> UnmanagedRealmList(value.map(::copied))
    else -> value
}
