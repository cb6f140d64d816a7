/*
 * Stand-in for Realm (realm-android-library needs Android's native library and Realm's bytecode
 * transformer, so it can't run on a JVM): an in-memory store with only the members the app calls.
 * What is stored stays for as long as the process runs.
 */
package io.realm

class Realm private constructor() {

    private val objects = ArrayList<RealmObject>()

    fun interface Transaction {
        fun execute(transactionRealm: Realm)
    }

    fun <E : RealmObject> where(clazz: Class<E>): RealmQuery<E> = RealmQuery(objects.filterIsInstance(clazz))

    /** Objects are changed in place, so a transaction has nothing to copy or to roll back. */
    fun beginTransaction() {}

    fun commitTransaction() {}

    /**
     * An exception from the transaction leaves its changes in place, unlike Realm, which cancels
     * the transaction and rethrows.
     */
    fun executeTransaction(transaction: Transaction) {
        beginTransaction()
        transaction.execute(this)
        commitTransaction()
    }

    fun <E : RealmObject> createObject(clazz: Class<E>): E {
        val realmObject = clazz.getDeclaredConstructor().newInstance()
        objects.add(realmObject)
        return realmObject
    }

    fun insert(realmObject: RealmObject) {
        if (objects.none { it === realmObject }) {
            objects.add(realmObject)
        }
    }

    fun insertOrUpdate(realmObject: RealmObject) = insert(realmObject)

    companion object {
        private val defaultInstance = Realm()

        @JvmStatic
        fun getDefaultInstance(): Realm = defaultInstance
    }
}
