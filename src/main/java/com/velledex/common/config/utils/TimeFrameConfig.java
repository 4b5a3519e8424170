package com.velledex.common.config.utils;

import com.velledex.common.config.MoboConfigBase;

/**
 * A time window of the day, start and end in milliseconds since midnight.
 */
public class TimeFrameConfig implements MoboConfigBase {
    private static final long serialVersionUID = 1L;

    private long start;
    private long end;

    public long getStart() {
        return start;
    }

    public void setStart(long start) {
        this.start = start;
    }

    public long getEnd() {
        return end;
    }

    public void setEnd(long end) {
        this.end = end;
    }

    @Override
    public void validate() throws IllegalArgumentException {
        // Equal start and end pass, giving an empty window. A window that crosses midnight has end
        // < start and is refused.
        if (end < start) {
            throw new IllegalArgumentException("Time frame ends before it starts");
        }
    }
}
