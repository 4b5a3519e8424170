package com.velledex.common.identity;

import com.velledex.c.a.aa;
import com.velledex.c.a.g;
import com.velledex.c.a.k;

import java.io.Serializable;

/**
 * Equality and hashCode use name only, so two instances with the same name but different friendly
 * names are equal.
 */
public final class Name2 implements Serializable {
  private final String name;
  private final String friendlyName;

  /**
   * Leaves both fields null; the two-argument constructor does not allow null values.
   */
  public Name2() {
    this.name = null;
    this.friendlyName = null;
  }

  public Name2(String name, String friendlyName) {
    aa.a(name, "Name cannot be null.");
    aa.a(friendlyName, "FriendlyName cannot be null.");
    this.name = name;
    this.friendlyName = friendlyName;
  }

  public final int hashCode() {
    return new k(17, 37).a(name).a;
  }

  public final boolean equals(Object obj) {
    if (obj == null) {
      return false;
    }

    if (obj == this) {
      return true;
    }

    if (obj.getClass() != getClass()) {
      return false;
    }

    Name2 rhs = (Name2) obj;
    return new g().a(this.name, rhs.name).a;
  }

  public final String toString() {
    return "Name: \"" + name + "\"; FriendlyName: \"" + friendlyName + "\"";
  }
}
