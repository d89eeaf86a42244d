/*
 * Helpers around Realm instances: run a write transaction and close the instance afterward,
 * compute the next integer id for a model class, and open the default Realm again when the given
 * one is null or closed.
 */
package com.bravaren.islamicvideolectures.utils;

import android.util.Log;

import io.realm.Realm;

public class RealmUtils {
    /**
     * The passed realm is also closed in finally, so callers must not use it afterward; any
     * failure inside the transaction is logged and swallowed rather than rethrown.
     */
    public static void executeTransaction(Realm realm, Realm.Transaction runnable) {
        if (realm == null) {
            realm = Realm.getDefaultInstance();
        }
        try {
            realm.executeTransaction(runnable);
        } catch (Throwable e) {
            Log.e("executeTransaction", e.getMessage());
        } finally {
            close(realm);
        }
    }

    public static void executeTransaction(Realm.Transaction runnable) {
        Realm realm = null;
        try {
            realm = Realm.getDefaultInstance();
            realm.executeTransaction(runnable);
        } catch (Throwable e) {
            Log.e("executeTransaction", e.getMessage());
        } finally {
            close(realm);
        }
    }

    private static void close(Realm realm) {
        if (realm != null) {
            realm.close();
        }
    }

    public static int getNextId(Class clazz, Realm realm) {
        try {
            // max returns null when no objects exist, so intValue throws and the catch returns 1;
            // if the highest stored id is 7, the result is 8.
            int id = realm.where(clazz).max("id").intValue() + 1;
            // Falls back to 1 for any non-positive result, such as a max of -5 or a max of
            // Integer.MAX_VALUE whose sum wraps negative.
            return (id > 0) ? id : 1;
        } catch (Exception ex) {
            Log.w("Realm Utils Ex", "Exception in generating id for " + clazz.toString());
            return 1;
        }
    }

    public static Realm getRealm(Realm realm) {
        // A newly opened default instance belongs to the caller, who must close it.
        if (realm == null || realm.isClosed()) {
            realm = Realm.getDefaultInstance();
        }
        return realm;
    }
}
