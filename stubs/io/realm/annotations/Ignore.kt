/* Stand-in for Realm's @Ignore (see io/realm/Realm.kt): marks a field that is not stored. */
package io.realm.annotations

annotation class Ignore
