/*
 * Implements the crash record queries on the inherited BaseDaoImpl helpers. It keeps its own
 * reference to the SQLiteOpenHelper for the one operation that runs raw SQL inside an explicit
 * transaction.
 */
package com.iflytek.crashcollect.crashdata.dao;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.iflytek.crashcollect.crashdata.CrashEntity;
import com.iflytek.crashcollect.i.Logger;
import com.iflytek.xorm.dao.BaseDaoImpl;

import java.util.List;

public class CrashEntityDaoImpl extends BaseDaoImpl<CrashEntity>
		implements
			CrashEntityDao {

	private SQLiteOpenHelper dbHelper;

	public CrashEntityDaoImpl(SQLiteOpenHelper openHelper) {
		super(openHelper);
		this.dbHelper = openHelper;
	}

	public CrashEntity getByHashcode(int hashcode) {
		// When several rows share the hash code, the first row that find returns is used; a null
		// or empty result gives null.
		List<CrashEntity> list = this.find(null, "hashcode = ?", new String[]{
			String.valueOf(hashcode)
		}, null, null, null, null);
		if (null != list && list.size() > 0) {
			Logger.debug(CrashEntityDaoImpl.class.getSimpleName(),
					"getByHashcode | find!");
			return list.get(0);
		} else {
			Logger.debug(CrashEntityDaoImpl.class.getSimpleName(),
					"getByHashcode | no find!");
		}
		return null;
	}

	public List<CrashEntity> getRecent(int cnt) {
		// The second string is passed as the limit in SQLite's "offset, count" form, so cnt = 10
		// with createtime descending yields the ten newest rows.
		return find(null, null, null, null, null, "createtime desc", "0, "
				+ cnt);
	}

	public int getCount() {
		String sql = "select count(*) from " + getTableName();
		return (int) count(sql, null);
	}

	public void clearOutOfDated(long deadTime) {
		Logger.debug(CrashEntityDaoImpl.class.getSimpleName(),
				"clearOutOfDated | deadTime = " + deadTime);
		SQLiteDatabase db = null;
		try {
			db = this.dbHelper.getWritableDatabase();
			// Deletes rows whose createtime is earlier than deadTime in one transaction. If
			// execSQL throws, setTransactionSuccessful is skipped, so endTransaction rolls the
			// delete back and the error is only logged.
			db.beginTransaction();

			final String whereClause = "createtime < ?";
			final Object[] params = new Object[]{deadTime};

			StringBuilder sql = getDeleteSqlBuilder();
			sql.append(" where ");
			sql.append(whereClause);
			String sqls = sql.toString();
			Logger.debug(CrashEntityDaoImpl.class.getSimpleName(), "clearOutOfDated | sql = "
					+ sqls);
			db.execSQL(sqls, params);

			db.setTransactionSuccessful();
		} catch (Exception e) {
			Logger.error(CrashEntityDaoImpl.class.getSimpleName(),
					"clearOutOfDated | DB exception", e);
		} finally {
			try {
				if (db != null) {
					// The transaction must end before the database is closed; errors during this
					// cleanup are swallowed so they do not propagate.
					db.endTransaction();
					db.close();
				}
			} catch (Exception e) {

			}
		}
	}
}
