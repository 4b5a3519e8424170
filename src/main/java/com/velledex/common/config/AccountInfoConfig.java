package com.velledex.common.config;

import java.util.Arrays;
import java.util.List;

/**
 * Holds the account info entries as an array. getMoboAccountInfoList exposes the same entries as a
 * list.
 */
public class AccountInfoConfig implements MoboConfigBase {
    
    private MoboAccountInfo[] moboAccountInfo;
    

    /**
     * Accepts any content, including a null array.
     */
    @Override
    public void validate() throws IllegalArgumentException {

    }


    /**
     * @return the accountInfo
     */
    public List<MoboAccountInfo> getMoboAccountInfoList() {
        // Arrays.asList wraps the array without copying, so writes through the list reach the
        // stored array, and the list's size is fixed. If no array has been set, this throws a
        // NullPointerException.
        return Arrays.asList(this.moboAccountInfo);
    }

    /**
     * @return the accountInfo as an array
     */
    public MoboAccountInfo[] getMoboAccountInfo() {

        return moboAccountInfo;
    }


    /**
     * @param moboAccountInfo the accountInfo to set
     */
    public void setMoboAccountInfo(MoboAccountInfo[] moboAccountInfo) {
        this.moboAccountInfo = moboAccountInfo;
    }



}
