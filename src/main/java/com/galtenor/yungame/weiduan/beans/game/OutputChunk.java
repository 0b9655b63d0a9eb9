package com.galtenor.yungame.weiduan.beans.game;

import java.io.OutputStream;

public class OutputChunk {
    public int type;
    public String name;
    public long offset;
    public OutputStream sink;
    /**
     * Starts at 0 for every new chunk; the constructor never sets it.
     */
    public long written = 0;

    public OutputChunk (final int type, final String name, final long offset, final String tag, final OutputStream sink) {
        this.type = type;
        this.name = name;
        this.offset = offset;
        this.sink = sink;
    }
}
