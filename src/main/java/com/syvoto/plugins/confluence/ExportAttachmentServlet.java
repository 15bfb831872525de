package com.syvoto.plugins.confluence;

import com.atlassian.confluence.core.ContentEntityManager;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.labels.LabelManager;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.syvoto.plugins.confluence.helper.LicenseHelper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.InvalidParameterException;
import java.util.Base64;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The ExportAttachmentServlet is a Servlet that is used to handle Post requests
 * to save a diagram as a particular attachment to the page.
 */
public class ExportAttachmentServlet extends HttpServlet {

  // --- static fields --------------------------------------------------------------
  private static final Logger log = LoggerFactory.getLogger(ExportAttachmentServlet.class);

  // --- private fields -------------------------------------------------------------
  private AttachmentManager attachmentManager;
  private ContentEntityManager contentEntityManager;
  private PermissionManager permissionManager;
  private PluginLicenseManager pluginLicenseManager;
  private LabelManager labelManager;
  
  // --- constructor ----------------------------------------------------------------
  public ExportAttachmentServlet(@ComponentImport AttachmentManager attachmentManager,
      @ComponentImport PageManager pageManager, 
      @ComponentImport PermissionManager permissionManager,
      @ComponentImport PluginLicenseManager pluginLicenseManager, 
      @ComponentImport LabelManager labelManager) {
    
    this.attachmentManager = attachmentManager;
    // The PageManager is kept only as a ContentEntityManager, and only its getById is used.
    this.contentEntityManager = pageManager;
    this.permissionManager = permissionManager;
    this.pluginLicenseManager = pluginLicenseManager;
    this.labelManager = labelManager;
  }
  
  
  // --- public methods -------------------------------------------------------------
  @Override
  protected void doGet(HttpServletRequest req, HttpServletResponse resp) 
      throws ServletException, IOException {
    // saving an attachment changes the page, so it needs a POST
    resp.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
  }

  @Override
  protected void doPost(HttpServletRequest req, HttpServletResponse resp)
      throws ServletException, IOException {
    
    // check the license
    LicenseHelper licenseHelper = new LicenseHelper(pluginLicenseManager);
    if(!licenseHelper.isValidLicense()) {
      sendResponse(resp, "error", "License Error: " + licenseHelper.getErrorString());
      return;
    }
    // get parameters
    String fileNameParam = req.getParameter("filename");
    String fileContentParam = req.getParameter("content");
    String idParam = req.getParameter("pageId");
    
    // if some of the parameters are missing, the POST limit was probably exceeded
    if(fileNameParam == null || fileContentParam == null || idParam == null) {
      sendResponse(resp, "error", "The file was not received. Probably the POST limit was exceeded.");
      return;
    }
    
    // check user permissions
    long idLong = Long.parseLong(idParam);
    ContentEntityObject ceo = contentEntityManager.getById(idLong);
    if(!permissionManager.hasCreatePermission(AuthenticatedUserThreadLocal.get(), ceo, Attachment.class)) {
      sendResponse(resp, "error", "You don't have write permissions.");
      return;
    }
      
    
    // save the decoded file
    try {
      byte[] fileContent = decodeBase64(fileContentParam);
      // The content type is looked up inside the try, so an unsupported extension surfaces as an
      // error response after decoding. Because that exception has an empty message, the cause is
      // "<![CDATA[]]>".
      saveAttachment(fileNameParam, ceo, fileContent, "Graphity Export", getContentType(fileNameParam));
      sendResponse(resp, "success", null);
    } catch (Exception e) {
      log.error("Could not save Graphity for Confluence attachment", e);
      // The message is wrapped in CDATA and then escaped by sendResponse. A null message yields
      // "<![CDATA[null]]>".
      sendResponse(resp, "error", "<![CDATA[" + e.getMessage() + "]]>");
    }
  }
  
  private String getContentType(String fileName) {
    // The text after the last dot is lower-cased: "Chart.PNG" gives "png". A name without a dot is
    // taken whole as the extension and ends in the exception below.
    String[] split = fileName.split("\\.");
    String fileExtension = split[split.length - 1];
    String format = fileExtension.toLowerCase();
    switch (format) {
      case "png":
        return "image/png";
      case "pdf":
        return "text/plain; charset=x-user-defined";
      case "svg":
        return "image/svg+xml";
      case "graphml":
        return "application/xml";
      default:
        throw new InvalidParameterException("");
    }
  }

  
  // --- private methods ------------------------------------------------------------
  /**
   * Decodes the given base64 String into a byte array.
   * @param base64String The base64 encoded file.
   * @return The decoded file.
   */
  private byte[] decodeBase64(String base64String) {
    // The basic decoder rejects line breaks and characters outside the Base64 alphabet with
    // IllegalArgumentException, which doPost reports as an error.
    return Base64.getDecoder().decode(base64String.getBytes());
  }
  
  /**
   * Sends the response for the given parameters
   * 
   * @param resp The HttpServletResponse that is going to be returned. 
   * @param result The success value of the request the result property indicates if it is a success or an error.
   * @param cause The cause why the request was not able to set the create a new AttachmentVersion
   * @throws IOException When the print of the response fails.
   */
  private void sendResponse(HttpServletResponse resp, String result, String cause) throws IOException {
    ServletOutputStream outputStream = resp.getOutputStream();
    StringBuilder response = new StringBuilder();
    response.append("{\"result\":\"").append(result).append("\"");
    if (cause != null) {
      response.append(", \"cause\":\"").append(StringEscapeUtils.escapeJava(cause)).append("\"");
    }
    response.append("}");

    outputStream.print(response.toString());
    outputStream.flush();
    outputStream.close();
  }
  
  
  /**
   * Saves an attachment to the specified content entity.
   * 
   * @param name The name of the attachment file.
   * @param ceo The content entity the attachment belongs to.
   * @param data The data of the attachment file.
   * @param comment The comment associated to the version.
   * @param contentType The media type of the attachment.
   * @throws IOException
   */
  private void saveAttachment(String name, ContentEntityObject ceo, byte[] data, String comment, String contentType) throws IOException {
    // An existing attachment with the same name on this content gets a new version instead of a
    // second attachment.
    Attachment previousVersion = attachmentManager.getAttachment(ceo, name);
    
    Attachment attachment;
    if (previousVersion != null) {
      attachment = previousVersion;
      // The clone must be taken before the setters below. The loaded object becomes the new
      // version, while the unchanged copy is passed as the previous one.
      previousVersion = (Attachment)previousVersion.clone();
    } else {
      attachment = new Attachment();
      // A new attachment is linked to the content here, and previousVersion stays null for
      // saveAttachment.
      ceo.addAttachment(attachment);
    }
    
    attachment.setVersionComment(comment);
    attachment.setMediaType(contentType);
    attachment.setContainer(ceo);
    attachment.setFileName(name);
    attachment.setFileSize(data.length);
    // The label is added on every save, including each new version.
    labelManager.addLabel(attachment, new Label("Graphity"));

    attachmentManager.saveAttachment(attachment, previousVersion, new ByteArrayInputStream(data));
  }
}
