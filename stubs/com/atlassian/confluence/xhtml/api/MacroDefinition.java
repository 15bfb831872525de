// Stand-in of the host's API (Confluence is not served here): only the members the plug-in calls.
package com.atlassian.confluence.xhtml.api;

import com.atlassian.confluence.content.render.xhtml.storage.macro.MacroId;

import java.util.Optional;

public class MacroDefinition {
  private final MacroId macroId;

  public MacroDefinition(MacroId macroId) {
    this.macroId = macroId;
  }

  public Optional<MacroId> getMacroIdentifier() {
    return Optional.ofNullable(macroId);
  }
}
