/*
 * Mutable holder of parser progress that has fields only and no methods. Public fields are open to
 * any code, package-private ones only to com.velledex.http, and private ones to nothing outside
 * this class. contentLength, lineIndex and bodyLength start at -1.
 */
package com.velledex.http;

import java.nio.ByteBuffer;

public final class ParserState {

    public int position = 0;
    public boolean finished = false;
    public boolean headersDone = false;

    public int contentLength = -1;
    boolean closed = false;
    boolean firstLine = true;
    int lineIndex = -1;

    private int stage = 0;  // which stage we're in
    int chunkCount = 0;
    private ByteBuffer buffer = null;

    Boolean chunked = null;
    StringBuilder lineBuilder = null;

    private ByteBuffer bodyBuffer = null;
    private int bodyLength = -1;
    private int bodyRead = 0;
    private boolean ended = false;

    public int state = 0;
    int lastChar = 0;

}
