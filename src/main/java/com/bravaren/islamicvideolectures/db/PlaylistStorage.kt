/*
 * Manages playlists in Realm, each holding a list of bayan id strings wrapped in RealmString.
 * Playlist id 1 is reserved for Watch Later: createWatchLater creates it, addBayanToWatchlater and
 * getWatchLater address it by that id, and getAll leaves it out. Adding skips ids already in the
 * list, comparing them without regard to case.
 */
package com.bravaren.islamicvideolectures.db

import android.util.Log
import com.annimon.stream.Stream
import com.bravaren.islamicvideolectures.models.Playlist
import com.bravaren.islamicvideolectures.models.RealmString
import io.realm.Realm
import io.realm.RealmResults

object PlaylistStorage {

    fun getById(playlistId: Int, realm: Realm): Playlist? {
        return realm.where(Playlist::class.java).equalTo("id", playlistId).findFirst()
    }
    fun createWatchLater(realm: Realm)
    {
        val watchLater = Playlist()
        watchLater.name = "Watch Later"
        watchLater.id = 1

        // Existence is checked by name while the row is written with id 1, so copyToRealmOrUpdate
        // overwrites any playlist already holding that id.
        if(realm.where(Playlist::class.java).equalTo("name", watchLater.name).count() < 1)
            realm.executeTransaction{ realm.copyToRealmOrUpdate(watchLater)}
    }

    fun addBayanToWatchlater(bayanId: String, realm: Realm) {
        addBayanToPlaylist(bayanId, 1, realm)
    }

    fun addBayanToPlaylist(bayanDmId: String, playListId: Int, realm: Realm) {
        val playlist = realm.where(Playlist::class.java).equalTo("id", playListId).findFirst()

        // ofNullable yields an empty stream when the playlist or its list is null, so in that case
        // the id counts as not yet added.
        val alreadyAdded = Stream.ofNullable(playlist?.bayanDmIds)
                .filter { t -> (t.value.equals(bayanDmId, true)) }
                .findFirst()

        if (!alreadyAdded.isPresent) {
            realm.executeTransaction {
                // When no playlist has that id, the safe calls make this transaction a no-op.
                playlist?.bayanDmIds?.add(RealmString(bayanDmId))
            }
        }
    }

    // All playlists except Watch Later (id 1)
    fun getAll(realm: Realm): RealmResults<Playlist> {
        return realm.where(Playlist::class.java).notEqualTo("id", 1).sort("name").findAll()
    }

    fun getWatchLater(realm: Realm): Playlist? {
        return realm.where(Playlist::class.java).equalTo("id", 1).findFirst()
    }

    fun removeBayanFromPlaylist(playListId: Int, bayanDmId: String, realm: Realm) {

        val playlist = getById(playListId, realm)
        realm.executeTransaction {

            val bayan = Stream.ofNullable(playlist?.bayanDmIds).filter { t ->  ((t.value).equals(bayanDmId, true)) }.findFirst()
            if (bayan.isPresent && playlist != null)
            { playlist.bayanDmIds?.removeAt(playlist.bayanDmIds.indexOf(bayan.get())) }
            Log.i("De", "Deleted")
        }
    }


    fun removePlaylist(id: Int, realm: Realm)
    {
        // Runs in its own transaction; an unknown id deletes nothing.
        realm.executeTransaction{ it.where(Playlist::class.java).equalTo("id", id).findAll().deleteAllFromRealm()}
    }

}
