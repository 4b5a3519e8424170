package com.velledex.common.config;

import com.velledex.core.Diagnostics;
import com.velledex.core.J2ObjcEnvironment;
import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Localized text per language and country.
 */
public class LocalizedTextConfig implements MoboConfigBase {
  public String getDefaultLanguage() {
    return defaultLanguage;
  }

  public void setDefaultLanguage(String defaultLanguage) {
    this.defaultLanguage = defaultLanguage;
  }

  /**
   * Keys are language and country joined with no separator, e.g. "en" + "US" gives "enUS".
   */
  private String defaultLanguage = Locale.ENGLISH.getLanguage() + Locale.US.getCountry();

  public Map<String, Map<String, String>> getTextByLanguage() {
    return textByLanguage;
  }

  public void setTextByLanguage(Map<String, Map<String, String>> textByLanguage) {
    this.textByLanguage = textByLanguage;
  }

  private Map<String, Map<String, String>> textByLanguage = new HashMap<>();

  private static String getCurrentLanguageAndCountryCode() {
    return Locale.getDefault().getLanguage() + Locale.getDefault().getCountry();
  }

  private String getString(String textId) {
    String languageCountryCode = getCurrentLanguageAndCountryCode();
    return getString(languageCountryCode.length() < 4 ? defaultLanguage : languageCountryCode, textId);
  }

  /**
   * Lookup order: the exact or same-language map, then the default language; with no map for the
   * default either, the text id itself is returned. An unknown id inside a found map also comes
   * back as the id.
   */
  private String getString(String languageCountryCode, String textId) {
    if (StringUtils.isEmpty(languageCountryCode) || languageCountryCode.length() < 4) {
      throw new IllegalArgumentException("languageCountryCode must define a language (2 chars) concatenated with country (2 chars): " + languageCountryCode);
    }

    Map<String, String> texts = getLanguageMap(languageCountryCode);
    if (texts != null) {
      String value = texts.get(textId);
      if (value == null) {
        value = textId;
      } else {
        // a value naming another text id resolves to that text
        try {
          // valueOf throws for a value that is not an enum name, which the empty catch turns into
          // keeping the literal text.
          value = CustomizableStrings.valueOf(value).name();
          value = get(value);
        } catch (Exception e) {
        }
      }

      return value;
    } else if (languageCountryCode.equals(defaultLanguage)) {
      return textId;
    }

    // Recursion ends because the default language either has a map or hits the equals branch
    // above.
    return getString(defaultLanguage, textId);
  }

  /**
   * Falls back to the first key with the same two-letter language; HashMap order decides which
   * country wins when several share it, e.g. "enGB" for "enAU".
   */
  private Map<String, String> getLanguageMap(String languageCountryCode) {
    // exact language+country match
    if (textByLanguage.containsKey(languageCountryCode)) {
      return textByLanguage.get(languageCountryCode);
    }

    // if not found must have same language
    String language = languageCountryCode.substring(0, 2);
    for (String key : textByLanguage.keySet()) {
      if (language.equals(key.substring(0, 2))) {
        return textByLanguage.get(key);
      }
    }

    return null;
  }

  private boolean hasLanguage(String languageCountryCode) {
    return getLanguageMap(languageCountryCode) != null;
  }

  /**
   * When the lookup returns the id itself, the enum default is used if the id names a
   * CustomizableStrings constant; otherwise the id is returned.
   */
  public static String get(String textId) {
    if (textId == null) {
      return null;
    }
    String value = MoboConfigInstance.get().getLocalizedText().getString(textId);
    if (value.equals(textId)) {
      try {
        CustomizableStrings customizableStrings = CustomizableStrings.valueOf(textId);
        value = customizableStrings.getDefault();
      } catch (Exception e) {
      }
    }
    return value;
  }

  /**
   * True only for a non-empty text that differs from its id; an enum default of "" counts as no
   * value.
   */
  public static boolean hasValue(String textId) {
    String str = get(textId);
    return !StringUtils.isEmpty(str) && !str.equals(textId);
  }

  private static boolean isValidLanguage(String languageCountryCode) {
    if (languageCountryCode == null || languageCountryCode.length() < 2) {
      return false;
    }

    String language = languageCountryCode.substring(0, 2);
    for (String l : Locale.getISOLanguages()) {
      if (language.equals(l)) {
        return true;
      }
    }

    return false;
  }

  private static boolean isValidCountry(String languageCountryCode) {
    if (languageCountryCode == null || languageCountryCode.length() < 4) {
      return false;
    }

    String country = languageCountryCode.substring(2, 4);
    for (String c : Locale.getISOCountries()) {
      if (country.equals(c)) {
        return true;
      }
    }

    return false;
  }

  @Override
  public void validate() throws IllegalArgumentException {

    // Needs at least four characters so that the substring calls in the country check and in the
    // language lookup cannot go out of range.
    if (StringUtils.isEmpty(defaultLanguage) || defaultLanguage.length() < 4) {
      throw new IllegalStateException("defaultLanguage cannot be empty. Must define language (2 chars) followed by county (2 chars)");
    }

    if (!isValidLanguage(defaultLanguage)) {
      throw new IllegalArgumentException("default language not supported: " + defaultLanguage);
    }

    if (!isValidCountry(defaultLanguage)) {
      throw new IllegalArgumentException("default country not supported: " + defaultLanguage);
    }

    // With zero or one language there is nothing to compare, so language keys and text ids are not
    // checked at all.
    if (textByLanguage.size() <= 1) {
      return;
    }

    List<String> languages = new ArrayList<String>(textByLanguage.keySet());

    for (String key : languages) {
      if (!isValidLanguage(key)) {
        throw new IllegalArgumentException("language not supported: " + key);
      }
      if (!isValidCountry(key)) {
        throw new IllegalArgumentException("country not supported: " + key);
      }
    }

    Set<String> keySet, subKeySet;
    for (int i = 0; i < languages.size() - 1; i++) {
      keySet = textByLanguage.get(languages.get(i)).keySet();

      for (int j = i + 1; j < languages.size(); j++) {
        subKeySet = textByLanguage.get(languages.get(j)).keySet();

        // Under J2ObjC only the number of keys is compared, so two languages with equal counts but
        // different ids pass.
        if (J2ObjcEnvironment.isJ2objc() ? (keySet.size() != subKeySet.size()) : !keySet.equals(subKeySet)) {
          throw new IllegalStateException("All localize languages must define the same textId keys. There is a difference between '" + languages.get(i) + "' and '"
              + languages.get(j));
        }
      }

      // In debug builds every text id must name a CustomizableStrings constant; the last language
      // is never checked here, though it must match the others anyway.
      if (Diagnostics.isDebugEnabled()) {
        for (String k : keySet) {
          try {
            Diagnostics.check(CustomizableStrings.valueOf(k) != null);
          } catch (IllegalArgumentException e) {
            throw new IllegalStateException("Unknown localized string: " + k);
          }
        }
      }
    }
  }

  /**
   * Customizable text ids with their default values
   */
  public enum CustomizableStrings {
    /**
     * Constants with no argument default to "". Placeholders such as %%APPNAME%% and %s are left
     * in place for the caller to fill.
     */
    appName(""), vpnSetupWizardTitle("Accelerate, Optimize and Protect"), vpnSetupWizardSubTitle(
        "<b>%%APPNAME%%</b> uses a SmartVPN&trade; to ensure cellular and Wi-Fi are always seamless, fast and secure."), vpnSetupWizardDescription(
            "In using this app, you agree to the <a href='http://www.examplesoft.example/app-terms-service'>terms of service</a> and <a href='http://www.examplesoft.example/app-privacy-policy/'>privacy policy</a>, "
                + "which may include anonymously sharing information with ExampleSoft about the quantity of web/app mobile data usage, for the sole purpose of improving our service."), vpnSetupWizardButtonText("Agree & Enable VPN"),
    // Wi-fi bond
    setupWizBondTitle("Wi-Fi Bonding Policy"), setupWizBondSubTitle("Select how much cellular data will be used to Boost Wi-fi.  Don't worry you can change this at anytime"), setupWizBondButtonText(
        "Okay"), setupWizBondDescriptionText("Warning cellular data usage charge may apply"),

    // DNS Setup Wizard
    dnsSetupWizardTitle, dnsSetupWizardButtonText,

    // Welcome Setup Wizard
    welcomeSetupWizardTitle, welcomeSetupWizardSubTitle, welcomeSetupWizardDescription, welcomeSetupWizardButtonText,

    // Cancel setup Wizard (opt out)
    setupWizardCancelMessage("To opt-out of the trial, tap \"opt out\" below and uninstall the %%APPNAME%% app."),

    // Premium Features Divider
    premiumFeaturesDividerTitle,

    // Subscribe
    homePageButtonLabelText, subscribeTitleText, subscribeMessageText, subscribeButtonText, confirmSubscriptionButtonText, resubscribeButtonText, homePageResubscribeButtonLabelText,

    // Premium Features (Home page)
    subscribePremiumFeaturesTitle, subscribePremiumFeaturesContent,

    // Unsubscribe
    unsubscribeButtonText("End Security"), unsubscribeCancelButtonText("Keep Security"), unsubscribeTitleText, unsubscribeMessageText,

    // FAQ / Help Page
    faqTitle("FAQ"), supportTitleOverride("Online documentation"), websiteTitleOverride("%%APPNAME%% website"),

    // Restore from iTunes
    itunesRestoreSuccessfulAlertTitle("Your purchase for %%APPNAME%% has been restored."), itunesRestoreFailedAlertTitle("No purchase found for %%APPNAME%%."),

    // Enabled / Disabled - used in all services
    enabledButtonText("ON - tap to disable"), disabledButtonText("OFF - tap to enable"),

    // Status - Secured and Boosted
    statusSecuredAndBoostedWifi("%%SSID%% is Secured and Boosted"), statusSecuredWifi("%%SSID%% is Secured"), statusBoostedWifi("%%SSID%% is Boosted"), statusProtectedWifi(
        "Protecting on %%SSID%%"), statusNotSecuredOrBoostedWifi("%%SSID%% not Secured or Boosted"), statusSecuredAndBoostedWifiInactive(
            "Secure and Bond are inactive when you're not connected to Wi-Fi"), statusSecuredWifiInactive("Secure is inactive when you're not connected to Wi-Fi"), statusBoostedWifiInactive(
                "Bond is inactive when you're not connected to Wi-Fi"),

    // Status - Optimized and Protected
    statusOptimizedAndProtectedCellular("%%CARRIER%% is Optimized and Protected"), statusOptimizedCellular("%%CARRIER%% is Optimized"), statusProtectedCellular(
        "%%CARRIER%% is Protected"), statusNoNetworkConnection("No network connection"), statusOptimizedInactive(
            "Optimize is inactive when you're connected to Wi-Fi"),

    // Status - Not Optimized or Protected
    statusNotOptimizedOrProtectedCellular("%%CARRIER%% is not Optimized or Protected"),

    // Status - Not Running
    statusNotRunning("%%APPNAME%% services not currently running"),

    // Feature - Secure
    secureFeatureTitle("SECURE"), secureFeatureName("Secure"), secureFeatureDescription(
        "Secure Wi-Fi protects your data privacy when using Wi-Fi by automatically encrypting unsecured content and ensuring your connection is safe."), securePreferenceListing(
            "Protect secure Wi-Fi"), secureHomeDesc("%s Wi-Fi sessions secured in the last 30 days"), joinedUnsecuredNetwork(
                "You've joined a Wi-Fi network that is not secure. Your browsing activities and the information you enter may be viewable to others. %%APPNAME%% recommends you secure the connection."), wifiSessionsProtected(
                    "Wi-Fi sessions protected"), wifiProtected("protected"), wifiNetworksToSecure("Wi-Fi networks to secure"),

    // Feature - Optimize
    optimizeFeatureTitle("OPTIMIZE"), optimizeFeatureName("Optimize"), optimizeFeatureDescription(
        "Optimize enhances most streaming video services for your device to reduce stalls, buffering and interruptions. With Optimize you can watch more video while using less data."), optimizeHomeDesc(
            "%s saved in the last 30 days"),

    // Feature - Block
    blockFeatureTitle("BLOCK"), blockFeatureName("Block"), blockFeatureDescription, protectionLevelLabel("Protection Level"), protectionLevelValuePrefix(""), categoriesDialogTitle(
        "Blocked Categories"), internetSecurityLabel("Internet Security"), blockHomeDesc("%s requests scanned in the last 30 days"), blockHomeDesc2(
            "%s requests blocked in the last 30 days"), itemsScannedSuffix("requests scanned"), itemsBlockedSuffix("requests blocked"),

    // Block DNS Categories
    dnsPrivateName, dnsPrivateDesc, dnsProtectedName, dnsProtectedDesc, dnsFamilyName, dnsFamilyDesc,

    // Feature - Bond
    bondFeatureTitle("BOND"), bondFeatureName("Bond"), bondFeatureDescription(
        "Wi-Fi Bonding improves your data experience by augmenting poor performing Wi-Fi with Cellular data, creating seamless handoffs and eliminating Wi-Fi dead zones."), bondHomeDesc(
            "%s Wi-Fi sessions boosted by cellular in the last 30 days"), bondPreferenceListing("Cellular usage policy"), bondPreferenceTitle("Cellular Usage Policy"), bondConservativeTitle(
                "Conservative"), bondConservativeText("Use cellular only when Wi-Fi is bad"), bondModerateTitle("Moderate"), bondModerateText("Use cellular when Wi-Fi is bad or slow"), bondAggresiveTitle(
                    "Aggressive"), bondAggresiveText("Use Wi-Fi and cellular equally"), bondSessionsBoostedShort("Wi-Fi sessions boosted"), bondBoostedByCellular("boosted by cellular"),

    // Notifications
    notifBlockedTitle, notifBlockedText, tapToProtectWifi("You've joined %s. Tap here to protect your activity."), notifBondActiveTitle(
        "Poor Wi-Fi data connection detected!"), notifBondActiveText(
            "Cellular data may be used to keep you connected.\nTap here to learn more."), notifServicePlanTitle, notifServicePlanText, notifSubscribedText,
    notifWelcomeTitle,
    notifWelcomeText,

    // Notification text for Server/VPN connections
    notificationVpnDisabledTitle("Connected to %%CONNNAME%%"),

    // Notification text for Server/VPN connections
    notificationVpnReenableText("Tap here to enable %%APPNAME%% for %%CONNNAME%%"),

    // Notification text for Server/VPN connections
    notificationRunningBackground("%%APPNAME%% data services enabled for %%CONNNAME%%."),

    // Notification text for Server/VPN connections
    notificationRunningWifiBoosted("%%CONNNAME%% is now BOOSTED by cellular."),

    // Notification text for Server/VPN connections
    notificationRunningWifiSecured("%%CONNNAME%% is now SECURED by %%APPNAME%%."),

    // Notification text for Server/VPN connections
    notificationRunningWifiProtected("%%CONNNAME%% is now PROTECTED by %%APPNAME%%."),

    // Notification text for Server/VPN connections
    notificationRunningCellOptimized("%%CONNNAME%% is now OPTIMIZED by %%APPNAME%%."),

    // Notification text for Server/VPN connections
    notificationRunningCellProtected("%%CONNNAME%% is now PROTECTED by %%APPNAME%%."),;

    public final String getDefault() {
      return _default;
    }

    /**
     * Changes the default for the whole process, since enum constants are shared singletons.
     */
    public final void setDefault(String def) {
      _default = def;
    }

    private String _default = "";

    private CustomizableStrings() {
    }

    private CustomizableStrings(String def) {
      _default = def;
    }
  }
}
