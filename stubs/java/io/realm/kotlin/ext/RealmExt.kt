// Stand-in for realm-kotlin's extension functions (see io.realm.kotlin.Realm).
package io.realm.kotlin.ext

import io.realm.kotlin.TypedRealm
import io.realm.kotlin.query.RealmQuery
import io.realm.kotlin.types.RealmObject

inline fun <reified T : RealmObject> TypedRealm.query(query: String = "TRUEPREDICATE", vararg args: Any?): RealmQuery<T> =
    query(T::class, query, *args)

/** Objects are held in memory, so the stored object is its own copy. */
fun <T : RealmObject> T.copyFromRealm(): T = this
