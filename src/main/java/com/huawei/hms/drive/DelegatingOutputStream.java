/*
 * Base for output streams that wrap another stream. close and flush pass straight to the wrapped
 * stream, while write stays abstract for subclasses, which reach the target through delegate().
 */
package com.huawei.hms.drive;

import java.io.IOException;
import java.io.OutputStream;

public abstract class DelegatingOutputStream extends OutputStream {

    private final OutputStream delegate;

    public DelegatingOutputStream(OutputStream delegate) {
        if (delegate == null) {
            throw new IllegalArgumentException("delegate == null");
        }

        this.delegate = delegate;
    }

    @Override
    public void close() throws IOException {
        delegate.close();
    }

    public final OutputStream delegate() {
        return delegate;
    }

    @Override
    public void flush() throws IOException {
        delegate.flush();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "(" + delegate.toString() + ")";
    }
}
