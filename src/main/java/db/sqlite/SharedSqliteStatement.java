package db.sqlite;

import androidx.room.h_2;

import java.util.concurrent.atomic.AtomicBoolean;

import sqlite.SqlStatement;

/**
 * Shares one compiled statement between callers: acquire hands it out while it is free, and a
 * freshly compiled one while it is in use.
 */
public abstract class SharedSqliteStatement {

    private final AtomicBoolean lock = new AtomicBoolean(false);
    private final h_2 database;
    private volatile SqlStatement statement;

    public SharedSqliteStatement(h_2 database) {
        this.database = database;
    }

    protected abstract String createQuery();

    public SqlStatement acquire() {
        if (!lock.compareAndSet(false, true)) {
            return database.compileStatement(createQuery());
        }
        if (statement == null) {
            statement = database.compileStatement(createQuery());
        }
        return statement;
    }

    public void release(SqlStatement released) {
        if (released == statement) {
            lock.set(false);
        }
    }
}
