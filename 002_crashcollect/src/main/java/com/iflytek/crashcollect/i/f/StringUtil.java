package com.iflytek.crashcollect.i.f;

/**
 * [String条件判断]
 */
public class StringUtil {

    /**
     * <pre>
     * StringUtil.isBlank(null)      = true;
     * StringUtil.isBlank(&quot;&quot;)        = true;
     * StringUtil.isBlank(&quot; &quot;)       = true;
     * StringUtil.isBlank(&quot;abc&quot;)     = false;
     * StringUtil.isBlank(&quot;  abc  &quot;) = false;
     * </pre>
     * 
     * <p>
     * Checks if a String is whitespace, empty ("") or null.
     * </p>
     * 
     * @param str the String to check, may be null
     * @return <code>true</code> if the String is null, empty or whitespace
     */
    public static boolean isBlank(CharSequence str) {
        int strLen;

        // strLen is assigned only when str is non-null, and a zero length returns true before the
        // loop runs.
        if (str == null || (strLen = str.length()) == 0) {
            return true;
        }

        for (int i = 0; i < strLen; i++) {
            // Blankness is decided by Character.isWhitespace, not by the chars <= 32 rule that
            // trim uses. A string that trims to empty is therefore not necessarily blank here.
            if (!Character.isWhitespace(str.charAt(i))) {
                return false;
            }
        }

        return true;
    }

    /**
     * <pre>
     * StringUtil.isNotBlank(null)      = false;
     * StringUtil.isNotBlank(&quot;&quot;)        = false;
     * StringUtil.isNotBlank(&quot; &quot;)       = false;
     * StringUtil.isNotBlank(&quot;abc&quot;)     = true;
     * StringUtil.isNotBlank(&quot;  abc  &quot;) = true;
     * </pre>
     * 
     * <p>
     * Checks if a String is not empty (""), not null and not whitespace only.
     * </p>
     * 
     * @param str the String to check, may be null
     * @return <code>true</code> if the String is not empty and not null and not whitespace
     */
    public static boolean isNotBlank(CharSequence str) {
        return !isBlank(str);
    }

    /**
     * <pre>
     * StringUtil.isEmpty(null)      = true;
     * StringUtil.isEmpty(&quot;&quot;)        = true;
     * StringUtil.isEmpty(&quot; &quot;)       = false;
     * StringUtil.isEmpty(&quot;abc&quot;)     = false;
     * StringUtil.isEmpty(&quot;  abc  &quot;) = false;
     * </pre>
     * 
     * <p>
     * Checks if a String is empty ("") or null.
     * </p>
     * 
     * @param str the String to check, may be null
     * @return <code>true</code> if the String is empty or null
     */
    public static boolean isEmpty(CharSequence str) {
        return str == null || str.length() == 0;
    }

    /**
     * <pre>
     * StringUtil.isNotEmpty(null)      = false;
     * StringUtil.isNotEmpty(&quot;&quot;)        = false;
     * StringUtil.isNotEmpty(&quot; &quot;)       = true;
     * StringUtil.isNotEmpty(&quot;abc&quot;)     = true;
     * StringUtil.isNotEmpty(&quot;  abc  &quot;) = true;
     * </pre>
     * 
     * <p>
     * Checks if a String is not empty ("") and not null.
     * </p>
     * 
     * @param str the String to check, may be null
     * @return <code>true</code> if the String is not empty and not null
     */
    public static boolean isNotEmpty(CharSequence str) {
        return !isEmpty(str);
    }

    /**
     * <pre>
     * StringUtil.trim(null)          = null;
     * StringUtil.trim(&quot;&quot;)            = &quot;&quot;;
     * StringUtil.trim(&quot;     &quot;)       = &quot;&quot;;
     * StringUtil.trim(&quot;abc&quot;)         = &quot;abc&quot;;
     * StringUtil.trim(&quot;    abc    &quot;) = &quot;abc&quot;;
     * </pre>
     * 
     * <p>
     * Removes control characters (char &lt;= 32) from both ends of this String, handling null by returning null.
     * </p>
     * 
     * <p>
     * The String is trimmed using {@link String#trim()}. Trim removes start and end characters &lt;= 32.
     * </p>
     * 
     * @param str the String to be trimmed, may be null
     * @return the trimmed string, <code>null</code> if null String input
     */
    public static String trim(String str) {
        return str == null ? null : str.trim();
    }

    /**
     * <pre>
     * StringUtil.trimToNull(null)          = null;
     * StringUtil.trimToNull(&quot;&quot;)            = null;
     * StringUtil.trimToNull(&quot;     &quot;)       = null;
     * StringUtil.trimToNull(&quot;abc&quot;)         = &quot;abc&quot;;
     * StringUtil.trimToNull(&quot;    abc    &quot;) = &quot;abc&quot;;
     * </pre>
     * 
     * <p>
     * Removes control characters (char &lt;= 32) from both ends of this String returning <code>null</code> if the
     * String is empty ("") after the trim or if it is <code>null</code>. The String is trimmed using
     * {@link String#trim()}.
     * </p>
     * 
     * @param str the String to be trimmed, may be null
     * @return the trimmed String, <code>null</code> if only chars &lt;= 32, empty or null String input
     */
    public static String trimToNull(String str) {
        String ts = trim(str);

        // A null input stays null through trim, and isEmpty accepts null. Both null input and
        // input that trims to nothing end as null.
        return isEmpty(ts) ? null : ts;
    }

    /**
     * <pre>
     * StringUtil.trimToEmpty(null)          = &quot;&quot;;
     * StringUtil.trimToEmpty(&quot;&quot;)            = &quot;&quot;;
     * StringUtil.trimToEmpty(&quot;     &quot;)       = &quot;&quot;;
     * StringUtil.trimToEmpty(&quot;abc&quot;)         = &quot;abc&quot;;
     * StringUtil.trimToEmpty(&quot;    abc    &quot;) = &quot;abc&quot;;
     * </pre>
     * 
     * <p>
     * Removes control characters (char &lt;= 32) from both ends of this String returning an empty String ("") if the
     * String is empty ("") after the trim or if it is <code>null</code>.
     * </p>
     * 
     * <p>
     * The String is trimmed using {@link String#trim()}.
     * </p>
     * 
     * @param str the String to be trimmed, may be null
     * @return the trimmed String, or an empty String if <code>null</code> input
     */
    public static String trimToEmpty(String str) {
        // Like trim, but null maps to "", so the result is never null.
        return str == null ? "" : str.trim();
    }

    /**
     * <pre>
     * StringUtil.equals(null, null)   = true;
     * StringUtil.equals(null, &quot;&quot;)     = false;
     * StringUtil.equals(&quot;&quot;, null)     = false;
     * StringUtil.equals(&quot;&quot;, &quot;&quot;)       = true;
     * StringUtil.equals(&quot;abc&quot;, &quot;abc&quot;) = true;
     * StringUtil.equals(&quot;abc&quot;, &quot;ABC&quot;) = false;
     * </pre>
     * 
     * <p>
     * Compares two CharSequences, returning <code>true</code> if they are equal.
     * </p>
     * 
     * <p>
     * <code>null</code>s are handled without exceptions. Two <code>null</code> references are considered to be equal.
     * The comparison is case sensitive.
     * </p>
     * 
     * @see Object#equals(Object)
     * @see #equalsIgnoreCase(CharSequence, CharSequence)
     * @param cs1 the first CharSequence, may be <code>null</code>
     * @param cs2 the second CharSequence, may be <code>null</code>
     * @return <code>true</code> if the CharSequences are equal (case-sensitive), or both <code>null</code>
     */
    public static boolean equals(CharSequence cs1, CharSequence cs2) {
        // Delegates to cs1.equals. A String and a StringBuilder holding the same characters
        // therefore compare unequal.
        return cs1 == null ? cs2 == null : cs1.equals(cs2);
    }

    /**
     * <pre>
     * StringUtil.equalsIgnoreCase(null, null)   = true;
     * StringUtil.equalsIgnoreCase(null, &quot;&quot;)     = false;
     * StringUtil.equalsIgnoreCase(&quot;&quot;, null)     = false;
     * StringUtil.equalsIgnoreCase(&quot;&quot;, &quot;&quot;)       = true;
     * StringUtil.equalsIgnoreCase(&quot;abc&quot;, &quot;abc&quot;) = true;
     * StringUtil.equalsIgnoreCase(&quot;abc&quot;, &quot;ABC&quot;) = true;
     * </pre>
     * 
     * <p>
     * Compares two CharSequences, returning <code>true</code> if they are equal ignoring the case.
     * </p>
     * 
     * <p>
     * <code>null</code>s are handled without exceptions. Two <code>null</code> references are considered equal.
     * Comparison is case insensitive.
     * </p>
     * 
     * @see #equals(CharSequence, CharSequence)
     * @param cs1 the first CharSequence, may be <code>null</code>
     * @param cs2 the second CharSequence, may be <code>null</code>
     * @return <code>true</code> if the CharSequences are equal (case-insensitive), or both <code>null</code>
     */
    public static boolean equalsIgnoreCase(CharSequence cs1, CharSequence cs2) {
        if (cs1 == null || cs2 == null) {
            // With at least one null, the reference comparison is true only when both are null.
            return cs1 == cs2;
        } else {
            return RegionMatcher.regionMatches(cs1, true, 0, cs2, 0, Math.max(cs1.length(), cs2.length()));
        }
    }

    /**
     * A null original contains only a null check.
     */
    public static boolean contains(String original, String check) {
        if (original == null) {
            return check == null;
        } else {
            return check != null && original.contains(check);
        }
    }

    public static byte[] toUtf8Bytes(String str) {
        // Stays null for null input.
        byte[] bytes = null;
        if (str != null) {
            try {
                // The charset is requested by name. If that lookup throws, the platform default
                // charset is used instead.
                bytes = str.getBytes("UTF-8");
            } catch (Exception e) {
                bytes = str.getBytes();
            }
        }
        return bytes;
    }
}
