/*
 * Answers GET requests with a JSON object built from the stored admin settings: the collaboration
 * external URL under "endpoint" and the collaboration-enabled setting under "enabled", both passed
 * through as the stored strings.
 */
package com.syvoto.plugins.confluence.collaboration;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ConfluenceImport;
import com.google.gson.Gson;
import com.syvoto.plugins.confluence.AdminAction;

import java.io.IOException;
import java.util.HashMap;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet to check the configuration used for the remote yFiles Collaboration Server.
 */
public class CollaborationServerManagementServlet extends HttpServlet {

  /**
   * Injected through the constructor and handed to AdminAction.getAdminSettings on each request to
   * read the persisted settings.
   */
  @ConfluenceImport
  private BandanaManager bandanaManager;
  private final Gson gson;

  public CollaborationServerManagementServlet(BandanaManager bandanaManager) {
    this.bandanaManager = bandanaManager;
    this.gson = new Gson();
  }

  @Override
  protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
    // The settings are read again on each request rather than cached here, so the response
    // reflects the values stored at that moment.
    HashMap<String, String> adminSettings = AdminAction.getAdminSettings(bandanaManager);
    String externalURL = adminSettings.get("collaborationExternalURL");
    ServletOutputStream outputStream = resp.getOutputStream();
    HashMap<String, Object> result = new HashMap<>();
    result.put("endpoint", externalURL);
    // The stored string is written as is; it is not parsed into a boolean.
    result.put("enabled", adminSettings.get("collaborationEnabled"));
    outputStream.print(gson.toJson(result));
    outputStream.flush();
    outputStream.close();
  }

}
