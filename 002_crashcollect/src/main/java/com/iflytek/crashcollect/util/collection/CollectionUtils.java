/*
 * Emptiness checks that treat null as empty, so callers need no separate null test.
 */
package com.iflytek.crashcollect.util.collection;

import java.util.Collection;

public class CollectionUtils {

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static boolean isEmpty(int[] array) {
        return array == null || array.length == 0;
    }
}
