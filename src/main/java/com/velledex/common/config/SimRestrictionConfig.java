/*
 * Decides whether the current SIM may use the service. It matches the SIM's MCC/MNC code against
 * optional allowed values and its carrier name against a regular expression, and both checks must
 * pass in isAllowed. hasRestriction reports whether any limit beyond the defaults is set. The
 * retry and notification fields are plain settings, with defaults of 10 and 300 seconds and fixed
 * English text, and validate performs no checks.
 */
package com.velledex.common.config;

import com.velledex.core.logging.LoggerFactory2;
import org.apache.commons.lang3.StringUtils;

import java.util.regex.Pattern;

import org.slf4j.Logger;

public class SimRestrictionConfig implements MoboConfigBase {

  protected static final Logger LOGGER = LoggerFactory2.INSTANCE.getLogger(SimRestrictionConfig
                                                                                      .class
                                                                               .getSimpleName());
  public static final String DEFAULTMATCH_ALL_REGEX = ".*";

  /**
   * Null MCC and MNC act as wildcards. With both null, any code passes, including a null one.
   */
  private String allowedMCC = null;
  private String allowedMNC = null;
  private String allowedCarrierNameRegex = SimRestrictionConfig.DEFAULTMATCH_ALL_REGEX;
  private boolean delayStartOnError = true;
  private long retryIntervalMillis = 10000L;
  private long maxRetryIntervalMillis = 300000L;
  private String userNotificationTitle = "SIM Restriction";
  private String userNotificationBody = "This service is not enabled for the current SIM.";
  private String userNotificationCategoryIdentifier = null;

  public String getAllowedMCC() {
    return allowedMCC;
  }

  public void setAllowedMCC(String allowedMCC) {
    this.allowedMCC = allowedMCC;
  }

  public String getAllowedMNC() {
    return allowedMNC;
  }

  public void setAllowedMNC(String allowedMNC) {
    this.allowedMNC = allowedMNC;
  }

  public boolean isDelayStartOnError() {
    return delayStartOnError;
  }

  public void setDelayStartOnError(boolean delayStartOnError) {
    this.delayStartOnError = delayStartOnError;
  }

  public long getRetryIntervalMillis() {
    return retryIntervalMillis;
  }

  public void setRetryIntervalMillis(long retryIntervalMillis) {
    this.retryIntervalMillis = retryIntervalMillis;
  }

  public long getMaxRetryIntervalMillis() {
    return maxRetryIntervalMillis;
  }

  public void setMaxRetryIntervalMillis(long maxRetryIntervalMillis) {
    this.maxRetryIntervalMillis = maxRetryIntervalMillis;
  }

  public String getAllowedCarrierNameRegex() {
    return allowedCarrierNameRegex;
  }

  public void setAllowedCarrierNameRegex(String allowedCarrierNameRegex) {
    this.allowedCarrierNameRegex = allowedCarrierNameRegex;
  }

  public String getUserNotificationTitle() {
    return userNotificationTitle;
  }

  public void setUserNotificationTitle(String userNotificationTitle) {
    this.userNotificationTitle = userNotificationTitle;
  }

  public String getUserNotificationBody() {
    return userNotificationBody;
  }

  public void setUserNotificationBody(String userNotificationBody) {
    this.userNotificationBody = userNotificationBody;
  }

  public String getUserNotificationCategoryIdentifier() {
    return userNotificationCategoryIdentifier;
  }

  public void setUserNotificationCategoryIdentifier(String userNotificationCategoryIdentifier) {
    this.userNotificationCategoryIdentifier = userNotificationCategoryIdentifier;
  }

  public boolean isAllowed(String mccMnc, String carrierName) {
    return isAllowed(mccMnc) && isCarrierNameAllowed(carrierName);
  }

  /**
   * The first three characters are the MCC and the rest are the MNC: "310260" gives MCC "310" and
   * MNC "260", while "31026" gives MNC "26". Matching uses exact string equality, and a code
   * shorter than five characters fails whenever either value is set.
   */
  private boolean isAllowed(String mccMnc) {
    boolean isAllowed = false;
    if (allowedMCC == null && allowedMNC == null) {
      isAllowed = true;
    }
    else {
      if (mccMnc != null && mccMnc.length() >= 5) {
        String mcc = mccMnc.substring(0, 3);
        String mnc = mccMnc.substring(3);
        if ((allowedMCC == null || allowedMCC.equals(mcc)) && (allowedMNC == null || allowedMNC.equals(mnc))) {
          isAllowed = true;
        }
      }
    }

    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("isAllowed(mccMnc={}) isAllowed={}", mccMnc, isAllowed);
    }

    return isAllowed;
  }

  private boolean isCarrierNameAllowed(String carrierName) {
    boolean result;
    // A null or empty pattern allows every name. Any other pattern, including the default ".*",
    // rejects a null or empty carrier name.
    if (allowedCarrierNameRegex == null || allowedCarrierNameRegex.isEmpty()) {
      result = true;
    }
    else {
      if (carrierName == null || carrierName.isEmpty()){
        result = false;
      }
      else {
        // matches() must cover the whole name, so "abc" fails against "ab" but passes against
        // "ab.*". The pattern is compiled again on each call.
        result = Pattern.compile(allowedCarrierNameRegex).matcher(carrierName).matches();
      }
    }

    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("isCarrierNameAllowed({}) isAllowed={}", carrierName, result);
    }

    return result;
  }

  /**
   * The default ".*" counts as no restriction, but an equivalent pattern written differently, such
   * as "^.*$", counts as one.
   */
  public boolean hasRestriction() {
    return !StringUtils.isEmpty((CharSequence)allowedMCC) ||
           !StringUtils.isEmpty((CharSequence)allowedMNC) ||
           (!StringUtils.isEmpty((CharSequence)allowedCarrierNameRegex) && !SimRestrictionConfig.DEFAULTMATCH_ALL_REGEX.equals(allowedCarrierNameRegex));
  }

  @Override
  public void validate() throws IllegalArgumentException {
  }
}
