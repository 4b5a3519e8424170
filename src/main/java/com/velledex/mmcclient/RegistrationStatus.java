/*
 * Enumerates four registration states, from UNKNOWN to ALREADY_REGISTERED, with no behaviour.
 */
package com.velledex.mmcclient;

public enum RegistrationStatus {
    UNKNOWN,

    NOT_REGISTERED,

    REGISTERED,

    ALREADY_REGISTERED
}
