/*
 * Holds the UI settings for four app features: one settings object per feature, a display-order
 * map keyed by feature name, and two app-wide flags. The display-order map controls visibility: a
 * key with a value of zero or more is shown and a negative value hides it, and
 * getDisplayOrderList, isFeatureDisplayed and getNumberFeaturesDisplayed all read it by that rule.
 * getConfig maps each Feature to its settings object, and validate checks that every Feature
 * constant has one and that the map names at least one shown feature and only parseable ones. The
 * nested BaseFeatureUIConfig and its subclasses store text keys and resolve them through
 * LocalizedTextConfig.get only when a getter is called.
 */
package com.velledex.common.config;

import com.velledex.core.Feature;
import com.velledex.q.error.WrappedException;

import java.util.HashMap;
import java.util.Map;

public class FeatureUIConfig implements MoboConfigBase {
  private SecureWifiFeatureUIConfig secureWifiFeatureUI = new SecureWifiFeatureUIConfig();
  private DataDoubleFeatureUIConfig dataDoublerFeatureUI = new DataDoubleFeatureUIConfig();
  private SafeWebFeatureUIConfig safeWebFeatureUI = new SafeWebFeatureUIConfig();
  private WifiBoostFeatureUIConfig wifiBoostFeatureUI = new WifiBoostFeatureUIConfig();
  /**
   * The default order is built with an anonymous HashMap subclass and shows all four features in
   * slots 0 to 3. Keys are Feature.toString() values, which validate later parses back with
   * Feature.fromString.
   */
  private Map<String,Integer> displayOrder = new HashMap<String, Integer>() {{
    put(Feature.SECUREWIFI.toString(), 0);
    put(Feature.BONDING.toString(), 1);
    put(Feature.OPTIMIZE.toString(), 2);
    put(Feature.SAFEWEB.toString(), 3);
  }};
  private boolean promptWhenNotificationPermissionIsDeclined = false;
  private boolean showHomeStatusFooter = false;

  public SecureWifiFeatureUIConfig getSecureWifiFeatureUI() {
    return secureWifiFeatureUI;
  }

  public void setSecureWifiFeatureUI(SecureWifiFeatureUIConfig secureWifiFeatureUIConfig) {
    this.secureWifiFeatureUI = secureWifiFeatureUIConfig;
  }

  public DataDoubleFeatureUIConfig getDataDoublerFeatureUI() {
    return dataDoublerFeatureUI;
  }

  public void setDataDoublerFeatureUI(DataDoubleFeatureUIConfig dataDoublerFeatureUIConfig) {
    this.dataDoublerFeatureUI = dataDoublerFeatureUIConfig;
  }

  public SafeWebFeatureUIConfig getSafeWebFeatureUI() {
    return safeWebFeatureUI;
  }

  public void setSafeWebFeatureUI(SafeWebFeatureUIConfig safeWebFeatureUIConfig) {
    this.safeWebFeatureUI = safeWebFeatureUIConfig;
  }

  public WifiBoostFeatureUIConfig getWifiBoostFeatureUI() {
    return wifiBoostFeatureUI;
  }

  public void setWifiBoostFeatureUI(WifiBoostFeatureUIConfig wifiBoostFeatureUIConfig) {
    this.wifiBoostFeatureUI = wifiBoostFeatureUIConfig;
  }

  /**
   * Keeps only entries whose value is zero or more, passes them to MapSorter.sortByValue and
   * returns the keys in the iteration order of the map that comes back. With the default map all
   * four names are returned; setting SAFEWEB to -1 drops it and leaves three. A null or empty
   * displayOrder yields an empty array.
   */
  public String[] getDisplayOrderList() {
	Map<String, Integer> orderMap = new HashMap<String, Integer>();
    if (this.displayOrder != null && !this.displayOrder.isEmpty()) {
      for (String feature : this.displayOrder.keySet()) {
        if (displayOrder.get(feature) >= 0) {
          orderMap.put(feature, this.displayOrder.get(feature));
        }
      }
    }

    Map<String, Integer> sortedMap = com.velledex.core.MapSorter.sortByValue(orderMap);
    return sortedMap.keySet().toArray(new String[0]);
  }

  /**
   * Returns the map itself, not a copy, so any edit the caller makes changes what every visibility
   * query in this class sees.
   */
  public Map<String, Integer> getDisplayOrder() {
    return this.displayOrder;
  }

  public void setDisplayOrder(Map<String, Integer> displayOrder) {
    this.displayOrder = displayOrder;
  }

  public boolean isPromptWhenNotificationPermissionIsDeclined() {
    return promptWhenNotificationPermissionIsDeclined;
  }

  public void setPromptWhenNotificationPermissionIsDeclined(boolean promptWhenNotificationPermissionIsDeclined) {
    this.promptWhenNotificationPermissionIsDeclined = promptWhenNotificationPermissionIsDeclined;
  }

  public boolean isShowHomeStatusFooter() {
    return showHomeStatusFooter;
  }

  public void setShowHomeStatusFooter(boolean showHomeStatusFooter) {
    this.showHomeStatusFooter = showHomeStatusFooter;
  }

  /**
   * Looks for the key equal to feature.toString(), ignoring case, and reports the feature as shown
   * only if that key's value is zero or more. The loop breaks on the first matching key, so that
   * key alone decides. A feature with no key, or a null or empty map, gives false.
   */
  public boolean isFeatureDisplayed(Feature feature) {
    boolean displayed = false;
    if (displayOrder != null && !displayOrder.isEmpty()) {
      String f = feature.toString();
      for (String s : displayOrder.keySet()) {
        if (f.equalsIgnoreCase(s)) {
          if (displayOrder.get(s) >= 0) {
            displayed = true;
          }
          break;
        }
      }
    }
    return displayed;
  }

  /**
   * With the default map this returns 4; validate rejects a result of 0.
   */
  public int getNumberFeaturesDisplayed() {
    int count = 0;
    if (displayOrder != null && !displayOrder.isEmpty()) {
      for (String feature : displayOrder.keySet()) {
        // entries with a null order value are not counted
        if (displayOrder.get(feature) != null && displayOrder.get(feature) >= 0) {
          count++;
        }
      }
    }

    return count;
  }

  /**
   * Maps OPTIMIZE to dataDoublerFeatureUI and BONDING to wifiBoostFeatureUI, and the other two to
   * the field of the matching name. Any Feature constant without a case here reaches the
   * WrappedException, which makes validate fail, so a new constant needs a case here.
   */
  public BaseFeatureUIConfig getConfig(Feature feature) throws WrappedException {
    switch(feature) {
      case SECUREWIFI:
        return secureWifiFeatureUI;
      case OPTIMIZE:
        return dataDoublerFeatureUI;
      case SAFEWEB:
        return safeWebFeatureUI;
      case BONDING:
        return wifiBoostFeatureUI;
      default:
        throw new WrappedException("No config for feature "+feature);
    }
  }

  /**
   * Stops at the first failure and turns each WrappedException into an IllegalArgumentException.
   * The count check runs before the key loop, so a map whose only shown key is not a real feature
   * passes the count and is then rejected in the loop. Hidden keys with negative values are parsed
   * too, so an unknown name fails even when it is hidden.
   */
  @Override
  public void validate() throws IllegalArgumentException {
    // Must have a config for every defined feature
    for (Feature f: Feature.values()) {
      try {
        getConfig(f);
      } catch (WrappedException ex) {
        throw new IllegalArgumentException("No config for feature "+f);
      }
    }
    // Make sure there is at least one displayed feature and it is a defined feature
    if (displayOrder == null || getNumberFeaturesDisplayed() == 0) {
      throw new IllegalArgumentException("No displayed features");
    }
    for (String f: displayOrder.keySet()) {
      try {
        // Called only for the exception it may throw; the parsed value is discarded.
        Feature.fromString(f);
      } catch (WrappedException ex) {
        throw new IllegalArgumentException("Invalid feature: "+f);
      }
    }
  }

  /**
   * Shared settings for one feature card. Title, name, description and both button texts are
   * stored as given and passed through LocalizedTextConfig.get on each getter call, so each
   * setter's value goes through that same lookup.
   */
  public static class BaseFeatureUIConfig implements MoboConfigBase {
    private String featureTitle = null;
    private String featureName = null;
    private boolean isClickable = true;
    private String description = null;
    private boolean hideDescOnHome;
    private boolean hideDescOnFeaturePage;
    private String enabledButtonText;
    private String disabledButtonText;
    private boolean usesWiFi = false;

    /**
     * Both description-hiding flags start true. The button texts start as the names of
     * CustomizableStrings constants, which the getters resolve later.
     */
    public BaseFeatureUIConfig() {
      this.hideDescOnHome = true;
      this.hideDescOnFeaturePage = true;
      this.enabledButtonText = LocalizedTextConfig.CustomizableStrings.enabledButtonText.name();
      this.disabledButtonText = LocalizedTextConfig.CustomizableStrings.disabledButtonText.name();
    }

    /**
     * Calls this() first so the defaults above are in place before the three texts are set; every
     * subclass reaches this constructor.
     */
    public BaseFeatureUIConfig(String featureTitle, String featureName, String description) {
      this();
      this.featureTitle = featureTitle;
      this.featureName = featureName;
      this.description = description;
    }

    public String getFeatureTitle() {
      return LocalizedTextConfig.get(featureTitle);
    }

    public void setFeatureTitle(String featureTitle) {
      this.featureTitle = featureTitle;
    }

    public String getFeatureName() {
      return LocalizedTextConfig.get(featureName);
    }

    public void setFeatureName(String featureName) {
      this.featureName = featureName;
    }

    public boolean isClickable() {
      return isClickable;
    }

    public void setClickable(boolean isClickable) {
      this.isClickable = isClickable;
    }

    public String getDescription() {
      return LocalizedTextConfig.get(description);
    }

    public void setDescription(String description) {
      this.description = description;
    }

    public String getEnabledButtonText() {
      return LocalizedTextConfig.get(enabledButtonText);
    }

    public void setEnabledButtonText(String enabledButtonText) {
      this.enabledButtonText = enabledButtonText;
    }

    public String getDisabledButtonText() {
      return LocalizedTextConfig.get(disabledButtonText);
    }

    public void setDisabledButtonText(String disabledButtonText) {
      this.disabledButtonText = disabledButtonText;
    }

    public boolean isHideDescOnHome() {
      return hideDescOnHome;
    }

    public void setHideDescOnHome(boolean hideDescOnHome) {
      this.hideDescOnHome = hideDescOnHome;
    }

    public boolean isHideDescOnFeaturePage() {
      return hideDescOnFeaturePage;
    }

    public void setHideDescOnFeaturePage(boolean hideDescOnFeaturePage) {
      this.hideDescOnFeaturePage = hideDescOnFeaturePage;
    }

    /**
     * There is no setter. The Secure Wifi, Safe Web and Wifi Boost subclasses override this to
     * return true.
     */
    public boolean getUsesWiFi() {
      return usesWiFi;
    }

    @Override
    public void validate() throws IllegalArgumentException {
    }
  }  

  public static class SecureWifiFeatureUIConfig extends BaseFeatureUIConfig {
    private boolean hideSettingProtectSecureWifis;
    private boolean hideSettingServerRegion;
    private boolean hideDoNotWarnListPrompt;

    /**
     * Passes the names of the secure-feature CustomizableStrings constants as the three texts,
     * then clears all three hide flags. The three-argument constructor leaves the flags at Java's
     * default of false, so both paths start with every setting shown.
     */
    public SecureWifiFeatureUIConfig() {
      this(LocalizedTextConfig.CustomizableStrings.secureFeatureTitle.name(), 
           LocalizedTextConfig.CustomizableStrings.secureFeatureName.name(), 
           LocalizedTextConfig.CustomizableStrings.secureFeatureDescription.name());
      this.hideSettingProtectSecureWifis = false;
      this.hideSettingServerRegion = false;
      this.hideDoNotWarnListPrompt = false;
    }

    public SecureWifiFeatureUIConfig(String featureTitle, String featureName, String description) {
      super(featureTitle, featureName, description);
    }

    public boolean isHideSettingProtectSecureWifis() {
      return hideSettingProtectSecureWifis;
    }

    public void setHideSettingProtectSecureWifis(boolean hideSettingProtectSecureWifis) {
      this.hideSettingProtectSecureWifis = hideSettingProtectSecureWifis;
    }

    public boolean isHideSettingServerRegion() {
      return hideSettingServerRegion;
    }

    public void setHideSettingServerRegion(boolean hideSettingServerRegion) {
      this.hideSettingServerRegion = hideSettingServerRegion;
    }

    public boolean isHideDoNotWarnListPrompt() {
      return hideDoNotWarnListPrompt;
    }

    public void setHideDoNotWarnListPrompt(boolean hideDoNotWarnListPrompt) {
      this.hideDoNotWarnListPrompt = hideDoNotWarnListPrompt;
    }

    @Override
    public boolean getUsesWiFi() {
      return true;
    }
  }

  /**
   * Returned by getConfig for Feature.OPTIMIZE; it is the only subclass that keeps getUsesWiFi
   * false.
   */
  public static class DataDoubleFeatureUIConfig extends BaseFeatureUIConfig {
    private boolean hideSettingDataSavingsLevel;
    private boolean hideSettingCacheUsage;

    /**
     * Follows the same pattern with the optimize keys; both hide flags end false on either
     * constructor path.
     */
    public DataDoubleFeatureUIConfig() {
      this(LocalizedTextConfig.CustomizableStrings.optimizeFeatureTitle.name(),
           LocalizedTextConfig.CustomizableStrings.optimizeFeatureName.name(),
           LocalizedTextConfig.CustomizableStrings.optimizeFeatureDescription.name());
      this.hideSettingDataSavingsLevel = false;
      this.hideSettingCacheUsage = false;
    }

    public DataDoubleFeatureUIConfig(String featureTitle, String featureName, String description) {
      super(featureTitle, featureName, description);
    }

    public boolean isHideSettingDataSavingsLevel() {
      return hideSettingDataSavingsLevel;
    }

    public void setHideSettingDataSavingsLevel(boolean hideSettingDataSavingsLevel) {
      this.hideSettingDataSavingsLevel = hideSettingDataSavingsLevel;
    }

    public boolean isHideSettingCacheUsage() {
      return hideSettingCacheUsage;
    }

    public void setHideSettingCacheUsage(boolean hideSettingCacheUsage) {
      this.hideSettingCacheUsage = hideSettingCacheUsage;
    }
  }

  public static class SafeWebFeatureUIConfig extends BaseFeatureUIConfig {
    /**
     * These five keys are set by field initializers, so they hold the CustomizableStrings names
     * whichever constructor is used. Each getter resolves its key through LocalizedTextConfig.get.
     */
    private String protectionLevelLabel =
      LocalizedTextConfig.CustomizableStrings.protectionLevelLabel.name();
    private String protectionLevelValuePrefix =
      LocalizedTextConfig.CustomizableStrings.protectionLevelValuePrefix
        .name();
    private String categoriesDialogTitle =
      LocalizedTextConfig.CustomizableStrings.categoriesDialogTitle.name();
    private String internetSecurityLabel =
      LocalizedTextConfig.CustomizableStrings.internetSecurityLabel.name();
    private String itemsBlockedSuffix =
      LocalizedTextConfig.CustomizableStrings.itemsBlockedSuffix.name();
    private boolean hideSettingProtectionLevel;

    /**
     * Uses the block-feature keys for title, name and description.
     */
    public SafeWebFeatureUIConfig() {
      this(LocalizedTextConfig.CustomizableStrings.blockFeatureTitle.name(), LocalizedTextConfig.CustomizableStrings.blockFeatureName.name(), LocalizedTextConfig.CustomizableStrings.blockFeatureDescription.name());
      this.hideSettingProtectionLevel = false;
    }

    public SafeWebFeatureUIConfig(String featureTitle, String featureName, String description) {
      super(featureTitle, featureName, description);
    }

    public String getProtectionLevelLabel() {
      return LocalizedTextConfig.get(protectionLevelLabel);
    }

    public void setProtectionLevelLabel(String protectionLevelLabel) {
      this.protectionLevelLabel = protectionLevelLabel;
    }

    public String getInternetSecurityLabel() {
      return LocalizedTextConfig.get(internetSecurityLabel);
    }

    public void setInternetSecurityLabel(String internetSecurityLabel) {
      this.internetSecurityLabel = internetSecurityLabel;
    }

    public String getProtectionLevelValuePrefix() {
      return LocalizedTextConfig.get(protectionLevelValuePrefix);
    }

    public void setProtectionLevelValuePrefix(
        String protectionLevelValuePrefix) {
      this.protectionLevelValuePrefix = protectionLevelValuePrefix;
    }

    public String getCategoriesDialogTitle() {
      return LocalizedTextConfig.get(categoriesDialogTitle);
    }

    public void setCategoriesDialogTitle(String categoriesDialogTitle) {
      this.categoriesDialogTitle = categoriesDialogTitle;
    }

    public String getItemsBlockedSuffix() {
      return LocalizedTextConfig.get(itemsBlockedSuffix);
    }

    public void setItemsBlockedSuffix(String itemsBlockedSuffix) {
      this.itemsBlockedSuffix = itemsBlockedSuffix;
    }

    public boolean isHideSettingProtectionLevel() {
      return hideSettingProtectionLevel;
    }

    public void setHideSettingProtectionLevel(
        boolean hideSettingProtectionLevel) {
      this.hideSettingProtectionLevel = hideSettingProtectionLevel;
    }

    @Override
    public boolean getUsesWiFi() {
      return true;
    }
  }

  /**
   * Returned by getConfig for Feature.BONDING; its one extra flag starts false.
   */
  public static class WifiBoostFeatureUIConfig extends BaseFeatureUIConfig {
    private boolean hideSettingWifiBoostPolicy;

    /**
     * Uses the bond-feature keys for title, name and description.
     */
    public WifiBoostFeatureUIConfig() {
      this(LocalizedTextConfig.CustomizableStrings.bondFeatureTitle.name(),
           LocalizedTextConfig.CustomizableStrings.bondFeatureName.name(),
           LocalizedTextConfig.CustomizableStrings.bondFeatureDescription.name());
      this.hideSettingWifiBoostPolicy = false;
    }

    public WifiBoostFeatureUIConfig(String featureTitle, String featureName, String description) {
      super(featureTitle, featureName, description);
    }

    public boolean isHideSettingWifiBoostPolicy() {
      return hideSettingWifiBoostPolicy;
    }

    public void setHideSettingWifiBoostPolicy(boolean hideSettingWifiBoostPolicy) {
      this.hideSettingWifiBoostPolicy = hideSettingWifiBoostPolicy;
    }

    @Override
    public boolean getUsesWiFi() {
      return true;
    }
  }
}
