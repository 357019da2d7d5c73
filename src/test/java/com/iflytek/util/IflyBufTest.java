/*
 * Checks the ring buffer IflyBuf: pushes past the end of the backing array wrap to its start, pops
 * read across the wrap, and a push larger than the free space reports failure.
 */
package com.iflytek.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class IflyBufTest {
    @Test
    public void pushAndPopWrapAroundTheEndOfTheArray() {
        IflyBuf buf = new IflyBuf(10);
        assertEquals(0, buf.PushData(new byte[] {1, 2, 3, 4, 5, 6, 7, 8}, 8));
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5, 6}, buf.PopDataArr(6));
        // Bytes 9 and 10 fill indices 8 and 9, then 11 to 13 wrap to 0..2, which leaves 7 bytes
        // from read index 6 to write index 3.
        assertEquals(0, buf.PushData(new byte[] {9, 10, 11, 12, 13}, 5));
        assertEquals(7, buf.Size());
        assertEquals(6, buf.GetCurPos());

        byte[] sub = new byte[7];
        assertEquals(7, buf.GetSubData(sub, 6, 3));
        assertArrayEquals(new byte[] {7, 8, 9, 10, 11, 12, 13}, sub);

        byte[] out = new byte[7];
        assertEquals(0, buf.PopDataArrOut(out, 7));
        assertArrayEquals(sub, out);
        assertEquals(0, buf.Size());
        // Popping from the empty buffer gives -1, here with a null target.
        assertEquals(-1, buf.PopDataArrOut(null, 1));
    }

    @Test
    public void aFullBufferRefusesMoreData() {
        IflyBuf buf = new IflyBuf(4);
        // Five bytes go into room for four: the call returns -1, yet the first four are kept and
        // byte 5 is dropped, as the pops below show.
        assertEquals(-1, buf.PushData(new byte[] {1, 2, 3, 4, 5}, 5));
        assertEquals(4, buf.Size());
        assertArrayEquals(new byte[] {1}, buf.PopDataArr(1));
        assertEquals(0, buf.PushData(new byte[] {6}, 1));
        assertArrayEquals(new byte[] {2}, buf.PopDataArr(1));
        assertEquals(0, buf.PushData(new byte[] {7}, 1));
        assertArrayEquals(new byte[] {3, 4, 6, 7}, buf.PopDataArr(4));
    }
}
