/*
 * Checks that CopyWriter passes each write overload through to the wrapped writer and keeps a copy
 * of the same text.
 */
package com.lornevo.web.support;

import static org.junit.Assert.assertEquals;

import java.io.StringWriter;

import org.junit.Test;

public class CopyWriterTest {

    @Test
    public void copyHoldsWhatWasWrittenOnce() {
        StringWriter out = new StringWriter();
        CopyWriter writer = new CopyWriter(out);
        writer.write("ab");
        writer.write(new char[] { 'c' });
        // Offset 1, length 2 of "xdex" writes "de".
        writer.write("xdex", 1, 2);
        writer.print('f');
        assertEquals("abcdef", writer.getCopy());
        assertEquals("abcdef", out.toString());
    }
}
