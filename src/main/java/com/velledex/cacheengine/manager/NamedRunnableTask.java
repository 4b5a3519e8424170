/*
 * Runs a wrapped Runnable on an AsyncTask background thread, and while a Keyed runnable runs,
 * appends its key to the thread's name.
 */
package com.velledex.cacheengine.manager;

import android.os.AsyncTask;

import com.velledex.core.Keyed;

public final class NamedRunnableTask extends AsyncTask {
	 private final Runnable runnable;

	    @Override
	    protected final Object doInBackground(Object[] params) {
	        return runWithThreadName();
	    }

	    public NamedRunnableTask(Runnable runnable) {
	    	
	        this.runnable = runnable;
	    	
	    }

	    private Void runWithThreadName() {
	        if (runnable instanceof Keyed) {
	            final String key = ((Keyed)runnable).getKey();
	            final Thread thread = Thread.currentThread();
	            final String nameBefore = thread.getName();
	            // For a thread named "Worker" and key "sync", the name becomes "Worker - (sync)".
	            thread.setName(nameBefore + " - (" + key + ")");
	            try {
	                runnable.run();
	            } finally {
	                // Restored even when run throws, so the pooled thread does not keep the key.
	                thread.setName(nameBefore);
	            }
	        } else {
	            runnable.run();
	        }
	        return null;
	    }

	}
