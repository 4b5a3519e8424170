package com.velledex.billing;

import com.velledex.ProductLicense;
import com.velledex.common.billing.core.LicenseManager;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.core.PreferenceKey;
import com.velledex.core.Preferences;
import com.velledex.core.SettingDefaults;
import com.velledex.core.logging.LoggerFactory2;
import com.velledex.mmcclient.ManagementConsoleManager;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.net.URL;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.Formatter;
import java.util.Map;
import java.util.TreeMap;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;

/**
 * makes connection with Boku payment-processing authority
 */
public class BokuClient
{
	private static final Logger log = LoggerFactory2.INSTANCE.getLogger(BokuClient.class.getSimpleName());
	private String idPrefix = null;
    private Preferences prefs = null;
    
	/**
	 * @param phoneNumber
	 *            phone number of the phone which is attempting a purchase
	 * @param prefsArg
	 *            preferences holding the consumer id and the Boku key
	 */
	public BokuClient(String phoneNumber, Preferences prefsArg)
	{
   	    this.idPrefix = "1" + phoneNumber;
   	    this.prefs = prefsArg;
	}

	/**
	 * connect with Boku and send a GET request <br/>
	 * (synchronous)
	 * @param url of GET request
	 * @return parsed response, or null on failure
	 */
	private static BokuResult sendGet(String url)
	{
		// Any failure, including a non-200 status or a body whose root is not "prepare-request",
		// is logged and returns null.
		StringBuilder xmlString = new StringBuilder();		
		HttpsURLConnection con = null;
		BufferedReader in = null;
		try
		{
			// The stream is opened before the status check, so error statuses usually throw in
			// getInputStream and land in the catch.
			con = (HttpsURLConnection) new URL(url).openConnection();

			in = new BufferedReader(new InputStreamReader(con
					.getInputStream()));

			if (con.getResponseCode() == HttpsURLConnection.HTTP_OK)
			{
				String inputLine;
				while ((inputLine = in.readLine()) != null)
				{
					xmlString.append(inputLine);
				}
				log.debug("xml string: " + xmlString);
				// parse string
				return new BokuResultParser("prepare-request").parse(
						new ByteArrayInputStream(xmlString.toString()
								.getBytes(Charset.forName("UTF-8"))));
			}
			else
			{
				return null;
			}
		}
		catch (Exception x)
		{
			log.error("error", x);
			return null;
		}
		finally
		{
			if (in != null)
			{
				try
				{
					in.close();
				}
				catch (IOException e)
				{
				}
				if (con != null)
					con.disconnect();
			}
		}
	}

	/**
	 * connect with Boku and send a POST request
	 * @param url to send POST
	 * @param msg body of the POST
	 * @return parsed response, or null on failure
	 */
	private static BokuResult sendPost(String url, String msg)
	{
		// The form body is written before the input stream is opened, and opening it sends the
		// request. The response root must be "hosted-optin-response".
		StringBuilder xmlString = new StringBuilder();		
		HttpsURLConnection con = null;
		BufferedReader in = null;
		DataOutputStream out = null;
		try
		{
			con = (HttpsURLConnection) new URL(url).openConnection();
			
			// send POST message
			con.setDoOutput(true);
			con.setRequestMethod("POST");
			con.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded");
			con.setRequestProperty("charset", "utf-8");
			con.setRequestProperty("Content-Length", String.valueOf(msg.length()));

			out = new DataOutputStream(con.getOutputStream());
			out.write(msg.getBytes());
			
			in = new BufferedReader(new InputStreamReader(con
					.getInputStream()));

			if (con.getResponseCode() == HttpsURLConnection.HTTP_OK)
			{
				String inputLine;
				while ((inputLine = in.readLine()) != null)
				{
					xmlString.append(inputLine);
				}
				log.debug("xml string: " + xmlString);
				// parse string
				return new BokuResultParser("hosted-optin-response").parse(
						new ByteArrayInputStream(xmlString.toString()
								.getBytes(Charset.forName("UTF-8"))));
			}
			else
			{
				return null;
			}
		}
		catch (Exception x)
		{
			log.error("error", x);
			return null;
		}
		finally
		{
			try
			{
				if (in != null)
					in.close();
			}
			catch (IOException e)
			{
			}
			try
			{
				if (out != null)
					out.close();
			}
			catch (IOException e)
			{
			}
			if (con != null)
				con.disconnect();
		}
	}

	/**
    * get the consumer id we stored in preferences (used also as UID for caching)
    * @return
    */
   private long getConsumerId()
   {
   	// An unset AOID is detected by matching the default value. It is only logged, and the default
   	// is still returned and sent as consumer-id.
   	if (prefs.getLong(PreferenceKey.AOID) == new SettingDefaults().getValue(PreferenceKey.AOID).getLongValue())
   	{
   		log.error("AOID is not set.");
   	}
   	return prefs.getLong(PreferenceKey.AOID);
   }
   
   
	/**
	 * Contact Boku to request a URL for the buy page
	 * @param productLicense
	 *           product to pay for
	 * @param paymentType
	 *           one-time purchase or subscription
	 * @return Boku response containing the URL to buy
	 *         (BUY_URL)
	 * @throws IllegalStateException 
	 */
	public final BokuResult requestPayment(ProductLicense productLicense, String paymentType)
        throws IllegalStateException
	{		
		// One-time purchases go out as a signed GET query. Subscriptions go out as a signed POST
		// body. Any other type throws, and a null type throws NullPointerException.
		if (paymentType.equals(LicenseManager.oneTimeType))
		{
			/* one-time purchase */
			long now = new Date().getTime() / 1000; /* timestamp must be seconds since epoch */
			
			// TreeMap keeps keys sorted, so the signature source and the query string list the
			// parameters in the same order.
			Map<String, String> params = new TreeMap<String, String>();
			params.put("merchant-id", "YOUR_MERCHANT_ID");
         params.put("action", "prepare");
         params.put("consumer-id", String.valueOf(getConsumerId()));
         params.put("country", "US");
			params.put("service-id", productLicense.bokuServiceId);
			params.put("timestamp", String.valueOf(now));
         params.put("price-inc-salestax", toCents(productLicense.productPrice));
         params.put("currency", "USD");
         if (idPrefix != null)
         {
            params.put("msisdn", this.idPrefix);
         }
			String url = buildSignedUrl(params, MoboConfigInstance.get().getGlobal().getBokuBaseApiUrl());
			
			return sendGet(url);
		}
		else if(paymentType.equals(LicenseManager.subscriptionType))
		{
			/* subscription */
			long now = new Date().getTime() / 1000; /* timestamp must be seconds since epoch */			

			String price = toCents(productLicense.productPrice);
			
			Map<String, String> params = new TreeMap<String, String>();
			params.put("merchant-id", "YOUR_MERCHANT_ID");
	        params.put("service-id", productLicense.bokuServiceId);
			params.put("consumer-id", String.valueOf(getConsumerId()));
			params.put("country", "US");
	        params.put("item-description", "Acme " + productLicense.licenseName);
			// This is string concatenation. For example, licenseId 7 and millis 1700000000000 give
			// "71700000000000".
			String subId = String.valueOf(productLicense.licenseId) + System.currentTimeMillis();
			log.warn("subId: " + subId);
			params.put("subscription-id", subId);
	        params.put("subscription-terms", buildSubscriptionTerms(price));
	        params.put("currency", "USD");
	        params.put("timestamp", String.valueOf(now));
			// This is a numeric sum, not concatenation. For example, 42 + 1700000000000 gives
			// "1700000000042".
			params.put("request-id", String.valueOf(getConsumerId() + System.currentTimeMillis()));			
			params.put("total-amount", price);
			if (idPrefix != null)
			{
				params.put("msisdn", this.idPrefix);
			}			
			// With an empty base this yields "k1=v1&...&sig=...", which is used as the form body.
			String msg = buildSignedUrl(params, "");
			
			String url = MoboConfigInstance.get().getGlobal().getBokuBaseSubscriptionApiUrl();
			
			BokuResult result = sendPost(url, msg);
			if (result != null)
			{
				// keep the subscription id we generated
				result.transactionId = subId;
			}			
			
			return result;
		}
		throw new IllegalStateException("Item type does not exist");
	}

	/*
	<subscription-terms>{
	  "sub": {
	    "amount": "500",
	    "frequency": "MONTHLY",
	    "duration": "1"
	    }
	  }</subscription-terms>
	 */
	private static String buildSubscriptionTerms(String priceIncSalesTax)
	{
		// If a put fails, the partly built object is returned, which may be "{}".
		JSONObject rootMost = new JSONObject();
		JSONObject amount = new JSONObject();
		try
		{
			amount.put("amount", priceIncSalesTax);
			amount.put("frequency", "MONTHLY");
			amount.put("duration", "1");
			rootMost.put("sub", amount);
		}
		catch (JSONException e)
		{
         log.error("error building json", e);
		}
		return rootMost.toString();
	}

	/**
	 * toBigIntegerExact throws ArithmeticException when there is a fraction of a cent (1.005 gives
	 * 100.500). requestPayment does not catch it.
	 */
	private static String toCents(BigDecimal dollars)
	{
		// amount in cents, without a decimal separator (ie $201.33 --> 20133)
		BigDecimal cents = dollars.multiply(new BigDecimal(100));
		return cents.toBigIntegerExact().toString();
	}
	
	/**
	 * Each key is appended directly followed by its value, with no separators, then BOKU_KEY, then
	 * msg[2]. For {a=1, b=2} the signature source is "a1b2" plus the key, and the URL is base +
	 * "a=1&b=2&sig=<md5>". The sig parameter is always last.
	 */
	private String buildSignedUrl(Map<String, String> params, String baseUrl)
	{
		// get signature
		// <urlWithHttpParams><name><value><key><salt>
		StringBuilder url = new StringBuilder(baseUrl);
		StringBuilder sigSrc = new StringBuilder();
		for (String key : params.keySet())
		{
			sigSrc.append(key);
			sigSrc.append(params.get(key));
			url.append(key);
			url.append("=");
			url.append(params.get(key));
			url.append("&");
		}
		sigSrc.append(prefs.getString(PreferenceKey.BOKU_KEY));
		
		String msg[] = ManagementConsoleManager.getTaskNames();
		log.debug("msg is null? " + (msg == null));
		// The third task name joins the signature only when the array is non-null. An array with
		// fewer than three elements throws.
		if (msg != null)
			sigSrc.append(msg[2]);

		String sig = md5(sigSrc.toString());
		url.append("sig=");
		url.append(sig);
		log.warn("Boku URL: " + url.toString());
		return url.toString();
	}

	/**
	 * calculates MD5 has of value passed in
	 * 
	 * @param val
	 *            string to be converted
	 * @return hex-representation of hash
	 */
	private static String md5(String val)
	{
		// The hash is taken over the default-charset bytes. Returns null if MD5 is unavailable,
		// and the URL then ends in "sig=null".
		String md5 = null;
		MessageDigest digest;
		try
		{
			digest = MessageDigest.getInstance("MD5");
			byte[] bytes = digest.digest(val.getBytes());
			Formatter f = new Formatter();
			for (byte b : bytes)
			{
				// %02x on a byte prints it unsigned, so -1 becomes "ff" and the output is always
				// 32 hex characters.
				f.format("%02x", b);
			}
			md5 = f.toString().toLowerCase();
			f.close();
		}
		catch (NoSuchAlgorithmException e)
		{
			log.error("error", e);
		}
		return md5;
	}
}
