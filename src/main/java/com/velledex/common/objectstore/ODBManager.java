/*
 * Manages access to one NeoDatis database file. The file can be opened directly in this process or
 * served by an ODB server on a port, but ALLOW_SERVER_MODE disables server mode. The constructor
 * checks that the file opens, optionally compacts it by copying chosen classes into a fresh file
 * and copying that back, then closes it. After that, getHandle and putHandle share a single open
 * ODB through a counter: the first get opens it, the last put closes it, and deinit force-closes
 * it. OdbError classifies ODBRuntimeException by message text, including nested causes.
 */
package com.velledex.common.objectstore;

import com.velledex.common.config.GlobalConfig;
import com.velledex.common.storage.base.StorageEntity;
import com.velledex.common.storage.base.StorageException;
import com.velledex.common.logging.Logger2;
import com.velledex.core.Diagnostics;
import com.velledex.core.FileHelper;
import com.velledex.q.error.WrappedException;
import com.velledex.core.logging.LoggerFactory2;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

import org.neodatis.odb.ODB;
import org.neodatis.odb.ODBAuthenticationRuntimeException;
import org.neodatis.odb.ODBFactory;
import org.neodatis.odb.ODBRuntimeException;
import org.neodatis.odb.ODBServer;
import org.neodatis.odb.OdbConfiguration;
import org.neodatis.odb.impl.core.query.criteria.CriteriaQuery;
import org.neodatis.tool.DLogger;
import org.slf4j.Logger;

/**
 * Simple wrapper for standalone ODB, enables both file local access and server mode.
 */
public final class ODBManager {
    private static final Logger LOGGER = LoggerFactory2.INSTANCE.getLogger(ODBManager.class.getName());
    private static final Logger2 MMC = com.velledex.common.logging.LoggerFactory2.getLogger(ODBManager.class);

    /**
     * Start server?
     */
    private static final boolean IS_SERVER_SAMEVM_MODE = true;
    
    /**
     * Allow server if requested
     */
    private static final boolean ALLOW_SERVER_MODE = false;
    
    /** 
     * ODB processes local server cached file handles.
     */ 
    private static final boolean IS_HANDLE_CACHED = false;
    
    /**
     * Suffix for defrag file
     */
    private static final String DEFRAG_SUFFIX = ".defrag";
    
    static {
        // Runs once when the class loads, before any database is opened, so these global NeoDatis
        // settings apply to every instance.
        DLogger.register(new OdbLogger());
        
        // IS_HANDLE_CACHED is false, so useMultiThread is switched off here. The exclusive,
        // reconnect and 5000 mutex-timeout settings are still applied.
        OdbConfiguration.useMultiThread(IS_HANDLE_CACHED);
        OdbConfiguration.setMultiThreadExclusive(true);
        OdbConfiguration.setReconnectObjectsToSession(true);
        OdbConfiguration.setTimeoutToAcquireMutexInMultiThread(5000);
    }
    
    /**
     * Opens the ODB file.
     * 
     * @param file database
     * @param port server port, or -1 if no server
     * @param user default is empty
     * @param password empty is allowed
     * @param backup non-null to copy these classes into a defragmented file
     */
    public ODBManager(String file, int port, String user, String password, List<Class<? extends StorageEntity>> backup) throws StorageException {
        // Each catch block sets this, so the finally clause knows to close a server that was
        // started.
        Exception error = null;
        // The server base id is the user followed by the requested port. For example, user "admin"
        // and port 8000 give "admin8000".
        _uid = user + port;
        _file = file;
        // With ALLOW_SERVER_MODE false, _port is -1 for any port passed in, so the server branch
        // below is skipped and the file is opened locally.
        _port = ALLOW_SERVER_MODE ? port : -1;
        _user = user;
        // A non-null user with a null password gets DEFAULT_PW. A null user keeps the password as
        // given.
        _pw = (_user != null && password == null) ? DEFAULT_PW : password;
        
        if (_port > 0) {
            // Server mode
            try {
                _svr = ODBFactory.openServer(port);
                
            } catch (ODBRuntimeException e) {
                // A busy port gets a specific message. Any other server open error is wrapped
                // unchanged.
                if (OdbError.PORT_BUSY.isMatch(e)) {
                    throw new StorageException("Port is busy, Manager already running?");
                }
                throw new StorageException(e);
            }
            
        } else {
            _svr = null;
        }

        try {
            if (_svr != null)  {
                _svr.addBase(_uid, _file, _user, _pw);
                _svr.startServer(true);
                
                LOGGER.info("Opened ODB: file=" + _file + " user=" + _user + " port=" + _port);
                
            } else {
                // In local mode the file is opened here only to check it and, when backup is
                // non-null, to compact it. The finally below closes it, and later access goes
                // through getHandle.
                ODB odb = ODBUtils.openDb(_file, _user, _pw);
                try {
                    if (backup != null) {
                        try {
                            // Copies the backup classes into the .defrag file, closes both
                            // databases, copies that file over the original and reopens it.
                            // Setting odb to null after closing it stops the finally from closing
                            // it again if the copy or the reopen fails.
                            ODBManager t = duplicate(odb, backup);
                            odb.close();
                            odb = null;
                            t.deinit();
                            
                            FileHelper.copyFile(t._file, _file);
                            odb = ODBUtils.openDb(_file, _user, _pw);
                            
                        } catch (WrappedException e) {
                            // When compaction fails with WrappedException, the error is logged,
                            // opening continues with the handle still held in odb, and the finally
                            // closes it.
                            LOGGER.error("Error defragging ODB", e);
                            MMC.log("Error defragging ODB", e);
                        }
                    }
                } finally {
                    if (odb != null) {
                        odb.close();
                    }
                }

                LOGGER.info("Opened ODB: file=" + _file + " user=" + _user);
            }
            
        } catch (ODBAuthenticationRuntimeException e) {
            error = e;
            LOGGER.error("DB auth failed", e);
            MMC.log("DB auth failed", e);
            
            throw new StorageException(error);
            
        } catch (ODBRuntimeException e) {
            error = e;
            // A locked file, matched in the exception or its direct cause, becomes
            // IllegalStateException. Other ODB errors are logged and wrapped in StorageException.
            if (OdbError.ALREADY_OPENED.isMatch(e)) {
                throw new IllegalStateException("File already in use, Manager already running?");
                
            } else {
                LOGGER.error("DB error, file locked or corrupted?: file=" + _file, error);
                MMC.log("DB error, file locked or corrupted?: file=" + _file, error);
            }
            
            throw new StorageException(error);
            
        } catch (Exception _e) {
            // Any other exception is logged and rethrown unchecked.
            error = _e;
            LOGGER.error("Unexpected exception opening: " + _file, error);
            throw new IllegalStateException(error);
            
        } finally {
            // Closes a started server on any failure. In local mode the inner finally has already
            // closed the file.
            if (error != null && _svr != null) {
                _svr.close();
            }
        }
    }
    
    /**
     * Copies the database from its old default file name to the new one, only when the old file
     * exists and the new one does not, so an existing new file is never overwritten. A copy
     * failure is logged and not rethrown.
     */
    public static void migrateFile(final GlobalConfig.DbConfig dbcfg) {
        final String oldPath = OdbMainInstance.getDefaultPath(dbcfg.getDbFileNameOld());
        final String newPath = OdbMainInstance.getDefaultPath(dbcfg.getDbFileName());
        final File oldFile = new File(oldPath);
        final File newFile = new File(newPath);
        if (oldFile.exists() && ! newFile.exists()) {
            try {
                FileHelper.copyFile(oldFile, newFile);
                LOGGER.error("Migrated file from " + oldFile + " to " + newFile);
            } catch (IOException _e) {
                LOGGER.error("Error migrating ODB file", _e);
            }
        }
    }
    
    /**
     * Global debug diagnostics turn on all NeoDatis logging. Otherwise each configured id is
     * added, and the id "ALL" turns on all logging. A null list leaves logging as it is.
     */
    public static void init(final GlobalConfig.DbConfig dbcfg) {
        if (Diagnostics.isDebugEnabled()) {
            OdbConfiguration.setLogAll(true);
            
        } else if (dbcfg.getDebugEnable() != null) {
            OdbConfiguration.setDebugEnabled(true);
            for (final String id : dbcfg.getDebugEnable()) {
                if (id.equals("ALL")) {
                    OdbConfiguration.setLogAll(true);
                } else {
                    OdbConfiguration.addLogId(id);
                }
            }
        }
    }
    
    
    
    public ODBManager(ODBManager t, String f) throws StorageException {
        // Opens another file with the source manager's port, user and already resolved password,
        // but with no backup list, so no compaction runs for the new file.
        this(f, t._port, t._user, t._pw, null);
    }
    
    /**
     * Request a new/new handle to the ODB.
     * 
     * @return new handle to the ODB
     */
    public final synchronized ODB  getHandle() {
        // In local mode one shared ODB is kept. The first caller (count 0) opens it, and later
        // callers get the same object while the count rises. A failed open restores the count, so
        // the next call tries again.
        if (_svr == null) {
            if (_opens.getAndIncrement() == 0) {
                try {
                    _odb= ODBUtils.openDb(_file, _user, _pw);
                } catch (RuntimeException e) {
                    _opens.decrementAndGet();
                    throw e;
                }
                LOGGER.debug("ODB: opened {}", _file);
                
            } else {
                LOGGER.debug("ODB: open count={}", _opens.get());
            }
            
            return _odb;
            
        } else {
            // In server mode each call opens a separate client handle, which putHandle closes.
            return getHandleServer();
        }
    }
    
    /**
     * Request a new/new handle to the ODB residing on server.
     * 
     * @return new handle to the ODB
     */
    protected final ODB getHandleServer() {
        // Opens a client on the base that the constructor registered under _uid.
        final ODB tlh = _svr.openClient(_uid);
        return tlh;
    }
    
    /**
     * @return file name
     */
    public final String getFileName() {
        return _file;
    }

    /**
     * Releases a handle obtained from getHandle(). The shared local handle is
     * closed only when the last user has released it.
     * 
     * @param odb to put
     */
    public final synchronized void putHandle(final ODB odb) {
        // Server handles are closed on each put. The local handle is closed only when the count
        // drops to zero; for example, after two gets, the second put closes it.
        if (_svr != null || _opens.decrementAndGet() == 0) {
            try {
                LOGGER.debug("Closing ODB handle: " + _file);
                odb.close();
                if (_opens.get() == 0) {
                    _odb = null;
                }
                
            } catch (ODBRuntimeException e) {
                // A close on an already closed session is silently ignored. Other close errors are
                // logged as warnings and not rethrown.
                if (e.getMessage().indexOf("ODB session has already been closed") == -1) {
                    LOGGER.warn(e.getMessage());
                }
            }
            
        } else {
            LOGGER.debug("ODB open count={}", _opens.get());
        }
    }
    
    /**
     * Closes the server, or closes the shared local handle whatever its count and resets the count
     * to zero, so handles still held by callers end up closed.
     */
    public final synchronized void deinit() {
        if (_svr != null)  {
            LOGGER.info("Shutting down ODB server");
            _svr.close();

        } else if (_odb != null) {
            Diagnostics.check(_opens.get() > 0);
            LOGGER.error("Shutting down ODB: opens={}", _opens.get());
            _opens.set(0);
            _odb.close();
            _odb= null;
        }
    }
    
    @Override
    protected final void finalize() throws Throwable {
        try {
            // When the manager is garbage collected, deinit runs so that a shared handle or server
            // still open gets closed.
            deinit();
            
        } finally {
            super.finalize();
        }
    }
    
    /**
     * Call to defragment the ODB.
     * 
     * @throws StorageException on error
     */
    private void defrag(ODB odb) throws StorageException {
        try {
            final File f = new File(_file + DEFRAG_SUFFIX);
            if (f.delete()) {
                odb.defragmentTo(f.getAbsolutePath());
            }
            
        } catch (RuntimeException e) {
            LOGGER.error("Error during defrag, ignoring", e);
            throw new StorageException(e);
        }
    }

    private ODBManager duplicate(ODB odb, List<Class<? extends StorageEntity>> classes) throws WrappedException, ODBRuntimeException {
        ODBManager manager;
        // The copy always lives at the database path plus .defrag. A leftover file is deleted
        // first so the copy starts empty, and a file that cannot be deleted aborts with
        // WrappedException.
        File tmp = new File(_file + DEFRAG_SUFFIX);
        if (tmp.exists() && ! tmp.delete()) {
            throw new WrappedException("Unable to delete existing defrag file");
        }
        
        try {
            // Opens the copy through the copy constructor, which passes no backup list, so opening
            // the copy starts no compaction of its own.
            manager = new ODBManager(this, tmp.getAbsolutePath());
            
        } catch (StorageException e1) {
            throw new WrappedException("Error creating duplicate ODB: " + tmp, e1);
        }
        
        ODB db = manager.getHandle();
        try {
            for (Class<? extends StorageEntity> clazz : classes) {
                CriteriaQuery q = new CriteriaQuery(clazz);
                // The query is polymorphic, so stored subclasses of each listed class are copied
                // too.
                q.setPolymorphic(true);
                Collection<?> items = odb.getObjects(q);
                
                try {
                    for (Object item : items) {
                        db.store(item);
                    }
                    
                } catch (Throwable e) {
                    // Any failure while storing, including errors, becomes WrappedException, which
                    // the outer catch rethrows unchanged. Other failures, such as a failed query,
                    // become ODBRuntimeException.
                    throw new WrappedException("Error storing to duplicate ODB", e);
                }
            }
            
        } catch (WrappedException e) {
            throw e;
            
        } catch (Exception e) {
            throw new ODBRuntimeException(e, "Error duplicating");
            
        } finally {
            // This releases the copy's only handle, which closes it. The caller gets a manager
            // with no open handle and must call deinit on it.
            manager.putHandle(db);
        }
        
        return manager;
    }
    
    /** 
     * Identifier prefix name for local server
     */ 
    private final String _uid;
    
    /** 
     * Database file path
     */ 
    private final String _file;
    private final String _user;
    /**
     * Holds the resolved password, which is DEFAULT_PW when a user was given without one.
     */
    private final String _pw;
    
    /**
     * Server port, -1 when no server is used.
     */
    private final int _port;
    
    /**
     * Server instance 
     */
    private final ODBServer _svr;
        
    /**
     * Generator for the default password
     */
    private final static Random ODB_KEYGEN = new Random(3409);
           
    /**
     * Default password if not provided
     */
    private final static String DEFAULT_PW = Integer.toHexString(ODB_KEYGEN.nextInt());
    
    /**
     * Map of ODB handles per thread
     */
    private Map<Thread, ODB> _handles;
    /**
     * The shared local handle. It is non-null only while _opens is above zero and is guarded by
     * this object's monitor in getHandle, putHandle and deinit.
     */
    private ODB _odb;
    /**
     * Counts outstanding getHandle calls in local mode. Server mode leaves it at zero.
     */
    private AtomicInteger _opens;
    
    {
        _handles = new HashMap<Thread, ODB>();
        _opens = new AtomicInteger();
    }
    
    /**
     * Each constant matches an ODBRuntimeException whose message contains the constant's text. The
     * two constants with bodies also look into causes.
     */
    public enum OdbError {
        NOT_FOUND("Unknown object"),
        NOT_FOUND_IN_CACHE("Can not return the oid of a not previously loaded object"),
        DUPLICATE_KEY("Duplicate key on index"),
        BAD_INDEX("The two values should be equal"),
        PORT_BUSY("The port is busy"),
        ALREADY_DELETED("marked as deleted"),
        ALREADY_OPENED("file is locked") {
            // Also matches when the direct cause is an ODBRuntimeException whose message contains
            // the text. It checks only one level deep.
            public final boolean isMatch(final ODBRuntimeException exception) {
                if (super.isMatch(exception)) {
                    return true;
                }
                
                if (exception.getCause() != null && exception.getCause() instanceof ODBRuntimeException) {
                    return super.isMatch((ODBRuntimeException) exception.getCause());
                    
                } else {
                    return false;
                }
            }
        },
        NOT_ENOUGH_QUOTA("Not enough quota") {
            // Also matches when the cause is an ODBRuntimeException whose own cause is a
            // FileNotFoundException with the quota text in its message.
            public final boolean isMatch(final ODBRuntimeException exception) {
                if (super.isMatch(exception)) {
                    return true;
                }
                
                if (exception.getCause() == null || ! (exception.getCause() instanceof ODBRuntimeException)) {
                    return false;
                }

                final ODBRuntimeException cause = (ODBRuntimeException) exception.getCause();
                if (cause.getCause() != null && cause.getCause() instanceof FileNotFoundException) {
                    if (cause.getCause().getMessage().indexOf(super._message) >= 0)  {
                        return true;
                    }
                }
                
                return false;
            }
        };
        
        private final String _message;
        private OdbError(final String message) {
            _message = message;
        }
        
        public boolean isMatch(final ODBRuntimeException exception) {
            return exception.getMessage().indexOf(_message) >= 0;
        }
        
        @Override
        public String toString() {
            return _message;
        }
        
        /**
         * Holds only NOT_ENOUGH_QUOTA.
         */
        private final static OdbError[] FATAL_RESTARTABLE_ERRORS = new OdbError[] { 
            NOT_ENOUGH_QUOTA
        };
        
        /**
         * Returns true as soon as any listed error matches, so a quota failure found in the
         * exception or its checked causes calls for a restart.
         */
        public final static boolean isRestartNeeded(final ODBRuntimeException error) {
            boolean restart = false;
            for (final OdbError ode : FATAL_RESTARTABLE_ERRORS) {
                if (ode.isMatch(error)) {
                    restart = true;
                    break;
                }
            }
            
            return restart;
        }
    };
}
