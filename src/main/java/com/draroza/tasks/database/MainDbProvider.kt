/*
 * Provides a single prefs-backed database provider that hands out the shared MainDatabase instance
 * as its helper, and re-exposes the base PrefsDatabase table definition to Java callers.
 */
package com.draroza.tasks.database

import com.draroza.base.db.SqliteDatabase
import com.draroza.base.db.schema.TableDef
import com.draroza.base.prefs.PrefsDatabase

internal class MainDbProvider private constructor() : PrefsDatabase() {
    override fun getHelper(): SqliteDatabase {
        return MainDatabase.getInstance()
    }

    companion object DbProviderTag {
        val instance = MainDbProvider()

        @JvmField
        val extraTable: TableDef = PrefsDatabase.table
    }
}
