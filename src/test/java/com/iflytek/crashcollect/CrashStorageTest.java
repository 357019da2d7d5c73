/*
 * Checks the crash table and the generic DAO beneath it against a Robolectric SQLite database. One
 * test covers how CrashDataManagerImpl merges crashes with the same stack into one counted row and
 * drops old rows. Another covers how CrashEntityDaoImpl's insert, get, update, getRecent, paged
 * find and delete map onto the table. A third covers how BaseDaoImpl reads rows with a blob column
 * and rolls back a failed batch. setUp gives every test a fresh DAO on the app's crash database.
 */
package com.iflytek.crashcollect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.iflytek.crashcollect.collectcontrol.CrashInfo;
import com.iflytek.crashcollect.crashdata.CrashDataManagerImpl;
import com.iflytek.crashcollect.crashdata.CrashEntity;
import com.iflytek.crashcollect.crashdata.dao.CrashEntityDaoImpl;
import com.iflytek.crashcollect.crashdata.dao.DatabaseHelper;
import com.iflytek.crashcollect.util.date.DateFormatter;
import com.iflytek.xorm.annotation.Column;
import com.iflytek.xorm.annotation.Id;
import com.iflytek.xorm.annotation.Table;
import com.iflytek.xorm.dao.BaseDaoImpl;
import com.iflytek.xorm.page.OrderBy;
import com.iflytek.xorm.page.Pagination;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.sql.Blob;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CrashStorageTest {

    private Context context;
    private CrashEntityDaoImpl dao;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        dao = new CrashEntityDaoImpl(new DatabaseHelper(context));
    }

    /**
     * Builds an unsaved row with count 1 and the given hashcode and creation time.
     */
    private CrashEntity entity(String info, int hashcode, long createtime) {
        CrashEntity e = new CrashEntity();
        e.setCrashinfo(info);
        e.setHashcode(hashcode);
        e.setCount(1);
        e.setCreatetime(createtime);
        return e;
    }

    @Test
    public void sameStackIsCountedAndOldRowsAreCleared() {
        long now = System.currentTimeMillis();
        // 15 days old is past the cutoff and 13 days is not, so checkCache must remove only the
        // first row.
        dao.insert(entity("old", 1, now - 15L * CrashDataManagerImpl.DAY_IN_MS));
        dao.insert(entity("recent", 2, now - 13L * CrashDataManagerImpl.DAY_IN_MS));

        CrashDataManagerImpl manager = new CrashDataManagerImpl(context, true);
        for (String msg : new String[]{"first", "second"}) {
            // Same stack text both times: the row's hashcode is this string's hashCode, so the
            // second crash raises the count instead of adding a row.
            CrashInfo crash = new CrashInfo(0, "java.lang.IllegalStateException  boom", msg, 1, "main");
            // Crash times differ by the message length: "first" gives now+5 ms, "second" gives
            // now+6 ms.
            crash.setCrashTime(DateFormatter.format(now + msg.length(), "yyyy-MM-dd HH:mm:ss.SSS"));
            manager.addCrash(crash);
        }
        manager.checkCache();

        // Oldest first: the surviving 13-day row, then the merged crash row.
        List<CrashEntity> rows = dao.find(null, null, null, null, null, "createtime asc", null);
        assertEquals(2, rows.size());
        assertEquals("recent", rows.get(0).getCrashinfo());
        CrashEntity crash = rows.get(1);
        assertEquals(2, crash.getCount());
        assertEquals("java.lang.IllegalStateException  boom".hashCode(), crash.getHashcode());
    }

    @Test
    public void entitiesMapToTheirTable() {
        // The apostrophe must survive the round trip into the table and back.
        long a = dao.insert(entity("a'quoted", 10, 100));
        long b = dao.insert(entity("b", 20, 300));
        long c = dao.insert(entity("c", 30, 200));

        CrashEntity got = dao.get((int) a);
        assertEquals("a'quoted", got.getCrashinfo());
        got.setCount(5);
        dao.update(got);
        assertEquals(5, dao.get((int) a).getCount());

        // getRecent(2) must return the newest by createtime: b (300), then c (200), leaving out a
        // (100).
        List<CrashEntity> newest = dao.getRecent(2);
        assertEquals(2, newest.size());
        assertEquals("b", newest.get(0).getCrashinfo());
        assertEquals("c", newest.get(1).getCrashinfo());

        // Rows with hashcode above 15 are b and c, so the total is 2; createtime descending puts b
        // (300) first.
        Pagination page = dao.find("hashcode > ?", new String[]{"15"}, 2, 1,
                new OrderBy[]{new OrderBy("createtime", false)});
        assertEquals(2, page.getTotalCount());
        assertEquals("b", ((CrashEntity) page.getList().get(0)).getCrashinfo());

        // Several ids in one call, leaving only a.
        dao.delete((int) b, (int) c);
        assertEquals(1, dao.getCount());
        dao.delete((int) a);
        assertNull(dao.get((int) a));
    }

    /**
     * A minimal annotated entity; the Blob field makes the reader handle a blob column.
     */
    @Table(name = "notes")
    public static class Note {
        @Id
        @Column(name = "id")
        Integer id;
        @Column(name = "text")
        String text;
        @Column(name = "data")
        Blob data;
    }

    @Test
    public void rowsWithABlobColumnAreReadAndAFailedUpdateEndsItsTransaction() {
        // A separate database file with its own table, so BaseDaoImpl is tested apart from the
        // crash schema.
        SQLiteOpenHelper helper = new SQLiteOpenHelper(context, "notes.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("create table notes (id integer primary key autoincrement, text text, data blob)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        // Row written directly in SQL, blob included.
        helper.getWritableDatabase().execSQL("insert into notes (text, data) values ('a', x'0102')");
        BaseDaoImpl<Note> notes = new BaseDaoImpl<>(helper, Note.class);
        List<Note> rows = notes.find();
        assertEquals(1, rows.size());
        assertEquals("a", rows.get(0).text);

        // A note without an id cannot be updated: the whole batch is rolled back.
        Note added = new Note();
        added.text = "b";
        notes.insertAndUpdate(Collections.singletonList(added), Collections.singletonList(new Note()));
        // The failed batch must leave no transaction open on the database.
        assertFalse(helper.getWritableDatabase().inTransaction());
        assertTrue(notes.insert(added) > 0);
        // Two rows: the original and the note inserted just now, so the rolled-back batch added
        // nothing.
        assertEquals(2, notes.find().size());
    }
}
