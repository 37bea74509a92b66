/*
 * Wraps one Android SQLite database file with its connection id and options. openWithWal or
 * openReadOnly must run first, since close, getConnection and getDatabase all use the database
 * field they set.
 */
package sqlite;

import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

class SqliteConnection {
    final String path;
    SQLiteDatabase database;
    final boolean walEnabled;
    final int connectionId;
    final int retryCount;
    boolean stopped;

    SqliteConnection(String path, int connectionId, boolean walEnabled, int retryCount) {
        this.path = path;
        this.walEnabled = walEnabled;
        this.connectionId = connectionId;
        this.retryCount = retryCount;
    }

    static void deleteDatabase(String path) {
        SQLiteDatabase.deleteDatabase(new File(path));
    }

    public void close() {
        database.close();
    }

    public SQLiteDatabase getConnection() {
        return database;
    }

    String logPrefix() {
        return "[" + threadInfo() + "] ";
    }

    String threadInfo() {
        Thread thread = Thread.currentThread();
        // With id 3 on a thread named "main" numbered 1 this gives "3,main(1)", which logPrefix
        // wraps as "[3,main(1)] ".
        return connectionId + "," + thread.getName() + "(" + thread.getId() + ")";
    }

    public SQLiteDatabase getDatabase() {
        return database;
    }

    public void openWithWal()
    {
        // Creates the file when it is missing and adds write-ahead logging only when walEnabled is
        // set.
        database = SQLiteDatabase.openDatabase(path, null,
                SQLiteDatabase.CREATE_IF_NECESSARY | (walEnabled ? SQLiteDatabase.ENABLE_WRITE_AHEAD_LOGGING : 0));
    }

    public void openReadOnly() {
        // Passes an error handler whose onCorruption does nothing, so a corruption report takes no
        // action here.
        database = SQLiteDatabase.openDatabase(path, null,
                SQLiteDatabase.OPEN_READONLY, new DatabaseErrorHandler() {
                    @Override
                    public void onCorruption(SQLiteDatabase dbObj) {
                    }
                });
    }
}
