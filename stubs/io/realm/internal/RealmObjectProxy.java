// Stand-in for Realm Java's io.realm.internal.RealmObjectProxy, the interface of the managed
// proxies that Realm's bytecode transformer generates. This store keeps plain model objects, so
// no class implements it and the models' instanceof checks are always false.
package io.realm.internal;

public interface RealmObjectProxy {
    void realm$injectObjectContext();
}
