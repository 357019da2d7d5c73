/*
 * Opens the crash SQLite database at schema version 1 and creates its single table on first open,
 * building the CREATE TABLE text from the entity's annotations by reflection.
 */
package com.iflytek.crashcollect.crashdata.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.iflytek.crashcollect.crashdata.CrashEntity;
import com.iflytek.xorm.annotation.Column;
import com.iflytek.xorm.annotation.Id;
import com.iflytek.xorm.annotation.Table;

import java.lang.reflect.Field;

/**
 * The crash database. Its table is built from CrashEntity's annotations; in debug mode the
 * database file lies in the work directory.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String DB_NAME = "crashcollect.db";
    private static final int DB_VERSION = 1;

    public DatabaseHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    /** dir ends with a separator. */
    public DatabaseHelper(Context context, String dir) {
        // Passing a path as the name makes SQLiteOpenHelper open that file instead of one in the
        // app's database folder.
        super(context, dir + DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(createTableSql(CrashEntity.class));
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    static String createTableSql(Class<?> entity) {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ")
                .append(entity.getAnnotation(Table.class).name()).append(" (");
        String sep = "";
        for (Field field : entity.getDeclaredFields()) {
            Column column = field.getAnnotation(Column.class);
            // Fields without @Column are not stored.
            if (column == null) {
                continue;
            }
            sql.append(sep).append(column.name());
            Class<?> type = field.getType();
            // Whole-number types map to INTEGER, and everything else maps to TEXT. Example: @Id
            // @Column(name="id") int id plus @Column(name="msg") String msg give "(id INTEGER
            // PRIMARY KEY AUTOINCREMENT, msg TEXT)". Column order follows getDeclaredFields, whose
            // order the JVM does not guarantee.
            boolean integer = type == int.class || type == long.class || type == Integer.class || type == Long.class;
            sql.append(integer ? " INTEGER" : " TEXT");
            if (field.isAnnotationPresent(Id.class)) {
                sql.append(" PRIMARY KEY AUTOINCREMENT");
            }
            sep = ", ";
        }
        return sql.append(")").toString();
    }
}
