/*
 * Immutable pair of a UsageSnapshot and a MoboManagerResult, read by other classes in this package
 * through its final fields.
 */
package com.velledex.mmcclient;

import com.velledex.agent.messaging.model.MoboManagerResult;

public final class ResultEntry {
  final MoboManagerResult managerResult;
  final UsageSnapshot snapshot;

  public ResultEntry(UsageSnapshot snapshot, MoboManagerResult managerResult) {
    super();
    this.snapshot = snapshot;
    this.managerResult = managerResult;
  }
}
