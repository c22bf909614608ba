// Stand-in for realm-kotlin (io.realm.kotlin:library-base), whose objects need the Realm compiler
// plugin and a native library that do not run here. Objects are kept in memory by the stand-in Realm.
package io.realm.kotlin.types

/** Marks a class whose objects a Realm stores. */
interface RealmObject
