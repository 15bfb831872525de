package com.syvoto.plugins.confluence;

import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.syvoto.plugins.confluence.helper.LicenseHelper;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AttachmentVersionServlet extends HttpServlet {

  // --- static fields --------------------------------------------------------------
  private static final Logger log = LoggerFactory.getLogger(AttachmentVersionServlet.class);

  // -- private fields --------------------------------------------------------------
  private final AttachmentManager attachmentManager;
  private final PageManager pageManager;
  private final PluginLicenseManager pluginLicenseManager;
  

  // --- constructor ----------------------------------------------------------------
  public AttachmentVersionServlet(@ComponentImport AttachmentManager attachmentManager, @ComponentImport PageManager pageManager, @ComponentImport PluginLicenseManager pluginLicenseManager) {
    this.attachmentManager = attachmentManager;
    this.pageManager = pageManager;
    this.pluginLicenseManager = pluginLicenseManager;
  }
  

  // --- public methods -------------------------------------------------------------
  /**
   * Handles the http get requests
   * @param req http request
   * @param resp http response
   */
  @Override
  protected void doGet(HttpServletRequest req, HttpServletResponse resp)
      throws ServletException, IOException {
    // GET requests are answered exactly like POST requests.
    doPost(req, resp);
  }

  /**
   * Handles the http post requests
   */
  @Override
  protected void doPost(HttpServletRequest req, HttpServletResponse resp)
      throws ServletException, IOException {

    resp.setContentType("text/plain");
    LicenseHelper licenseHelper = new LicenseHelper(pluginLicenseManager);

    // return error if the license is not valid
    if(!licenseHelper.isValidLicense()) {
      sendResponse(resp, "error", "License Error: " + licenseHelper.getErrorString());
      return;
    }

    // get the request params
    String name = req.getParameter("name");
    String pageId = req.getParameter("pageId");
    String diagramId = req.getParameter("diagramId");
    // Only all-digit page ids are parsed, so other input yields "no page" instead of an exception.
    // A digit string too long for a long still throws NumberFormatException.
    Page page = pageId != null && pageId.matches("\\d+") ? pageManager.getPage(Long.parseLong(pageId)) : null;
    if (page == null) {
      sendResponse(resp, "error", "No filename or page specified.");
      return;
    }
    // An empty diagramId counts as missing, and the name is used instead.
    boolean hasId = diagramId != null && !diagramId.isEmpty();

    // get the specified attachment
    Attachment attachment = attachmentManager.getAttachment(page, (hasId ? diagramId : name) + ".zip");
    if (attachment == null) {
      sendResponse(resp, "error", "Attachment not found.");
      return;
    }
    sendSuccess(resp, attachment.getVersion());

  }


  /**
   * Sends the response given a result type and a possible message
   * @param resp http response
   * @param result result type
   * @param cause possible message
   * @throws IOException printing on the response
   */
  private void sendResponse(HttpServletResponse resp, String result, String cause) throws IOException {
    ServletOutputStream outputStream = resp.getOutputStream();
    StringBuilder response = new StringBuilder();
    response.append("{\"result\":\"").append(result).append("\"");
    if (cause != null) {
      // Unlike the data in the other servlets, cause is written without escaping, so a quote or
      // backslash in it breaks the JSON.
      response.append(", \"cause\":\"").append(cause).append("\"");
    }
    response.append("}");

    outputStream.print(response.toString());
    outputStream.flush();
    outputStream.close();
  }

  /**
   * Sends a success response indicating the version of the file saved
   * @param resp http response
   * @param version file version
   * @throws IOException printing on the response
   */
  private void sendSuccess(HttpServletResponse resp, int version) throws IOException {
    ServletOutputStream outputStream = resp.getOutputStream();
    // The version is sent as a JSON string, not a number; version 3 gives "version":"3".
    String response = "{\"result\":\"success\", \"version\":\"" + version + "\"}";

    outputStream.print(response);
    outputStream.flush();
    outputStream.close();
  }
}
