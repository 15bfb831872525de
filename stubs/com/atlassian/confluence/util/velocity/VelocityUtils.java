// Stand-in of the host's API (Confluence is not served here): only the members the plug-in calls.
package com.atlassian.confluence.util.velocity;

import java.io.StringWriter;
import java.util.Map;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.RuntimeConstants;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;

/** Renders classpath templates with Apache Velocity. */
public final class VelocityUtils {
  private static final VelocityEngine ENGINE = new VelocityEngine();

  static {
    ENGINE.setProperty(RuntimeConstants.RESOURCE_LOADERS, "classpath");
    ENGINE.setProperty("resource.loader.classpath.class", ClasspathResourceLoader.class.getName());
    ENGINE.setProperty(RuntimeConstants.INPUT_ENCODING, "UTF-8");
    ENGINE.init();
  }

  private VelocityUtils() {
  }

  public static String getRenderedTemplate(String templateName, Map<String, Object> context) {
    Template template = ENGINE.getTemplate(templateName, "UTF-8");
    StringWriter writer = new StringWriter();
    template.merge(new VelocityContext(context), writer);
    return writer.toString();
  }
}
