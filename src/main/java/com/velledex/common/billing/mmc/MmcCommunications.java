/*
 * Sends billing requests to the management console through a ManagementConsoleClient and turns the
 * JSON replies into licenses, products or success flags. Each public request method starts from
 * the header map that ParamMapBuilder builds and adds its own product, license and flag headers.
 * Some also add a JSON purchase body from encodePurchases, and all hand the request to
 * doClientMessage under a message type name. doClientMessage sends the request, retries once,
 * checks the response code and content type, and uses parseClientMessage to decode the body into a
 * ClientMessage. The item class of that message is picked by the message type. Failures are mostly
 * logged and returned as null or false rather than thrown.
 */
package com.velledex.common.billing.mmc;

import com.velledex.ProductLicense;
import com.velledex.agent.messaging.AgentRequestHeader;
import com.velledex.agent.messaging.ClientControlMessage;
import com.velledex.agent.messaging.model.ClientMessage;
import com.velledex.agent.messaging.model.ClientResult;
import com.velledex.agent.messaging.model.ProductCategory;
import com.velledex.agent.messaging.model.ProductForClient;
import com.velledex.agent.messaging.model.ProductLicenseForClient;
import com.velledex.agent.messaging.model.Purchase;
import com.velledex.common.billing.core.error.BillingException;
import com.velledex.core.PreferenceKey;
import com.velledex.core.Preferences;
import com.velledex.q.error.DetailException;
import com.velledex.core.logging.LoggerFactory2;
import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.velledex.mmcclient.ManagementConsoleClient;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;

public class MmcCommunications {

	public static String PRODUCTS_KEY = "mobo_products";
	public static String LICENSES_KEY = "mobo_licenses";
	public static String LICENSE_KEY = "mobo_license";
	public static String SSID_KEY = "ssid";
	public static String INAPP_KEY = "inapp";
	public static String SUBS_KEY = "subs";
	/**
	 * One Gson instance writes purchase bodies and reads item lists; Gson instances can be shared
	 * across threads.
	 */
	public static Gson jsonMapper = new Gson();

	private static final Logger LOG = LoggerFactory2.INSTANCE.getLogger(MmcCommunications.class.getSimpleName());

	// MMC Data
	
	protected ParamMapBuilder paramBuilder;
	/**
	 * Passed to ParamMapBuilder on every request; when true, building the header map first polls
	 * for an agent GUID, so a call can block up to the configured registration timeout.
	 */
	protected final boolean waitForAgent;
	protected final ManagementConsoleClient transport;
	/**
	 * Supplies the grace period for each ProductLicense built from a reply, the reporting switch
	 * checked by purchase, and the preferences handed to the transport.
	 */
	protected Preferences settings;
	/**
	 * Used as the owner of the Purchase record built in purchase.
	 */
	private final String ownerId;
	
	public final boolean isWaitForAgent() {
		return this.waitForAgent;
	}
	
	//Public Constructor
	
	public MmcCommunications(String ownerId, ParamMapBuilder paramBuilder, Preferences settings, boolean waitForAgent, 
			ManagementConsoleClient transport
			) {
		this.ownerId = ownerId;
		this.paramBuilder = paramBuilder;
		this.settings = settings;
		this.waitForAgent = waitForAgent;
		this.transport = transport;
	}
	
	/**
	 * Delegates to the builder, which joins the stored AOID and the configured NAI domain with
	 * "@".
	 */
	public final String getNai() throws DetailException, BillingException {
		return this.paramBuilder.getNai();
	}
	
	/**
	 * Asks the console to move a license's expiration to newExpTime. Returns true only when the
	 * reply carries a SUCCESSFUL client result; the log line shows the license's current
	 * expiration, not the new one.
	 */
	public final boolean updateExpiration(ProductLicense productLicense, long newExpTime) {
		LOG.warn("updateExpiration: {} {}", productLicense.licenseId, Long.valueOf(productLicense.expirationDate));

		Map<String, String> nameValuePairMap;
		try {
			nameValuePairMap = this.paramBuilder.getParameterMap(this.waitForAgent);
		} catch (Exception e) {
			LOG.error("getBasicParameterMap error: " + e);
			return false;
		}

		nameValuePairMap.put(AgentRequestHeader.PRODUCT_ID.getToken(), productLicense.productId);
		nameValuePairMap.put(AgentRequestHeader.LICENSE_ID.getToken(), productLicense.licenseId);
		nameValuePairMap.put(AgentRequestHeader.LICENSE_EXPIRATION_DATE.getToken(), String.valueOf(newExpTime));
		// Same invisible-license flag as unsubscribe, purchase and getLicenses add.
		nameValuePairMap = addInvisibleLicenseFlag(nameValuePairMap);

		ClientMessage<?> clientMessage = doClientMessage(new ClientControlMessage[1], nameValuePairMap,
				"changeExpDate", (byte[]) null, this.settings, LOG);
		// A null client result counts as failure, so a reply without a clientResult field gives
		// false even when it arrived.
		if ((clientMessage != null) && (clientMessage.getClientResult() != null) && (clientMessage.getClientResult().equals(ClientResult.SUCCESSFUL))) {
			return true;
		}
		return false;
	}
	
	/**
	 * Cancels a license, or with reportOnly only reports the cancellation, and returns the
	 * licenses the console sends back. Null results when the reply is missing or has no item list,
	 * and also when that list is empty. Items of any class other than ProductLicenseForClient are
	 * logged and skipped.
	 */
	public final List<ProductLicense> unsubscribe(String productId, String licenseId, String verificationToken, boolean reportOnly) {
		LOG.warn("unsubscribe");

		List<ProductLicense> productLicenses = null;

		Map<String, String> nameValuePairMap;
		try {
			nameValuePairMap = this.paramBuilder.getParameterMap(this.waitForAgent);
		} catch (Exception e) {
			LOG.error("getBasicParameterMap error: " + e);
			return null;
		}

		nameValuePairMap.put(AgentRequestHeader.PRODUCT_ID.getToken(), productId);
		nameValuePairMap.put(AgentRequestHeader.LICENSE_ID.getToken(), licenseId);
		nameValuePairMap.put(AgentRequestHeader.VERIFICATION_TOKEN.getToken(), verificationToken);
		if (reportOnly) {
			nameValuePairMap.put(AgentRequestHeader.REPORT_ONLY.getToken(), "true");
		}

		nameValuePairMap = addInvisibleLicenseFlag(nameValuePairMap);

		ClientMessage<?> clientMessage = doClientMessage(new ClientControlMessage[1], nameValuePairMap,
				"cancelProduct", (byte[]) null, this.settings, LOG);
		if ((clientMessage == null) || (clientMessage.getItemList() == null)) {
			return null;
		}
		if (clientMessage.getItemList().size() > 0) {
			productLicenses = new ArrayList<ProductLicense>();
			for (int i = 0; i < clientMessage.getItemList().size(); i++) {
				if ((clientMessage.getItemList().get(i) instanceof ProductLicenseForClient)) {
					ProductLicenseForClient plc = (ProductLicenseForClient) clientMessage.getItemList().get(i);
					// Each license takes the grace period stored under
					// BILLING_SUB_GRACE_PERIOD_MS, read again for every item.
					productLicenses.add(new ProductLicense(plc, this.settings.getLong(PreferenceKey.BILLING_SUB_GRACE_PERIOD_MS)));
				} else {
						LOG.error("Invalid class expected: ProductLicenseForClient was: "
										+ clientMessage.getItemList().get(i).getClass().getName());
				}
			}
		} else {
			LOG.warn("No Licenses for Client.");
		}

		return productLicenses;
	}
	
	/**
	 * Reports a purchase of pl and returns the resulting licenses. It returns null when reporting
	 * is switched off, the body cannot be encoded, or no reply arrives. With a null
	 * purchaseElement, no body and no verification token are sent, only the product, license and
	 * expiration headers.
	 */
	public final List<ProductLicense> purchase(ProductLicense pl, Purchase2 purchaseElement) {
		LOG.warn("MmcPurchaseCommunications purchase: {}", pl.bokuServiceId);
		if (this.settings.getBoolean(PreferenceKey.DISABLE_MMC_REPORTING)) {
			LOG.warn("MMC purchase reporting disabled for: {}", pl.bokuServiceId);

			return null;
		}

		Map<String, String> nameValuePairMap;
		try {
			nameValuePairMap = this.paramBuilder.getParameterMap(this.waitForAgent);
		} catch (Exception e) {
			LOG.error("getBasicParameterMap error: " + e);
			return null;
		}
		final String productId = pl.productId;
		final String licenseId = pl.licenseId;
		final long expTime = pl.expirationDate;
		nameValuePairMap.put(AgentRequestHeader.PRODUCT_ID.getToken(), productId);
		nameValuePairMap.put(AgentRequestHeader.LICENSE_ID.getToken(), licenseId);
		nameValuePairMap = addInvisibleLicenseFlag(nameValuePairMap);

		// An expiration of -1 is left out of the headers; any other value, such as 0, is sent as
		// its decimal text.
		if (pl.expirationDate != -1L) {
			nameValuePairMap.put(AgentRequestHeader.LICENSE_EXPIRATION_DATE.getToken(), String.valueOf(expTime));
		}

		byte[] bArray = null;
		if (purchaseElement != null) {
			nameValuePairMap.put(AgentRequestHeader.VERIFICATION_TOKEN.getToken(), purchaseElement.verificationToken);

			// The body holds exactly this one Purchase, with purchase and expiration dates built
			// from epoch milliseconds.
			final Purchase purchase = new Purchase(pl.licenseType, this.ownerId, productId, licenseId, purchaseElement.verificationToken,
					-1, null, null, new Date(purchaseElement.purchaseTime), new Date(expTime));

			final List<Purchase> purchaseList = new ArrayList<Purchase>();
			purchaseList.add(purchase);

			LOG.warn("purchase date: {}", purchase.getPurchaseDate());

			// Also sets the contentType and contentLength headers; a null result means encoding
			// failed, and nothing is sent.
			bArray = encodePurchases(purchaseList, nameValuePairMap);
			if (bArray == null) {
				return null;
			}
		}

		ClientMessage<?> clientMessage = doClientMessage(new ClientControlMessage[1], nameValuePairMap,
				"purchaseProduct", bArray, this.settings, LOG);
		
		LOG.warn("clientMessage: {}", clientMessage);

		if (clientMessage == null) {
			LOG.warn("clientMessage should not be null.");

			return null;
		}

		// A non-SUCCESSFUL result reaches this point only when the reply's item list was null,
		// because doClientMessage returns null for any such result that comes with an item list.
		final ClientResult clientResult = clientMessage.getClientResult();
		if ((clientResult == ClientResult.DUPLICATE_PRODUCT_LICENSE) || 
				(clientResult == ClientResult.EXISTING_LICENSE_HIGHER_LEVEL)
				|| (clientResult == ClientResult.EXISTING_LICENSE_SAME_LEVEL)
				) {
			// all of these conditions should simply treat the product as "in
			// hand".
			LOG.warn("This license was already purchased. productId: " + productId + ", licenseId: " + licenseId);
			// Treats the product as already owned and answers with a fresh getLicenses call, a
			// second round trip whose result may itself be null.
			List<ProductLicense> results = getLicenses(productId);
			return results;
		}

		List<ProductLicense> productLicenses = null;

		// Same conversion as in unsubscribe: an empty or missing list yields null, and items of
		// the wrong class are skipped.
		final List<?> results = clientMessage.getItemList();
		if ((results != null) && (results.size() > 0)) {
			productLicenses = new ArrayList<ProductLicense>();
			for (int i = 0; i < results.size(); i++) {
				if ((results.get(i) instanceof ProductLicenseForClient)) {
					ProductLicenseForClient plc = (ProductLicenseForClient) results.get(i);
					productLicenses.add(new ProductLicense(plc, this.settings.getLong(PreferenceKey.BILLING_SUB_GRACE_PERIOD_MS)));
				} else {
						LOG.error("Invalid class expected: ProductLicenseForClient was: "
										+ results.get(i).getClass().getName());
				}
			}
		} else {
			LOG.warn("No Licenses for Client");
		}

		return productLicenses;
	}
	
	/**
	 * Sends already built Purchase records as one JSON body, with no product or license headers
	 * and no invisible-license flag. A null list is sent as a list holding one default Purchase.
	 * Returns true whenever doClientMessage hands back a message, which excludes replies that
	 * carry items with a non-SUCCESSFUL result.
	 */
	public final boolean reportPurchase(List<Purchase> purchaseList) {
		LOG.debug("reportPurchase()");

		Map<String, String> nameValuePairMap = this.paramBuilder.getParameterMap(this.waitForAgent);

		byte[] bArray = encodePurchases(purchaseList, nameValuePairMap);
		if (bArray == null) {
			return false;
		}

		ClientMessage<?> clientMessage = doClientMessage(
				new ClientControlMessage[1], nameValuePairMap,
				"purchaseProduct", bArray, this.settings, LOG);
		if (clientMessage == null) {
			LOG.error("report purchases failed.");
			return false;
		}

		return true;
	}
	
	/**
	 * Sends only the base header map; true means a reply message came back, and its client result
	 * is not checked here.
	 */
	public final boolean deleteAllActiveLicenses() {
		LOG.warn("DELETE ALL ACTIVE FROM MMC");
		
		Map<String, String> nameValuePairMap;
		try {
			nameValuePairMap = this.paramBuilder.getParameterMap(this.waitForAgent);
		} catch (Exception e) {
			LOG.error("getBasicParameterMap error: " + e);
			return false;
		}
		
		ClientMessage<?> clientMessage = doClientMessage(
				new ClientControlMessage[1], nameValuePairMap,
				"deleteAllActiveLicenses", (byte[]) null, this.settings, LOG);
		
		return clientMessage != null;		
	}
	
	/**
	 * Wraps the purchases in a ClientMessage, serializes it with the shared Gson and returns its
	 * UTF-8 bytes, or null after a JsonIOException.
	 */
	private static byte[] encodePurchases(List<Purchase> purchaseList, Map<String, String> nameValuePairMap) {
		byte[] bArray = null;
		try {
			ClientMessage<Purchase> purchaseReport = new ClientMessage<Purchase>();
			if (purchaseList == null) {
				purchaseList = new ArrayList<Purchase>();
				purchaseList.add(new Purchase());
			}
			purchaseReport.setItemList(purchaseList);

			Gson parser = jsonMapper;
			String json = parser.toJson(purchaseReport);
			if (json != null) {
				LOG.info("encodePurchases JSON=" + json);
				bArray = json.getBytes(Charset.forName("UTF-8"));
			}
		} catch (JsonIOException e) {
			LOG.error("could not encode purchases ", e);
		}

		// contentLength counts bytes, not characters: a 10-character body that includes one
		// two-byte UTF-8 character gives 11.
		if (bArray != null) {
			nameValuePairMap.put("contentType", "application/json");
			nameValuePairMap.put("contentLength", String.valueOf(bArray.length));
		}

		return bArray;
	}
	
	/**
	 * Fetches the active licenses for productId, invisible ones included. Null means no reply, no
	 * item list, an empty item list, or any license that fails licenseIsValid. With three items
	 * where the second is invalid, the whole call returns null and the first license is dropped.
	 */
	public final List<ProductLicense> getLicenses(String productId) {
		LOG.debug("getLicenses()");

		List<ProductLicense> productLicenses = null;

		Map<String, String> nameValuePairMap;
		try {
			nameValuePairMap = this.paramBuilder.getParameterMap(this.waitForAgent);
		} catch (Exception e) {
			LOG.error("getBasicParameterMap error: " + e);
			return null;
		}

		nameValuePairMap.put(AgentRequestHeader.PRODUCT_ID.getToken(), productId);
		nameValuePairMap = addInvisibleLicenseFlag(nameValuePairMap);

		LOG.warn("getLicense, nameValuePairMap: {}", nameValuePairMap);

		ClientMessage<?> clientMessage = doClientMessage(
				new ClientControlMessage[1], nameValuePairMap, "getActiveLicense",
				(byte[]) null, this.settings, LOG);
		if ((clientMessage == null) || (clientMessage.getItemList() == null)) {
			return null;
		}
		if (clientMessage.getItemList().size() > 0) {
			productLicenses = new ArrayList<ProductLicense>();
			for (int i = 0; i < clientMessage.getItemList().size(); i++) {
				if ((clientMessage.getItemList().get(i) instanceof ProductLicenseForClient)) {
					ProductLicenseForClient plc = (ProductLicenseForClient) clientMessage.getItemList().get(i);
					if (plc.licenseIsValid()) {
						productLicenses.add(
								new ProductLicense(plc, this.settings.getLong(PreferenceKey.BILLING_SUB_GRACE_PERIOD_MS)));
					} else {
						return null;
					}
				} else {
						LOG.error( "Invalid class expected: ProductLicenseForClient was: "
										+ clientMessage.getItemList().get(i).getClass().getName());
				}
			}
		} else {
			LOG.warn("No Licenses for Client.");
		}

		return productLicenses;
	}
	
	/**
	 * Fetches the products of one category. It calls buildParameterMap directly, so a
	 * DetailException reaches the caller while any other failure returns null. It also hands the
	 * settings argument, not the field, to the transport.
	 */
	public final List<ProductForClient> getProducts(ProductCategory category, 
			Preferences settings
			) throws DetailException {
		LOG.warn("getProducts()");

		List<ProductForClient> productList = null;

		Map<String, String> nameValuePairMap;
		try {
			LOG.warn("smf upgrade: mmcComm getProd build nvpMap");
			nameValuePairMap = this.paramBuilder.buildParameterMap(this.waitForAgent);
		} catch (DetailException e) {
			LOG.error("MissingPermissionException");
			throw e;
		} catch (Exception e) {
			LOG.error("getBasicParameterMap error: {}", e);
			return null;
		}

		nameValuePairMap.put(AgentRequestHeader.PRODUCT_CATEGORY.getToken(), category.name());
		Long startTime = Long.valueOf(System.currentTimeMillis());
		ClientMessage<?> clientMessage = doClientMessage(
				new ClientControlMessage[1], nameValuePairMap, "getProducts",
				(byte[]) null, settings, LOG);
		long totalTime = System.currentTimeMillis() - startTime.longValue();
		LOG.debug("getProducts() MMC call elapsedTime(ms)={}", Long.valueOf(totalTime));
		if ((clientMessage == null) || (clientMessage.getItemList() == null)) {
			return null;
		}

		// The list exists before the size check, so an empty item list returns an empty list
		// rather than null. A single product failing productIsValid still makes the whole result
		// null.
		productList = new ArrayList<ProductForClient>();
		if (clientMessage.getItemList().size() > 0) {
			for (int i = 0; i < clientMessage.getItemList().size(); i++) {
				if ((clientMessage.getItemList().get(i) instanceof ProductForClient)) {
					ProductForClient pfc = (ProductForClient) clientMessage.getItemList().get(i);
					if (pfc.productIsValid()) {
						productList.add(pfc);
					} else {
						LOG.warn("!pfc.productIsValid()");

						return null;
					}
				} else {
						LOG.error( "Invalid class expected: ProductForClient was: "
										+ clientMessage.getItemList().get(i).getClass().getName());
				}
			}
			LOG.warn("product list size: {}", Integer.valueOf(productList.size()));
		} else {
			LOG.warn("No Products for Client.");
		}

		return productList;
	}
	
	/**
	 * Sends one request of the given type and returns the decoded reply, or null. Nothing is sent
	 * when the agent GUID header is missing or "0", the placeholder ParamMapBuilder writes for an
	 * empty GUID. Only a 504 code or a null transport reply leads to the second attempt, so two
	 * 504s in a row end with null. controlMessage[0] receives the last non-null raw reply.
	 */
	private ClientMessage<?> doClientMessage(
			ClientControlMessage[] controlMessage, Map<String, String> nameValuePairMap,
			String type, byte[] bArray, Preferences settings2, Logger log) {
		
		String agentGuid = nameValuePairMap.get(AgentRequestHeader.AGENT_GUID.getToken());
		log.warn("doClientMessage agentGuid: {} messageType: {}", agentGuid, type);
		
		ClientMessage<?> ret = null;
		
		if ((agentGuid == null) || (agentGuid.equals("0"))) {
			log.warn("no agent guid found");
			return null;
		}
	
		try {
			// retried once when the server answers 504 or no message comes back
			for (int i = 0; i < 2; i++) {
				log.debug("i: {}", Integer.valueOf(i));
				if (bArray != null) {
					log.warn("blob size: " + bArray.length);
				}
				log.warn("nameValuePairMap size: " + nameValuePairMap.size());
				ClientControlMessage ccm = this.transport.sendControlMessage(type, nameValuePairMap, bArray, true, settings2, log);
				
				if (ccm != null) {
					controlMessage[0] = ccm;
					String responseCode = ccm.getResponseCode();
					// An empty or missing response code stops at once, without retrying.
					if ((responseCode == null) || (responseCode.equals(""))) {
						log.error("ERROR: Missing responseCode.");
	
						return null;
					}
	
					if (!responseCode.equals("504")) {
	
						if (responseCode.equals("200")) {
							// Only a 200 with JSON content is decoded; a 200 with another content
							// type returns null, since ret is assigned only in the decoding
							// branch, which always returns.
							if ((ccm.getContentType().equals("application/json"))) {
								log.warn("Got client msg: type: {} responseCode: {}", 
										type, ccm.getResponseCode());
								ret = parseClientMessage(ccm, type);
								// A reply without an item list is returned as is, even with a
								// failing client result, so callers such as updateExpiration and
								// purchase check the result themselves.
								if (ret.getItemList() == null) {
									log.warn("No Items found...");
									return ret;
								}
								// A missing clientResult is treated like success here.
								if ((ret.getClientResult() != null) && (!ret.getClientResult().equals(ClientResult.SUCCESSFUL))) {
									log.error("clientMessage error: {}",
											ret.getError());
	
									return null;
								}
							} else {
								log.error("Invalid content type =" + ccm.getContentType());
							}
							
							return ret;
						}
						// Any other code, such as 404 or 500, fails without retrying.
						log.error("Exception on server side, error code: " + responseCode);
						return null;
					} else {
						log.warn("responseCode was 504.");
					}
				} else {
					log.error("ClientControlMessage is null but shouldn't be.");
				}
			} 
		} catch (Exception e) {
			// Any exception, including a parse failure or a null content type, ends here, and the
			// method returns what ret holds, normally null.
			log.error("error for Class.forName " + e);
			e.printStackTrace();
		}	
		
		return ret;
	}
	
	/**
	 * Decodes a reply body into a ClientMessage whose items are instances of the class registered
	 * in ClientControlMessage.messageClasses under the message type.
	 */
	private static ClientMessage<?> parseClientMessage(ClientControlMessage ccm, String messageType) {
		Class<?> messageClass = ClientControlMessage.messageClasses.get(messageType);
		// Parsed outside the try blocks, so a body that is not a JSON object throws out to
		// doClientMessage's catch, and the request yields null.
		JsonObject rootNode = JsonParser.parseString(ccm.getContentText()).getAsJsonObject();
		String error = null;
		ClientResult clientResult = null;
		List<Object> items = null;
		try {
			// A missing error field makes get return null and the call throw, which leaves error
			// null. A present field keeps its JSON text, so a string error keeps its quotes.
			error = rootNode.get("error").toString();
		} catch (RuntimeException e) {
			LOG.debug("JSON Parsing: error is null");
		}
		try {
			// A missing clientResult, or a name that is not a ClientResult constant, leaves
			// clientResult null.
			clientResult = ClientResult.valueOf(rootNode.get("clientResult").getAsString());
			LOG.warn("clientResult: {}", clientResult.toString());
		} catch (RuntimeException e) {
			LOG.warn("JSON Parsing: ClientResult");
		}
		try {
			if ((ccm.getContentText() != null) && (!ccm.getContentText().isEmpty())) {
				Gson parser = jsonMapper;
				JSONObject jo = new JSONObject(ccm.getContentText());
				// The item list is read with org.json as text and parsed again with Gson. A
				// missing field throws JSONException and leaves items null, while a value that
				// reads as null or "null" gives an empty list.
				String newString = jo.getString("itemList");
				if ((newString == null) || (newString.equalsIgnoreCase("null"))) {
					items = new ArrayList<Object>();
				} else {
					// TypeToken.getParameterized builds the type List of messageClass, so Gson
					// creates items of the registered class.
					items = parser.fromJson(newString, TypeToken.getParameterized(List.class, messageClass).getType());
				}
				if (items != null) {
					LOG.warn("{} itemList size: {}", messageType, Integer.valueOf(items.size()));
				}
			}
		} catch (JSONException ie) {
			LOG.warn("itemList Parse Exception: ", ie);
		}
		
		return new ClientMessage<Object>(error, clientResult, items);
	}
	
	/**
	 * Puts TRUE under the invisible-license header and returns the same map object it was given.
	 */
	private static Map<String, String> addInvisibleLicenseFlag(Map<String, String> nameValuePairMap) {
		nameValuePairMap.put(AgentRequestHeader.INCLUDE_INVISIBLE_LICENSE.getToken(), "TRUE");

		return nameValuePairMap;
	}
}
