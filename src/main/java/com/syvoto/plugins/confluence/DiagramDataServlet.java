package com.syvoto.plugins.confluence;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.syvoto.plugins.confluence.helper.AttachmentHelper;
import com.syvoto.plugins.confluence.helper.LicenseHelper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DiagramDataServlet extends HttpServlet{

  // -- private fields --------------------------------------------------------------
  private final AttachmentManager attachmentManager;
  private final PageManager pageManager;
  private final PluginLicenseManager pluginLicenseManager;
  private final PermissionManager permissionManager;

  // static
  final static String INSUFFICIENT_PERMISSIONS_TO_VIEW_ATTACHMENT = "Insufficient permissions to view attachment";

  // --- constructor ----------------------------------------------------------------
  public DiagramDataServlet(@ComponentImport AttachmentManager attachmentManager,
      @ComponentImport PageManager pageManager,
      @ComponentImport PluginLicenseManager pluginLicenseManager,
      @ComponentImport PermissionManager permissionManager) {
    this.attachmentManager = attachmentManager;
    this.pageManager = pageManager;
    this.pluginLicenseManager = pluginLicenseManager;
    this.permissionManager = permissionManager;
  }

  @Override
  protected void doGet(HttpServletRequest req, HttpServletResponse resp)
      throws ServletException, IOException {
    doPost(req, resp);
  }
  
  /**
   * Handles the http post requests for loading Graphity diagram data.
   * @param req http request
   * @param resp http response
   * @throws IOException in case of writing the response fails
   */
  @Override
  protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {

    LicenseHelper licenseHelper = new LicenseHelper(pluginLicenseManager);
    // The license result is only acted on inside the try, so an invalid license still gets an
    // empty text/plain body and a closed stream.
    boolean isValidLicense = licenseHelper.isValidLicense();

    // get the request params
    String name = AttachmentHelper.getValidFileName(req.getParameter("name"));
    String diagramId = req.getParameter("diagramId");
    String pageId = req.getParameter("pageId");
    String entryType = req.getParameter("entryType");
    String entryName = req.getParameter("entryName");
    boolean hasId = diagramId != null && !diagramId.isEmpty();
    if (entryName == null || entryName.isEmpty()) {
      // Default entry name: with diagramId and entryType "svg" this is "diagram.svg". Without an
      // id and with name "flow" it is "flow.svg".
      entryName = (hasId ? "diagram" : name) + "." + entryType;
    }

    // A missing or non-numeric pageId throws NumberFormatException here, before the try, so the
    // empty-body fallback does not apply.
    Page page = pageManager.getPage(Long.parseLong(pageId));
    // create response stream
    ServletOutputStream respOutputStream = resp.getOutputStream();
    resp.setContentType("text/plain");

    try {
      if (!isValidLicense) {
        // license is not valid so as response just send an empty string
        AttachmentHelper.write(new ByteArrayInputStream("".getBytes(StandardCharsets.UTF_8)), respOutputStream);
        return;
      }

      // get the specified attachment
      String attachmentVersionParam = req.getParameter("version");
      // An absent version becomes -1, meaning the latest version. A non-numeric value throws
      // inside the try and yields an empty body.
      int attachmentVersion = attachmentVersionParam != null ? Integer.parseInt(attachmentVersionParam) : -1;

      // The zip container is tried first; the separate attachment named after the entry is only
      // the fallback.
      Attachment attachment = getAttachment(page, (hasId ? diagramId : name) + ".zip", attachmentVersion);
      if (attachment != null) {
        if(!permissionManager.hasPermission(AuthenticatedUserThreadLocal.get(), Permission.VIEW, attachment)) {
          AttachmentHelper.write(new ByteArrayInputStream(INSUFFICIENT_PERMISSIONS_TO_VIEW_ATTACHMENT.getBytes(StandardCharsets.UTF_8)), respOutputStream);
          respOutputStream.close();
          return;
        }
        // the attachment exists so return the entry data
        byte[] data = AttachmentHelper.getEntry(entryName, attachmentManager.getAttachmentData(attachment));
        // An entry missing from the zip gives an empty text/plain body, not an error.
        if (data.length > 0) {
          resp.setContentType(getContentType(entryName));
          AttachmentHelper.write(new ByteArrayInputStream(data), respOutputStream);
          return;
        } else {
          AttachmentHelper.write(new ByteArrayInputStream("".getBytes(StandardCharsets.UTF_8)), respOutputStream);
          return;
        }
      } else {
        // Fallback: the entry itself as a page attachment, using the same version rule as the zip
        // lookup.
        attachment = getAttachment(page, entryName, attachmentVersion);
        // the specified attachment is missing, so just return an empty response
        if (attachment == null) {
          // The finally block still closes the stream, so the client gets an empty text/plain
          // response.
          return;
        }
        if(permissionManager.hasPermission(AuthenticatedUserThreadLocal.get(), Permission.VIEW, attachment)) {
          // fallback: deliver the requested entry as a separate attachment of the page
          resp.setContentType(getContentType(entryName));
          AttachmentHelper.write(attachmentManager.getAttachmentData(attachment), respOutputStream);
          return;
        } else {
          AttachmentHelper.write(new ByteArrayInputStream(INSUFFICIENT_PERMISSIONS_TO_VIEW_ATTACHMENT.getBytes(StandardCharsets.UTF_8)), respOutputStream);
          respOutputStream.close();
          return;
        }
      }

    } catch (Exception e) {
      // return an empty string as fallback
      AttachmentHelper.write(new ByteArrayInputStream("".getBytes(StandardCharsets.UTF_8)), respOutputStream);
      return;
    } finally {
      // Runs on every return inside the try, so each path ends with the stream closed.
      respOutputStream.close();
    }
  }

  /**
   * Returns the attachment for the given entity if it exists.
   * @param entity The content entity.
   * @param attachmentName The name of the searched attachment.
   * @param attachmentVersion The version number of the searched attachment.
   * @return The attachment if it exits or null otherwise.
   */
  private Attachment getAttachment(ContentEntityObject entity, String attachmentName, int attachmentVersion) {
    // A negative version means latest and a positive one that exact version. Version 0 is never
    // looked up and counts as not found.
    if (attachmentVersion < 0) {
      return attachmentManager.getAttachment(entity, attachmentName);
    } else if (attachmentVersion > 0) {
      return attachmentManager.getAttachment(entity, attachmentName, attachmentVersion);
    } else {
      return null;
    }
  } 

  /**
   * Provides the content type of a file for the given filename.
   * @param fileName The name of the file. 
   * @return The content type.
   */
  private static String getContentType(String fileName) {
    // The extension includes the dot and is case-sensitive: "a.b.SVG" gives ".SVG" and falls to
    // text/plain. A name without a dot throws StringIndexOutOfBoundsException, which doPost
    // catches.
    String fileExtension = fileName.substring(fileName.lastIndexOf("."));
    switch(fileExtension) {
      case ".svg":
        return "image/svg+xml";
      case ".png":
        return "image/png";
      case ".graphml":
        return "application/xml";
      case ".json":
        return "application/json";
      default:
        return "text/plain";
    }
  }
}
