/*
 * Realm-stored playlist that keeps lecture dmId strings and turns them into a live query over
 * Bayan rows.
 */
package com.bravaren.islamicvideolectures.models

import com.bravaren.islamicvideolectures.db.PlaylistStorage

import io.realm.Realm
import io.realm.RealmList
import io.realm.RealmObject
import io.realm.RealmResults
import io.realm.Sort
import io.realm.annotations.PrimaryKey

open class Playlist : RealmObject() {

    @PrimaryKey
    var id: Int = 0
    var name: String? = null

    var bayanDmIds: RealmList<RealmString> = RealmList()

    fun bayansRealmResults(realm: Realm) : RealmResults<Bayan> {
        // Re-reads this playlist by id in the given realm, and the !! throws if no row has that
        // id; matching Bayans come back sorted by views, highest first.
        val playlist = PlaylistStorage.getById(id, realm)!!
        val dmIdsArr = playlist.bayanDmIds.map { it.value }.toTypedArray()
        return realm.where(Bayan::class.java).`in`("dmId", dmIdsArr).sort("views", Sort.DESCENDING).findAll()
    }

}
