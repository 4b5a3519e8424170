/*
 * Carries configuration values for an agent: a config template, four optional flags, two
 * reading-list interval choices and a list of server accounts, all set and read through plain
 * accessors with no checks. The Boolean flags start as null, so each has three states, unset, true
 * or false, and callers must test for null before unboxing. toString reports the template and the
 * four flags but leaves out the interval choices and serverAccounts.
 */
package com.velledex.agent.messaging.model;

import java.util.List;

public class ConfigurationSettings {

  private AgentConfigTemplate configTemplate;

  /**
   * Null until set, which keeps "not given" apart from false; unboxing a null value into a boolean
   * throws NullPointerException.
   */
  private Boolean isScout = null;
  private Boolean isGroupScoutEnabled = null;

  private Boolean siteConfigAllowUserSites = null;
  private Boolean siteConfigDeleteDisallowedUserSites = null;

  private String readingListPinnedIntervalChoice;
  private String readingListFollowedIntervalChoice;

  /**
   * Stored by reference as given, possibly null; getServerAccounts returns this same list, not a
   * copy.
   */
  private List<Account> serverAccounts;

  public ConfigurationSettings() {
  }

  public AgentConfigTemplate getConfigTemplate() {
    return configTemplate;
  }

  public void setConfigTemplate(AgentConfigTemplate configTemplate) {
    this.configTemplate = configTemplate;
  }

  public Boolean getIsScout() {
    return this.isScout;
  }

  public void setIsScout(Boolean isScout) {
    this.isScout = isScout;
  }

  public Boolean getIsGroupScoutEnabled() {
    return this.isGroupScoutEnabled;
  }

  public void setIsGroupScoutEnabled(Boolean isGroupScoutEnabled) {
    this.isGroupScoutEnabled = isGroupScoutEnabled;
  }

  public Boolean getSiteConfigAllowUserSites() {
    return this.siteConfigAllowUserSites;
  }

  public void setSiteConfigAllowUserSites(Boolean siteConfigAllowUserSites) {
    this.siteConfigAllowUserSites = siteConfigAllowUserSites;
  }

  public Boolean getSiteConfigDeleteDisallowedUserSites() {
    return this.siteConfigDeleteDisallowedUserSites;
  }

  public void setSiteConfigDeleteDisallowedUserSites(Boolean siteConfigDeleteDisallowedUserSites) {
    this.siteConfigDeleteDisallowedUserSites = siteConfigDeleteDisallowedUserSites;
  }

  public String getReadingListPinnedIntervalChoice() {
    return readingListPinnedIntervalChoice;
  }

  public void setReadingListPinnedIntervalChoice(String readingListPinnedIntervalChoice) {
    this.readingListPinnedIntervalChoice = readingListPinnedIntervalChoice;
  }

  public String getReadingListFollowedIntervalChoice() {
    return readingListFollowedIntervalChoice;
  }

  public void setReadingListFollowedIntervalChoice(String readingListFollowedIntervalChoice) {
    this.readingListFollowedIntervalChoice = readingListFollowedIntervalChoice;
  }

  public List<Account> getServerAccounts() {
    return serverAccounts;
  }

  public void setServerAccounts(List<Account> serverAccounts) {
    this.serverAccounts = serverAccounts;
  }

  /**
   * Lists the template and the four flags in a fixed order; a null field prints as "null".
   */
  @Override
  public String toString() {
    return new StringBuilder()
            .append("ConfigurationSettings[")
            .append("configTemplate=")
            .append(configTemplate)
            .append(", isScout=")
            .append(isScout)
            .append(", isGroupScoutEnabled=")
            .append(isGroupScoutEnabled)
            .append(", siteConfigAllowUserSites=")
            .append(siteConfigAllowUserSites)
            .append(", siteConfigDeleteDisallowedUserSites=")
            .append(siteConfigDeleteDisallowedUserSites)
            .append("]")
            .toString();
  }
}
