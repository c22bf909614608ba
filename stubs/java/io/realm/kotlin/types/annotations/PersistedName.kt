// Stand-in for realm-kotlin's annotation of the same name (see io.realm.kotlin.types.RealmObject).
package io.realm.kotlin.types.annotations

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FIELD, AnnotationTarget.PROPERTY)
annotation class PersistedName(val name: String)
