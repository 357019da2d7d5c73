/*
 * Maps an annotated entity class onto one SQLite table through reflection and the Android database
 * API. The constructor resolves the entity class, reads the table name from Table, gathers the
 * field list and picks the id column from the field marked Id. Reads turn cursor rows into
 * entities through fillFromCursor, and writes fill ContentValues through buildColumnValues, whose
 * returned SQL text is only logged. Public operations get a database from the helper and close it
 * in finally, catching and logging exceptions and returning a default (empty list, false, 0 or
 * -1), except insert(SQLiteDatabase, ...), which works on the caller's database.
 */
package com.iflytek.xorm.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.iflytek.xorm.annotation.Column;
import com.iflytek.xorm.annotation.Id;
import com.iflytek.xorm.annotation.Table;
import com.iflytek.xorm.page.OrderBy;
import com.iflytek.xorm.page.Pagination;
import com.iflytek.crashcollect.i.Logger;
import com.iflytek.xorm.util.TableHelper;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.sql.Blob;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** 
 * dao执行
 * 
 */
public class BaseDaoImpl<T> implements BaseDao<T> {
	private String TAG="BaseDao";
	/**
	 * Every operation except insert(SQLiteDatabase, ...) gets its database from this helper and
	 * closes that database before returning.
	 */
	private SQLiteOpenHelper dbHelper;
	
	/**
	 * 实体泛型
	 */
	private Class<T> entityClass;
	
	/**
	 * 表名
	 */
	private String tableName;
	
	/**
	 * Declared fields of the entity and of its direct superclass, as combined by TableHelper; both
	 * reading and writing iterate this list, and only members carrying Column are mapped.
	 */
	private List<Field> columnFields;
	
	/**
	 * 主键字段
	 */
	private String idColumn;
	
	/**
	 * 构造方法
	 * @param dbHelper SQLiteOpenHelper
	 * @param clazz 当前实体的class
	 */
	public BaseDaoImpl(SQLiteOpenHelper dbHelper, Class<T> clazz) {
		this.dbHelper = dbHelper;
		// With no class given, the entity type is read from the runtime class's generic
		// superclass, so this path only works for a subclass declared as BaseDaoImpl<SomeEntity>;
		// a direct instance has a non-parameterized superclass and the cast throws
		// ClassCastException.
		if (clazz == null) {
			@SuppressWarnings("unchecked")
			ParameterizedType type = (ParameterizedType)super.getClass().getGenericSuperclass();
			Type[] types = type.getActualTypeArguments();
			this.entityClass = (Class<T>) types[0];
		} else {
			this.entityClass = clazz;
		}
		
		// Without a Table annotation tableName stays null, and every statement built later would
		// name a null table.
		if (entityClass.isAnnotationPresent(Table.class)) {
			Table table = entityClass.getAnnotation(Table.class);
			tableName = table.name();
		}
		columnFields = TableHelper.joinFields(
				entityClass.getDeclaredFields(),
				entityClass.getSuperclass().getDeclaredFields());
		
		// The first field marked Id wins; its column name is read from its Column annotation, so
		// an Id field must also carry Column or this throws NullPointerException. With no Id
		// field, idColumn stays null.
		for(Field field : columnFields) {
			if (field.isAnnotationPresent(Id.class)) {
				Column column = field.getAnnotation(Column.class);
				idColumn = column.name();
				break;
			}
		}
		Logger.debug(TAG,"clazz:"+entityClass+" tableName:"+tableName+" idColumn:"+idColumn);
	}
	
	/**
	 * 构造方法
	 * @param dbHelper SQLiteOpenHelper
	 */
	public BaseDaoImpl(SQLiteOpenHelper dbHelper) {
		this(dbHelper,null);
	}
	
	/**
	 * 填充实体对象
	 * @param result 填充结果集合
	 * @param cursor 结果
	 */
	@SuppressWarnings("unchecked")
	private void fillFromCursor(List<T> result, Cursor cursor) throws InstantiationException, IllegalAccessException {
		// One new entity per row, so the entity class needs an accessible no-argument constructor
		// for newInstance.
		while(cursor.moveToNext()) {
			T t = entityClass.newInstance();
			for(Field field : columnFields) {
				if (field.isAnnotationPresent(Column.class)) {
					Column column = field.getAnnotation(Column.class);
					field.setAccessible(true);
					Class<?> fieldType = field.getType();
					// A mapped column absent from the cursor, for example one left out of a
					// projection, gives -1 and the field keeps its default value.
					int index = cursor.getColumnIndex(column.name());
					if (index >= 0) {
						// 填充实体属性
						if (int.class == fieldType || Integer.class == fieldType) {
							field.set(t, cursor.getInt(index));
						} else if (String.class == fieldType) {
							field.set(t, cursor.getString(index));
						} else if (long.class == fieldType || Long.class == fieldType) {
							field.set(t, cursor.getLong(index));
						} else if (float.class == fieldType || Float.class == fieldType) {
							field.set(t, cursor.getFloat(index));
						} else if (short.class == fieldType || Short.class == fieldType) {
							field.set(t, cursor.getShort(index));
						} else if (double.class == fieldType || Double.class == fieldType) {
							field.set(t, cursor.getDouble(index));
						} else if (Timestamp.class == fieldType) {
							// Timestamps are stored as epoch milliseconds by buildColumnValues, so
							// they are read back as a long.
							field.set(t, new Timestamp(cursor.getLong(index)));
						} else if (byte[].class == fieldType) {
							field.set(t, cursor.getBlob(index));
						} else if (char.class == fieldType) {
							// A char column takes the first character of the stored text; null or
							// empty text leaves the field unchanged. Field types not listed here,
							// such as boolean, are never filled.
							String s = cursor.getString(index);
							if (s != null && s.length() > 0) {
								field.set(t, s.charAt(0));
							}
						}
					}
				}
			}
			result.add(t);
		}
	}
	
	/**
	 * 构造SQL语句参数
	 * @param t 实体
	 * @param cv ContentValues
	 * @param flag 是否包含自增主键ID，0：不忽略、1：忽略
	 * @param type 新增或是更新，0：新增、1：更新
	 * @return sql参数
	 */
	private String buildColumnValues(T t, ContentValues cv, int flag, int type) throws IllegalAccessException {
		// flag 1 leaves out the Id field, and any field whose value is null is always skipped, so
		// an update can never set a column to NULL. For type 0 with fields id=5 and name="x" and
		// flag 0, cv gets id and name and the text is "(id,name) values('5','x')"; for type 1 it
		// is " id='5',name='x' ".
		StringBuffer columns = new StringBuffer("(");
		StringBuffer values = new StringBuffer(" values(");
		StringBuffer condition = new StringBuffer(" ");
		for (Field field : columnFields) {
			if (field.isAnnotationPresent(Column.class)) {
				Column column = field.getAnnotation(Column.class);
				field.setAccessible(true);
				//获取字段值
				Object value = field.get(t);
				//判断字段值是否为null
				if (value != null && !(flag == 1 && field.isAnnotationPresent(Id.class))) {
					Class<?> fieldType = field.getType();
					// Timestamp and byte[] values go into cv with their native types but are left
					// out of the returned text, which the callers only log.
					if (Timestamp.class == fieldType) {
						cv.put(column.name(), ((Timestamp)value).getTime());
						continue;
					}
					if (byte[].class == fieldType) {
						cv.put(column.name(), (byte[])value);
						continue;
					}
					// Other values are stored as their String.valueOf text, so SQLite column
					// affinity decides the stored type.
					String fieldValue = String.valueOf(value);
					
					cv.put(column.name(), fieldValue);
					if (type == 0) {
						columns.append(column.name()).append(",");
						values.append("'").append(fieldValue).append("',");
					} else {
						condition.append(column.name()).append("='").append(fieldValue).append("',");
					}
				}
			}
		}
		
		// Removes the trailing comma left by the loop before closing the parentheses, then joins
		// columns and values into one insert fragment.
		if (type == 0) {
			columns.deleteCharAt(columns.length()-1).append(")");
			values.deleteCharAt(values.length()-1).append(")");
			condition = columns.append(values);
		} else {
			condition.deleteCharAt(condition.length()-1).append(" ");
		}
		return condition.toString();
	}
	
	/**
	 * 构建Select SQL语句
	 * @param selection selection(筛选)
	 * @param selectionArgs selectionArgs(筛选结果)
	 * @param groupBy groupBy(筛选字段)
	 * @param having having(筛选条件)
	 * @param orderBy orderBy(排序字段)
	 * @param limit limit(分页排序)
	 * @return SQL语句
	 */
	private String buildSelectSql(String selection, String[] selectionArgs, 
			String groupBy, String having, String orderBy, String limit) {
		// Builds readable text for logging only; find passes the same pieces to
		// SQLiteDatabase.query separately.
		StringBuffer linkSql = new StringBuffer();
		linkSql.append("select * from "+tableName+"");
		if (!TextUtils.isEmpty(selection)) {
			linkSql.append(" where "+selection+"");
		}
		if (!TextUtils.isEmpty(groupBy)) {
			linkSql.append(" groupBy "+groupBy+"");
		}
		if (!TextUtils.isEmpty(having)) {
			linkSql.append(" having "+having+"");
		}
		if (!TextUtils.isEmpty(orderBy)) {
			linkSql.append(" orderBy "+orderBy+"");
		}
		if (!TextUtils.isEmpty(limit)) {
			linkSql.append(" limit "+limit+"");
		}
		
		String sqlString=linkSql.toString();
		
		// Replaces each "?" in order with the matching argument in single quotes; for "id = ?" and
		// {"3"} the text becomes "id = '3'".
		if(selectionArgs!=null && selectionArgs.length>0) {
			for (int i = 0; i < selectionArgs.length; i++) {
				sqlString = sqlString.replaceFirst("\\?", "'"+String.valueOf(selectionArgs[i])+"'");
			}
		}
		return sqlString;
	}

	/**
	 * Same left-to-right substitution as buildSelectSql, so log lines show the values; the SQL
	 * that actually runs still uses bound arguments.
	 */
	private static String bindArgs(String sql, Object[] bindArgs) {
		if(bindArgs==null || bindArgs.length==0) {
			return sql;
		}
		for (int i = 0; i < bindArgs.length; i++) {
			sql = sql.replaceFirst("\\?", "'"+String.valueOf(bindArgs[i])+"'");
		}
		return sql;
					
	}
	public SQLiteOpenHelper getDbHelper() {
		return dbHelper;
	}
	
	@Override
	public T get(int id) {
		// Looks the row up by the id column through find, so any failure there gives an empty list
		// and this returns null.
		String selection = idColumn + " = ?";
		String[] selectionArgs = {Integer.toString(id)};
		Logger.debug(TAG, "[get]: " + "select * from " + tableName + " where " + idColumn + " = '" + id + "'");
		List<T> list = find(null, selection, selectionArgs, null, null, null, null);
		if (list != null && list.size() > 0) {
			return list.get(0);
		}
		
		return null;
	}
	
	@Override
	public List<T> rawQuery(String sql, String[] selectionArgs) {
		// Runs caller-supplied SQL and maps every row with fillFromCursor; on error the list holds
		// whatever rows were filled before the exception.
		Logger.debug(TAG,"[rawQuery]"+": "+ bindArgs(sql, selectionArgs));
		Cursor cursor = null;
		SQLiteDatabase readDb = null;
		List<T> result = new ArrayList<T>();
		try {
			// Cursor and database are closed separately in finally, each in its own try, so a
			// failure closing the cursor still lets the database close.
			readDb = dbHelper.getReadableDatabase();
			cursor = readDb.rawQuery(sql, selectionArgs);
			fillFromCursor(result, cursor);
		} catch(Exception e) {
			Logger.error(TAG,"[rawQuery] from DB Exception.", e);
		} finally {
			try {
				if (cursor != null) {
					cursor.close();
					cursor = null;
				}
			} catch(Exception e) {}
			
			try {
				if (readDb != null) {
					readDb.close();
					readDb = null;
				}
			} catch(Exception e) {	}
		}
		return result;
	}

	@Override
	public boolean isExist(String sql, String[] selectionArgs) {
		Logger.debug(TAG,"[isExist]"+": "+ bindArgs(sql, selectionArgs));
		Cursor cursor = null;
		SQLiteDatabase readDb = null;
		
		try {
			readDb = dbHelper.getReadableDatabase();
			cursor = readDb.rawQuery(sql, selectionArgs);
			if (cursor.getCount() > 0) {
				return true;
			}
		} catch(Exception e) {
			Logger.error(TAG,"[isExist] from DB Exception.", e);
		} finally {
			try {
				if (cursor != null) {
					cursor.close();
					cursor = null;
				}
			} catch(Exception e) {}
			
			try {
				if (readDb != null) {
					readDb.close();
					readDb = null;
				}
			} catch(Exception e) {	}
		}
		return false;
	}

	@Override
	public List<T> find() {
		// No selection, grouping, ordering or limit, so every row of the table is returned.
		return find(null, null, null, null, null, null, null);
	}
	
	@Override
	public List<T> find(String[] columns, String selection, String[] selectionArgs,
			String groupBy, String having, String orderBy, String limit) {
		StringBuilder logLine=new StringBuilder();
		// The log line comes from buildSelectSql, while the query itself goes through
		// SQLiteDatabase.query with bound arguments.
		logLine.append("[find]").append(buildSelectSql(selection, selectionArgs, groupBy, having, orderBy, limit));
		Logger.debug(TAG, logLine.toString());
		Cursor cursor = null;
		SQLiteDatabase readDb = null;
		List<T> result = new ArrayList<T>();
		try {
			readDb = dbHelper.getReadableDatabase();
			cursor = readDb.query(tableName, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
			fillFromCursor(result, cursor);
		} catch(Exception e) {
			Logger.error(TAG, "[find] from DB Exception",e);
		} finally {
			try {
				if (cursor != null) {
					cursor.close();
					cursor = null;
				}
			} catch(Exception e) {}
			
			try {
				if (readDb != null) {
					readDb.close();
					readDb = null;
				}
			} catch(Exception e) {	}
		}
		return result;
	}

	@Override
	public long insert(T t) {
		// Defaults to leaving out the Id field, so SQLite can assign the key.
		return insert(t, true);
	}
	
	/**
	 * @param t 实体
	 * @param flag 是否忽略插入实体的主键id
	 * @return id
	 */
	@Override
	public long insert(T t, boolean flag) {
		// Returns the row id from SQLiteDatabase.insert, which is -1 when SQLite rejects the row;
		// it stays 0 if an exception is thrown first.
		long id = 0;
		SQLiteDatabase writeDb = null;
		try {
			writeDb = dbHelper.getWritableDatabase();
			ContentValues cv = new ContentValues();
			String sql=buildColumnValues(t, cv, (flag ? 1 : 0), 0);
			Logger.debug(TAG, "[insert]" + ": insert into " + tableName + " " + sql);
			id = writeDb.insert(tableName, null, cv);
		} catch(Exception e) {
			Logger.debug(TAG, "[insert] into DB Exception.",e);
		} finally {
			try {
				if (writeDb != null) {
					writeDb.close();
					writeDb = null;
				}
			} catch(Exception e) {	}
		}
		return id;
	}
	
	@Override
	public long insert(List<T> list) {
		Logger.debug(TAG, "[insert]" + ": " + "inset into " + tableName);
		// An empty or null list returns -1 without touching the database; otherwise the result is
		// 0 whatever each insert returned.
		if (list == null || list.isEmpty()) {
			return -1;
		}
		
		SQLiteDatabase writeDb = null;
		try {
			writeDb = dbHelper.getWritableDatabase();
			// All rows go in one transaction, with the Id field always left out;
			// setTransactionSuccessful must come before endTransaction for the rows to be
			// committed.
			writeDb.beginTransaction();
			
			for (T t : list) {
				ContentValues cv = new ContentValues();
				buildColumnValues(t, cv, 1, 0);
				writeDb.insert(tableName, null, cv);
			}
			writeDb.setTransactionSuccessful();
			writeDb.endTransaction();
		} catch(Exception e) {
			Logger.debug(TAG, "[insert] into DB Exception.", e);
		} finally {
			try {
				if (writeDb != null) {
					writeDb.close();
					writeDb = null;
				}
			} catch(Exception e) {	}
		}
		
		return 0;
	}

	@Override
	public void delete(int id) {
		SQLiteDatabase writeDb = null;
		try {
			writeDb = dbHelper.getWritableDatabase();
			// The id is passed as a bound argument; the replace below only builds the logged text.
			String whereClause = idColumn + " = ?";
			String[] whereArgs = {Integer.toString(id)};
			Logger.debug(TAG, "[delete]" + ": " + "delelte from " + tableName + " where " + whereClause.replace("?", String.valueOf(id)));
			writeDb.delete(tableName, whereClause, whereArgs);
		} catch(Exception e) {
			Logger.error(TAG, "delete error",e);
		} finally {
			try {
				if (writeDb != null) {
					writeDb.close();
				}
			} catch(Exception e) {}
		}
	}

	@Override
	public void delete(Integer... ids) {
		// An empty argument list does nothing.
		if (ids.length > 0) {
			StringBuffer idsStr = new StringBuffer();
			// One "?" per id, then the trailing comma is dropped; ids {3, 7} give "in (?,?)",
			// bound in order by execSQL.
			for (int i = 0; i < ids.length; i++) {
				idsStr.append('?').append(',');
			}
			idsStr.deleteCharAt(idsStr.length() - 1);
			SQLiteDatabase writeDb = null;
			try {
				writeDb = dbHelper.getWritableDatabase();
				String sql = "delete from " +tableName + " where " + idColumn + " in (" + idsStr + ")";
				Logger.debug(TAG, "[delete]"+": "+ bindArgs(sql, ids));
				writeDb.execSQL(sql, ids);
			} catch(Exception e) {
				Logger.error(TAG, "delete error",e);
			} finally {
				try {
					if (writeDb != null) {
						writeDb.close();
					}
				} catch(Exception e) {}
			}
		}
	}

	@Override
	public void update(T t) {
		SQLiteDatabase writeDb = null;
		try {
			writeDb = dbHelper.getWritableDatabase();
			
			ContentValues cv = new ContentValues();
			// flag 0 keeps the Id field in cv so its value can serve as the where argument; it is
			// then removed so the key column itself is not rewritten.
			String sql=buildColumnValues(t,cv,0,1);
			String selection = idColumn + " = ?";
			// If the entity's id field is null it never reaches cv, get returns null, and the
			// resulting NullPointerException is caught and logged without updating anything.
			String value = cv.get(idColumn).toString();
			cv.remove(idColumn);
			String[] selectionArgs = {value};
			
			Logger.debug(TAG,"[update]" + ": "+"update " + tableName + " set " + sql 
					+ " where " + selection.replace("?", String.valueOf(value)));
			
			writeDb.update(tableName, cv, selection, selectionArgs);
		} catch(Exception e) {
			Logger.debug(TAG, "[update] DB Exception.", e);
		} finally {
			try {
				if (writeDb != null) {
					writeDb.close();
				}
			} catch(Exception e) {}
		}
	}
	
	@Override
	public List<Map<String, String>> query2MapList(String sql,
			String[] selectionArgs) {
		// Each row becomes a map from lower-cased column name to its getString value; two columns
		// whose names differ only by case end up as one key, the later column's value winning.
		Logger.debug(TAG, "[query2MapList]"+": "+ bindArgs(sql, selectionArgs));
		Cursor cursor = null;
		SQLiteDatabase readDb = null;
		List<Map<String, String>> result = new ArrayList<Map<String,String>>();
		try {
			readDb = dbHelper.getReadableDatabase();
			cursor = readDb.rawQuery(sql, selectionArgs);
			while(cursor.moveToNext()) {
				Map<String, String> map = new HashMap<String, String>();
				String[] columnNames = cursor.getColumnNames();
				int columnLength = columnNames.length;
				for (int i = 0; i < columnLength; i++) {
					String colName = columnNames[i];
					int index = cursor.getColumnIndex(colName);
					if (index >= 0) {
						colName = colName.toLowerCase();
						map.put(colName, cursor.getString(index));
					}
				}
				result.add(map);
			}
		} catch(Exception e) {
			Logger.error(TAG, "[query2MapList] from DB exception",e);
		} finally {
			try {
				if (cursor != null) {
					cursor.close();
					cursor = null;
				}
			} catch(Exception e) {}
			
			try {
				if (readDb != null) {
					readDb.close();
					readDb = null;
				}
			} catch(Exception e) {	}
		}
		return result;
	}

	@Override
	public void execSql(String sql, Object[] bindArgs) {
		Logger.debug(TAG,"[execSql]"+": "+ bindArgs(sql, bindArgs));
		SQLiteDatabase writeDb = null;
		try {
			writeDb = dbHelper.getWritableDatabase();
			// A null argument array uses the single-argument execSQL.
			if (bindArgs == null) {
				writeDb.execSQL(sql);
			} else {
				writeDb.execSQL(sql, bindArgs);
			}
		} catch(Exception e) {
			Logger.error(TAG, "[execSql] DB exception.",e);
		} finally {
			try {
				if (writeDb != null) {
					writeDb.close();
					writeDb = null;
				}
			} catch(Exception e) {}
		}
	}

	@Override
	public long count(String sql, String[] selectionArgs) {
		Logger.debug(TAG,"[rawQuery]"+": "+ bindArgs(sql, selectionArgs));
		Cursor cursor = null;
		SQLiteDatabase readDb = null;
		long c = 0;
		try {
			readDb = dbHelper.getReadableDatabase();
			cursor = readDb.rawQuery(sql, selectionArgs);
			if (cursor != null) {
				if (cursor.moveToNext()) {
					c = cursor.getLong(0);
				}
			}
		} catch(Exception e) {
			Logger.error(TAG,"[rawQuery] from DB Exception.", e);
		} finally {
			try {
				if (cursor != null) {
					cursor.close();
					cursor = null;
				}
			} catch(Exception e) {}
			
			try {
				if (readDb != null) {
					readDb.close();
					readDb = null;
				}
			} catch(Exception e) {	}
		}
		return c;
	}

	@Override
	public Pagination find(String selection, String[] selectionArgs,
			int pageNo, int pageSize, OrderBy[] orderBys) {
		// Counts the matching rows first so Pagination knows the total before the page itself is
		// fetched.
		StringBuffer sb = new StringBuffer();
		sb.append("select count(*) from ").append(tableName).append("");
		if(!TextUtils.isEmpty(selection)) {
			sb.append(" where ").append(selection).append("");
		}
		
		long total = count(sb.toString(), selectionArgs);
		sb.append(selection);
		
		// The long total is narrowed to int for Pagination.
		Pagination p = new Pagination(pageNo, pageSize, Long.valueOf(total).intValue());
		// With no matching rows the page gets an empty list and the second query is skipped.
		if (total < 1) {
			List<T> emptyList = Collections.emptyList();
			p.setList(emptyList);
			return p;
		}
		// SQLite "limit offset, count"
		String limit = p.getFirstResult() + ", " + p.getPageSize();
		List<T> list = find(null, selection, selectionArgs, null
				, null, OrderBy.asSQLOrders(orderBys), limit);
		p.setList(list);
		return p;
	}

	@Override
	public void clear() {
		// Removes every row through execSql, so errors are logged and swallowed the same way.
		String sql = "delete from " + tableName;
		execSql(sql, null);
	}

	/**
	 * 返回表名
	 */
	@Override
	public String getTableName() {
		return tableName;
	}

	/**
	 * 创建DELETE语句
	 */
	@Override
	public StringBuilder getDeleteSqlBuilder() {
		StringBuilder builder = new StringBuilder();
		// The trailing space lets the caller append a WHERE clause directly.
		builder.append("DELETE FROM ").append(getTableName()).append(" ");
		return builder;
	}

	/**
	 * 创建UPDATE语句
	 */
	@Override
	public StringBuilder getUpdateSqlBuilder() {
		StringBuilder builder = new StringBuilder();
		// The trailing space lets the caller append a SET clause directly.
		builder.append("UPDATE ").append(getTableName()).append(" ");
		return builder;
	}

	@Override
	public long insert(SQLiteDatabase db, T entity, boolean flag) {

		long id = 0;
		try {
			ContentValues cv = new ContentValues();
			String sql=buildColumnValues(entity,cv,flag ? 1 : 0,0);
			Logger.debug(TAG, "[insert]" + ": insert into " + tableName + " " + sql);
			id = db.insert(tableName, null, cv);
		} catch(Exception e) {
			Logger.debug(TAG, "[insert] into DB Exception.",e);
		}
		return id;
	}

	@Override
	public long insertAndUpdate(List<T> insertList, List<T> updateList) {
		Logger.debug(TAG, "[insertOrUpdate]: insert or update into " + tableName );
		// Returns -1 only when both lists are null or empty; otherwise 0.
		if ((insertList == null || insertList.isEmpty()) 
				&& (updateList == null || updateList.isEmpty())) {
			return -1;
		}
		
		SQLiteDatabase writeDb = null;
		try {
			writeDb = dbHelper.getWritableDatabase();
			// Inserts run before updates, all in one transaction; inserts leave out the Id field,
			// updates match rows on it the same way update(T) does.
			writeDb.beginTransaction();
			
			if (insertList != null) {
				for (T t : insertList) {
					ContentValues cv = new ContentValues();
					buildColumnValues(t, cv, 1, 0);
					writeDb.insert(tableName, null, cv);
				}
			}
			
			if (updateList != null) {
				for (T t : updateList) {
					ContentValues cv = new ContentValues();
					
					String sql = buildColumnValues(t, cv, 0, 1);
					String selection = idColumn + " = ?";
					String value = cv.get(idColumn).toString();
					cv.remove(idColumn);
					String[] selectionArgs = {value};
					Logger.debug(TAG, "[update]" + ": " + "update " + tableName + " set " + sql 
							+ " where " + selection.replace("?", String.valueOf(value)));
					writeDb.update(tableName, cv, selection, selectionArgs);
				}
			}
			
			writeDb.setTransactionSuccessful();
			writeDb.endTransaction();
		} catch(Exception e) {
			Logger.debug(TAG, "[insertAndUpdate] into DB Exception.", e);
		} finally {
			try {
				if (writeDb != null) {
					// If an exception skipped the endTransaction above, the transaction is still
					// open and not marked successful, so ending it here rolls back every row
					// before the database is closed.
					if (writeDb.inTransaction()) writeDb.endTransaction();
					writeDb.close();
					writeDb = null;
				}
			} catch(Exception e) {	}
		}
		
		return 0;
	}
}
