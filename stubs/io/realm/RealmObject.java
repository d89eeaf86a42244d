// Stand-in for Realm Java's io.realm.RealmObject: a base class for stored models.
package io.realm;

public abstract class RealmObject implements RealmModel {
}
