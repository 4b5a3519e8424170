/*
 * Tracks a task's progress: a message, start and end times, flags, stacks of errors and warnings,
 * a pending list, tags, atomic counters for pending, running and waiting items, and a percentage.
 * The public constructor passes a pending count of zero, no jobs and no message to the private
 * one. clone is shallow, and toString turns the state into a short status line.
 */
package com.velledex.common.model;

import com.velledex.http.HttpResponse;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public class TaskProgress implements Serializable,Cloneable {

    private String message = null;
    /**
     * Set when the object is built, not when the task actually starts.
     */
    private Date startTime = Calendar.getInstance().getTime();
    private Date endTime = null;
    private boolean cancelled = false;
    private boolean paused = false;
    private int maxErrors = -1;
    private ObjectStack errors = new ObjectStack();
    private List<Object> pending = new LinkedList<Object>();
    private ObjectStack warnings = new ObjectStack();
    private Set<String> tags = new HashSet<String>();
    private boolean retryable = true;
    private boolean reportable = true;
    /**
     * The counters are AtomicInteger objects, but toString reads each one separately, so their sum
     * is not taken at a single instant.
     */
    private AtomicInteger pendingCount = new AtomicInteger();
    private AtomicInteger runningCount = new AtomicInteger();
    private AtomicInteger waitingCount = new AtomicInteger();

    private int failures = 0;
    private boolean aborted = false;
    private int retries = 0;
    private long timeoutMillis = 60000L;
    private long finishedAt = 0l;
    private int percent = 0; // progress percentage
    private HttpResponse jobs[] = null;
    /**
     * Creates a new progress tracker with no pending items
     */
    public TaskProgress() {
        this(0,null, null,true,false);
    }



    private TaskProgress(int c, final HttpResponse[] j, String msg, boolean cancellable, boolean pauseable) {
        this.pendingCount.set(c);
        this.message = msg;
        this.jobs = j;
        this.cancelled = false;
        // retryable takes the value of the cancellable argument.
        this.retryable = cancellable;
        this.paused = false;
    }

    @Override
    public Object clone() {
        try {
            // Object.clone copies references, so the clone shares its stacks, list, set and
            // counters with the original.
            return super.clone();
        } catch (CloneNotSupportedException ex) {
            throw new UnsupportedOperationException("Base class is not cloneable", ex);
        }
    }

    public String toString(){
        String msg = null;

        // The order of checks is: a non-empty message first, then finishedAt > 0 gives "Success",
        // then any counter above zero gives "In progress". For example, no message, finishedAt 0,
        // one running item and percent 40 give "In progress (40%)".
        if (message != null && !message.isEmpty()) {
            msg = message != null ? message : "";
        } else if (finishedAt > 0) {
            msg = "Success";
        } else if (this.waitingCount.get() + runningCount.get() + pendingCount.get() > 0) {
            msg = "In progress";
        }

        // Only "Not started" is shown without a percentage.
        if (msg == null) {
            msg = "Not started";
        } else {
            msg = msg + " (" + percent + "%)";
        }

        return msg;

    }

}
