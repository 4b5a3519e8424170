package com.velledex.common.config;

/**
 * Configures bandwidth limiting: traffic of the requests in the "managed" list is limited to
 * maxKbps, with the requests in the excluded list left out.
 */
public class BandwidthManagementConfig implements MoboConfigBase {
  /**
   * Name of this config
   */
  private String name = "";
  /**
   * Enabled or not
   */
  private boolean enabled = true;
  /**
   * Maximum rate in kbps.
   */
  private int maxKbps = 500;
  /**
   * Targeted endpoints that must be limited.
   */
  private BandwidthManagedRequestConfig[] managed = new BandwidthManagedRequestConfig[] {};
  /**
   * Requests excluded from bandwidth limiting.
   */
  private BandwidthManagedExcludedConfig excluded = new BandwidthManagedExcludedConfig();

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public boolean isEnabled() {
    return enabled;
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  public BandwidthManagedRequestConfig[] getManaged() {
    return managed;
  }

  public void setManaged(BandwidthManagedRequestConfig[] managed) {
    this.managed = managed;
  }

  public BandwidthManagedExcludedConfig getExcluded() {
    return excluded;
  }

  public void setExcluded(BandwidthManagedExcludedConfig excluded) {
    this.excluded = excluded;
  }

  public int getMaxKbps() {
    return maxKbps;
  }

  public void setMaxKbps(int maxKbps) {
    this.maxKbps = maxKbps;
  }

  /**
   * Null managed or excluded values are skipped, but a null element inside managed throws
   * NullPointerException rather than IllegalArgumentException.
   */
  @Override
  public void validate() throws IllegalArgumentException {
    // Validate managed list
    if (managed != null) {
      // Each managed entry validates itself; the first failure stops the loop, so later entries
      // are not checked.
      for (BandwidthManagedRequestConfig config : managed) {
        config.validate();
      }
    }
    // Validate excluded list
    if (excluded != null) {
      excluded.validate();
    }
  }
}
