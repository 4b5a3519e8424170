package com.velledex.common.config;

/**
 * Settings for the dialog shown when interception of encrypted traffic is suspected; verifyMITM
 * has no setter here and stays false unless set some other way.
 */
public class MITMConfig implements MoboConfigBase {

  private boolean verifyMITM = false;
  private String mitmDialogHeading = "Warning: Suspicious Wi-Fi";
  /**
   * The body starts lower case and has no subject, so the caller puts the network name in front of
   * it.
   */
  private String mitmDialogBody = "appears to be intercepting encrypted communications as a man-in-the-middle. Continuing to use this Wi-Fi may expose your data, even though Secure Wi-Fi is encrypting it.  <b>Recommendation: disconnect from this Wi-Fi.</b>";
  private String mitmDialogDisconnect = "Disconnect Now";
  private String mitmDialogDismiss = "Proceed Anyways";

  public boolean isVerifyMITM() {
    return verifyMITM;
  }

  public String getMitmDialogHeading() {
    return mitmDialogHeading;
  }

  public void setMitmDialogHeading(String mitmDialogHeading) {
    this.mitmDialogHeading = mitmDialogHeading;
  }

  public String getMitmDialogBody() {
    return mitmDialogBody;
  }

  public void setMitmDialogBody(String mitmDialogBody) {
    this.mitmDialogBody = mitmDialogBody;
  }

  public String getMitmDialogDisconnect() {
    return mitmDialogDisconnect;
  }

  public void setMitmDialogDisconnect(String mitmDialogDisconnect) {
    this.mitmDialogDisconnect = mitmDialogDisconnect;
  }

  public String getMitmDialogDismiss() {
    return mitmDialogDismiss;
  }

  public void setMitmDialogDismiss(String mitmDialogDismiss) {
    this.mitmDialogDismiss = mitmDialogDismiss;
  }

  /**
   * Every field has a default, so nothing has to be checked.
   */
  @Override
  public void validate() throws IllegalArgumentException {
    // no requirements

  }
}
