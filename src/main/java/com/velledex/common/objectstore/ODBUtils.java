/*
 * Helpers that open NeoDatis database files, with or without credentials, and create an empty
 * database in a temporary file.
 */
package com.velledex.common.objectstore;

import java.io.File;
import java.io.IOException;

import org.neodatis.odb.ODB;
import org.neodatis.odb.ODBFactory;
import org.neodatis.odb.ODBRuntimeException;

final class ODBUtils {
    private ODBUtils() {
    }
    
    public static final File createTempOdbFile(final String prefix, final String suffix) throws IOException, ODBRuntimeException {
        // Deletes the temp file right away so NeoDatis creates a fresh database at that path.
        // Opening and closing it once leaves an empty database file for the caller.
        final File tmp = File.createTempFile(prefix, suffix);
        if (! tmp.delete()) {
            throw new IOException("Could not re-initialize temp file: " + tmp.getPath());
        }
        final ODB odb = ODBUtils.openDb(tmp.getPath());
        odb.close();
        
        return tmp;
    }
    
    public final static ODB openDb(final String file, final String user, final String password) {
    	return ODBFactory.open(file, user, password);
    }
    
    public final static ODB openDb(final String file) {
        return ODBFactory.open(file);
    }
}
