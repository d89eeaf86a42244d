// Stand-in for Realm Java's io.realm.Case: whether string conditions ignore letter case.
package io.realm;

public enum Case {
    SENSITIVE, INSENSITIVE
}
