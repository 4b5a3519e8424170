package com.velledex.f.blacklist;

public final class BlacklistParser {

  /** Entry types, as parsed from the blacklist files. */
  public static final class EntryType {
    /**
     * Type codes are plain ints; 0 is left free to mean "no entry".
     */
    protected EntryType() {
    }

    public static final int ADD = 1;
    public static final int REMOVE = 2;
    private static final int[] VALUES = {ADD, REMOVE};

  }

  /** A blacklist file entry after processing but prior to handling. */
  public static final class ParsedEntry {
    /**
     * Fields are final and package-visible; set only by the constructor.
     */
    final int type;
    final String hash;
    final String category;

    public ParsedEntry(int type, String hash, String category) {
      this.type = type;
      this.hash = hash;
      this.category = category;
    }
  }
}
