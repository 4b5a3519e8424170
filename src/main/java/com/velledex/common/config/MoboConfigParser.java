/*
 * Turns the file at a given path into a MoboConfig and may throw FileNotFoundException.
 */
package com.velledex.common.config;

import java.io.FileNotFoundException;

public interface MoboConfigParser {
	public MoboConfig loadMoboConfig(String path) throws FileNotFoundException;
}
