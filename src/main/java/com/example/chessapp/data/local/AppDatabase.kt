/*
 * Stores sync changes in one SQLite table and reads them back as Change objects. Reads return
 * either all changes of one type for a game, in arrival order, or the newest relayable ones for
 * the beacon. A single instance per process comes from get, built on the application context.
 */
package com.example.chessapp.data.local

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.example.chessapp.sync.Change
import com.example.chessapp.sync.ChangeType

/** Log of own and received changes; n is the order of arrival. */
class AppDatabase private constructor(c: Context) : SQLiteOpenHelper(c, "chess.db", null, 1) {
    /**
     * Columns have no declared types; the UNIQUE id lets INSERT OR IGNORE drop a change that is
     * already stored, so repeated beacons add no rows.
     */
    override fun onCreate(db: SQLiteDatabase) = db.execSQL(
        "CREATE TABLE changes(n INTEGER PRIMARY KEY AUTOINCREMENT, id UNIQUE, device, user, type, payload, ts, target, game, is_own)")

    override fun onUpgrade(db: SQLiteDatabase, old: Int, new: Int) {}

    fun insertChange(change: Change, isOwn: Boolean) = with(change) {
        writableDatabase.execSQL("INSERT OR IGNORE INTO changes VALUES(NULL,?,?,?,?,?,?,?,?,?)",
            arrayOf(id, deviceId, userId, type.name, payload, timestamp, targetUserId, gameId, isOwn))
    }

    fun changesForGame(gameId: String, type: ChangeType) = read("game=? AND type=? ORDER BY n", gameId, type.name)

    /** Newest relayable changes (mesh beacon). */
    fun latestRelayable(limit: Int): List<Change> {
        val t = ChangeType.entries.filter { it.relayable }.map { it.name }
        // One placeholder per relayable type name plus one for the limit, e.g. two relayable types
        // give "type IN (?, ?) ORDER BY n DESC LIMIT ?".
        return read("type IN (${t.joinToString { "?" }}) ORDER BY n DESC LIMIT ?", *t.toTypedArray(), "$limit")
    }

    /**
     * Cursor columns 1..8 follow the CREATE TABLE order after n; is_own is not read back into
     * Change.
     */
    private fun read(where: String, vararg args: String) = readableDatabase.rawQuery("SELECT * FROM changes WHERE $where", args).use { c ->
        List(c.count) {
            c.moveToNext()
            Change(c.getString(1), c.getString(2), c.getString(3), ChangeType.valueOf(c.getString(4)),
                c.getString(5), c.getLong(6), c.getString(7), c.getString(8))
        }
    }

    companion object {
        private var db: AppDatabase? = null
        /**
         * Synchronized so that concurrent first calls still create only one helper.
         */
        @Synchronized fun get(context: Context) = db ?: AppDatabase(context.applicationContext).also { db = it }
    }
}
