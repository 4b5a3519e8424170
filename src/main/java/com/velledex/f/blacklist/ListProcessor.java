package com.velledex.f.blacklist;

import com.velledex.core.logging.LoggerFactory2;
import com.velledex.device.BlacklistStore;

import java.sql.SQLException;

import org.slf4j.Logger;

/**
 * Processor of blacklist file contents.
 */
public class ListProcessor {
  /** Log Tag. */
  static final Logger logger = LoggerFactory2.INSTANCE.getLogger(
      ListProcessor.class.getName());

  /** Progress processor. */
  final StorageCursor progress;

  /** Managed database. */
  final BlacklistStore database;

  /**
   * Creates a new processor.
   * @param progress Progress processor
   * @param db Database to apply file contents to
   */
  public ListProcessor(StorageCursor progress, BlacklistStore db) {
    // Progress and database are shared with the update loop, which reads them directly.
    this.progress = progress;
      database = db;
    }


  /** An operation on a blacklist entry. */
  abstract static class EntryAction {
    /** Action target. */
    protected final BlacklistStore database;
    /** Parsed entry to be handled. */
    protected final BlacklistParser.ParsedEntry entry;

    /**
     * Creates a new entry.
     * @param db Database for the app
     * @param entry Parsed entry to be handled
     */
    public EntryAction(BlacklistStore db, BlacklistParser.ParsedEntry entry) {
      database = db;
      this.entry = entry;
    }

    /**
     * Applies the entry to the database.
     * @throws SQLException if a database error occurs
     */
    public abstract void apply() throws SQLException;
  }

  /** Adds an entry. */
  static final class AddEntryAction extends EntryAction {
    /**
     * Creates a new entry.
     * @param db Database for the app
     * @param entry Parsed entry to be added
     */
    public AddEntryAction(BlacklistStore db, BlacklistParser.ParsedEntry entry) {
      super(db, entry);
    }

    /**
     * Adds the entry to the database.
     * @throws SQLException if a database error occurs
     */
    @Override
    public void apply() throws SQLException {
      database.putEntry(entry.hash, entry.category);
    }
  }

  /** Removes an entry. */
  static final class RemoveEntryAction extends EntryAction {
    /**
     * Creates a new entry.
     * @param db Database for the app
     * @param entry Parsed entry to be removed
     */
    public RemoveEntryAction(BlacklistStore db, BlacklistParser.ParsedEntry entry) {
      super(db, entry);
    }

    /**
     * Removes the entry from the database.
     * @throws SQLException if a database error occurs
     */
    @Override
    public void apply() throws SQLException {
      database.updateEntry(entry.hash, entry.category);
    }
  }

}
