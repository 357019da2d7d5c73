/*
 * Holds one sort term and renders an array of terms as ORDER BY text, without the keyword itself.
 */
package com.iflytek.xorm.page;

/** One ORDER BY term: a plain column name, ascending or descending. */
public class OrderBy {

    private final String column;
    private final boolean desc;

    public OrderBy(String column, boolean desc) {
        this.column = column;
        this.desc = desc;
    }

    /** The ORDER BY text of the terms, or null for none. */
    public static String asSQLOrders(OrderBy[] orderBys) {
        if (orderBys == null || orderBys.length == 0) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        // Terms are joined with ", "; for example, name ascending then time descending gives "name
        // asc, time desc".
        for (OrderBy o : orderBys) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            // The column goes in exactly as given, unquoted.
            sb.append(o.column).append(o.desc ? " desc" : " asc");
        }
        return sb.toString();
    }
}
