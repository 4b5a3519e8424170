/*
 * Checked exception with a public mutable detail string, null until assigned.
 */
package com.velledex.q.error;

public final class DetailException extends Exception {
    public String detail;
}
