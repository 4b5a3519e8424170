/*
 * Gives typed get and set access to single headers held in the inherited recognizedHeaders map. It
 * also names the client methods and pairs each one with the model class of its payload. Most
 * values are kept as strings and converted on read: enum names go through valueOf, flags are TRUE
 * or FALSE, numbers are decimal text, the purchase date uses the df pattern and lists are
 * comma-joined text. Most getters turn a missing header into null, false or 0. Malformed text for
 * an enum or a number surfaces as an exception from the parse call.
 */
package com.velledex.agent.messaging;

import com.velledex.agent.messaging.model.AgentAuthForClient;
import com.velledex.agent.messaging.model.AgentFromMmc;
import com.velledex.agent.messaging.model.BlacklistCategoryForClient;
import com.velledex.agent.messaging.model.BlacklistCategoryRefreshForClient;
import com.velledex.agent.messaging.model.CommonControlMessage;
import com.velledex.agent.messaging.model.DomainStatisticResult;
import com.velledex.agent.messaging.model.FcmFromClient;
import com.velledex.agent.messaging.model.FcmV1RequestForClient;
import com.velledex.agent.messaging.model.NetworkAccessPointResult;
import com.velledex.agent.messaging.model.Partner;
import com.velledex.agent.messaging.model.ProductBillingMethod;
import com.velledex.agent.messaging.model.ProductCategory;
import com.velledex.agent.messaging.model.ProductForClient;
import com.velledex.agent.messaging.model.ProductLicenseForClient;
import com.velledex.agent.messaging.model.Purchase;
import com.velledex.agent.messaging.model.WifiSessionsResult;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class supports the following recognized headers (other than those it inherits):
 * <ul>
 * <li>{@link AgentRequestHeader#PRODUCT_CATEGORY}</li>
 * <li>{@link AgentRequestHeader#INCLUDE_INVISIBLE_LICENSE}</li>
 * <li>{@link AgentRequestHeader#PARTNER}</li>
 * <li>{@link AgentRequestHeader#LICENSE_EXPIRATION_DATE}</li>
 * <li>{@link AgentRequestHeader#MSISDN}</li>
 * <li>{@link AgentRequestHeader#PURCHASE_DATE}</li>
 * <li>{@link AgentRequestHeader#NUMBER_OF_AGENTS_TO_RETURN}</li>
 * <li>{@link AgentRequestHeader#FCM_TOKEN_STATE}</li>
 * </ul>
 */
public class ClientControlMessage extends CommonControlMessage
{
    /**
     * Standard MIME type strings for message bodies, kept as shared constants.
     */
    public static final String CONTENT_TYPE_APPLICATION_ZIP = "application/zip";
    public static final String CONTENT_TYPE_APPLICATION_JSON = "application/json";
    public static final String CONTENT_TYPE_TEXT_XML = "text/xml";
    
    /**
     * Method names are plain string keys. Every METHOD_ constant in this class, the
     * change-expiration one included, has exactly one entry in messageClasses, and several of them
     * share a model class.
     */
    public static final String METHOD_GET_PRODUCTS = "getProducts";
    public static final String METHOD_PURCHASE_PRODUCT = "purchaseProduct";
    public static final String METHOD_CANCEL_PRODUCT = "cancelProduct";
    public static final String METHOD_GET_ACTIVE_LICENSE = "getActiveLicense";
    public static final String METHOD_DELETE_ACTIVE_LICENSE = "deleteActiveLicense";
    public static final String METHOD_POST_STATS = "postStats";
    
    //Start Agent Client
    public static final String METHOD_CHANGE_EXPIRATION_DATE = "changeExpDate";
    public static final String METHOD_SEND_FCM_YAML = "sendFcmYaml";
    public static final String METHOD_FCM_TOKEN = "fcmToken";
    public static final String METHOD_DELETE_ALL_ACTIVE_LICENSES = "deleteAllActiveLicenses";
    
    public static final String METHOD_REPORT_PURCHASES = "reportPurchases";
    public static final String METHOD_BLACKLIST_CATEGORY_AVAILABLE_LIST="blacklistCategoryAvailableList";
    public static final String METHOD_BLACKLIST_CATEGORY_SUBSCRIBED_LIST="blacklistCategorySubscribedList";
    public static final String METHOD_BLACKLIST_CATEGORY_REFRESH = "blacklistCategoryRefresh";
    public static final String METHOD_BLACKLIST_CATEGORY_SUBSCRIBE = "blacklistCategorySubscribe";
    public static final String METHOD_BLACKLIST_CATEGORY_UNSUBSCRIBE = "blacklistCategoryUnsubscribe";
    public static final String METHOD_BLACKLIST_CATEGORY_DELETE_SUBSCRIPTION="blacklistCategoryDeleteSubscription";
   
    /** method for posting wifi sessions */
    public static final String METHOD_POST_WIFI_SESSIONS = "postWifiSessions";
    
    /** method for posting network access points */
    public static final String METHOD_POST_NETWORK_ACCESS_POINTS = "postNetworkAccessPoints";
    
    public static final String METHOD_AGENTS_FROM_MMC = "agentsFromMmc";

    public static final String METHOD_FCM_TOPIC_TRANSACTIONS_TO_PROCESS = "fcmTopicTransactionsToProcess";
    
    public static final String METHOD_ROLLOVER_DCP_KEY = "rolloverDcpKey";
    
    public static final String METHOD_CLIENT_FORWARD_MESSAGE_TO_SELF = "clientForwardMessageToSelf";
    
	/**
	 * Per-instance formatter shared by getPurchaseDate and setPurchaseDate, so a date written by
	 * one reads back through the other. Both directions use the JVM default time zone, and the
	 * pattern keeps whole seconds, so milliseconds are dropped.
	 */
	public final DateFormat df = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");

    /**
     * Lookup from a method name to the model class of that method's payload; get with a name that
     * is not listed returns null.
     */
    public static final Map<String, Class<?>> messageClasses;
    static
    {
        // Filled in a mutable map first because the unmodifiable wrapper rejects writes; after
        // wrapping, any put on messageClasses throws UnsupportedOperationException.
        Map<String, Class<?>> temp = new HashMap<String,Class<?>>();
        temp.put(METHOD_GET_PRODUCTS, ProductForClient.class);
        temp.put(METHOD_PURCHASE_PRODUCT, ProductLicenseForClient.class);
        temp.put(METHOD_CANCEL_PRODUCT, ProductLicenseForClient.class);
        temp.put(METHOD_GET_ACTIVE_LICENSE, ProductLicenseForClient.class);
        temp.put(METHOD_DELETE_ACTIVE_LICENSE, ProductLicenseForClient.class);
        temp.put(METHOD_CHANGE_EXPIRATION_DATE, ProductLicenseForClient.class);
        temp.put(METHOD_POST_STATS, DomainStatisticResult.class);
        
        // METHOD_FCM_TOKEN and METHOD_SEND_FCM_YAML carry the same FcmFromClient payload, just as
        // the license methods above all use ProductLicenseForClient.
        temp.put(METHOD_FCM_TOKEN, FcmFromClient.class);
        temp.put(METHOD_SEND_FCM_YAML, FcmFromClient.class);
        temp.put(METHOD_DELETE_ALL_ACTIVE_LICENSES, ProductLicenseForClient.class);
        temp.put(METHOD_REPORT_PURCHASES, Purchase.class);
        
        temp.put(METHOD_BLACKLIST_CATEGORY_AVAILABLE_LIST, BlacklistCategoryForClient.class);
        temp.put(METHOD_BLACKLIST_CATEGORY_SUBSCRIBED_LIST, BlacklistCategoryForClient.class);
        temp.put(METHOD_BLACKLIST_CATEGORY_REFRESH, BlacklistCategoryRefreshForClient.class);
        temp.put(METHOD_BLACKLIST_CATEGORY_SUBSCRIBE, BlacklistCategoryRefreshForClient.class);
        temp.put(METHOD_BLACKLIST_CATEGORY_UNSUBSCRIBE, BlacklistCategoryRefreshForClient.class);
        
        temp.put(METHOD_BLACKLIST_CATEGORY_DELETE_SUBSCRIPTION, BlacklistCategoryForClient.class);
        
        temp.put(METHOD_POST_WIFI_SESSIONS, WifiSessionsResult.class);
        temp.put(METHOD_POST_NETWORK_ACCESS_POINTS, NetworkAccessPointResult.class);
        temp.put(METHOD_AGENTS_FROM_MMC, AgentFromMmc.class);
        
        // This method's payload is a bare Long rather than a model object.
        temp.put(METHOD_FCM_TOPIC_TRANSACTIONS_TO_PROCESS, Long.class);
        
        temp.put(METHOD_ROLLOVER_DCP_KEY, AgentAuthForClient.class);
        
        temp.put(METHOD_CLIENT_FORWARD_MESSAGE_TO_SELF, FcmV1RequestForClient.class);
        
        //this should never be changed:
        messageClasses = Collections.unmodifiableMap(temp);
    }
    
    /**
     * Reads the header as an enum constant name, and a missing header gives null. Names are
     * case-sensitive, so any text that matches no constant exactly makes valueOf throw
     * IllegalArgumentException.
     */
    public ProductCategory getProductCategory()
    {
        String value = (String) recognizedHeaders.get(AgentRequestHeader.PRODUCT_CATEGORY);
        if (value == null)
        {
            return null;
        }
        else
        {   
            return ProductCategory.valueOf(value);
        }
    }
    
    /**
     * Stores the string as given, with no check, so a bad name only fails later in
     * getProductCategory.
     */
    public void setProductCategory(String productCategory)
    {
        recognizedHeaders.put(AgentRequestHeader.PRODUCT_CATEGORY, productCategory);
    }
    
    /**
     * Writes the literal TRUE or FALSE, the form that isIncludeInvisibleLicenses reads back.
     */
    public void setIncludeInvisibleLicenses(boolean includeInvisibleLicenses)
    {
        if (includeInvisibleLicenses)
        {
            recognizedHeaders.put(AgentRequestHeader.INCLUDE_INVISIBLE_LICENSE, "TRUE");
        }
        else
        {
            recognizedHeaders.put(AgentRequestHeader.INCLUDE_INVISIBLE_LICENSE, "FALSE");
        }
    }
    
    /**
     * A missing header means false. Otherwise only a case-insensitive TRUE counts, so "true" is
     * true while "yes" or "1" is false.
     */
    public boolean isIncludeInvisibleLicenses()
    {
        boolean result = false;
        String value = (String) recognizedHeaders.get(AgentRequestHeader.INCLUDE_INVISIBLE_LICENSE);
        if (value != null)
        {    
            result = (value.equalsIgnoreCase("TRUE"));
        }
        return result;
    }
    
    /**
     * Same TRUE test as above, applied to REPORT_ONLY, which has no setter in this class.
     */
    public boolean isReportOnly()
    {
        boolean result = false;
        String value = (String) recognizedHeaders.get(AgentRequestHeader.REPORT_ONLY);
        if (value != null)
        {    
            result = (value.equalsIgnoreCase("TRUE"));
        }
        return result;
    }

    /**
     * A missing header gives null. Any text that is not an exact Partner constant name makes
     * valueOf throw IllegalArgumentException.
     */
    public Partner getPartner()
    {
        String value = (String) recognizedHeaders.get(AgentRequestHeader.PARTNER);
        if (value == null)
        {
            return null;
        }
        else
        {   
            return Partner.valueOf(value);
        }
    }
 
    /**
     * partner must be non-null because name() is called on it; the stored name is what getPartner
     * later passes to valueOf.
     */
    public void setPartner(Partner partner)
    {
        recognizedHeaders.put(AgentRequestHeader.PARTNER, partner.name());
    }

    /**
     * A missing header returns 0 rather than null. A present value must be decimal text, so "1500"
     * gives 1500, while non-numeric text makes Long.parseLong throw NumberFormatException.
     */
    public Long getLicenseExpirationDate()
    {
        Long result;
        
        String value = (String) recognizedHeaders.get(AgentRequestHeader.LICENSE_EXPIRATION_DATE);
        if (value == null)
        {
            result = 0L;
        }
        else
        {   
            result = Long.parseLong(value);
        }
        
        return result;
    }

    public void setLicenseExpirationDate(Long licenseExpirationDate)
    {
        recognizedHeaders.put(AgentRequestHeader.LICENSE_EXPIRATION_DATE, licenseExpirationDate);
    }
    
    public String getVerificationToken()
    {
        String result;
        result = (String) recognizedHeaders.get(AgentRequestHeader.VERIFICATION_TOKEN);
        return result;
    }

    public void setVerificationToken(String verificationToken)
    {
    	recognizedHeaders.put(AgentRequestHeader.VERIFICATION_TOKEN, verificationToken);
    }
    
    public String getMsisdn()
    {
        String result;
        result = (String) recognizedHeaders.get(AgentRequestHeader.MSISDN);
        return result;
    }

    public void setMsisdn(String msisdn)
    {
    	recognizedHeaders.put(AgentRequestHeader.MSISDN, msisdn);
    }
    
    public String getBokuKey()
    {
        String result;
        result = (String) recognizedHeaders.get(AgentRequestHeader.BOKU_KEY);
        return result;
    }
    
    public void setBokuKey(String bokuKey)
    {
        recognizedHeaders.put(AgentRequestHeader.BOKU_KEY, bokuKey);
    }
    
    /**
     * Parses a comma-separated list of enum names and trims each one, so a header "A, B" yields
     * the constants named A and B. A missing or empty header gives null, never an empty list.
     */
    public List<ProductBillingMethod> getSupportedBillingMethods()
    {
        List<ProductBillingMethod> result;
        
        String value = (String) recognizedHeaders.get(AgentRequestHeader.SUPPORTED_BILLING_METHODS);
        if (value != null && !value.isEmpty())
        {
            result = new ArrayList<ProductBillingMethod>();
            // A single value skips the split. split drops trailing empty items, so "A," yields one
            // item, but an empty item at the front or in the middle reaches valueOf("") and throws
            // IllegalArgumentException.
            if (value.contains(",")) {
                String[] a = value.split(",");
                for(String item : a)
                {
                    result.add(ProductBillingMethod.valueOf(item.trim()));
                }
            }
            else
            {
                result.add(ProductBillingMethod.valueOf(value.trim()));
            }
        }
        else
        {   
            result = null;
        }
        
        return result;
    }

    /**
     * Joins constant names with commas and no spaces, the form the getter splits. A null or empty
     * list leaves any earlier header value in place rather than clearing it.
     */
    public void setSupportedBillingMethods(List<ProductBillingMethod> supportedBillingMethods)
    {
        if (supportedBillingMethods != null && !supportedBillingMethods.isEmpty())
        {
            String value = "";
            for (ProductBillingMethod x : supportedBillingMethods)
            {
                // The comma goes before every name except the first, so [A, B, C] becomes "A,B,C".
                if (value.length() > 0)
                {
                    value += ",";
                }
                value += x.name();
            }
            
            recognizedHeaders.put(AgentRequestHeader.SUPPORTED_BILLING_METHODS, value);
        }
    }
    
    public String getSprintClientId()
    {
        String result;
        result = (String) recognizedHeaders.get(AgentRequestHeader.SPRINT_CLIENT_ID);
        return result;
    }
    
    public void setSprintClientId(String sprintClientId)
    {
        recognizedHeaders.put(AgentRequestHeader.SPRINT_CLIENT_ID, sprintClientId);
    }

    public String getSprintClientSecret()
    {
        String result;
        result = (String) recognizedHeaders.get(AgentRequestHeader.SPRINT_CLIENT_SECRET);
        return result;
    }
    
    public void setSprintClientSecret(String sprintClientSecret)
    {
        recognizedHeaders.put(AgentRequestHeader.SPRINT_CLIENT_SECRET, sprintClientSecret);
    }

    /**
     * A missing, empty or unparseable value all yield null, so a caller cannot tell a bad date
     * from an absent one.
     */
    public Date getPurchaseDate()
    {
        Date result;
        
        String value = (String) recognizedHeaders.get(AgentRequestHeader.PURCHASE_DATE);
        if (value == null || value.isEmpty())
        {
            result = null;
        }
        else
        {   
            try
            {
                // Parsed with the df pattern MM/dd/yyyy HH:mm:ss in the JVM default time zone.
                result = df.parse(value);
            }
            catch (ParseException e)
            {
                result = null;
            }
        }
        
        return result;
    }
    
    /**
     * Formats with the same df pattern so that getPurchaseDate can parse the value back;
     * purchaseDate is expected to be non-null.
     */
    public void setPurchaseDate(Date purchaseDate)
    {
        recognizedHeaders.put(AgentRequestHeader.PURCHASE_DATE, df.format(purchaseDate));

    }
    
    /**
     * Same comma split and trim as for the billing methods, but the items stay plain strings with
     * no validation; an empty or missing header gives null.
     */
    public List<String> getBlacklistCategories()
    {
        List<String> result;
        
        String value = (String) recognizedHeaders.get(AgentRequestHeader.BLACKLIST_CATEGORIES);
        if (value == null || value.isEmpty())
        {
            result = null;
        }
        else
        {
                
           result = new ArrayList<String>();
            if (value.contains(",")) {
                String[] a = value.split(",");
                for(String item : a)
                    result.add(item.trim());
            }
            else
                result.add(value.trim());
        }
        
        return result;
 
    }
    
    /**
     * Joins the items with commas exactly as given, with no trimming or escaping, so a category
     * that itself contains a comma reads back as two items. A null or empty list leaves the header
     * unchanged.
     */
    public void setBlacklistCategories(List<String> blackListCategories)
    {
        if(blackListCategories != null  && !blackListCategories.isEmpty())
        {
            String value="";
            for(String s:blackListCategories)
            {
                if(value.length() > 0)
                    value += ",";                
                value += s;               
            }
            recognizedHeaders.put(AgentRequestHeader.BLACKLIST_CATEGORIES, value);
        }
    }

    /**
     * TRUE test on DELETE_ACTIVE_LICENSES_BY_TOKEN; a missing header or any other text counts as
     * false.
     */
    public boolean isDeleteByToken()
    {
        boolean result = false;
        String value = (String) recognizedHeaders.get(AgentRequestHeader.DELETE_ACTIVE_LICENSES_BY_TOKEN);
        if (value != null)
        {
            result = (value.equalsIgnoreCase("TRUE"));
        }
        return result;
    }
    
    public void setDeleteByToken(boolean deleteByToken)
    {
        if (deleteByToken)
        {
            recognizedHeaders.put(AgentRequestHeader.DELETE_ACTIVE_LICENSES_BY_TOKEN, "TRUE");
        }
        else
        {
            recognizedHeaders.put(AgentRequestHeader.DELETE_ACTIVE_LICENSES_BY_TOKEN, "FALSE");
        }
    }
    
    /**
     * A missing header gives 0, which cannot be told apart from a stored 0. Integer.parseInt
     * throws NumberFormatException on text that is non-numeric or out of int range.
     */
    public int getResultCode()
    {
        int result;
        
        String value = (String) recognizedHeaders.get(AgentRequestHeader.RESULT_CODE);
        if (value != null)
        {    
            result = Integer.parseInt(value);
        }
        else
        {
            result = 0;
        }
        return result;
    }
    
    /**
     * Stored as its decimal string, so -1 becomes "-1" and reads back through parseInt unchanged.
     */
    public void setResultCode(int resultCode)
    {
        recognizedHeaders.put(AgentRequestHeader.RESULT_CODE, String.valueOf(resultCode));
    }
    
    public String getSystemCode()
    {
        String result;
        result = (String) recognizedHeaders.get(AgentRequestHeader.SYSTEM_CODE);
        return result;
    }
    
    public void setSystemCode(String systemCode)
    {
        recognizedHeaders.put(AgentRequestHeader.SYSTEM_CODE, systemCode);
    }
    
    public String getResultMessage()
    {
        String result;
        result = (String) recognizedHeaders.get(AgentRequestHeader.RESULT_MESSAGE);
        return result;
    }
    
    public void setResultMessage(String resultMessage)
    {
        recognizedHeaders.put(AgentRequestHeader.RESULT_MESSAGE, resultMessage);
    }
    
    /**
     * Same parsing as getResultCode: a missing header means 0, and stored text must be a decimal
     * int.
     */
    public int getNumberOfAgentsToReturn()
    {
        int result;
        
        String value = (String) recognizedHeaders.get(AgentRequestHeader.NUMBER_OF_AGENTS_TO_RETURN);
        if (value != null)
        {    
            result = Integer.parseInt(value);
        }
        else
        {
            result = 0;
        }
        return result;
    }
    
    public void setNumberOfAgentsToReturn(int numberOfAgentsToReturn)
    {
        recognizedHeaders.put(AgentRequestHeader.NUMBER_OF_AGENTS_TO_RETURN, String.valueOf(numberOfAgentsToReturn));
    }
    
    public String getFcmTokenState()
    {
        String result;
        result = (String) recognizedHeaders.get(AgentRequestHeader.FCM_TOKEN_STATE);
        return result;
    }
    
    public void setFcmTokenState(String fcmTokenState)
    {
        recognizedHeaders.put(AgentRequestHeader.FCM_TOKEN_STATE, fcmTokenState);
    }
    
}
