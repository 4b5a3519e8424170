package com.velledex.core;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Iterator;

public final class VersionNumber extends ArrayList<Integer> {

  public VersionNumber(String strVersion) throws ParseException {
    // The split drops trailing empty parts, so "6.1." parses as 6.1, while "6.1..1" gives 6.1.0.1.
    String[] parts = strVersion.split("\\.");

    for (int i = 0; i < parts.length; i++) {

      // Treat empty parts, as in 6.1..1, as 0
      if (parts[i].length() == 0) {
        add(0);
        continue;
      }

      try {
        add(Integer.parseInt(parts[i]));
      } catch (NumberFormatException nfe) {
        // The error offset is the index of the part, not a character position.
        throw new ParseException("Bad version part: " + parts[i], i);
      }
    }
  }

  /*
   * Returns true if this is strictly newer than given version number, 6.1.1 is
   * newer than 6.1 and 6.2.1 is newer than 6.1.1.
   */
  public final boolean isNewerThan(VersionNumber version) {
    try {
      // Indexing past the shorter list throws and is handled by the catch below; the size
      // comparison there holds because every earlier part was equal.
      int maxLength = Math.max(this.size(), version.size());
      for (int i = 0; i < maxLength; i++) {
        // The parts are Integer objects, and the comparison unboxes them, so values are compared
        // rather than references.
        if (this.get(i) > version.get(i)) {
          return true;
        } else if (this.get(i) < version.get(i)) {
          return false;
        }
      }

      // All parts are equal
      return false;

    } catch (IndexOutOfBoundsException e) {
      // Take care of the case where digit count is different
      // 5.2.1.1 is strictly newer than 5.2.1
      return this.size() > version.size();
    }
  }

  @Override
  public final String toString() {
    StringBuilder sb = new StringBuilder();
    Iterator<Integer> it = iterator();

    while (it.hasNext()) {
      sb.append(it.next());
      if (it.hasNext()) {
        sb.append(".");
      }
    }
    return sb.toString();
  }
}
