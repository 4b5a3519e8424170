/*
 * Resolves the application's directories, one enum constant each. Every constant overrides
 * resolveDir, which turns an optional path into a directory string ending in a slash, and may
 * override validateDir, which checks, and sometimes creates, that directory. The constructor
 * resolves each value once, when the enum is loaded. getDir checks the directory on every call.
 * setDir re-resolves it and stores the result in the system property, so later lookups find it.
 */
package com.velledex.q.paths;

import java.io.File;

/**
 * An enum to hold the well known paths of the application, provides default values, accepts
 * overrides for each one by specifying the value via a system property or environment variable.
 */
public enum AppDirectory {
    SHARED_PREFS_DIR("shared_prefs_dir") {
        @Override
        public void validateDir(String path) {
            // validate that the directory exists.
            File dir = new File(path);
            // Only existence is checked here. Unlike the user, cache and database dirs, this one
            // is never created.
            if (!dir.exists()) {
                throw new IllegalStateException("Shared prefs dir doesn't exist: " + dir);
            }
        }

        @Override
        public String resolveDir(String path) {
            // The path is only given a trailing slash. It is not made absolute, and neither the
            // environment nor the property is consulted.
            return path + "/";
        }
    },

    /** The per-user dir. */
    USER_DIR("mobo_user_dir") {
        @Override public void validateDir(String path) {
            File userDirFile = new File(path);
            boolean userExists = userDirFile.exists();
            // mkdirs returns false for a directory that already exists, so success is exists or
            // mkdirs. All four checks run before the test, so the message can report each one.
            boolean madeDirs = userDirFile.mkdirs();
            boolean userDirectory = userDirFile.isDirectory();
            boolean userWritable = userDirFile.canWrite();
            if ((userExists || madeDirs) && userDirectory && userWritable) {
                return;
            }

            throw new IllegalStateException("User dir is not writable: " + userDirFile.getAbsolutePath() +
                    " exists=" + userExists +
                    " mkdirs=" + madeDirs +
                    " isDirectory=" + userDirectory +
                    " canWrite=" + userWritable
            );
        }

        @Override public String resolveDir(String path) {
            File userDir;
            if (path == null) {
                // An environment variable takes priority over a system property of the same name.
                // So, after setDir, a later re-resolve still prefers the environment value if one
                // is set.
                path = System.getenv(propertyName);
                if (path == null) {
                    path = System.getProperty(propertyName);
                }
                if (path == null) {
                    // paths for windows:
                    String userDirPath = System.getenv("LOCALAPPDATA");
                    if (userDirPath == null) {
                        userDirPath = System.getenv("APPDATA");
                    } else {
                        userDirPath += "Low";
                    }
                    if (userDirPath == null) {
                        userDirPath = System.getenv("HOME");
                    }
                    if (userDirPath == null) {
                        throw new IllegalStateException("Unable to determine the user dir.");
                    }
                    // With only HOME=/home/u set, this gives /home/u plus a fixed subfolder.
                    // getAbsolutePath then adds the trailing slash.
                    path = userDirPath + "/" + "Acmeware";
                }
                userDir = new File(path);
            } else {
                userDir = new File(path);
            }
            // File normalizes away a trailing separator, so a stored value such as /tmp/c/
            // resolves again to /tmp/c/ rather than gaining a second slash.
            return userDir.getAbsolutePath() + "/";
        }
    },

    /** The per-user cache dir. */
    CACHE_DIR("mobo_cache_dir") {
        @Override public void validateDir(String path) {
            File userDirFile = new File(path);
            boolean userExists = userDirFile.exists();
            // Same rule as the user dir: a missing directory is created here, as a side effect of
            // getDir.
            boolean madeDirs = userDirFile.mkdirs();
            boolean userDirectory = userDirFile.isDirectory();
            boolean userWritable = userDirFile.canWrite();
            if ((userExists || madeDirs) && userDirectory && userWritable) {
                return;
            }

            throw new IllegalStateException("Cache dir is not writable: " + userDirFile.getAbsolutePath() +
                    " exists=" + userExists +
                    " mkdirs=" + madeDirs +
                    " isDirectory=" + userDirectory +
                    " canWrite=" + userWritable
            );
        }

        @Override public String resolveDir(String path) {
            File userDir;
            if (path == null) {
                path = System.getenv(propertyName);
                if (path == null) {
                    path = System.getProperty(propertyName);
                }
                if (path == null) {
                    // paths for windows:
                    String userDirPath = System.getenv("LOCALAPPDATA");
                    if (userDirPath == null) {
                        userDirPath = System.getenv("APPDATA");
                    } else {
                        userDirPath += "Low";
                    }
                    if (userDirPath == null) {
                        userDirPath = System.getenv("HOME");
                    }
                    if (userDirPath == null) {
                        throw new IllegalStateException("Unable to determine the cache dir.");
                    }
                    // The fallback chain matches USER_DIR, so with neither override set, the cache
                    // dir and the user dir resolve to the same path.
                    path = userDirPath + "/" + "Acmeware";
                }
                userDir = new File(path);
            } else {
                userDir = new File(path);
            }
            return userDir.getAbsolutePath() + "/";
        }
    },

    /** The dir for database files. */
    DATABASE_DIR("mobo_db_dir") {
        @Override public void validateDir(String path) {
            File userDirFile = new File(path);
            boolean userExists = userDirFile.exists();
            boolean madeDirs = userDirFile.mkdirs();
            boolean userDirectory = userDirFile.isDirectory();
            boolean userWritable = userDirFile.canWrite();
            if ((userExists || madeDirs) && userDirectory && userWritable) {
                return;
            }

            throw new IllegalStateException("Cache dir is not writable: " + userDirFile.getAbsolutePath() +
                    " exists=" + userExists +
                    " mkdirs=" + madeDirs +
                    " isDirectory=" + userDirectory +
                    " canWrite=" + userWritable
            );
        }

        @Override public String resolveDir(String path) {
            File userDir;
            if (path == null) {
                path = System.getenv(propertyName);
                if (path == null) {
                    path = System.getProperty(propertyName);
                }
                if (path == null) {
                    // paths for windows:
                    String userDirPath = System.getenv("LOCALAPPDATA");
                    if (userDirPath == null) {
                        userDirPath = System.getenv("APPDATA");
                    } else {
                        userDirPath += "Low";
                    }
                    if (userDirPath == null) {
                        userDirPath = System.getenv("HOME");
                    }
                    if (userDirPath == null) {
                        throw new IllegalStateException("Unable to determine the database dir.");
                    }
                    // Unlike the user and cache dirs, no subfolder is added, so the fallback is
                    // the platform base directory itself, for example /home/u/.
                    path = userDirPath;
                }
                userDir = new File(path);
            } else {
                userDir = new File(path);
            }
            return userDir.getAbsolutePath() + "/";
        }
    },

    /** The runtime dir. */
    BIN_DIR("mobo_runtime_dir") {
        private void validateBinDir(String path) {
            // A null path means neither the environment variable nor the property was set.
            // resolveDir relies on this throwing so it can fall back.
            if (path == null) {
                throw new IllegalStateException("Bin dir is not valid: " + null);
            }
            boolean userExists;
            File libDir = new File(path);
            userExists = libDir.exists();

            if (userExists) {
                return;
            }

            throw new IllegalStateException(
                    "Bin dir is not valid: " + libDir.getAbsolutePath() +
                            " exists=" + userExists +
                            " validFiles=false"
            );
        }

        @Override public void validateDir(String path) {
            validateBinDir(path);
        }

        // A non-null path is returned as given, with no slash added and not made absolute. Only
        // the null case gets a trailing slash.
        @Override public String resolveDir(String path) {
            if (path == null) {
                path = System.getenv(propertyName);
                if (path == null) {
                    path = System.getProperty(propertyName);
                }
                try {
                    validateBinDir(path);
                } catch (IllegalStateException e) {
                    // With the variable unset, or naming a missing path, the result is "./".
                    path = ".";      // fall back to the current working directory
                }
                path += "/";
            }
            return path;
        }
    };

    /**
     * Package-private and read by every override of resolveDir. It is both the environment
     * variable name and the system property name.
     */
    String propertyName;

    private String dir;

    AppDirectory(String propertyName) {
        // propertyName must be assigned before resolveDir runs, because each override reads it
        // during this constructor call.
        this.propertyName = propertyName;
        dir = resolveDir(null);
    }

    public final String getDir() {
        // Validation happens on every read, not at resolve time, so getDir can throw
        // IllegalStateException or create directories each time it is called.
        validateDir(dir);
        return dir;
    }

    public final void setDir(String path) {
        // A null or empty path re-runs the default lookup instead of storing an empty directory.
        if (path == null || path.length() == 0) {
            dir = resolveDir(null);
        } else {
            dir = resolveDir(path);
        }
        // The resolved value is written back under the same name. A later setDir(null) then reads
        // it back, unless an environment variable of that name exists. Example: setDir("/tmp/c")
        // on CACHE_DIR stores /tmp/c/.
        System.setProperty(propertyName, dir);
    }

    /** Returns the resolved path. */
    @Override public String toString() {
        // The assert only runs when assertions are enabled with -ea.
        assert dir != null;
        return dir;
    }

    /**
     * Constants that do not override this accept any value.
     */
    public void validateDir(String dir) {
        // empty by default
    }

    public abstract String resolveDir(String path);
}
