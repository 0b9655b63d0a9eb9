/*
 * Bundles a handle, name, expected size and OutputStream target in public fields, plus a written
 * counter that starts at zero and that nothing in this class advances.
 */
package com.galtenor.yungame.weiduan.beans.game;

import java.io.OutputStream;

public class OutputChunk {
    public int handle;
    public String name;
    public long size;
    public OutputStream sink;
    public long written = 0;

    public OutputChunk (final int handle, final String name, final long size, final String mime, final OutputStream sink) {
        this.handle = handle;
        this.name = name;
        this.size = size;
        this.sink = sink;
    }
}
