// Stand-in of the host's API (Confluence is not served here): only the members the plug-in calls.
package com.atlassian.confluence.macro;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;

import java.util.Map;

public interface Macro {
  enum BodyType {
    NONE
  }

  enum OutputType {
    BLOCK
  }

  String execute(Map<String, String> parameters, String body, ConversionContext context) throws MacroExecutionException;

  BodyType getBodyType();

  OutputType getOutputType();
}
