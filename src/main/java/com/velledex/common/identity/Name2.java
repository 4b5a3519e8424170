/*
 * Immutable name paired with a friendly name. The two-argument constructor throws
 * NullPointerException through Validate.notNull on either null, while the no-argument constructor
 * leaves both null. Equality and hash use name only, so two instances that differ only in
 * friendlyName are equal.
 */
package com.velledex.common.identity;

import org.apache.commons.lang3.Validate;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

import java.io.Serializable;

public final class Name2 implements Serializable {
  private final String name;
  private final String friendlyName;

  public Name2() {
    this.name = null;
    this.friendlyName = null;
  }

  public Name2(String name, String friendlyName) {
    Validate.notNull(name, "Name cannot be null.");
    Validate.notNull(friendlyName, "FriendlyName cannot be null.");
    this.name = name;
    this.friendlyName = friendlyName;
  }

  public final int hashCode() {
    // With a null name, as from the no-argument constructor, this returns 17 * 37 = 629.
    return new HashCodeBuilder(17, 37).append(name).toHashCode();
  }

  public final boolean equals(Object obj) {
    if (obj == null) {
      return false;
    }

    if (obj == this) {
      return true;
    }

    // Name2 is final, so this class check accepts only Name2 instances.
    if (obj.getClass() != getClass()) {
      return false;
    }

    Name2 rhs = (Name2) obj;
    return new EqualsBuilder().append(this.name, rhs.name).isEquals();
  }

  public final String toString() {
    return "Name: \"" + name + "\"; FriendlyName: \"" + friendlyName + "\"";
  }
}
