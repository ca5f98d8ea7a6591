/*
 * Declares the app's SQLite schema through Anko's ManagedSQLiteOpenHelper: a database named
 * "MyDatabase" at version 1 with four photo tables keyed by photoId and photoUrl. On an upgrade
 * every table is dropped and the schema is rebuilt, so stored rows do not survive a version
 * change. getInstance hands out one shared helper.
 */
package app.refresh

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import org.jetbrains.anko.db.INTEGER
import org.jetbrains.anko.db.ManagedSQLiteOpenHelper
import org.jetbrains.anko.db.PRIMARY_KEY
import org.jetbrains.anko.db.TEXT
import org.jetbrains.anko.db.UNIQUE
import org.jetbrains.anko.db.createTable
import org.jetbrains.anko.db.dropTable

class AppDatabase(ctx: Context) : ManagedSQLiteOpenHelper(ctx, "MyDatabase", null, 1) {

    override fun onCreate(db: SQLiteDatabase) {
       // Passing true creates the table only if it does not exist yet.
       db.createTable("GiveUpPhoto", true, //不喜欢的的图片
           "photoId" to INTEGER + PRIMARY_KEY + UNIQUE,
           "time" to INTEGER,
           "photoUrl" to TEXT)

        db.createTable("CollectionPhoto", true, //收藏的图片
            "photoId" to INTEGER + PRIMARY_KEY,
            "top" to INTEGER,
            "time" to INTEGER,
            "photoUrl" to TEXT)

        // With no primary key, this table and PhotoContainer accept duplicate photoId rows.
        db.createTable("PhotoList", true, //备用图片列表
            "photoId" to INTEGER,
            "photoUrl" to TEXT)

        db.createTable("PhotoContainer", true, //图片容器
            "photoId" to INTEGER,
            "photoUrl" to TEXT)
    }

    /**
     * Each drop passes true, so a table that does not exist is skipped without error. The tables
     * are then created again in the new schema.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        db.dropTable("GiveUpPhoto", true)
        db.dropTable("CollectionPhoto", true)
        db.dropTable("PhotoList", true)
        db.dropTable("PhotoContainer", true)
        onCreate(db)
    }

    companion object {

        private var instance: AppDatabase? = null

        /**
         * Synchronized so that concurrent first calls build only one helper; the application
         * context keeps the singleton from holding an activity.
         */
        @Synchronized
        fun getInstance(ctx: Context): AppDatabase {
            if (instance == null) {
                instance = AppDatabase(ctx.getApplicationContext())
            }
            return instance!!
        }
    }
}
