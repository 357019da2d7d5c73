/*
 * Reflection helper for entity field lists.
 */
package com.iflytek.xorm.util;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TableHelper {

    /** The entity's own fields followed by its superclass's. */
    public static List<Field> joinFields(Field[] fields, Field[] superFields) {
        // Copies into an ArrayList because Arrays.asList returns a fixed-size list that would
        // reject addAll.
        List<Field> list = new ArrayList<>(Arrays.asList(fields));
        list.addAll(Arrays.asList(superFields));
        return list;
    }
}
