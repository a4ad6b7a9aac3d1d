package com.draroza.tasks.database

import com.draroza.base.db.SqliteDatabase
import com.draroza.base.prefs.PrefsDatabase

internal class MainDbProvider private constructor() : PrefsDatabase() {
    override fun getDatabase(): SqliteDatabase {
        return MainDbHelper.getInstance()
    }

    companion object DbProviderTag {
        val instance = MainDbProvider()
    }
}
