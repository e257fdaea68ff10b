/*
 * PrintWriter that mirrors every character it writes into an in-memory buffer, readable through
 * getCopy. Each write also passes the characters on to the wrapped writer and flushes it.
 */
package com.lornevo.web.support;

import java.io.PrintWriter;
import java.io.Writer;

class CopyWriter extends PrintWriter {
    StringBuilder copy = new StringBuilder();

    public CopyWriter(Writer out) {
        super(out);
    }

    @Override
    public void write(int c) {
        copy.append((char) c);
        super.write(c);
        super.flush();
    }

    @Override
    public void write(char buf[]) {
        copy.append(buf);
        super.write(buf, 0, buf.length);
        super.flush();
    }

    @Override
    public void write(char buf[], int off, int len) {
        copy.append(buf, off, len);
        super.write(buf, off, len);
        super.flush();

    }

    @Override
    public void write(String s) {
        copy.append(s);
        super.write(s, 0, s.length());
        super.flush();
    }

    @Override
    public void write(String s, int off, int len) {
        // StringBuilder.append takes an end index, not a length: off 2 with len 3 copies
        // characters 2 through 4.
        copy.append(s, off, off + len);
        super.write(s, off, len);
        super.flush();
    }

    public String getCopy() {
        return copy.toString();
    }
}
