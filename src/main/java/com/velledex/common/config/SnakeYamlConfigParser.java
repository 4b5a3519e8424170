package com.velledex.common.config;

import com.velledex.core.Transformer;
import org.apache.commons.io.IOUtils;

import java.io.FileNotFoundException;
import java.io.FileReader;

import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.BaseConstructor;
import org.yaml.snakeyaml.representer.Representer;

/**
 * Loads MoboConfig from a YAML file, building a new constructor and representer for each load.
 */
public class SnakeYamlConfigParser implements MoboConfigParser {

  /**
   * Represent a function that creates a yaml constructor.
   */
  private final Transformer<Void, BaseConstructor> makeConstructorFn;

  /**
   * Represent a function that creates a yaml representer.
   */
  private final Transformer<Void, Representer> makeRepresenterFn;

  /**
   * Constructor.
   *
   * @param makeConstructorFn Create a yaml constructor that is internally dedicated for parsing MoboConfig object.
   * @param makeRepresenterFn Create a yaml representer that is internally dedicated for parsing MoboConfig  object.
   */
  public SnakeYamlConfigParser(
      final Transformer<Void, BaseConstructor> makeConstructorFn,
      final Transformer<Void, Representer> makeRepresenterFn) {
    this.makeConstructorFn = makeConstructorFn;
    this.makeRepresenterFn = makeRepresenterFn;
  }

  @Override
  public MoboConfig loadMoboConfig(final String filename) throws FileNotFoundException {
    // The factories are called with null input and return new instances each time.
    BaseConstructor constructor = makeConstructorFn.func(null);
    Representer representer = makeRepresenterFn.func(null);
    Yaml yaml = new Yaml(constructor, representer);
    FileReader stream = null;
    try
    {
      stream = new FileReader(filename);
      return yaml.loadAs(stream, MoboConfig.class);
    }
    finally {
      if (stream != null) {
        IOUtils.closeQuietly(stream);
      }
    }
  }
}
