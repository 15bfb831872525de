/*
 * Carries the fields of one diagram request as public mutable fields with no methods. They cover
 * chunk counts for graph and image data, identifiers, the diagram name and version, and layout and
 * viewer display options.
 */
package com.syvoto.plugins.confluence;

import java.io.Serializable;

/**
 * No serialVersionUID is declared, so Java derives one from the class's fields. Adding, removing
 * or renaming a field changes it.
 */
public class RequestData implements Serializable {
    public int          graphChunks;
    public int          imageChunks;
    public String       macroId;
    public String       diagramId;
    public String       id;
    public String       customData;
    public String       palettes;
    public boolean      addDiagram;
    public boolean      overwrite;
    public String       backgroundColor;
    public String       imageWidth;
    public String       imageHeight;
    public String       name;
    public int          version;
    public boolean      addToBottom;
    public String       align;
    public boolean      floating;
    public String       width;
    public String       height;
    public String       maxWidth;
    public String       maxHeight;
    public String       displayFormat;
    public boolean      links;
    public boolean      linksInNewWindow;
    public boolean      viewportGestures;
    public boolean      tooltips;
    public boolean      toolbar;
    public String       theme;
    public boolean      displayName;
}
