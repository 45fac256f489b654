// Stand-in for Realm's annotation (see stubs/io/realm/Realm.kt): marks the field that keys the stored rows.
package io.realm.annotations

@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class PrimaryKey
