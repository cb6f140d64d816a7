/*
 * A Realm object holding one Double, which toString prints as that number alone.
 */
package es.jalbelor.digitratio.models

import io.realm.RealmObject

open class DigitRatioValue : RealmObject() {
    var value: Double = 0.00

    override fun toString(): String {
        return value.toString()
    }
}
