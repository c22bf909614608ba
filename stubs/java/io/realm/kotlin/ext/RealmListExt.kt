// Stand-in for realm-kotlin's list helpers (see io.realm.kotlin.types.RealmObject).
package io.realm.kotlin.ext

import io.realm.kotlin.types.RealmList
import io.realm.kotlin.types.UnmanagedRealmList

fun <T> realmListOf(vararg elements: T): RealmList<T> = UnmanagedRealmList(elements.asList())
