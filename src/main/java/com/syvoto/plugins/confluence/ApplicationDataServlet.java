package com.syvoto.plugins.confluence;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.syvoto.plugins.confluence.helper.LicenseHelper;
import com.syvoto.plugins.confluence.helper.PalettesManager;

import java.io.IOException;
import java.util.HashMap;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * This servlet can save/load/delete custom application data like theming or palettes.
 */
@SuppressWarnings("serial")
public class ApplicationDataServlet extends HttpServlet {

  // --- static fields --------------------------------------------------------------
  private static final String APP_STATES_KEY = "com.syvoto.plugins.confluence.ManageAppStateServlet.APP_STATES_KEY";
  /**
   * These key strings name the stored data; changing one makes the data already saved under the
   * old key unreachable.
   */
  private static final String CUSTOM_PALETTES_KEY = "com.syvoto.plugins.confluence.ManageAppStateServlet.CUSTOM_PALETTES_KEY";

  // Modes of this servlet:
  private static final String MODE_STORE_APP_STATE = "storeAppState";
  private static final String MODE_LOAD_APP_STATE = "loadAppState";
  private static final String MODE_DELETE_APP_STATE = "deleteAppState";
  
  private static final String MODE_STORE_CUSTOM_PALETTE = "storeCustomPalette";
  private static final String MODE_LOAD_CUSTOM_PALETTE = "loadCustomPalette";
  private static final String MODE_DELETE_CUSTOM_PALETTE = "deleteCustomPalette";
  

  // -- private fields --------------------------------------------------------------
  private final BandanaManager bandanaManager;
  private final PluginLicenseManager pluginLicenseManager;
  
  
  // --- constructor ----------------------------------------------------------------
  public ApplicationDataServlet (@ComponentImport BandanaManager bandanaManager, @ComponentImport PluginLicenseManager pluginLicenseManager) {
    this.bandanaManager = bandanaManager;
    this.pluginLicenseManager = pluginLicenseManager;
  }
  
  
  // --- public methods -------------------------------------------------------------
  /**
   * Processes POST HTTP calls, one at a time, since each reads and writes back the stored maps of all users.
   */
  @Override
  protected synchronized void doPost(HttpServletRequest req, HttpServletResponse resp) 
      throws ServletException, IOException {
    
    // check license for validity
    LicenseHelper licenseHelper = new LicenseHelper(pluginLicenseManager);
    if(!licenseHelper.isValidLicense()) {
      sendResponse(resp, "error", "License Error: " + licenseHelper.getErrorString());
      return;
    }
    
    // read currently saved app states and custom palettes
    HashMap<String, String> appStates = PalettesManager.getStoredStrings(APP_STATES_KEY, bandanaManager);
    // Both maps hold every user's entries, keyed by user key, and are written back whole at the
    // end of this method.
    HashMap<String, HashMap<String,String>> customPalettes = PalettesManager.getStoredMaps(CUSTOM_PALETTES_KEY, bandanaManager);
    
    // check user identity
    ConfluenceUser confluenceUser = AuthenticatedUserThreadLocal.get();
    if(confluenceUser == null) {
      sendResponse(resp, "error", "anonymous user");
      return;
    }
    String userKey = confluenceUser.getKey().getStringValue();
    
    // read request params
    String modeParam = req.getParameter("mode");
    String dataParam = req.getParameter("data");
    String idParam = req.getParameter("id");
    
    // Depending on the mode also perform the necessary action
    switch (modeParam == null ? "" : modeParam) {
      case (MODE_STORE_APP_STATE): {
        // A missing data parameter is reported as an error and stores nothing, so an existing app
        // state is kept.
        if(dataParam != null) {
          appStates.put(userKey, dataParam);
          sendSuccess(resp);
        } else {
          // POST limit was exceeded / server connection problem
          sendResponse(resp, "error", "The app state data was not received.");
        }
        break;
      } case (MODE_LOAD_APP_STATE): {
        String appState = appStates.get(userKey);
        // When the user has no stored state, appState is null and the response carries only the
        // result.
        sendResponse(resp, "success", appState);
        break;
      } case (MODE_DELETE_APP_STATE): {
        appStates.remove(userKey);
        sendSuccess(resp);
        break;
      } case (MODE_STORE_CUSTOM_PALETTE): {
        HashMap<String, String> palettes = customPalettes.get(userKey);
        if(palettes == null) {
          palettes = new HashMap<String, String>();
        }
        // A missing data parameter is stored as an empty string rather than skipped.
        palettes.put(idParam, dataParam == null ? "" : dataParam);
        // Putting the map back is needed when it was created above; for an existing map it only
        // replaces it with itself.
        customPalettes.put(userKey, palettes);
        sendSuccess(resp);
        break;
      } case (MODE_LOAD_CUSTOM_PALETTE): {
        HashMap<String, String> palettes = customPalettes.get(userKey);
        if (palettes != null) {
          String palette = palettes.get(idParam);
          sendResponse(resp, "success", palette);
        } else {
          // A user without any palettes gets a plain success without data, the same as a missing
          // palette id.
          sendSuccess(resp);
        }
        break;
      } case (MODE_DELETE_CUSTOM_PALETTE): {
        HashMap<String, String> palettes = customPalettes.get(userKey);
        if (palettes != null) {
          palettes.remove(idParam);
          customPalettes.put(userKey, palettes);
          sendSuccess(resp);
        } else {
          sendSuccess(resp);
        }
        break;
      } default: {
        // the mode is missing or unknown => POST limit was exceeded / server connection problem
        sendResponse(resp, "error", "The data was not received. Probably the POST limit was exceeded.");
        break;
      }
    }
    
    // update data storage
    PalettesManager.setStoredStrings(APP_STATES_KEY, bandanaManager, appStates);
    PalettesManager.setStoredMaps(CUSTOM_PALETTES_KEY, bandanaManager, customPalettes);
  }

  
  // --- private methods ------------------------------------------------------------
  /**
   * Sends the "result":"success" answer.
   */
  private void sendSuccess(HttpServletResponse resp) throws IOException {
    sendResponse(resp, "success", null);
  }
  
  /**
   * Sends and right formats the response
   * 
   * @param resp The HttpServletResponse that is going to be returned. 
   * @param result The success value of the request the result property indicates if it is a success or an error.
   * @param data The data that should be added to the response.
   * @throws IOException When the print of the response fails.
   */
  private void sendResponse(HttpServletResponse resp, String result, String data) throws IOException {
    ServletOutputStream outputStream = resp.getOutputStream();
    StringBuilder response = new StringBuilder();
    // The result is inserted without escaping, so callers must pass only fixed words like
    // "success" or "error".
    response.append("{\"result\":\"").append(result).append("\"");
    if (data != null) {
      response.append(", \"data\":\"").append(StringEscapeUtils.escapeJava(data)).append("\"");
    }
    response.append("}");
    
    outputStream.print(response.toString());
    outputStream.flush();
    // Closing the stream ends the response, so each request path must call this exactly once.
    outputStream.close();
  }
  
}
