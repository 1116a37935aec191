/*
 * Holds the SQL text and typed arguments of one query and replays them onto another program,
 * pooling instances by argument capacity. acquire reuses a pooled instance or makes a new one,
 * callers bind values by 1-based index, bindTo copies them, and release returns the instance to a
 * shared pool, with the pool locked for each change.
 */
package db.sqlite;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import sqlite.SqlProgram;
import sqlite.SqlQuery;

public class SqliteQuery implements SqlQuery, SqlProgram {

    /**
     * Keyed by capacity, so at most one idle instance per capacity is kept; releasing an instance
     * whose capacity is already pooled replaces that entry.
     */
    static final TreeMap<Integer, SqliteQuery> queryPool = new TreeMap<>();

    private volatile String query;

    final int capacity;
    int argCount;
    final long[] longArgs;
    final double[] doubleArgs;
    final String[] stringArgs;
    final byte[][] blobArgs;

    private static final int LONG_TYPE = 2;
    private static final int DOUBLE_TYPE = 3;
    private static final int STRING_TYPE = 4;
    private static final int BLOB_TYPE = 5;
    /**
     * Type tags stored in bindingTypes; 0, the array default, means the index was never bound, and
     * bindTo skips it.
     */
    private static final int NULL_TYPE = 1;

    private final int[] bindingTypes;

    private SqliteQuery(int capacity) {
        this.capacity = capacity;
        // One extra slot because SQL argument indices start at 1, so slot 0 stays unused; capacity
        // 3 gives arrays of length 4.
        int size = capacity + 1;
        this.bindingTypes = new int[size];
        this.longArgs = new long[size];
        this.doubleArgs = new double[size];
        this.stringArgs = new String[size];
        this.blobArgs = new byte[size][];
    }

    public static SqliteQuery acquire(String query, int argCount) {
        synchronized(SqliteQuery.queryPool) {
            // Takes the smallest pooled instance whose capacity is at least argCount: with
            // capacities 2 and 8 pooled, a request for 3 gets the 8, which leaves the pool.
            Map.Entry<Integer, SqliteQuery> ceilingEntry = SqliteQuery.queryPool.ceilingEntry(argCount);
            if(ceilingEntry != null) {
                SqliteQuery.queryPool.remove(ceilingEntry.getKey());
                SqliteQuery sqliteQuery = ceilingEntry.getValue();
                sqliteQuery.init(query, argCount);
                return sqliteQuery;
            }
        }
        SqliteQuery sqliteQuery = new SqliteQuery(argCount);
        sqliteQuery.init(query, argCount);
        return sqliteQuery;
    }

    private static void trimPool() {
        if(SqliteQuery.queryPool.size() > 15) {
            // Above 15 idle instances, drops the largest capacities until 10 remain; with 17
            // pooled, the 7 biggest go.
            int size = SqliteQuery.queryPool.size() - 10;
            Iterator<Integer> it = SqliteQuery.queryPool.descendingKeySet().iterator();
            while(true) {
                if(size > 0) {
                    it.next();
                    it.remove();
                    size--;
                } else {
                    return;
                }
            }
        }
    }

    /**
     * Does nothing; an instance goes back to the pool only through release.
     */
    @Override
    public void close() {
    }

    @Override
    public void bindString(int index, String value) {
        this.bindingTypes[index] = STRING_TYPE;
        this.stringArgs[index] = value;
    }

    @Override
    public void bindNull(int index) {
        this.bindingTypes[index] = NULL_TYPE;
    }

    @Override
    public void bindDouble(int index, double value) {
        this.bindingTypes[index] = DOUBLE_TYPE;
        this.doubleArgs[index] = value;
    }

    @Override
    public String getSql() {
        return this.query;
    }

    @Override
    public void bindTo(SqlProgram program) {
        // Only indices 1 through argCount are replayed, so slots above argCount left from a larger
        // earlier query are ignored.
        for(int index = 1; index <= this.argCount; ++index) {
            int type = this.bindingTypes[index];
            if(type == NULL_TYPE) {
                program.bindNull(index);
            }
            else if(type == LONG_TYPE) {
                program.bindLong(index, this.longArgs[index]);
            }
            else if(type == DOUBLE_TYPE) {
                program.bindDouble(index, this.doubleArgs[index]);
            }
            else if(type == STRING_TYPE) {
                program.bindString(index, this.stringArgs[index]);
            }
            else if(type == BLOB_TYPE) {
                program.bindBlob(index, this.blobArgs[index]);
            }
        }
    }

    @Override
    public void bindLong(int index, long value) {
        this.bindingTypes[index] = LONG_TYPE;
        this.longArgs[index] = value;
    }

    @Override
    public void bindBlob(int index, byte[] value) {
        this.bindingTypes[index] = BLOB_TYPE;
        this.blobArgs[index] = value;
    }

    /**
     * Resets only the SQL and the count; values bound in an earlier use stay in the arrays until
     * rebound.
     */
    void init(String query, int argCount) {
        this.query = query;
        this.argCount = argCount;
    }

    public void release() {
        synchronized(SqliteQuery.queryPool) {
            SqliteQuery.queryPool.put(this.capacity, this);
            SqliteQuery.trimPool();
        }
    }
}
