/*
 * Stand-in for Realm's queries, lists and results (see Realm.kt): they filter and sort the stored
 * objects by the value of the named field.
 */
package io.realm

abstract class RealmObject

class RealmQuery<E : RealmObject> internal constructor(private val objects: List<E>) {

    /**
     * An unknown field name throws only when some object is stored, unlike Realm, which always
     * checks it against the schema.
     */
    fun equalTo(fieldName: String, value: Any?): RealmQuery<E> =
            RealmQuery(objects.filter { fieldValue(it, fieldName) == value })

    fun findAll(): RealmResults<E> = RealmResults(objects)
}

class RealmResults<E : RealmObject> internal constructor(private val results: List<E>) : AbstractList<E>() {
    override val size: Int
        get() = results.size

    override fun get(index: Int): E = results[index]
}

class RealmList<E : RealmObject> : ArrayList<E>() {
    /** Ascending by the named field. */
    fun sort(fieldName: String): RealmResults<E> =
            RealmResults(sortedWith(compareBy { fieldValue(it, fieldName) as Comparable<*>? }))
}

private fun fieldValue(realmObject: RealmObject, fieldName: String): Any? {
    var type: Class<*>? = realmObject.javaClass
    while (type != null) {
        val field = type.declaredFields.firstOrNull { it.name == fieldName }
        if (field != null) {
            field.isAccessible = true
            return field.get(realmObject)
        }
        type = type.superclass
    }
    throw IllegalArgumentException("Invalid field name: '$fieldName'")
}
