// Stand-in for Realm, whose native core can't load on the JVM. It keeps copies of the objects,
// keyed by their @PrimaryKey field, as JSON in one file under the app's files dir, so that they
// survive a new start.
package io.realm

import android.content.Context
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import io.realm.annotations.PrimaryKey
import java.io.File
import java.lang.reflect.Field

/**
 * Every instance is the default Realm: it works on the file that the last Realm.init named.
 */
class Realm private constructor() {
    private var transaction: JsonObject? = null

    companion object {
        private const val FILE_NAME = "default.realm"
        private var file: File? = null
        private val gson = Gson()

        @JvmStatic
        fun init(context: Context) {
            file = File(context.filesDir, FILE_NAME)
        }

        @JvmStatic
        fun getDefaultInstance(): Realm {
            checkNotNull(file) { "Call Realm.init(context) before getDefaultInstance()" }
            return Realm()
        }
    }

    fun <E : RealmObject> where(clazz: Class<E>): RealmQuery<E> = RealmQuery(this, clazz)

    /**
     * A second call during an open transaction rereads the file and drops the pending changes,
     * unlike Realm, which throws.
     */
    fun beginTransaction() {
        transaction = read()
    }

    fun commitTransaction() {
        file!!.writeText(transaction().toString())
        transaction = null
    }

    fun insertOrUpdate(obj: RealmObject) {
        table(transaction(), obj.javaClass).add(primaryKey(obj), gson.toJsonTree(obj))
    }

    internal fun delete(obj: RealmObject) {
        table(transaction(), obj.javaClass).remove(primaryKey(obj))
    }

    /**
     * Each row comes back as a detached copy, unlike Realm's live managed objects, so changing its
     * fields stores nothing until insertOrUpdate runs.
     */
    internal fun <E : RealmObject> rows(clazz: Class<E>): List<E> =
        table(transaction ?: read(), clazz).entrySet().map { (_, row) ->
            gson.fromJson(row, clazz).also { it.realm = this }
        }

    private fun transaction(): JsonObject =
        checkNotNull(transaction) { "Not in a transaction: call beginTransaction() first" }

    private fun read(): JsonObject {
        val f = file!!
        return if (f.exists()) JsonParser.parseString(f.readText()).asJsonObject else JsonObject()
    }

    private fun table(data: JsonObject, clazz: Class<*>): JsonObject =
        data.getAsJsonObject(clazz.name) ?: JsonObject().also { data.add(clazz.name, it) }

    private fun primaryKey(obj: RealmObject): String =
        field(obj.javaClass) { it.isAnnotationPresent(PrimaryKey::class.java) }.get(obj).toString()
}

/**
 * Base of stored classes. An object that a query gave back knows its Realm, so it can delete its row.
 */
abstract class RealmObject {
    @Transient
    internal var realm: Realm? = null

    fun deleteFromRealm() {
        checkNotNull(realm) { "This object is not stored in a Realm" }.delete(this)
    }
}

class RealmQuery<E : RealmObject> internal constructor(private val realm: Realm, private val clazz: Class<E>) {
    private val conditions = mutableListOf<Pair<String, String?>>()

    fun equalTo(fieldName: String, value: String?): RealmQuery<E> {
        conditions += fieldName to value
        return this
    }

    fun findAll(): RealmResults<E> = RealmResults(realm.rows(clazz).filter { matches(it) })

    fun findFirst(): E? = findAll().firstOrNull()

    private fun matches(obj: E): Boolean = conditions.all { (name, value) ->
        field(clazz) { it.name == name }.get(obj)?.toString() == value
    }
}

internal fun field(clazz: Class<*>, test: (Field) -> Boolean): Field =
    generateSequence<Class<*>>(clazz) { it.superclass }
        .mapNotNull { type -> type.declaredFields.firstOrNull(test) }
        .first()
        .apply { isAccessible = true }

/**
 * A fixed snapshot taken by findAll, unlike Realm's RealmResults, which updates itself after later
 * commits.
 */
class RealmResults<E> internal constructor(private val items: List<E>) : AbstractList<E>() {
    override val size: Int get() = items.size

    override fun get(index: Int): E = items[index]
}
