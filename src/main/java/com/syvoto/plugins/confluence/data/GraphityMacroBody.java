/*
 * Collects the display options of one graphity macro through setters and turns them into a
 * Confluence storage-format structured-macro element. getConfluence6String produces that output:
 * it HTML-escapes every string value and leaves out options that are empty or at their default. It
 * always writes the name, display format, diagram id and version. The setters only store values,
 * so they can be called in any order, and getConfluence6String can be called repeatedly.
 */
package com.syvoto.plugins.confluence.data;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * Container for the parameters that describe the graphity macro itself.
 *
 */
public class GraphityMacroBody {
  /**
   * Written as the "name" parameter; it is set by the constructor and can be replaced with
   * setName.
   */
  private String name;
  private String diagramId;
  /**
   * Null, empty or "left" produce no align parameter.
   */
  private String alignParam;
  /**
   * The float parameter is written only when this is true.
   */
  private boolean floatParam;
  private String widthParam;
  private String heightParam;
  /**
   * The value "100%" counts as the default and is not written.
   */
  private String maxWidthParam;
  private String maxHeightParam;
  /**
   * Only the exact string "interactive" selects interactive mode; any other value, including null,
   * writes display-format image.
   */
  private String displayFormatParam;
  /**
   * This flag, the next three and viewportGesturesParam are written only in interactive mode, each
   * as "true" or "false".
   */
  private boolean linksParam;
  private boolean linksInNewWindowParam;
  private boolean tooltipsParam;
  private boolean toolbarParam;
  private boolean viewportGesturesParam;
  private String theme;
  /**
   * Defaults to false, so unless setDisplayNameParam(true) is called the output carries
   * displayName false.
   */
  private boolean displayNameParam;
  /**
   * Written as the version parameter; it stays 0 when never set.
   */
  private int attachmentVersion;

  public GraphityMacroBody(String name) {
    this.name = name;
  }

  /**
   * Example: name "A&B", macroId "m1", alignParam "center", displayFormatParam null and
   * displayNameParam false give the parameters name A&amp;B, align center, display-format image
   * and displayName false, followed by diagramId and version 0, in that order.
   */
  public String getConfluence6String(String macroId) {
    String name = StringEscapeUtils.escapeHtml(this.name);
    StringBuilder macro = new StringBuilder("<ac:structured-macro ac:name=\"graphity\" ac:schema-version=\"1\" ac:macro-id=\"" + StringEscapeUtils.escapeHtml(macroId) + "\"> <ac:parameter ac:name=\"name\">" + name + "</ac:parameter>");
    if (alignParam != null && alignParam.length() > 0 && !"left".equals(alignParam)) {
      macro.append("<ac:parameter ac:name=\"align\">").append(StringEscapeUtils.escapeHtml(alignParam)).append("</ac:parameter>");
    }
    if (floatParam) {
      macro.append("<ac:parameter ac:name=\"float\">").append(floatParam).append("</ac:parameter>");
    }
    if (widthParam != null && widthParam.length() > 0) {
      macro.append("<ac:parameter ac:name=\"width\">").append(StringEscapeUtils.escapeHtml(widthParam)).append("</ac:parameter>");
    }
    if (heightParam != null && heightParam.length() > 0) {
      macro.append("<ac:parameter ac:name=\"height\">").append(StringEscapeUtils.escapeHtml(heightParam)).append("</ac:parameter>");
    }
    if (maxWidthParam != null && maxWidthParam.length() > 0 && !"100%".equals(maxWidthParam)) {
      macro.append("<ac:parameter ac:name=\"max-width\">").append(StringEscapeUtils.escapeHtml(maxWidthParam)).append("</ac:parameter>");
    }
    if (maxHeightParam != null && maxHeightParam.length() > 0) {
      macro.append("<ac:parameter ac:name=\"max-height\">").append(StringEscapeUtils.escapeHtml(maxHeightParam)).append("</ac:parameter>");
    }

    if ("interactive".equals(displayFormatParam)) {
      macro.append("<ac:parameter ac:name=\"display-format\">interactive</ac:parameter>");
      macro.append("<ac:parameter ac:name=\"links\">").append(String.valueOf(linksParam)).append("</ac:parameter>");
      macro.append("<ac:parameter ac:name=\"linksInNewWindow\">").append(String.valueOf(linksInNewWindowParam)).append("</ac:parameter>");
      macro.append("<ac:parameter ac:name=\"tooltips\">").append(String.valueOf(tooltipsParam)).append("</ac:parameter>");
      macro.append("<ac:parameter ac:name=\"toolbar\">").append(String.valueOf(toolbarParam)).append("</ac:parameter>");
      macro.append("<ac:parameter ac:name=\"viewportGestures\">").append(String.valueOf(viewportGesturesParam)).append("</ac:parameter>");
    } else {
      macro.append("<ac:parameter ac:name=\"display-format\">image</ac:parameter>");
    }
    if (!displayNameParam) {
      macro.append("<ac:parameter ac:name=\"displayName\">false</ac:parameter>");
    }
    // Unlike the size parameters, the theme is checked only for null, so an empty theme string is
    // still written.
    if (theme != null) {
      macro.append("<ac:parameter ac:name=\"theme\">").append(StringEscapeUtils.escapeHtml(theme)).append("</ac:parameter>");
    }
    // diagramId and version are always written, after all the optional parameters.
    macro.append("<ac:parameter ac:name=\"diagramId\">").append(StringEscapeUtils.escapeHtml(diagramId)).append("</ac:parameter>");
    macro.append("<ac:parameter ac:name=\"version\">").append(attachmentVersion).append("</ac:parameter>");
    macro.append("</ac:structured-macro>");
    return macro.toString();
  }

  public void setDiagramIdParam(String diagramId) {
    this.diagramId = diagramId;
  }

  public void setAlignParam(String alignParam) {
    this.alignParam = alignParam;
  }

  public void setFloatParam(boolean floatParam) {
    this.floatParam = floatParam;
  }

  public void setWidthParam(String widthParam) {
    this.widthParam = widthParam;
  }

  public void setHeightParam(String heightParam) {
    this.heightParam = heightParam;
  }

  public void setMaxWidthParam(String maxWidthParam) {
    this.maxWidthParam = maxWidthParam;
  }

  public void setMaxHeightParam(String maxHeightParam) {
    this.maxHeightParam = maxHeightParam;
  }

  public void setDisplayFormatParam(String displayFormatParam) {
    this.displayFormatParam = displayFormatParam;
  }

  public void setLinksParam(boolean linksParam) {
    this.linksParam = linksParam;
  }

  public void setLinksInNewWindowParam(boolean linksInNewWindowParam) {
    this.linksInNewWindowParam = linksInNewWindowParam;
  }

  public void setTooltipsParam(boolean tooltipsParam) {
    this.tooltipsParam = tooltipsParam;
  }

  public void setToolbarParam(boolean toolbarParam) {
    this.toolbarParam = toolbarParam;
  }

  public void setDisplayNameParam(boolean displayNameParam) {
    this.displayNameParam = displayNameParam;
  }

  public void setViewportGesturesParam(boolean viewportGesturesParam) {
    this.viewportGesturesParam = viewportGesturesParam;
  }

  public void setName(String name) {
    this.name = name;
  }

  public void setThemeParam(String theme) {
    this.theme = theme;
  }

  public void setAttachmentVersionParam(int version) {
    this.attachmentVersion = version;
  }

}
