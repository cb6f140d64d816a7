/*
 * Persists a user profile with Realm, along with that user's list of DigitRatio measures, and
 * turns the profile and measures into export formats. The formats are a hand-built JSON string
 * written to app-private storage, key/value maps for one measure or for the profile, and a
 * semicolon-separated CSV. The companion keeps an in-memory current user alongside the stored
 * isCurrent flags. Gender is stored as its text and mapped back to the enum on each read. A stored
 * country name is turned into a two-letter code by matching it against the available locale
 * display names.
 */
package es.jalbelor.digitratio.models

import android.content.Context
import android.os.Build
import android.support.v7.app.AppCompatActivity
import android.util.Log
import io.realm.Realm
import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.Ignore
import java.io.Serializable
import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashMap
import java.util.Locale

open class User : RealmObject(), Serializable {

    enum class Gender(val text: String) {
        MALE("Male"), FEMALE("Female"), OTHER("Other")
    }
    var uuid: String = ""
    var name: String = ""
    var yearOfBirth: Int = 0
    /**
     * Holds Gender.text, e.g. "Female". The getter uppercases it to "FEMALE" to find the constant,
     * so a stored string that names no constant makes valueOf throw.
     */
    private var privateGender: String? = Gender.MALE.text
    var gender: Gender
        get() = Gender.valueOf(privateGender!!.toUpperCase())
        set(value) {
            privateGender = value.text
        }
    var isCurrent: Boolean = false
    var creationDate: Date = Date()
    var countryCode: String = ""
    var measures = RealmList<DigitRatio>()

    /**
     * Only getJSON reads this, sending it as user_id.
     */
    var serverID: Int = 0

    companion object {
        @Ignore
        internal var current: User? = null

        /**
         * Inside a write transaction: clears every stored current flag and leaves user as the only
         * current one, in memory too.
         */
        fun makeCurrent(realm: Realm, user: User) {
            // Flags are cleared before the user's own flag is set, so a user who was already
            // current still ends up marked current.
            realm.where(User::class.java).equalTo("isCurrent", true).findAll().forEach {
                it.isCurrent = false
            }
            user.isCurrent = true
            current = user
        }
    }

    /**
     * Saves measures[0], the first entry in list order rather than by date. A user "A" with 3
     * measures gives "dr-measure-A-3.json", so saving again at the same count replaces that file.
     */
    fun saveLastMeasureToJSONInDocuments(context: AppCompatActivity) {
        if (measures.isEmpty()) {
            print("Error: No measures availables")
            // With no measures, no file is written.
            return
        }
        val dr = measures[0]
        saveMeasureToJSON(
                dr,
                "dr-measure-$name-${measures.size}.json",
                context
        )
    }

    private fun getJSONFrom(measure: DigitRatio): String {
        // The brackets sit inside quotes, so both arrays come out as JSON strings. For example,
        // indices 1.0 and 2.0 become "[1.0, 2.0]" in quotes. The date is in seconds, from
        // milliseconds divided by 1000.
        val indicesString =
                "\"[${measure.indicesValues.joinToString(", ")}]\""
        val ringsString =
                "\"[${measure.ringsValues.joinToString(", ")}]\""

        return "{\"user_uuid\": \"$uuid\", \"user_code\": \"$name\", \"date\": " +
                (measure.creationDate.time / 1000).toString() + ", " +
                "\"hand\": \"${measure.handType.type}\", \"dr\": ${measure.value}, " +
                "\"2D\": $indicesString, \"4D\": $ringsString}"
    }

    /**
     * Map form of a measure. Unlike getJSONFrom it adds user_id, leaves out the quotes around the
     * array strings, and uses handType's toString lowercased instead of handType.type.
     */
    fun getJSON(measure: DigitRatio) : HashMap<String, Any> {
        val indicesString =
                "[${measure.indicesValues.joinToString(", ")}]"
        val ringsString =
                "[${measure.ringsValues.joinToString(", ")}]"
        val json = HashMap<String, Any>()
        json["user_id"] = serverID
        json["user_uuid"] = uuid
        json["user_code"] = name
        json["date"] = measure.creationDate.time / 1000
        json["hand"] = measure.handType.toString().toLowerCase()
        json["dr"] = measure.value
        json["2D"] = indicesString
        json["4D"] = ringsString
        return json
    }

    private fun saveMeasureToJSON(
            measure: DigitRatio, filename: String, context: AppCompatActivity
    ) {
        val jsonString = getJSONFrom(measure)
        Log.i("JSON", jsonString)
        try {
            // MODE_PRIVATE replaces any existing file of this name. Any exception is only printed,
            // so the caller gets no sign that the save failed.
            val outputStream = context.openFileOutput(
                    filename, Context.MODE_PRIVATE
            )
            outputStream.write(jsonString.toByteArray())
            outputStream.close()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun getProfileJSON() : HashMap<String, Any> {
        val json = HashMap<String, Any>()
        json["user_uuid"] = uuid
        json["system_version"] = "Android ${Build.VERSION.RELEASE}"
        json["device_model"] = "${Build.MANUFACTURER} ${Build.DEVICE}"
        json["model_name"] = Build.MODEL
        json["user_code"] = name
        json["date"] = creationDate.time / 1000
        // An enum named FEMALE becomes "Female".
        json["gender"] = gender.toString().toLowerCase().capitalize()
        // The key is year_of_date, but it holds yearOfBirth.
        json["year_of_date"] = yearOfBirth
        json["country_code"] = twoLettersCountryCode()
        return json
    }

    fun getCSVProfile(): String {
        val csv = StringBuilder(
                "user_code; creation_date; gender; year_of_birth; country_code; " +
                "device_family; device_model; model_name; system_version; " +
                "measure_date; measure_num; hand; dr_corrected; dr_mean; " +
                "raw_values; 2D; 4D; 2D:4D\n"
        )
        // Sorting by date ascending makes measure_num 1 the oldest measure.
        val measuresByCreationDate = measures.sort("creationDate")
        val profileCreationDateString = stringFrom(creationDate)
        val capitalizedGender = gender.toString().toLowerCase().capitalize()
        val deviceModel = "${Build.MANUFACTURER} ${Build.DEVICE}"
        val model = Build.MODEL
        val systemVersion = "Android ${Build.VERSION.RELEASE}"
        val countryCode = twoLettersCountryCode()
        for ((idx, measure) in measuresByCreationDate.withIndex()) {
            val measureCreationDate = stringFrom(measure.creationDate)
            val measureNumber = (idx + 1).toString()
            val drMeanSum = measure.rawValues.sumByDouble { it.value }
            // With no raw values this gives NaN (0.0 / 0). No row is written in that case, because
            // the loop below never runs.
            val drMean = drMeanSum / measure.rawValues.size
            val hand = measure.handType.toString().toLowerCase()
            // Each raw value gets one row. indicesValues and ringsValues are read at the same
            // position, so each must have at least as many entries as rawValues. With 3 raw
            // values, raw_values runs 1 to 3.
            measure.rawValues.forEachIndexed { rawIdx, rawValue ->
                val index = measure.indicesValues[rawIdx]
                val ring = measure.ringsValues[rawIdx]
                val dr = measure.value
                csv.append("$name; " +
                        "$profileCreationDateString; " +
                        "$capitalizedGender; " +
                        "$yearOfBirth; " +
                        "$countryCode; " +
                        "Android; " +
                        "$deviceModel; " +
                        "$model; " +
                        "$systemVersion; " +
                        "$measureCreationDate; " +
                        "$measureNumber; " +
                        "$hand; " +
                        "$dr; " +
                        "$drMean; " +
                        "${rawIdx + 1}; " +
                        "$index; " +
                        "$ring; " +
                        "$rawValue\n"
                )
            }
        }

        // After the measure rows, a marker line and a second header come before a single profile
        // row, which ends with the uuid.
        csv.append("user_profile\n")

        csv.append("user_code; creation_date; gender; year_of_birth; country_code; " +
                "device_family; device_model; model_name; system_version; unique_identifier\n")

        csv.append("$name; $profileCreationDateString; $capitalizedGender; $yearOfBirth; " +
                "$countryCode; Android; $deviceModel; $model; $systemVersion; $uuid\n")

        return csv.toString()
    }

    private fun twoLettersCountryCode(): String {
        val locales = Locale.getAvailableLocales()
        var countryCode = this.countryCode
        for (locale in locales) {
            // displayCountry is in the device's default language, so "Spain" maps to "ES" only on
            // an English-language device. If nothing matches, the stored text is returned
            // unchanged.
            if (locale.displayCountry == this.countryCode) {
                countryCode = locale.country
                break
            }
        }
        return countryCode
    }

    private fun stringFrom(date: Date): String {
        // Month abbreviations follow the device's default locale, so exported dates differ between
        // device languages.
        val simpleDateFormat = SimpleDateFormat("dd-MMM-yyyy HH:mm:ss", Locale.getDefault())
        return simpleDateFormat.format(date)
    }
}
