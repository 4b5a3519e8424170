/*
 * Supplies a new config parser and the file merger used to combine YAML files.
 */
package com.velledex.common.config;

import com.velledex.core.FileMerger;

public interface MoboConfigParserFactory {
	public MoboConfigParser create();
	public FileMerger getYmlMerger();
}
