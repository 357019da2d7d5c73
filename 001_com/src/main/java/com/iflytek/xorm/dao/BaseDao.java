/*
 * Generic data-access contract for one annotated entity type. It covers lookups by id, raw and
 * structured queries, single and batch inserts, deletes, updates, counts and paged finds. Raw SQL
 * text and its selection arguments are passed separately, and table-level SQL builders are exposed
 * for callers composing their own statements.
 */
package com.iflytek.xorm.dao;

import android.database.sqlite.SQLiteDatabase;

import com.iflytek.xorm.page.OrderBy;
import com.iflytek.xorm.page.Pagination;

import java.util.List;
import java.util.Map;

public interface BaseDao<T> {

    T get(int id);

    List<T> rawQuery(String sql, String[] selectionArgs);

    boolean isExist(String sql, String[] selectionArgs);

    List<T> find();

    List<T> find(String[] columns, String selection, String[] selectionArgs, String groupBy,
                 String having, String orderBy, String limit);

    long insert(T entity);

    long insert(T entity, boolean flag);

    long insert(List<T> entityList);

    void delete(int id);

    void delete(Integer... ids);

    void update(T entity);

    List<Map<String, String>> query2MapList(String sql, String[] selectionArgs);

    void execSql(String sql, Object[] selectionArgs);

    long count(String sql, String[] selectionArgs);

    /**
     * Returns a Pagination, whose getFirstResult gives the row offset as (pageNo - 1) * pageSize
     * for the requested page.
     */
    Pagination find(String selection, String[] selectionArgs, int pageNo, int pageSize, OrderBy[] orderBys);

    void clear();

    String getTableName();

    StringBuilder getDeleteSqlBuilder();

    StringBuilder getUpdateSqlBuilder();

    long insert(SQLiteDatabase db, T entity, boolean flag);

    long insertAndUpdate(List<T> insertList, List<T> updateList);
}
