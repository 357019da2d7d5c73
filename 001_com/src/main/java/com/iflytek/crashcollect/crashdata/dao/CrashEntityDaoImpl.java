package com.iflytek.crashcollect.crashdata.dao;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.iflytek.crashcollect.crashdata.CrashEntity;
import com.iflytek.crashcollect.util.Logger2;
import com.iflytek.xorm.dao.BaseDaoImpl;

import java.util.List;

/**
 * Data access for CrashEntity rows; find and count run through the base DAO, while the delete
 * opens its own writable database from the helper.
 */
public class CrashEntityDaoImpl extends BaseDaoImpl<CrashEntity> implements CrashEntityDao {

    private SQLiteOpenHelper dbHelper2;

    public CrashEntityDaoImpl(SQLiteOpenHelper openHelper) {
        super(openHelper);
        this.dbHelper2 = openHelper;
    }

    @Override
    public CrashEntity findByHashcode(int hashcode) {
        String selection = "hashcode = ?";
        String[] selectionArgs = new String[1];
        selectionArgs[0] = String.valueOf(hashcode);
        // Only the first match is returned, so extra rows with the same hashcode are ignored; null
        // when nothing matches.
        List<CrashEntity> data = super.find(null, selection, selectionArgs,
                null, null, null, null);
        if ((data != null) && (data.size() > 0)) {
            Logger2.debug("CrashEntityDaoImpl", "getByHashcode | find!");
            return data.get(0);
        }

        Logger2.debug("CrashEntityDaoImpl", "getByHashcode | no find!");
        return null;
    }

    @Override
    public List<CrashEntity> findLatest(int limit) {
        // Newest first; the limit clause "0, N" means offset 0 and at most N rows, e.g. limit 10
        // gives "0, 10".
        return super.find(null, null, null, null, null, "createtime desc", "0, " + limit);
    }

    @Override
    public int count2() {
        String sql = "select count(*) from " + getTableName();
        return (int) super.count(sql, null);
    }

    @Override
    public void clearOutOfDated(long deadTime) {
        Logger2.debug("CrashEntityDaoImpl", "clearOutOfDated | deadTime = " + deadTime);

        SQLiteDatabase db = null;
        try {
            db = dbHelper2.getWritableDatabase();
            db.beginTransaction();

            Object[] args = new Object[1];
            args[0] = deadTime;
            StringBuilder sb = getDeleteSqlBuilder();
            // Strictly older rows only; a row whose createtime equals deadTime is kept.
            sb.append(" where createtime < ?");
            String sql = sb.toString();
            Logger2.debug("CrashEntityDaoImpl", "clearOutOfDated | sql = " + sql);

            db.execSQL(sql, args);
            db.setTransactionSuccessful();
        } catch(Exception e) {
            Logger2.error("CrashEntityDaoImpl", "clearOutOfDated | DB exception", e);
        } finally {
            try {
                if (db != null) {
                    // endTransaction must run before close; failures in either are swallowed.
                    db.endTransaction();
                    db.close();
                }
            } catch (Exception ex){
                // 忽略结束事务或关闭数据库时的异常
            }
        }
    }
}
