/*
 * Common contract for config sections: each is serializable and reports bad settings from
 * validate().
 */
package com.velledex.common.config;

import java.io.Serializable;

public interface MoboConfigBase extends Serializable {
	void validate() throws IllegalArgumentException;
}
