package com.velledex.agent.messaging.model;

public abstract class Instruction {
  protected long resourceOid;

  public long getResourceOid() {
    return resourceOid;
  }

  public void setResourceOid(long resourceOid) {
    this.resourceOid = resourceOid;
  }

  /**
   * Determines whether this Instruction is the same as another instruction.
   * @param other the other instruction for comparison
   */
  public abstract boolean isSameAs(Object other);

  /**
   * Hash and equality use only resourceOid, so instructions of different subclasses with the same
   * oid are equal; isSameAs is for fuller comparison.
   */
  @Override
  public int hashCode() {
    // The cast keeps the low 32 bits; oids differing only above them collide.
    return (int) resourceOid;
  }

  @Override
  public boolean equals(Object other) {
    if (other instanceof Instruction) {
      Instruction o = (Instruction) other;
      return (o.getResourceOid() == this.getResourceOid());
    }
    return super.equals(other);
  }
}
