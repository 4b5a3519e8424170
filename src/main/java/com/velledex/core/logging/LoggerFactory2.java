/*
 * Holds one process-wide logging backend in a single enum constant, created by reflection when the
 * enum is first used. Callers get SLF4J loggers through INSTANCE, and level changes go to the same
 * backend. Under J2ObjC no backend is created.
 */
package com.velledex.core.logging;

import com.velledex.logging.LogLevel;
import com.velledex.logging.LogManager;
import com.velledex.core.J2ObjcEnvironment;

import org.slf4j.Logger;

public enum LoggerFactory2 {
    INSTANCE;

    public LogManager backend;

    LoggerFactory2() {
        // On J2ObjC the constructor returns before loading anything, so backend stays null until
        // something assigns the public field.
        if (J2ObjcEnvironment.isJ2objc()) {
            return;
        }
        try {
           // Each failure is rethrown as IllegalStateException. Because this runs during enum
           // initialization, the first access to INSTANCE fails with ExceptionInInitializerError.
           Class<?> aClass = Class.forName("com.velledex.m.a");
            backend = (LogManager) aClass.newInstance();
        } catch (RuntimeException e) {
            throw new IllegalStateException("Unable to initialize loggers.", e);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("Unable to initialize loggers.", e);
        } catch (InstantiationException e) {
            throw new IllegalStateException("Unable to initialize loggers.", e);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException("Unable to initialize loggers.", e);
        }
    }

    public final Logger getLogger(String name) {
        return backend.getLogger(name);
    }

    public final void setLogSuffix(String suffix) {
        System.setProperty("mobo_log_suffix", suffix);
        // The property is set before this debug line is logged.
        logInitialized();
    }

    private void logInitialized() {
        getLogger(getClass().getName()).debug("Initialized logger ");
    }

    /**
     * Reapplies the backend's log levels.
     */
    public final void applyLevels() {
        backend.applyLevels();
    }

    /**
     * Sets the backend's level.
     */
    public final void setLevel(LogLevel logLevel) {
        backend.setLevel(logLevel);
    }
}
