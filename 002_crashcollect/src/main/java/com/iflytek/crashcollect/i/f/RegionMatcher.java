/*
 * Both arguments become Strings first, so out-of-range offsets or lengths give false rather than
 * throwing; a null argument throws.
 */
package com.iflytek.crashcollect.i.f;

/** Region comparison of two CharSequences, as String.regionMatches does for Strings. */
class RegionMatcher {

    static boolean regionMatches(CharSequence cs, boolean ignoreCase, int thisStart,
                                 CharSequence substring, int start, int length) {
        return cs.toString().regionMatches(ignoreCase, thisStart, substring.toString(), start, length);
    }
}
