/*
 * Inserts one entity through a shared prepared statement: acquire it, let the subclass bind the
 * entity's values, execute, and release it even if binding or insertion throws.
 */
package db.sqlite;

import androidx.room.h_2;

import sqlite.SqlStatement;

public abstract class EntityInsertAdapter<T> extends SharedSqliteStatement {

    public EntityInsertAdapter(h_2 database) {
        super(database);
    }

    protected abstract void bind(SqlStatement statement, T entity);

    public final void insert(T entity) {
        final SqlStatement statement = acquire();
        try {
            bind(statement, entity);
            statement.executeInsert();
        } finally {
            release(statement);
        }
    }
}
