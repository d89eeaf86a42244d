/*
 * Shows a language picker that cannot be cancelled and returns a deferred that completes after it
 * closes. Save writes each language's isOn flag and recomputes category and speaker lecture counts
 * in one Realm transaction, then posts EventUpdatedLanguages. Dismissal closes the realm,
 * completes the deferred with the names of the enabled languages, and posts SyncFirstTime.
 */
package com.bravaren.islamicvideolectures.utils

import android.content.Context
import android.widget.Toast

import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.callbacks.onDismiss
import com.afollestad.materialdialogs.list.listItemsMultiChoice
import com.bravaren.islamicvideolectures.db.CategoryStorage
import com.bravaren.islamicvideolectures.db.LanguageStorage
import com.bravaren.islamicvideolectures.db.SpeakerStorage
import com.bravaren.islamicvideolectures.events.EventUpdatedLanguages
import com.bravaren.islamicvideolectures.events.SyncFirstTime

import io.realm.Realm

import kotlinx.coroutines.CompletableDeferred

fun askLanguages(context: Context): CompletableDeferred<String> {

    // This realm stays open until the dialog is dismissed after Save.
    val realm = Realm.getDefaultInstance()

    val languages = LanguageStorage.getAll(realm)
    val langsOn = LanguageStorage.getAllOn(realm)
    val selectedIndexes = arrayListOf<Int>()
    langsOn.forEach {
        // Maps each enabled language to its position in the full list, which is the form
        // initialSelection expects.
        selectedIndexes.add(languages.indexOf(it))
    }

    val deferred = CompletableDeferred<String>()

    val dialog = MaterialDialog(context)
    dialog.title(text = "Select languages you know")
    val items = languages.map { it.name.toString() }
    dialog.listItemsMultiChoice(
        items = items,
        initialSelection = selectedIndexes.toIntArray(),
        allowEmptySelection = false,
        selection = { _, options, text ->
            if (options.isEmpty()) {
                Toast.makeText(context, "Select at least one language", Toast.LENGTH_SHORT).show()
            } else {
                realm.beginTransaction()
                languages.forEach {
                    // text holds the labels that were checked, so a language is on only if its
                    // name is among them.
                    if (text.contains(it.name))
                        it.isOn = true
                    else
                        it.isOn = false
                }
                val dashboardSpeakerId = SpeakerStorage.getDashboardSpeakerId(realm)
                // Counts are recomputed inside the same transaction so they reflect the new isOn
                // flags.
                CategoryStorage.updateCategoryLectureCount(realm, dashboardSpeakerId)
                SpeakerStorage.updateSpeakerLectureCount(realm)
                realm.commitTransaction()

                MainThreadBus.instance.post(EventUpdatedLanguages())
            }
        }
    )
    // Not cancelable, so Save is the only way out. The dialog calls Save's listeners before the
    // selection above, so the realm is closed, and the languages read, once it is dismissed.
    dialog.cancelable(false)
    dialog.positiveButton(text = "Save")
    dialog.onDismiss {

        // The default separator gives, for example, "English, Urdu" when those two are on.
        val selectedLangs =
            languages.filter { it.isOn }.joinToString { it.name.toString() }


        realm.close()
        deferred.complete(selectedLangs)

        // Sync first time
        MainThreadBus.instance.post(SyncFirstTime())
    }
    dialog.show()
    return deferred
}
