/*
 * Data access for stored crash records: lookup by hash code, newest-first paging, counting and
 * age-based deletion.
 */
package com.iflytek.crashcollect.crashdata.dao;

import com.iflytek.crashcollect.crashdata.CrashEntity;
import com.iflytek.xorm.dao.BaseDao;

import java.util.List;

public interface CrashEntityDao extends BaseDao<CrashEntity> {
	CrashEntity getByHashcode(int hashcode);

	List<CrashEntity> getRecent(int cnt);

	int getCount();

	void clearOutOfDated(long deadTime);
}
