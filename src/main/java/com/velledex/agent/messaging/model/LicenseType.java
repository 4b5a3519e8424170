/*
 * Six license kinds, each with a numeric code; getWhitelist builds a new mutable list holding only
 * the names of SUBSCRIPTION and SINGLE_REGULAR on each call.
 */
package com.velledex.agent.messaging.model;

import java.util.ArrayList;
import java.util.List;

public enum LicenseType {
    UNKNOWN(0),
    SUBSCRIPTION(1),
    SINGLE_REGULAR(2),
    SERVICE_PLAN(3),
    SOC_SUBSCRIPTION(4),
    SOC_SINGLE(5);

    private int value;

    private LicenseType(int value) {
        this.value = value;
    }

    public static List<String> getWhitelist() {
        List<String> list = new ArrayList<String>();
        list.add(SUBSCRIPTION.name());
        list.add(SINGLE_REGULAR.name());
        return list;
    }
}
