// Stand-in for Realm Java's io.realm.RealmResults: the live result of a RealmQuery over the
// in-memory store of io.realm.Realm. It reads as a list and shows the store as it is now; a loop
// walks the rows that the result held when the loop began.
package io.realm;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.AbstractList;

public class RealmResults<E> extends AbstractList<E> {
    private final RealmQuery<E> query;
    private List<E> rows;
    private long rowsVersion = -1;

    RealmResults(RealmQuery<E> query) {
        this.query = query;
    }

    synchronized List<E> rows() {
        long now = Realm.version();
        if (rows == null || rowsVersion != now) {
            rows = query.evaluate();
            rowsVersion = now;
        }
        return rows;
    }

    @Override
    public E get(int location) {
        return rows().get(location);
    }

    @Override
    public int size() {
        return rows().size();
    }

    @Override
    public Iterator<E> iterator() {
        return new ArrayList<>(rows()).iterator();
    }

    public RealmQuery<E> where() {
        return new RealmQuery<>(query.realm, query.clazz, this);
    }

    public boolean deleteAllFromRealm() {
        List<E> doomed = new ArrayList<>(rows());
        query.realm.delete(doomed);
        return !doomed.isEmpty();
    }
}
