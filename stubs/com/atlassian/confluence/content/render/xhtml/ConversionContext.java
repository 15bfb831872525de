// Stand-in of the host's API (Confluence is not served here): only the members the plug-in calls.
package com.atlassian.confluence.content.render.xhtml;

import com.atlassian.confluence.renderer.PageContext;

import java.util.Map;

/**
 * This stub is a plain class built through a constructor, whereas Confluence declares
 * ConversionContext as an interface.
 */
public class ConversionContext {
  private final PageContext pageContext;
  private final String outputType;
  private final String outputDeviceType;
  private final Map<String, Object> properties;

  public ConversionContext(PageContext pageContext, String outputType, String outputDeviceType, Map<String, Object> properties) {
    this.pageContext = pageContext;
    this.outputType = outputType;
    this.outputDeviceType = outputDeviceType;
    this.properties = properties;
  }

  public PageContext getPageContext() {
    return pageContext;
  }

  public String getOutputType() {
    return outputType;
  }

  public String getOutputDeviceType() {
    return outputDeviceType;
  }

  public Object getProperty(String name) {
    return properties.get(name);
  }
}
