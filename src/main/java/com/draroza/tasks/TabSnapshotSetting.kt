/*
 * Holds one string preference whose reads and writes go to MainDbProvider.instance instead of the
 * default store. When the single shared instance is created and nothing is stored yet, it copies
 * the value of TaskPrefs.tabSnapshot.
 */
package com.draroza.tasks

import com.draroza.base.prefs.PrefsDatabase
import com.draroza.base.prefs.StringPref
import com.draroza.tasks.database.MainDbProvider

class TabSnapshotSetting private constructor() {

    class TabSnapshotPreference(private val key: String, private val default: String) : StringPref(key, default) {
        /**
         * Every read and write of this preference uses the store returned here.
         */
        override fun getStore(): PrefsDatabase {
            return MainDbProvider.instance
        }
    }

    @JvmField
    val tabSnapshot = TabSnapshotPreference("tabSnapShot", "")

    init {
        // Seed from the general settings when nothing is stored here yet.
        if (!tabSnapshot.hasValue()) {
            tabSnapshot.setString(TaskPrefs.tabSnapshot.string)
        }
    }

    companion object {
        @JvmStatic
        val instance = TabSnapshotSetting()
    }
}
