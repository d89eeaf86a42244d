/*
 * Stores named settings as SettingRecord rows and reads them back, returning -1 or an empty string
 * when no record has the name.
 */
package com.bravaren.islamicvideolectures.db

import com.bravaren.islamicvideolectures.models.SettingRecord
import io.realm.Realm

object SettingStorage
{
    fun setSetting (name: String,  value: Int, realm: Realm)
    {
        val newSetting = SettingRecord(name, value)

        // copyToRealmOrUpdate replaces an existing record with the same primary key instead of
        // adding a duplicate.
        realm.executeTransaction { realm.copyToRealmOrUpdate(newSetting) }
    }

    fun getIntSetting(name: String, realm: Realm ): Int
    {
        val settings =  realm.where(SettingRecord::class.java).equalTo("name", name).findFirst()
        return settings?.intValue ?: -1
    }

    fun getStringSetting(name: String, realm: Realm ): String
    {
        val settings =  realm.where(SettingRecord::class.java).equalTo("name", name).findFirst()
        return if (settings != null) settings.stringValue else ""
    }
}
