/*
 * Carries the fields of one parsed Boku XML response, which BokuResultParser fills in as it meets
 * each child element. parseResultCode turns the text of the result-code element into a
 * BokuResultCode.
 */
package com.velledex.billing;

import com.velledex.core.logging.LoggerFactory2;

import org.slf4j.Logger;

public class BokuResult 
{
	private static final Logger log = LoggerFactory2.INSTANCE.getLogger(BokuResult.class.getSimpleName());
	/**
	 * Starts as OTHER, so a response without a result-code element reads as OTHER rather than
	 * null.
	 */
	public BokuResultCode resultCode = BokuResultCode.OTHER;
	private String extraId = null;
	/**
	 * Package private so the parser in this package can set it.
	 */
	String resultMessage = null; // package private
	private String extraText = null;
	/**
	 * Filled from either a buy-url or an optin-url element.
	 */
	public String redirectUrl = null;
	/** transaction or opt-in id returned by Boku, or the subscription id we generated */
	public String transactionId = null;
	
	/**
	 * Non-numeric text leaves parseCode at -1 and falls through to OTHER. Any number not tested
	 * below also yields OTHER, while "28" matches INVALID_SIGNATURE.
	 */
	public static BokuResultCode parseResultCode(String resultCodeString)
	{
		log.debug("getResultCode, code: " + resultCodeString);		
		int parseCode = -1;
		try
		{
			parseCode = Integer.valueOf(resultCodeString);
		}
		catch (NumberFormatException nfe)
		{
			log.error("invalid result code: " + resultCodeString);
		}		

    	if (parseCode == BokuResultCode.OK.code)			
			return BokuResultCode.OK;
		if (parseCode == BokuResultCode.INCORRECT_ACTION.code)
			return BokuResultCode.INCORRECT_ACTION;
		if (parseCode == BokuResultCode.INVALID_SIGNATURE.code)
			return BokuResultCode.INVALID_SIGNATURE;
		if (parseCode == BokuResultCode.BAD_CREDENTIALS.code)
			return BokuResultCode.BAD_CREDENTIALS;
		if (parseCode == BokuResultCode.INVALID_CURRENCY_CODE.code)
			return BokuResultCode.INVALID_CURRENCY_CODE;
		if (parseCode == BokuResultCode.INVALID_SERVICE_ID.code)
			return BokuResultCode.INVALID_SERVICE_ID;
		if (parseCode == BokuResultCode.INTERNAL_ERROR.code)
			return BokuResultCode.INTERNAL_ERROR;
		if (parseCode == BokuResultCode.INVALID_COUNTRY_CODE.code)
			return BokuResultCode.INVALID_COUNTRY_CODE;
		if (parseCode == BokuResultCode.NO_PAYMENT_SOLUTION_AVAILABLE.code)
			return BokuResultCode.NO_PAYMENT_SOLUTION_AVAILABLE;
		if (parseCode == BokuResultCode.INVALID_REQUEST.code)
			return BokuResultCode.INVALID_REQUEST;
		return BokuResultCode.OTHER;
	}
}
