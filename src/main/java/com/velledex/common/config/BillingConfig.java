/*
 * Holds billing settings for a subscription UI: grace periods and timeouts in milliseconds, the
 * feature names treated as free, display flags, colour overrides and display strings. Each text
 * field is stored as set and passed through LocalizedTextConfig.get on every read, while colour
 * and icon fields are returned exactly as stored. Setters accept anything; validate() is where
 * values are checked. It confirms that each free feature parses as a Feature, that a shown
 * home-page icon has a resource name, and that each non-empty colour override is a #RGB or #RRGGBB
 * hex string.
 */
package com.velledex.common.config;

import org.apache.commons.lang3.StringUtils;
import com.velledex.q.error.WrappedException;
import com.velledex.core.Feature;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

public class BillingConfig implements MoboConfigBase {
    /**
     * Seven days: 7 * 24 * 60 * 60 * 1000 = 604,800,000 ms. The product is computed in int
     * arithmetic and then widened to long. It fits under Integer.MAX_VALUE (2,147,483,647), but 25
     * days or more written the same way would wrap before widening.
     */
    private long subExpirationGracePeriodMS = 7 * 24 * 60 * 60 * 1000;

    /**
     * Kept separate from subExpirationGracePeriodMS; the default is one day, 24 * 60 * 60 * 1000 =
     * 86,400,000 ms.
     */
    private long itunesSubExpirationGracePeriodMS = 24 * 60 * 60 * 1000;

    /**
     * This timeout and purchaseTimeoutMS both default to 60 * 1000 = 60,000 ms, one minute.
     */
    private long loadLicenseTimeoutMS = 60 * 1000;

    private long purchaseTimeoutMS = 60 * 1000;

    /**
     * The default holds the string forms of four Feature constants. Arrays.asList gives a
     * fixed-size list, so set() works on it but add() or remove() throw
     * UnsupportedOperationException until setFreeFeatures replaces it. validate() requires each
     * entry to parse back through Feature.fromString.
     */
    private List<String> freeFeatures = Arrays.asList(
            Feature.SECUREWIFI.toString(),
            Feature.BONDING.toString(),
            Feature.OPTIMIZE.toString(),
            Feature.SAFEWEB.toString());

    private boolean hidePremiumDividerAfterPurchase = true;

    /**
     * This and the other display strings default to null. Their getters return
     * LocalizedTextConfig.get applied to the stored value, not the stored value itself.
     */
    private String premiumFeaturesDividerTitle = null;

    private String subscribeButtonText = null;

    private String confirmSubscriptionButtonText = null;

    private String resubscribeButtonText = null;

    private String subscribeTitleText = null;

    private String subscribeMessageText = null;

    private String subscribePremiumFeaturesTitle = null;

    private String subscribePremiumFeaturesContent = null;

    /**
     * Both colour overrides are returned as stored. validate() accepts null or empty; any other
     * value must be # followed by exactly three or six hex digits.
     */
    private String subscribeButtonColorHexOverride = null;

    private String subscribeButtonTextColorHexOverride = null;

    private boolean hideSubscribeTermsLinkInUI = false;

    private String homePageButtonLabelText = null;

    private String homePageResubscribeButtonLabelText = null;

    private String homePageButtonLabelColorHex = null;

    /**
     * Defaults to true. Setting it false makes validate() require a non-empty
     * homePageIconResourceName.
     */
    private boolean hideHomePageTextIcon = true;

    private String homePageIconResourceName = null;

    private String unsubscribeTitleText = null;

    private String unsubscribeMessageText = null;

    private String unsubscribeButtonText = null;

    private String unsubscribeCancelButtonText = null;

    private String itunesRestoreSuccessfulAlertTitle = null;

    private String itunesRestoreFailedAlertTitle = null;


    public long getSubExpirationGracePeriodMS() {
        return subExpirationGracePeriodMS;
    }

    public void setSubExpirationGracePeriodMS(long subExpirationGracePeriodMS) {
        this.subExpirationGracePeriodMS = subExpirationGracePeriodMS;
    }

    public long getItunesSubExpirationGracePeriodMS() {
        return itunesSubExpirationGracePeriodMS;
    }

    public void setItunesSubExpirationGracePeriodMS(
            long itunesSubExpirationGracePeriodMS) {
        this.itunesSubExpirationGracePeriodMS =
                itunesSubExpirationGracePeriodMS;
    }

    public long getLoadLicenseTimeoutMS() {
        return loadLicenseTimeoutMS;
    }

    public void setLoadLicenseTimeoutMS(long loadLicenseTimeoutMS) {
        this.loadLicenseTimeoutMS = loadLicenseTimeoutMS;
    }

    public long getPurchaseTimeoutMS() {
        return purchaseTimeoutMS;
    }

    public void setPurchaseTimeoutMS(long purchaseTimeoutMS) {
        this.purchaseTimeoutMS = purchaseTimeoutMS;
    }

    /**
     * Returns the stored list itself, so a caller's changes to it take effect here and are only
     * checked when validate() runs again.
     */
    public List<String> getFreeFeatures() {
        return freeFeatures;
    }

    public void setFreeFeatures(List<String> freeFeatures) {
        this.freeFeatures = freeFeatures;
    }

    public String getPremiumFeaturesDividerTitle() {
        return LocalizedTextConfig.get(premiumFeaturesDividerTitle);
    }

    public void setPremiumFeaturesDividerTitle(
            String premiumFeaturesDividerTitle) {
        this.premiumFeaturesDividerTitle = premiumFeaturesDividerTitle;
    }


    public String getSubscribeButtonColorHexOverride() {
        return subscribeButtonColorHexOverride;
    }

    public void setSubscribeButtonColorHexOverride(String subscribeButtonColorHexOverride) {
        this.subscribeButtonColorHexOverride = subscribeButtonColorHexOverride;
    }

    public String getSubscribeButtonText() {
        return LocalizedTextConfig.get(subscribeButtonText);
    }

    public void setSubscribeButtonText(String subscribeButtonText) {
        this.subscribeButtonText = subscribeButtonText;
    }

    public String getSubscribeButtonTextColorHexOverride() {
        return subscribeButtonTextColorHexOverride;
    }

    public void setSubscribeButtonTextColorHexOverride(
            String subscribeButtonTextColorHexOverride) {
        this.subscribeButtonTextColorHexOverride = subscribeButtonTextColorHexOverride;
    }

    public String getConfirmSubscriptionButtonText() {
        return LocalizedTextConfig.get(confirmSubscriptionButtonText);
    }

    public void setConfirmSubscriptionButtonText(
            String confirmSubscriptionButtonText) {
        this.confirmSubscriptionButtonText = confirmSubscriptionButtonText;
    }

    public String getResubscribeButtonText() {
        return LocalizedTextConfig.get(resubscribeButtonText);
    }

    public void setResubscribeButtonText(String resubscribeButtonText) {
        this.resubscribeButtonText = resubscribeButtonText;
    }

    public boolean isHideSubscribeTermsLinkInUI() {
        return hideSubscribeTermsLinkInUI;
    }

    public void setHideSubscribeTermsLinkInUI(boolean hideSubscribeTermsLinkInUI) {
        this.hideSubscribeTermsLinkInUI = hideSubscribeTermsLinkInUI;
    }

    public String getHomePageButtonLabelText() {
        return LocalizedTextConfig.get(homePageButtonLabelText);
    }

    public void setHomePageButtonLabelText(String homePageButtonLabelText) {
        this.homePageButtonLabelText = homePageButtonLabelText;
    }

    public String getHomePageButtonLabelColorHex() {
        return homePageButtonLabelColorHex;
    }

    public void setHomePageButtonLabelColorHex(String homePageButtonLabelColorHex) {
        this.homePageButtonLabelColorHex = homePageButtonLabelColorHex;
    }

    public String getHomePageResubscribeButtonLabelText() {
        return LocalizedTextConfig.get(homePageResubscribeButtonLabelText);
    }

    public void setHomePageResubscribeButtonLabelText(String homePageResubscribeButtonLabelText) {
        this.homePageResubscribeButtonLabelText = homePageResubscribeButtonLabelText;
    }

    public boolean isHideHomePageTextIcon() {
        return hideHomePageTextIcon;
    }

    public void setHideHomePageTextIcon(boolean hideHomePageTextIcon) {
        this.hideHomePageTextIcon = hideHomePageTextIcon;
    }

    public String getHomePageIconResourceName() {
        return homePageIconResourceName;
    }

    public void setHomePageIconResourceName(String homePageIconResourceName) {
        this.homePageIconResourceName = homePageIconResourceName;
    }

    public String getUnsubscribeTitleText() {
        return LocalizedTextConfig.get(unsubscribeTitleText);
    }

    public void setUnsubscribeTitleText(String unsubscribeTitleText) {
        this.unsubscribeTitleText = unsubscribeTitleText;
    }

    public String getUnsubscribeMessageText() {
        return LocalizedTextConfig.get(unsubscribeMessageText);
    }

    public void setUnsubscribeMessageText(
            String unsubscribeMessageText) {
        this.unsubscribeMessageText = unsubscribeMessageText;
    }

    public String getUnsubscribeButtonText() {
        return LocalizedTextConfig.get(unsubscribeButtonText);
    }

    public void setUnsubscribeButtonText(String unsubscribeButtonText) {
        this.unsubscribeButtonText = unsubscribeButtonText;
    }

    public String getUnsubscribeCancelButtonText() {
        return LocalizedTextConfig.get(unsubscribeCancelButtonText);
    }

    public void setUnsubscribeCancelButtonText(String unsubscribeCancelButtonText) {
        this.unsubscribeCancelButtonText = unsubscribeCancelButtonText;
    }

    public String getSubscribeTitleText() {
        return LocalizedTextConfig.get(subscribeTitleText);
    }

    public void setSubscribeTitleText(String subscribeTitleText) {
        this.subscribeTitleText = subscribeTitleText;
    }

    public String getSubscribeMessageText() {
        return LocalizedTextConfig.get(subscribeMessageText);
    }

    public void setSubscribeMessageText(String subscribeMessageText) {
        this.subscribeMessageText = subscribeMessageText;
    }

    public boolean isHidePremiumDividerAfterPurchase() {
        return hidePremiumDividerAfterPurchase;
    }

    public void setHidePremiumDividerAfterPurchase(
            boolean hidePremiumDividerAfterPurchase) {
        this.hidePremiumDividerAfterPurchase = hidePremiumDividerAfterPurchase;
    }

    public String getItunesRestoreSuccessfulAlertTitle() {
        return LocalizedTextConfig.get(itunesRestoreSuccessfulAlertTitle);
    }

    public void setItunesRestoreSuccessfulAlertTitle(
            String itunesRestoreSuccessfulAlertTitle) {
        this.itunesRestoreSuccessfulAlertTitle =
                itunesRestoreSuccessfulAlertTitle;
    }

    public String getItunesRestoreFailedAlertTitle() {
        return LocalizedTextConfig.get(itunesRestoreFailedAlertTitle);
    }

    public void setItunesRestoreFailedAlertTitle(
            String itunesRestoreFailedAlertTitle) {
        this.itunesRestoreFailedAlertTitle = itunesRestoreFailedAlertTitle;
    }

    public String getSubscribePremiumFeaturesTitle() {
        return LocalizedTextConfig.get(subscribePremiumFeaturesTitle);
    }

    public void setSubscribePremiumFeaturesTitle(
            String subscribePremiumFeaturesTitle) {
        this.subscribePremiumFeaturesTitle = subscribePremiumFeaturesTitle;
    }

    public String getSubscribePremiumFeaturesContent() {
        return LocalizedTextConfig.get(subscribePremiumFeaturesContent);
    }

    public void setSubscribePremiumFeaturesContent(
            String subscribePremiumFeaturesContent) {
        this.subscribePremiumFeaturesContent =
                subscribePremiumFeaturesContent;
    }

    /**
     * Runs three checks in order and throws at the first failure: free features first, then the
     * home-page icon, then the colour strings.
     */
    @Override
    public void validate() throws IllegalArgumentException {
        // A null list skips the check entirely; a null entry is passed to Feature.fromString as
        // is.
        if (freeFeatures != null) {
            for (String feature : freeFeatures) {
                try {
                    Feature.fromString(feature);
                } catch (WrappedException ex) {
                    // String.valueOf turns a null entry into the text "null" in the message.
                    // Exceptions other than WrappedException are not caught here and propagate
                    // unchanged.
                    throw new IllegalArgumentException(
                            "Declared free feature not a UIFeature" + String
                                    .valueOf(feature));
                }
            }
        }

        // StringUtils.isEmpty is true for both null and "", so either value fails while the icon
        // is shown. With the default hideHomePageTextIcon = true this check always passes.
        if (!hideHomePageTextIcon
                && StringUtils.isEmpty((CharSequence) homePageIconResourceName)) {
            throw new IllegalArgumentException(
                    "Showing icon but the homePageIconResourceName is empty");
        }

        // Anchored at both ends: a # followed by exactly six or exactly three hex digits, in
        // either case. "#1a2B3c" and "#FFF" pass; "FFF", "#FFFF" and "#1A2B3C80" fail. The pattern
        // is compiled anew on each call.
        final Pattern colorHexPattern = Pattern.compile("^#([A-Fa-f0-9]{6}|[A-Fa-f0-9]{3})$");

        // Only non-empty colour fields are collected, so unset overrides are skipped rather than
        // rejected. They are checked in the order added below, and the first mismatch ends
        // validation.
        List<String> configColorItems = new ArrayList<String>();

        if (!StringUtils.isEmpty((CharSequence) homePageButtonLabelColorHex)) {
            configColorItems.add(homePageButtonLabelColorHex);
        }

        if (!StringUtils.isEmpty((CharSequence) subscribeButtonTextColorHexOverride)) {
            configColorItems.add(subscribeButtonTextColorHexOverride);
        }


        if (!StringUtils.isEmpty((CharSequence) subscribeButtonColorHexOverride)) {
            configColorItems.add(subscribeButtonColorHexOverride);
        }

        for (String colorHexString : configColorItems) {
            if (!colorHexPattern.matcher(colorHexString).matches()) {
                // The message names the class and the offending value, e.g. "BillingConfig -
                // item=#12 is not valid color hex string".
                String errorMsg = BillingConfig.class.getSimpleName() +
                        " - item=" + colorHexString + " is not valid color hex string";
                throw new IllegalArgumentException(errorMsg);
            }
        }
    }
}
