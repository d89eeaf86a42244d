// Stand-in for Realm Java's io.realm.RealmModel (Realm's engine can't run on the JVM): marks a
// class whose objects the in-memory store of io.realm.Realm keeps.
package io.realm;

public interface RealmModel {
}
