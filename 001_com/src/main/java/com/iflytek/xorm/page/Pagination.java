/*
 * Carries a page request and its total row count, plus the page's rows once setList has been
 * called; getList is null until then.
 */
package com.iflytek.xorm.page;

import java.util.List;

/** One page of a query: pages count from 1. */
public class Pagination {

    private final int pageNo;
    private final int pageSize;
    private final int totalCount;
    private List<?> list;

    public Pagination(int pageNo, int pageSize, int totalCount) {
        this.pageNo = pageNo;
        this.pageSize = pageSize;
        this.totalCount = totalCount;
    }

    /** Offset of the page's first row. */
    public int getFirstResult() {
        // Example: pageNo 3 with pageSize 20 gives offset 40, while pageNo 0 would give a negative
        // offset.
        return (pageNo - 1) * pageSize;
    }

    public int getPageSize() {
        return pageSize;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public List<?> getList() {
        return list;
    }

    public void setList(List<?> list) {
        this.list = list;
    }
}
