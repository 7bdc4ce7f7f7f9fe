// Stand-in for SQLCipher's net.sqlcipher.database.SQLiteDatabaseHook (native library, AAR only).
package net.sqlcipher.database;

public interface SQLiteDatabaseHook {

    void preKey(SQLiteDatabase database);

    void postKey(SQLiteDatabase database);
}
