package app.simplebox.quickadd

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * The app's local database: one items table that QuickAddProvider inserts into, keyed by item id
 * so that an insert with CONFLICT_IGNORE keeps the first item of an id.
 */
class QuickAddDatabase private constructor(context: Context) :
    SQLiteOpenHelper(context, "quickadd.db", null, 1) {

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE items (id TEXT PRIMARY KEY, payload TEXT NOT NULL, received_at INTEGER NOT NULL)"
        )
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit

    companion object {
        @Volatile private var shared: QuickAddDatabase? = null

        /** one instance per process, made on the application context */
        fun instance(context: Context): QuickAddDatabase = shared ?: synchronized(this) {
            shared ?: QuickAddDatabase(context.applicationContext).also { shared = it }
        }
    }
}
