/*
 * Declares the getter and setter pairs that Realm proxy classes implement for a stored digit ratio
 * record. The fields are hand type, creation date, ratio value, error, and three lists of
 * individual values (raw, index and ring), each read and written through its own
 * realmGet$/realmSet$ pair.
 */
package io.realm;

import es.jalbelor.digitratio.models.DigitRatioValue;

import java.util.Date;

public interface DigitRatioRealmProxyInterface {
    public String realmGet$privateHandType();
    public void realmSet$privateHandType(String value);
    public Date realmGet$creationDate();
    public void realmSet$creationDate(Date value);
    public double realmGet$value();
    public void realmSet$value(double value);
    public double realmGet$error();
    public void realmSet$error(double value);
    public RealmList<DigitRatioValue> realmGet$rawValues();
    public void realmSet$rawValues(RealmList<DigitRatioValue> value);
    public RealmList<DigitRatioValue> realmGet$indicesValues();
    public void realmSet$indicesValues(RealmList<DigitRatioValue> value);
    public RealmList<DigitRatioValue> realmGet$ringsValues();
    public void realmSet$ringsValues(RealmList<DigitRatioValue> value);
}
