/*
 * An abstract serializable base with created, updated and expiry timestamps, all starting at zero.
 */
package com.velledex.common.model;

import java.io.Serializable;

public abstract class TimingBase implements Serializable
{
    private long createdAt = 0;
    private long updatedAt = 0;
    private long expiresAt = 0;
} // TimingBase
