// Stand-in for Anko's SQLite helpers (ManagedSQLiteOpenHelper, createTable/dropTable, insert,
// select/whereArgs/exec, delete). Where clauses use {name} placeholders that are turned into
// "?" and bound as SQL parameters; values are never pasted into the SQL text.
package org.jetbrains.anko.db

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/** Column type with optional modifiers; `INTEGER + PRIMARY_KEY` renders "INTEGER PRIMARY KEY". */
class SqlType(val sql: String) {
    operator fun plus(modifier: SqlType) = SqlType("$sql ${modifier.sql}")
    override fun toString() = sql
}

val INTEGER = SqlType("INTEGER")
val TEXT = SqlType("TEXT")
val PRIMARY_KEY = SqlType("PRIMARY KEY")
val UNIQUE = SqlType("UNIQUE")

/**
 * An SQLiteOpenHelper whose [use] hands the writable database to a block. Callers are counted;
 * the database is closed when the last one leaves.
 */
abstract class ManagedSQLiteOpenHelper(
    ctx: Context, name: String?, factory: SQLiteDatabase.CursorFactory?, version: Int
) : SQLiteOpenHelper(ctx, name, factory, version) {

    private val lock = Any()
    private var openers = 0
    private var db: SQLiteDatabase? = null

    private fun open(): SQLiteDatabase = synchronized(lock) {
        openers++
        db?.takeIf { it.isOpen } ?: writableDatabase.also { db = it }
    }

    private fun release() = synchronized(lock) {
        if (--openers == 0) {
            db = null
            close()
        }
    }

    fun <T> use(f: SQLiteDatabase.() -> T): T {
        val database = open()
        try {
            return database.f()
        } finally {
            release()
        }
    }
}

private fun quote(name: String) = "`" + name.replace("`", "``") + "`"

fun SQLiteDatabase.createTable(tableName: String, ifNotExists: Boolean = false, vararg columns: Pair<String, SqlType>) {
    val cols = columns.joinToString(", ") { "${quote(it.first)} ${it.second.sql}" }
    execSQL("CREATE TABLE ${if (ifNotExists) "IF NOT EXISTS " else ""}${quote(tableName)} ($cols)")
}

fun SQLiteDatabase.dropTable(tableName: String, ifExists: Boolean = false) {
    execSQL("DROP TABLE ${if (ifExists) "IF EXISTS " else ""}${quote(tableName)}")
}

private fun toContentValues(values: Array<out Pair<String, Any?>>): ContentValues {
    val cv = ContentValues()
    for ((key, value) in values) {
        when (value) {
            null -> cv.putNull(key)
            is Int -> cv.put(key, value)
            is Long -> cv.put(key, value)
            else -> cv.put(key, value.toString())
        }
    }
    return cv
}

/** Inserts one row; returns its row id, or -1 on error (as SQLiteDatabase.insert does). */
fun SQLiteDatabase.insert(tableName: String, vararg values: Pair<String, Any?>): Long =
    insert(tableName, null, toContentValues(values))

/** A where clause with {name} placeholders turned into "?" plus its bound arguments. */
private class BoundWhere(val sql: String, val args: Array<String>)

private val PLACEHOLDER = Regex("\\{([^{}]+)\\}")

private fun bindWhere(clause: String, args: Array<out Pair<String, Any>>): BoundWhere {
    val named = args.toMap()
    val bound = ArrayList<String>()
    // Anko pastes each value into the SQL text, quoting strings; here every value, numbers too, is
    // bound as a string parameter.
    val sql = PLACEHOLDER.replace(clause) { m ->
        val key = m.groupValues[1]
        // A missing value throws IllegalArgumentException here; Anko throws IllegalStateException
        // for the same case.
        if (!named.containsKey(key)) throw IllegalArgumentException("No value for placeholder {$key}")
        bound.add(named.getValue(key).toString())
        "?"
    }
    return BoundWhere(sql, bound.toTypedArray())
}

/** Query builder returned by [select]. */
class SelectQueryBuilder(private val db: SQLiteDatabase, private val tableName: String) {
    private var selection: String? = null
    private var selectionArgs: Array<String>? = null

    fun whereArgs(select: String, vararg args: Pair<String, Any>): SelectQueryBuilder {
        val bound = bindWhere(select, args)
        selection = bound.sql
        selectionArgs = bound.args
        return this
    }

    /** Runs the query, hands the cursor to [f] and closes it afterwards. */
    fun <T> exec(f: Cursor.() -> T): T {
        val cursor = db.query(tableName, null, selection, selectionArgs, null, null, null)
        try {
            return cursor.f()
        } finally {
            cursor.close()
        }
    }
}

fun SQLiteDatabase.select(tableName: String): SelectQueryBuilder = SelectQueryBuilder(this, tableName)

/** Deletes the rows matching [whereClause] (all rows when it is empty); returns how many went. */
fun SQLiteDatabase.delete(tableName: String, whereClause: String = "", vararg args: Pair<String, Any>): Int {
    if (whereClause.isEmpty()) return delete(tableName, null, null)
    val bound = bindWhere(whereClause, args)
    return delete(tableName, bound.sql, bound.args)
}
