/*
 * Builds a SnakeYAML-based parser from two factories. One makes the constructor that reads YAML
 * and the other makes the representer. Both skip properties the target class lacks unless
 * diagnostics debugging is on. The constructor also refuses type tags outside com.velledex.
 */
package com.velledex.common.config;

import com.velledex.core.Diagnostics;
import com.velledex.core.FileMerger;
import com.velledex.core.Transformer;

import org.yaml.snakeyaml.constructor.BaseConstructor;
import org.yaml.snakeyaml.constructor.Constructor;
import org.yaml.snakeyaml.representer.Representer;

public class MoboConfigParserFactoryImpl implements MoboConfigParserFactory {

	private static final String CONFIG_CLASS_PREFIX = "com.velledex.";

	@Override
	public MoboConfigParser create() {
		// Read once per create() call, so a later change to the debug flag affects only parsers
		// created after it.
		final boolean ignoreUnknowns= !Diagnostics.isDebugEnabled();
		return new SnakeYamlConfigParser(new Transformer<Void,BaseConstructor>() {
				@Override
				public BaseConstructor func(Void t) {
					BaseConstructor c = new Constructor() {
						@Override
						protected Class<?> getClassForName(String name) throws ClassNotFoundException {
							// YAML type tags may only name classes under com.velledex. Any other
							// class name, including null, is rejected before it is loaded.
							if (name == null || !name.startsWith(CONFIG_CLASS_PREFIX))
								throw new ClassNotFoundException("Type not allowed in configuration: " + name);
							return super.getClassForName(name);
						}
					};
					// With skipping on, unknown YAML keys are ignored in normal runs. When
					// debugging is enabled, the same keys make loading fail.
					c.getPropertyUtils().setSkipMissingProperties(ignoreUnknowns);
					return c;
				}				
			}, new Transformer<Void,Representer>() {
				@Override
				public Representer func(Void t) {
					Representer c = new Representer();
					c.getPropertyUtils().setSkipMissingProperties(ignoreUnknowns);
					return c;
				}				
			});
	}

	@Override
	public FileMerger getYmlMerger() {
		return new YmlMerger();
	}

}
