/*
 * Stores one digit ratio measurement in Realm: its value, error, creation time, three lists of
 * values, and the hand it was taken from, which is kept as a string behind an enum property.
 */
package es.jalbelor.digitratio.models

import io.realm.RealmList
import io.realm.RealmObject
import java.util.Date

open class DigitRatio : RealmObject() {
    var value: Double = 0.00
    var error: Double = 0.00
    var creationDate: Date = Date()

    var rawValues: RealmList<DigitRatioValue> = RealmList()
    var indicesValues: RealmList<DigitRatioValue> = RealmList()
    var ringsValues: RealmList<DigitRatioValue> = RealmList()

    // Realm cannot persist enums, so the hand type is stored by its name
    private var privateHandType: String = HandType.LEFT.type
    var handType: HandType
        get() = HandType.valueOf(privateHandType)
        set(newValue) { privateHandType = newValue.type }

    /**
     * The getter looks constants up by name while the setter stores type, so each type string must
     * equal its constant's name.
     */
    enum class HandType(val type: String) {
        LEFT("LEFT"),
        RIGHT("RIGHT")
    }
}
