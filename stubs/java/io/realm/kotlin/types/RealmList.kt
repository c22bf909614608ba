// Stand-in for realm-kotlin's RealmList (see io.realm.kotlin.types.RealmObject).
package io.realm.kotlin.types

/** The list type of a stored object's to-many field. */
interface RealmList<E> : MutableList<E>

internal class UnmanagedRealmList<E>(items: Collection<E> = emptyList()) : ArrayList<E>(items), RealmList<E>
