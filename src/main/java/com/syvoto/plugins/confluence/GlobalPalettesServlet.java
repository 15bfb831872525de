/*
 * Serves a JSON endpoint for global palettes. Each POST passes a license check, then dispatches on
 * the action parameter to the shared PalettesManager, which stores palettes through Bandana and
 * decides edit and create rights. Each branch that completes writes one envelope through
 * sendSuccess or sendError, and both build the same result, cause and data map that sendResponse
 * writes as JSON.
 */
package com.syvoto.plugins.confluence;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.google.gson.Gson;
import com.syvoto.plugins.confluence.helper.LicenseHelper;
import com.syvoto.plugins.confluence.helper.PalettesManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class GlobalPalettesServlet extends HttpServlet {
  /**
   * These are the values accepted in the action request parameter. The comparisons call equals on
   * the constants, so a missing action is null and falls through to the invalid-request error.
   */
  private static final String ADD_GLOBAL_PALETTE = "add-global-palette";
  private static final String REMOVE_GLOBAL_PALETTE = "remove-global-palette";
  private static final String GET_GLOBAL_PALETTE = "get-global-palette";
  private static final String GET_GLOBAL_PALETTES = "get-global-palette-names";
  private static final String GET_CREATE_PERMISSION = "get-create-permission";
  private static final String GET_BUILT_IN_PALETTES = "get-built-in-palettes";

  private final BandanaManager bandanaManager;
  private final PalettesManager palettesManager;
  private final PluginLicenseManager pluginLicenseManager;
  private final Gson gson;

  public GlobalPalettesServlet(
    @ComponentImport BandanaManager bandanaManager,
    @ComponentImport PermissionManager permissionManager,
    @ComponentImport PluginLicenseManager pluginLicenseManager
  ) {
    this.bandanaManager = bandanaManager;
    this.pluginLicenseManager = pluginLicenseManager;
    // The permission manager is only handed to PalettesManager, which does all palette storage and
    // permission checks for this servlet.
    this.palettesManager = new PalettesManager(bandanaManager, permissionManager);
    this.gson = new Gson();
  }

  @Override
  protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
    // A new LicenseHelper is built for each request, and the license is checked before any
    // parameter is read, so an unlicensed call gets only the error envelope.
    LicenseHelper licenseHelper = new LicenseHelper(pluginLicenseManager);
    if(!licenseHelper.isValidLicense()) {
      sendError(resp, "License Error: " + licenseHelper.getErrorString());
      return;
    }

    String idParam = req.getParameter("id");
    String nameParam = req.getParameter("name");
    String graphmlParam = req.getParameter("graphml");
    String actionParam = req.getParameter("action");

    // Without Bandana no palette can be read or stored, so every action is refused here rather
    // than failing inside PalettesManager.
    if(bandanaManager == null) {
      sendError(resp, "Failed to persist global palettes.");
      return;
    }

    if (ADD_GLOBAL_PALETTE.equals(actionParam)) {
      try {
        // Exceptions from the manager are caught, and their message becomes the error cause.
        // canEdit is fixed to true for the palette just added, and the owner is taken from the
        // stored ownerName key.
        HashMap<String, String> palette = palettesManager.addGlobalPalette(idParam, nameParam, graphmlParam);
        HashMap<String, String> response = new HashMap<>();
        response.put("id", idParam);
        response.put("name", palette.get("name"));
        response.put("graphml", palette.get("graphml"));
        response.put("canEdit", "true");
        response.put("owner", palette.get("ownerName"));
        sendSuccess(resp, response);
      } catch (Exception exception) {
        sendError(resp, exception.getMessage());
      }
    } else if (REMOVE_GLOBAL_PALETTE.equals(actionParam)) {
      try {
        palettesManager.removeGlobalPalette(idParam);
        sendSuccess(resp, null);
      } catch (Exception exception) {
        sendError(resp, exception.getMessage());
      }
    } else if (GET_GLOBAL_PALETTE.equals(actionParam)) {
      // Unlike add and remove, this branch has no try block, so an exception from the manager
      // reaches the servlet container instead of becoming an error envelope.
      HashMap<String, String> properties = palettesManager.getGlobalPalette(idParam);
      HashMap<String, String> response = new HashMap<>();
      response.put("id", idParam);
      response.put("name", properties.get("name"));
      response.put("graphml", properties.get("graphml"));
      response.put("canEdit", palettesManager.canEditGlobalPalette(idParam) ? "true" : "false");
      response.put("owner", properties.get("ownerName"));
      sendSuccess(resp, response);
    } else if (GET_GLOBAL_PALETTES.equals(actionParam)) {
      // The list holds summaries only, without graphml. canEdit is checked separately for each
      // palette id, so n palettes cost n permission checks.
      List<HashMap<String, String>> globalPalettes = palettesManager.getGlobalPalettes();
      List<HashMap<String, String>> paletteBuilder = new ArrayList<>();
      for(HashMap<String, String> palette : globalPalettes) {
        HashMap<String, String> entry = new HashMap<>();
        String id = palette.get("id");
        entry.put("id", id);
        entry.put("name", palette.get("name"));
        entry.put("canEdit", palettesManager.canEditGlobalPalette(id) ? "true" : "false");
        entry.put("owner", palette.get("ownerName"));
        paletteBuilder.add(entry);
      }
      sendSuccess(resp, paletteBuilder);
    } else if (GET_CREATE_PERMISSION.equals(actionParam)) {
      String hasCreatePermission = palettesManager.canManageGlobalPalettes() ? "true" : "false";
      HashMap<String, String> entry = new HashMap<>();
      entry.put("createGlobalPalettePermission", hasCreatePermission);
      sendSuccess(resp, entry);
    } else if (GET_BUILT_IN_PALETTES.equals(actionParam)) {
      HashMap<String, String> palettesSettings = palettesManager.getBuiltInPalettesSettings();
      HashMap<String, String> response = new HashMap<>();
      // Entries are copied one by one into a new map, so the response carries the same key-value
      // pairs as the built-in settings.
      for (String name:palettesSettings.keySet()) {
        response.put(name, palettesSettings.get(name));
      }
      sendSuccess(resp, response);
    } else {
      // This branch is reached for a missing or unknown action value.
      sendError(resp, "GlobalPalettesServlet: Invalid Request");
    }
  }

  private void sendSuccess(HttpServletResponse response, Object data) throws IOException {
    sendResponse(response, "success", null, data);
  }

  private void sendError(HttpServletResponse response, String cause) throws IOException {
    sendResponse(response, "error", cause, null);
  }

  private void sendResponse(HttpServletResponse resp, String result, String cause, Object data) throws IOException {
    // The stream is closed after one write, so each request can send only one envelope. With
    // Gson's default settings, null map values are left out, so a success carries no cause key and
    // an error carries no data key.
    ServletOutputStream outputStream = resp.getOutputStream();
    HashMap<String, Object> responseMap = new HashMap<>();
    responseMap.put("result", result);
    responseMap.put("cause", cause);
    responseMap.put("data", data);

    outputStream.print(gson.toJson(responseMap));
    outputStream.flush();
    outputStream.close();
  }
}
