package com.velledex.common.config;

/**
 * Links a brand to an mccmnc code; validate checks nothing, so any field may be null.
 */
public class MccMncBrand implements MoboConfigBase {
 String brand;
 String mccmnc;
 String prEmail;
public String getBrand() {
    return brand;
}
public void setBrand(String brand) {
    this.brand = brand;
}
public String getMccmnc() {
    return mccmnc;
}
public void setMccmnc(String mccmnc) {
    this.mccmnc = mccmnc;
}
public String getPrEmail() {
    return prEmail;
}
public void setPrEmail(String prEmail) {
    this.prEmail = prEmail;
}

  @Override
  public void validate() throws IllegalArgumentException {
  }
}
