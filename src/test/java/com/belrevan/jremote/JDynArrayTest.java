/*
 * Checks JDynArray edits at the attribute, value and sub-value levels by comparing the raw bytes
 * after each step. raw shows the bytes 0xFE, 0xFD and 0xFC as ^, ] and \ so the expected layout
 * can be read at a glance.
 */
package com.belrevan.jremote;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

/** Editing a dynamic array across attributes, values and sub-values (job C10). */
public class JDynArrayTest {

    /**
     * These marks are stored as the single bytes 0xFE, 0xFD and 0xFC, which is what raw relies on.
     */
    static final char AM = '\uF8FE', VM = '\uF8FD', SVM = '\uF8FC';

    private static String raw(JDynArray array) {
        // ISO-8859-1 maps each byte to the char of the same value, so every mark byte becomes
        // exactly one char that can be swapped.
        return new String(array.getBytes(), StandardCharsets.ISO_8859_1).replace((char) 0xFE, '^')
                .replace((char) 0xFD, ']').replace((char) 0xFC, '\\');
    }

    @Test
    public void insertReplaceExtract() {
        // Attribute 2 holds two values, B and C\D, so get(2, 2, 1) is C and get(2, 2, 2) is D.
        JDynArray array = new JDynArray("A" + AM + "B" + VM + "C" + SVM + "D");
        assertEquals(2, array.getNumberOfAttributes());
        assertEquals(2, array.getNumberOfValues(2));
        assertEquals("C", array.get(2, 2, 1));
        assertEquals("D", array.get(2, 2, 2));
        // Inserting at attribute 2 shifts the old attribute 2 to position 3.
        array.insert("X", 2);
        assertEquals("A^X^B]C\\D", raw(array));
        array.replace("Y", 3, 1);
        assertEquals("A^X^Y]C\\D", raw(array));
        // This inserts sub-value 2 of value 2 of attribute 3, which puts Z between C and D.
        array.insert("Z", 3, 2, 2);
        assertEquals("A^X^Y]C\\Z\\D", raw(array));
        // Replacing attribute 5 when only three exist pads with an empty attribute 4, which gives
        // "^^W".
        array.replace("W", 5);
        assertEquals("A^X^Y]C\\Z\\D^^W", raw(array));
        assertEquals("W", array.get(5));
        // growing the buffer after a read keeps the data behind the element read
        assertEquals("A", array.get(1));
        array.replace("a value long enough to make the array outgrow its first sixty-four bytes", 1);
        assertEquals("W", array.get(5));
    }

    @Test
    public void deleteAtEachLevel() {
        JDynArray array = new JDynArray("A" + AM + "B" + VM + "C" + SVM + "D" + AM + "E");
        // Deleting sub-value 1 removes C together with its following mark, which leaves D as the
        // only sub-value.
        array.delete(2, 2, 1);
        assertEquals("A^B]D^E", raw(array));
        array.delete(2, 1);
        assertEquals("A^D^E", raw(array));
        array.delete(1);
        assertEquals("D^E", raw(array));

        // Deleting the last attribute also removes the mark before it, so "^B" becomes empty
        // instead of "^".
        JDynArray second = new JDynArray("" + AM + "B");
        second.delete(2);
        assertEquals("", raw(second));
    }

    @Test(timeout = 10000)
    public void countMarksAndEmptyToken() {
        JDynArray array = new JDynArray("A" + VM + "B" + VM + "C");
        // Counting the VM mark in "A]B]C" finds 2. An empty token counts 0, and the timeout fails
        // the test if counting it never ends.
        assertEquals(2, array.count("" + VM, 1));
        assertEquals(0, array.count("", 1));
    }

    @Test
    public void deleteLastElementOfAFullBuffer() {
        // 31 'a' bytes, a mark at index 31, then 32 more 'a' bytes fill exactly 64 bytes. Deleting
        // attribute 2 must leave the first 31 bytes and drop the mark.
        byte[] bytes = new byte[64];
        java.util.Arrays.fill(bytes, (byte) 'a');
        bytes[31] = (byte) 0xFE;
        JDynArray array = new JDynArray(bytes);
        array.delete(2);
        assertEquals(31, array.getBytes().length);
        assertArrayEquals(java.util.Arrays.copyOf(bytes, 31), array.getBytes());
    }
}
