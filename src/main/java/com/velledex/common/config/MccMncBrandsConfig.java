package com.velledex.common.config;

import java.util.Arrays;
import java.util.List;

public class MccMncBrandsConfig implements MoboConfigBase {
  MccMncBrand[] mccMncBrands = new MccMncBrand[] {};

  /**
   * The list is a fixed-size view over the array and changes with it.
   */
  public List<MccMncBrand> getMccMncBrands() {
    return Arrays.asList(mccMncBrands);
  }

  /**
   * A null array makes getMccMncBrands throw.
   */
  public void setMccMncBrands(MccMncBrand[] mccMncBrands) {
    this.mccMncBrands = mccMncBrands;
  }

  @Override
  public void validate() throws IllegalArgumentException {
  }
}
