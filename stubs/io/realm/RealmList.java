// Stand-in for Realm Java's io.realm.RealmList: the list type of a model's to-many field. Here
// it is a plain list that the store copies and restores with its owner.
package io.realm;

import java.util.ArrayList;

public class RealmList<E> extends ArrayList<E> {
    public RealmList() {
    }
}
