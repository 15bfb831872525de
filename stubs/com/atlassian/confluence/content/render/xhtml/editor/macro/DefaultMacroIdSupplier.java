// Stand-in of the host's API (Confluence is not served here): only the members the plug-in calls.
package com.atlassian.confluence.content.render.xhtml.editor.macro;

import com.atlassian.confluence.content.render.xhtml.storage.macro.MacroId;

import java.util.UUID;

public class DefaultMacroIdSupplier {
  /** A new unique macro id. */
  public MacroId get() {
    return new MacroId(UUID.randomUUID().toString());
  }
}
