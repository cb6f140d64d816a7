/*
 * Declares the Realm proxy getter and setter for one stored double value.
 */
package io.realm;

public interface DigitRatioValueRealmProxyInterface {
    public double realmGet$value();
    public void realmSet$value(double value);
}
