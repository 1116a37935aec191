package androidx.room;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import sqlite.SqlStatement;

/**
 * Stand-in for the database class that the db.sqlite helpers are written against (no served
 * package holds it): wraps an android SQLiteDatabase.
 */
public class h_2 {

    private final SQLiteDatabase database;

    public h_2(SQLiteDatabase database) {
        this.database = database;
    }

    public SqlStatement compileStatement(String sql) {
        final SQLiteStatement statement = database.compileStatement(sql);
        return new SqlStatement() {
            @Override
            public long executeInsert() {
                return statement.executeInsert();
            }

            @Override
            public void bindNull(int index) {
                statement.bindNull(index);
            }

            @Override
            public void bindLong(int index, long value) {
                statement.bindLong(index, value);
            }

            @Override
            public void bindDouble(int index, double value) {
                statement.bindDouble(index, value);
            }

            @Override
            public void bindString(int index, String value) {
                statement.bindString(index, value);
            }

            @Override
            public void bindBlob(int index, byte[] value) {
                statement.bindBlob(index, value);
            }

            @Override
            public void close() {
                statement.close();
            }
        };
    }
}
