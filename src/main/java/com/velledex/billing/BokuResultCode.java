/*
 * Names the numeric result codes found in Boku responses; BokuResult.parseResultCode compares the
 * number it reads against each constant's code.
 */
package com.velledex.billing;

public enum BokuResultCode
{
	OTHER(-1),
	OK(0),
    INSUFFICIENT_FUNDS(3),
    INCORRECT_ACTION(20),
    INVALID_SIGNATURE(28),
    BAD_CREDENTIALS(32),
    INVALID_CURRENCY_CODE(33),
    INVALID_SERVICE_ID(34),
    INTERNAL_ERROR(35),
    INVALID_COUNTRY_CODE(36),
    NO_PAYMENT_SOLUTION_AVAILABLE(41),
    INVALID_REQUEST(43);
	
	int code = -1;
	private BokuResultCode(int value) {this.code = value; }	
}
