/*
 * Contract that pairs an on/off flag with a callback receiving a host name.
 */
package com.velledex.net;

public interface HostCheck {

    boolean isEnabled();

    void onHost(String host);

}
