/*
 * Checks that ids are 18 digits: the yyMMddHHmm time, five more digits, a nonzero digit and two
 * more, and that the long form also has 18 digits.
 */
package com.iflytek.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;

public class IdGeneratorTest {
    @Test
    public void idsAreTimestampThenThreeDigitsAndFitALong() {
        String before = new SimpleDateFormat("yyMMddHHmm").format(new Date());
        String id = IdGenerator.generateId();
        assertTrue(id, id.matches("\\d{15}[1-9]\\d\\d"));
        // If the minute turns between the two calls, the prefix differs, so a later id is also
        // accepted.
        assertTrue(id.startsWith(before) || id.compareTo(before) > 0);
        long value = IdGenerator.generateLongId();
        assertEquals(18, String.valueOf(value).length());
    }
}
