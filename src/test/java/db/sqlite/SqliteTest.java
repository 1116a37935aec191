/*
 * Robolectric tests of the shared insert statement and the pooled query objects, run against an
 * in-memory database with a surah table. Each test starts from an empty static query pool and a
 * fresh database. The adapter built in setUp turns "number:name" strings into rows. The insert
 * tests check that one compiled statement is reused and handed back even when binding throws. The
 * pool tests fix which pooled capacity acquire picks, how release trims the pool, and how bindTo
 * replays bound arguments.
 */
package db.sqlite;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.room.h_2;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sqlite.SqlProgram;
import sqlite.SqlStatement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class SqliteTest {

    private SQLiteDatabase db;
    private EntityInsertAdapter<String> surahs;

    @Before
    public void setUp() {
        // The pool is static, so without clearing it, queries released by an earlier test would
        // change what acquire returns.
        SqliteQuery.queryPool.clear();
        // A null path gives an in-memory database that close discards.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE surah (number INTEGER PRIMARY KEY, name TEXT NOT NULL)");
        // Inserts "number:name"; a name of "!" makes bind throw.
        surahs = new EntityInsertAdapter<String>(new h_2(db)) {
            @Override
            protected String createQuery() {
                return "INSERT INTO surah (number, name) VALUES (?, ?)";
            }

            @Override
            protected void bind(SqlStatement statement, String entity) {
                String[] parts = entity.split(":");
                statement.bindLong(1, Long.parseLong(parts[0]));
                // Throws after the number is bound, so a test can check that a failure partway
                // through binding leaves no row.
                if (parts[1].equals("!")) {
                    throw new IllegalArgumentException(entity);
                }
                statement.bindString(2, parts[1]);
            }
        };
    }

    @After
    public void tearDown() {
        db.close();
    }

    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        // Ordered by number so the expected lists compare in a fixed order.
        try (Cursor cursor = db.rawQuery("SELECT number, name FROM surah ORDER BY number", null)) {
            while (cursor.moveToNext()) {
                rows.add(cursor.getLong(0) + ":" + cursor.getString(1));
            }
        }
        return rows;
    }

    @Test
    public void insertWritesRowsThroughOneSharedStatement() {
        surahs.insert("1:Al-Fatihah");
        surahs.insert("2:Al-Baqarah");
        assertEquals(List.of("1:Al-Fatihah", "2:Al-Baqarah"), rows());

        SqlStatement shared = surahs.acquire();
        // While shared is held, a second acquire compiles a fresh statement instead of waiting.
        assertNotSame(shared, surahs.acquire());
        surahs.release(shared);
        // Releasing shared frees it, so the next acquire returns that same object.
        assertSame(shared, surahs.acquire());
    }

    @Test
    public void insertReleasesTheStatementWhenBindThrows() {
        SqlStatement shared = surahs.acquire();
        surahs.release(shared);
        try {
            surahs.insert("3:!");
            fail();
        } catch (IllegalArgumentException expected) {
        }
        // Getting the same object back shows that insert released it despite the exception.
        assertSame(shared, surahs.acquire());
        // No row exists, because the failure came before the statement ran.
        assertEquals(List.of(), rows());
    }

    @Test
    public void acquireTakesTheSmallestPooledCapacityThatFits() {
        SqliteQuery one = SqliteQuery.acquire("a", 1);
        SqliteQuery four = SqliteQuery.acquire("b", 4);
        SqliteQuery eight = SqliteQuery.acquire("c", 8);
        one.release();
        four.release();
        eight.release();
        // Asks for 2. Of the pooled capacities 1, 4 and 8, the smallest that fits is 4, so that
        // query is taken out of the pool and given the new sql.
        SqliteQuery taken = SqliteQuery.acquire("d", 2);
        assertSame(four, taken);
        assertEquals("d", taken.getSql());
        assertEquals(List.of(1, 8), new ArrayList<>(SqliteQuery.queryPool.keySet()));
        // No pooled capacity reaches 9, so a new query with capacity 9 is made.
        assertEquals(9, SqliteQuery.acquire("e", 9).capacity);
    }

    @Test
    public void releaseTrimsAPoolOfSixteenToItsTenSmallest() {
        // Fifteen releases of different capacities stay below the size that triggers a trim.
        for (int capacity = 1; capacity <= 15; capacity++) {
            SqliteQuery.acquire("q", capacity).release();
        }
        assertEquals(15, SqliteQuery.queryPool.size());
        // The sixteenth release trims the pool, keeping capacities 1 to 10 and dropping 11 to 16.
        SqliteQuery.acquire("q", 16).release();
        assertEquals(List.of(1, 2, 3, 4, 5, 6, 7, 8, 9, 10), new ArrayList<>(SqliteQuery.queryPool.keySet()));
    }

    @Test
    public void bindToReplaysEachTypeUpToArgCountAndSkipsUnbound() {
        SqliteQuery query = SqliteQuery.acquire("q", 7);
        query.bindNull(1);
        query.bindLong(2, 7);
        query.bindDouble(3, 1.5);
        query.bindString(4, "Yusuf");
        query.bindBlob(5, new byte[] {1, 2});
        // Index 6 is left unbound, so bindTo must skip it.
        query.bindLong(7, 9);
        List<String> bound = new ArrayList<>();
        SqlProgram recorder = new SqlProgram() {
            public void bindNull(int index) { bound.add(index + ":null"); }
            public void bindLong(int index, long value) { bound.add(index + ":" + value); }
            public void bindDouble(int index, double value) { bound.add(index + ":" + value); }
            public void bindString(int index, String value) { bound.add(index + ":" + value); }
            public void bindBlob(int index, byte[] value) { bound.add(index + ":" + value.length + " bytes"); }
            public void close() { }
        };
        query.bindTo(recorder);
        assertEquals(List.of("1:null", "2:7", "3:1.5", "4:Yusuf", "5:2 bytes", "7:9"), bound);

        query.release();
        bound.clear();
        // The released query comes back for capacity 2 with its old arguments. bindTo now stops at
        // an argument count of 2, so only indexes 1 and 2 are replayed.
        SqliteQuery.acquire("q", 2).bindTo(recorder);
        assertEquals(List.of("1:null", "2:7"), bound);
    }
}
