/*
 * Renders a Confluence block macro that shows a diagram kept as an attachment of the page. The
 * diagram appears either as an interactive or image view inside the page, or as a static image in
 * PDF, HTML, Word and email exports. execute builds a MacroContext from the macro parameters and
 * the conversion context, then routes by output type to the display path or the export path. Both
 * paths find the attachment through a three-step name lookup that also labels its storage format,
 * then fill a Velocity context with size, colour, URL and permission values before rendering one
 * of the templates.
 */
package com.syvoto.plugins.confluence;

import com.atlassian.confluence.api.service.accessmode.AccessModeService;
import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.storage.macro.MacroId;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.Versioned;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.renderer.radeox.macros.MacroUtils;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.user.User;
import com.syvoto.plugins.confluence.helper.AttachmentHelper;
import com.syvoto.plugins.confluence.helper.LicenseHelper;
import com.syvoto.plugins.confluence.helper.URLEncoder;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Base64;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.io.IOUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Holds only the injected services, so every call to execute rebuilds its state from that call's
 * parameters and conversion context.
 */
public class GraphityMacro implements Macro {
  private static final String KEY_NAME = "name";
  /**
   * The display, mobile and export templates render a found diagram. The error template is used
   * when no name is given or a pinned version has no attachment. The empty-diagram template is
   * used for an invalid license or a missing unpinned attachment.
   */
  private static final String MACRO_BODY_TEMPLATE = "templates/graphity-macro.vm";
  private static final String MACRO_BODY_MOBILE_TEMPLATE = "templates/graphity-macro-mobile.vm";
  private static final String MACRO_BODY_EXPORT_TEMPLATE = "templates/graphity-macro-export.vm";
  private static final String ERROR_BODY_TEMPLATE = "templates/graphity-macro-error.vm";
  private static final String EMPTY_BODY_TEMPLATE = "templates/graphity-macro-empty-diagram.vm";
  /**
   * These keys are put under "error" in the template context; the two empty-diagram cases also
   * pass the diagram name as "errorParams".
   */
  private static final String FILE_NOT_FOUND_ERROR = "com.syvoto.plugins.confluence.graphity.graphity.macro.error.file_not_found";
  private static final String INVALID_LICENSE_ERROR = "com.syvoto.plugins.confluence.graphity.ydiagram.macro.error.invalid_license";
  private static final String NO_FILE_NAME_ERROR = "com.syvoto.plugins.confluence.graphity.graphity.macro.error.no_file_name";

  private final PluginLicenseManager pluginLicenseManager;

  private final PermissionManager permissionManager;

  private final SettingsManager settingsManager;

  private final AttachmentManager attachmentManager;

  private final AccessModeService accessModeService;

  public GraphityMacro(
          @ComponentImport PluginLicenseManager pluginLicenseManager,
          @ComponentImport PermissionManager permissionManager,
          @ComponentImport SettingsManager settingsManager,
          @ComponentImport AttachmentManager attachmentManager,
          @ComponentImport AccessModeService accessModeService) {
    this.pluginLicenseManager = pluginLicenseManager;
    this.permissionManager = permissionManager;
    this.settingsManager = settingsManager;
    this.attachmentManager = attachmentManager;
    this.accessModeService = accessModeService;
  }

  @Override
  public String execute(final Map<String, String> params, final String body,
          final ConversionContext conversionContext) throws MacroExecutionException {
    // Built once per call; every branch below reads its values from this snapshot.
    MacroContext macroContext = createMacroContext(params, conversionContext);

    // "preview" and any other unlisted type fall through to the display rendering. Only these four
    // types get the export rendering, which outputs an empty string when it cannot show a diagram.
    switch (macroContext.outputType) {
      case "pdf":
      case "html_export":
      case "word":
      case "email":
        return getExportTemplate(macroContext);
      case "display":
      default:
        return getDisplayTemplate(macroContext);
    }
  }

  private String getDisplayTemplate(MacroContext macroContext) {
    // License status is recorded first, so even the error and empty templates see either
    // validLicense or failureReason.
    Map<String, Object> templateContext = MacroUtils.defaultVelocityContext();

    LicenseHelper licenseHelper = new LicenseHelper(pluginLicenseManager);

    if (licenseHelper.isValidLicense()) {
      templateContext.put("validLicense", "true");
    } else {
      templateContext.put("failureReason", licenseHelper.getErrorString());
    }

    templateContext.put("pageId", macroContext.pageId);
    templateContext.put("pageUrl", macroContext.pageUrl);
    templateContext.put("confluenceRoot", macroContext.confluenceRoot);

    // The viewer options are supplied only when display-format is not "image"; in image mode the
    // template receives none of them.
    if (macroContext.interactive) {
      templateContext.put("displayFormat", "interactive");
      templateContext.put("links", macroContext.links);
      templateContext.put("linksInNewWindow", macroContext.linksInNewWindow);
      templateContext.put("tooltips", macroContext.tooltips);
      templateContext.put("showToolbar", macroContext.toolbar);
      templateContext.put("viewportGestures", macroContext.viewportGestures);
    }

    String align = macroContext.align;
    // Example: float=true with align=right puts "float"="right"; align=center cancels floating and
    // puts "align"="center"; float=true with no align floats left. On mobile, floating is replaced
    // by plain alignment.
    boolean floats = macroContext.floats && !"center".equals(align);
    if (floats && !macroContext.mobile) {
      templateContext.put("float", (align != null ? align : "left"));
    } else {
      templateContext.put("align", align);
    }

    String diagramName = macroContext.diagramName;
    if (diagramName != null) {
      String diagramId = macroContext.diagramId;
      String diagramNameEncoded = URLEncoder.encode(diagramName);
      templateContext.put("diagramNameEnc", diagramNameEncoded);
      templateContext.put("diagramName", diagramName);
      templateContext.put("displayName", macroContext.displayName);
      templateContext.put("diagramId", macroContext.diagramId);
      // A new id is generated on every render, so two instances of the macro on one page differ,
      // while confluenceMacroId comes from the stored macro definition.
      templateContext.put("macroId", macroContext.generateMacroId());
      templateContext.put("confluenceMacroId", macroContext.confluenceMacroId);

      String width = macroContext.width;
      String height = macroContext.height;

      // The pinned lookup can fall back to the latest version, so attachment may be the latest one
      // even when a version is pinned. The second lookup, with -1, always asks for the latest and
      // supplies latestDiagramVersion.
      AttachmentDescriptor attachment = getAttachment(diagramId, diagramName, macroContext.entity, macroContext.attachmentVersion);
      AttachmentDescriptor latestAttachment = getAttachment(diagramId, diagramName, macroContext.entity, -1);

      addSizeInfo(templateContext, diagramName, width, height, attachment, macroContext.entity, macroContext.attachmentVersion);

      addImageInfo(templateContext, attachment);

      // Permission flags are set only for Page entities; a preview shows the description instead
      // and sets no flags.
      if (macroContext.entity instanceof Page) {
        if ("preview".equals(macroContext.outputType)) {
          templateContext.put("showDescription", "true");
        } else {
          User user = AuthenticatedUserThreadLocal.get();
          if (!accessModeService.isReadOnlyAccessModeEnabled()
                  && permissionManager.hasPermission(user, Permission.EDIT, macroContext.entity)) {
            // With no attachment yet there is nothing to check REMOVE against, so edit permission
            // alone grants the remove flag.
            if (attachment == null || permissionManager.hasPermission(user, Permission.REMOVE, attachment.attachment)) {
              templateContext.put("hasRemovePermission", "true");
            }
            if (permissionManager.hasCreatePermission(user, macroContext.entity, Attachment.class)) {
              templateContext.put("hasWritePermission", "true");
            }
          }

          // Set whenever the write flag is absent, including read-only mode and users without edit
          // permission, so on a page outside preview the template gets exactly one of write or
          // read.
          if (!templateContext.containsKey("hasWritePermission")) {
            templateContext.put("hasReadPermission", "true");
          }
        }
      }

      // Display URLs do not depend on the image size, so zero width and height are passed here.
      addDiagramUrl(templateContext, 0, 0, macroContext, attachment);
      addCustomData(templateContext, attachment);

      templateContext.put("alt", macroContext.imageAlt == null ? diagramName : macroContext.imageAlt);

      // Checked only after sizes, URL and permission flags are filled, so the empty-diagram
      // template still has them.
      if (!licenseHelper.isValidLicense()) {
        // If no graphity license is present or the license is wrong, display a dummy diagram
        templateContext.put("error", INVALID_LICENSE_ERROR);
        templateContext.put("errorParams", new String[]{diagramName});
        return VelocityUtils.getRenderedTemplate(EMPTY_BODY_TEMPLATE, templateContext);
      }

      if (attachment == null) {
        // A pinned lookup has already fallen back to the latest version, so null here means none
        // of the three names exists at all. The pinned case uses the error template without
        // errorParams; the unpinned case shows the empty diagram.
        if (macroContext.attachmentVersion > 0) {
          templateContext.put("error", FILE_NOT_FOUND_ERROR);
          return VelocityUtils.getRenderedTemplate(ERROR_BODY_TEMPLATE, templateContext);
        } else {
          // If the attachment doesn't exist, display a dummy diagram
          templateContext.put("error", FILE_NOT_FOUND_ERROR);
          templateContext.put("errorParams", new String[]{diagramName});
          return VelocityUtils.getRenderedTemplate(EMPTY_BODY_TEMPLATE, templateContext);
        }
      } else {
        templateContext.put("diagramVersion", macroContext.attachmentVersion);
        templateContext.put("latestDiagramVersion", latestAttachment.attachment.getVersion());
        // Example: version=3 is pinned but not stored, so the lookup returns latest version 5; 5
        // differs from 3 and versionMismatch becomes 3. With no version parameter (-1) the check
        // is skipped.
        if (macroContext.attachmentVersion >= 0 && attachment.attachment.getVersion() != macroContext.attachmentVersion) {
          templateContext.put("versionMismatch", macroContext.attachmentVersion);
        }
      }

      if (macroContext.mobile) {
        return VelocityUtils.getRenderedTemplate(MACRO_BODY_MOBILE_TEMPLATE, templateContext);
      } else {
        return VelocityUtils.getRenderedTemplate(MACRO_BODY_TEMPLATE, templateContext);
      }
    } else {
      templateContext.put("error", NO_FILE_NAME_ERROR);
      return VelocityUtils.getRenderedTemplate(ERROR_BODY_TEMPLATE, templateContext);
    }
  }

  /**
   * An invalid license, a missing name or a missing attachment all return an empty string, so the
   * export leaves the diagram out with no error text.
   */
  private String getExportTemplate(MacroContext macroContext) {
    LicenseHelper licenseHelper = new LicenseHelper(pluginLicenseManager);

    if (!licenseHelper.isValidLicense()) {
      return "";
    }

    String diagramName = macroContext.diagramName;
    if (diagramName == null) {
      return "";
    }

    AttachmentDescriptor attachmentDescriptor = getAttachment(macroContext.diagramId, diagramName, macroContext.entity,
            macroContext.attachmentVersion);

    if (attachmentDescriptor == null) {
      return "";
    }
    Map<String, Object> templateContext = MacroUtils.defaultVelocityContext();

    templateContext.put("diagramName", diagramName);
    templateContext.put("displayName", macroContext.displayName);

    String align = macroContext.align;
    boolean floats = macroContext.floats && !"center".equals(align);
    // Unlike the display path, the output device is not considered here.
    if (floats) {
      templateContext.put("float", align != null ? align : "left");
    } else {
      templateContext.put("align", align);
    }

    String width = macroContext.width;
    String height = macroContext.height;

    addSizeInfo(templateContext, diagramName, width, height, attachmentDescriptor, macroContext.entity, macroContext.attachmentVersion);

    addImageInfo(templateContext, attachmentDescriptor);

    // Reads back the unitless pixel strings that addSizeInfo stored (or its default "400"); the
    // PNG for the export is rasterized at this size.
    double imageWidth = Double.parseDouble(String.valueOf(templateContext.get("imageWidth")));
    double imageHeight = Double.parseDouble(String.valueOf(templateContext.get("imageHeight")));

    addDiagramUrl(templateContext, imageWidth, imageHeight, macroContext, attachmentDescriptor);

    // Container sizes read back from addSizeInfo: the user's width or height parameter, "auto", or
    // the "400px" default.
    width = String.valueOf(templateContext.get("macroContainerWidth"));
    height = String.valueOf(templateContext.get("macroContainerHeight"));

    String pngWidth;
    String pngHeight;
    String macroWidth;
    String macroHeight;

    // Example: an 800 by 400 image gives a ratio of 2.0, used by the branches below.
    double pngAspectRatio = imageWidth / imageHeight;

    // With both sides auto or either side in percent, the image stretches to the container width
    // and the container takes the natural width, e.g. "800.0px".
    if(("auto".equals(width) && "auto".equals(height))
            || width.contains("%")
            || height.contains("%")) {
      pngWidth = "100%";
      pngHeight = "auto";
      macroWidth = imageWidth+"px";
      macroHeight ="auto";
    } else if("auto".equals(width)) {
      double userHeight = Double.parseDouble(height.replace("px", ""));
      pngWidth = "100%";
      pngHeight = "auto";
      macroWidth = userHeight * pngAspectRatio + "px";
      macroHeight = userHeight + "px";
    } else if("auto".equals(height)) {
      double userWidth = Double.parseDouble(width.replace("px", ""));
      pngWidth = "100%";
      pngHeight = "auto";
      macroWidth = userWidth +"px";
      macroHeight = userWidth / pngAspectRatio + "px";
    } else {
      double userWidth = Double.parseDouble(width.replace("px", ""));
      double userHeight = Double.parseDouble(height.replace("px", ""));
      double macroAspectRatio = userWidth / userHeight;
      // The image fills the tighter side of a fixed box. Example: a 300px by 300px box has ratio
      // 1.0; an 800 by 400 image (2.0) takes width 100% and leaves vertical space, while a 400 by
      // 800 image (0.5) takes height 100%.
      if(pngAspectRatio >= macroAspectRatio) {
        pngWidth = "100%";
        pngHeight = "auto";
      } else {
        pngWidth = "auto";
        pngHeight = "100%";
      }
      macroWidth = width;
      macroHeight = height;
    }

    templateContext.put("macroContainerWidth", macroWidth);
    templateContext.put("macroContainerHeight", macroHeight);
    templateContext.put("imageWidth", pngWidth);
    templateContext.put("imageHeight", pngHeight);

    // Word output replaces every value computed above with a 50px box, zero image size and an
    // empty URL.
    if("word".equals(macroContext.outputType)){
      templateContext.put("macroContainerWidth", "50px");
      templateContext.put("macroContainerHeight", "50px");
      templateContext.put("imageWidth", "0");
      templateContext.put("imageHeight", "0");
      templateContext.put("diagramUrl", "");
    }

    return VelocityUtils.getRenderedTemplate(MACRO_BODY_EXPORT_TEMPLATE, templateContext);
  }

  /**
   * Use the ZIP attachment named by the diagram id if it exists. If not fall back to the ZIP attachment named
   * by the diagram name and then to the old PNG attachment.
   */
  private AttachmentDescriptor getAttachment(String diagramId, String diagramName, ContentEntityObject entity,
          int attachmentVersion) {
    // The format label comes from the name that matched: "1.2" for <diagramId>.zip, "1.1" for the
    // sanitized-name ZIP, and "1.0" for the PNG.
    Attachment attachment = getAttachment(entity, diagramId + ".zip", attachmentVersion);
    String version = "1.2";
    if(attachment == null) {
      // AttachmentHelper.getValidFileName is applied to the ZIP name only; the PNG lookup uses the
      // diagram name as given.
      String diagramNameTruncated = AttachmentHelper.getValidFileName(diagramName);
      attachment = getAttachment(entity, diagramNameTruncated + ".zip", attachmentVersion);
      version = "1.1";
    }

    if (attachment == null) {
      attachment = getAttachment(entity, diagramName + ".png", attachmentVersion);
      version = "1.0";
    }

    return attachment != null ? new AttachmentDescriptor(attachment, version) : null;
  }

  private void addSizeInfo(Map<String, Object> templateContext, String diagramName, String macroWidth, String macroHeight,
                           AttachmentDescriptor attachment, ContentEntityObject entity, int attachmentVersion) {
    // Image size defaults to 400 by 400 whenever it cannot be read; container size defaults to
    // "400px" when no parameter is given.
    String imageWidth = "400";
    String imageHeight = "400";

    if (attachment == null) {
      templateContext.put("imageWidth", imageWidth);
      templateContext.put("imageHeight", imageHeight);
      templateContext.put("macroContainerWidth", macroWidth != null ? macroWidth : "400px");
      templateContext.put("macroContainerHeight", macroHeight != null ? macroHeight : "400px");
    } else if("1.0".equals(attachment.version)) {
      // 1.0 attachments store no size; if a graphml attachment exists, use the size of the PNG image
      Attachment graphmlAttachment = getAttachment(entity, diagramName + ".graphml", attachmentVersion);
      // The PNG is decoded only when a companion .graphml attachment exists for the same version;
      // otherwise the 400 defaults stay. ImageIO.read returns null for an unrecognized format,
      // which also keeps the defaults.
      if (graphmlAttachment != null) {
        try (InputStream attachmentData = attachmentManager.getAttachmentData(attachment.attachment)) {
          BufferedImage image = ImageIO.read(attachmentData);
          if (image != null) {
            imageWidth = String.valueOf(image.getWidth());
            imageHeight = String.valueOf(image.getHeight());
          }
        } catch (IOException e) {
          // ignore, use default values
        }
      }
      templateContext.put("imageWidth", imageWidth);
      templateContext.put("imageHeight", imageHeight);
      templateContext.put("macroContainerWidth", macroWidth != null ? macroWidth : "400px");
      templateContext.put("macroContainerHeight", macroHeight != null ? macroHeight : "400px");
    } else {
      // Get the size from the SVG
      String entryName;
      if ("1.1".equals(attachment.version)) {
        String diagramNameTruncated = AttachmentHelper.getValidFileName(diagramName);
        entryName = diagramNameTruncated + ".svg";
      } else {
        entryName = "diagram.svg";
      }

      try {
        // This version comes from META-INF/version.properties inside the ZIP and is separate from
        // the descriptor's label. "1.1" reads the SVG root's width and height attributes with "px"
        // removed; any other value reads width and height from macro.properties and keeps 400 for
        // a missing key.
        String macroVersion = getMacroVersion(attachment);

        if ("1.1".equals(macroVersion)) {

          // Parse SVG File
          byte[] entry = AttachmentHelper.getEntry(entryName, attachmentManager
                  .getAttachmentData(attachment.attachment));

          // Parse without validation, DTD loading or doctype declarations
          final DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
          documentBuilderFactory.setValidating(false);
          documentBuilderFactory.setNamespaceAware(true);

          documentBuilderFactory.setFeature("http://xml.org/sax/features/namespaces", false);
          documentBuilderFactory.setFeature("http://xml.org/sax/features/validation", false);
          documentBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-dtd-grammar", false);
          documentBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
          documentBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);

          DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
          Document document = documentBuilder.parse(new ByteArrayInputStream(entry));

          Element element = document.getDocumentElement();

          imageWidth = element.getAttribute("width").replace("px", "");
          imageHeight = element.getAttribute("height").replace("px", "");
        } else {
          Properties macroProperties = getMacroProperties(attachment);

          String diagramWidth = macroProperties.getProperty("width");
          if (diagramWidth != null) {
            imageWidth = diagramWidth;
          }

          String diagramHeight = macroProperties.getProperty("height");
          if (diagramHeight != null) {
            imageHeight = diagramHeight;
          }
        }

      } catch (IOException | ParserConfigurationException | SAXException e) {
        // ignore, use default values
      } finally {
        // Runs whether or not the size read succeeded. A missing width or height parameter becomes
        // "auto" unless version.properties says "1.0", in which case it stays null and becomes
        // "400px"; an unreadable version file also leads to "400px". Example: width "500px" with
        // no height on a 1.2 archive gives a "500px" by "auto" container.
        if (macroWidth == null || macroHeight == null) {
          try {
            byte[] entry = AttachmentHelper.getEntry("META-INF/version.properties",
                    attachmentManager.getAttachmentData(attachment.attachment));
            Properties macroProperties = new Properties();
            macroProperties.load(new ByteArrayInputStream(entry));

            String version = macroProperties.getProperty("version");
            if(macroWidth == null) macroWidth = "1.0".equals(version) ? null : "auto";
            if(macroHeight == null) macroHeight = "1.0".equals(version) ? null : "auto";
          } catch (IOException e) {}
        }

        templateContext.put("imageWidth", imageWidth);
        templateContext.put("imageHeight", imageHeight);
        templateContext.put("macroContainerWidth", macroWidth != null ? macroWidth : "400px");
        templateContext.put("macroContainerHeight", macroHeight != null ? macroHeight : "400px");
      }
    }
  }

  /**
   * Tries to read the background color and the corresponding text color from the "META-INF/macro.properties" from the ZIP Attachment.
   * If the file does not exist, the backgroundcolor is set to "#FFF" and the textcolor to "black".
   */
  private void addImageInfo(Map<String, Object> templateContext, AttachmentDescriptor attachment) {
    // With no attachment nothing is put, so the template gets no colour keys. Examples: "#fff"
    // uppercases to "#FFF" and gets black text; "#FFFFFF" or "#333" gets white text.
    if (attachment != null) {
      try {
        byte[] entry = AttachmentHelper.getEntry("META-INF/macro.properties",
          attachmentManager.getAttachmentData(attachment.attachment));
        Properties macroProperties = new Properties();
        macroProperties.load(new ByteArrayInputStream(entry));

        String backgroundColor = macroProperties.getProperty("backgroundColor", "#FFF");
        templateContext.put("backgroundColor", backgroundColor);

        String textColor = "#FFF".equals(backgroundColor.toUpperCase()) ? "black" : "white";
        templateContext.put("textColor", textColor);

      } catch (IOException e) {
        // Any read failure falls back to a white background with black text.
        templateContext.put("backgroundColor", "#FFF");
        templateContext.put("textColor", "black");
      }
    }
  }

  private void addDiagramUrl(Map<String, Object> templateContext, double imageWidth, double imageHeight,
                             MacroContext macroContext, AttachmentDescriptor attachment) {
    String diagramUrl = "";
    if (attachment != null) {
      // A single stream is opened and closed quietly at the end whichever branch runs. The "word"
      // type matches neither branch and keeps the empty URL.
      InputStream attachmentData = attachmentManager.getAttachmentData(attachment.attachment);
      if ("display".equals(macroContext.outputType) || "preview".equals(macroContext.outputType)) {
        // 1.0 diagrams link to the PNG attachment, newer ones embed the SVG as a data URI
        if ("1.0".equals(attachment.version)) {
          // Built from the site root and the download path of the PNG named after the diagram, so
          // the browser loads the image instead of an embedded copy.
          diagramUrl = macroContext.confluenceRoot + attachmentManager.getAttachmentDownloadPath(macroContext.entity, macroContext.diagramName + ".png");
        } else {
          diagramUrl = AttachmentHelper.getSvgDataUri(attachmentData, getEntryName(macroContext, attachment));
        }

        // on display, the template needs the URL of the diagram data servlet
        templateContext.put("diagramDataServlet", macroContext.baseUrl + "/plugins/servlet/graphity-diagram-data-service");

      } else if ("pdf".equals(macroContext.outputType)
              || "html_export".equals(macroContext.outputType)
              || "email".equals(macroContext.outputType)) {
        if ("1.0".equals(attachment.version)) {
          // A 1.0 PNG is embedded as it is; ZIP formats have their SVG entry rasterized to PNG at
          // imageWidth by imageHeight.
          diagramUrl = AttachmentHelper.getPngDataUri(attachmentData);
        } else {
          diagramUrl = AttachmentHelper.getPngDataUri(attachmentData,
                  getEntryName(macroContext, attachment), imageWidth, imageHeight);
        }
      }
      IOUtils.closeQuietly(attachmentData);
    }

    templateContext.put("diagramUrl", diagramUrl);
  }

  private void addCustomData(Map<String, Object> templateContext, AttachmentDescriptor attachment) {
    if (attachment != null) {
      // Custom data is the Base64 of the CustomData.json entry and exists only for ZIP formats; a
      // null entry or a read failure leaves the key absent.
      InputStream attachmentData = attachmentManager.getAttachmentData(attachment.attachment);
      // The customData is not available for version 1.0
      if (!"1.0".equals(attachment.version)) {
        try {
          byte[] entry = AttachmentHelper.getEntry("CustomData.json", attachmentData);
          if (entry != null) {
            templateContext.put("customData", Base64.getEncoder().encodeToString(entry));
          }
        } catch (IOException e) {
          // ignore
        }
      }
      IOUtils.closeQuietly(attachmentData);
    }
  }

  /**
   * Picks the same entry that addSizeInfo reads: the sanitized name plus ".svg" for "1.1", and
   * "diagram.svg" for "1.2".
   */
  private static String getEntryName(MacroContext macroContext, AttachmentDescriptor attachment) {
    String entryName;
    if ("1.1".equals(attachment.version)) {
      String diagramNameTruncated = AttachmentHelper.getValidFileName(macroContext.diagramName);
      entryName = diagramNameTruncated + ".svg";
    } else {
      entryName = "diagram.svg";
    }
    return entryName;
  }

  /**
   * Each call opens a fresh attachment data stream for AttachmentHelper.getEntry; an IOException
   * goes to the caller, which falls back to default sizes.
   */
  private Properties getMacroProperties(AttachmentDescriptor attachment) throws IOException {
    byte[] entry = AttachmentHelper.getEntry("META-INF/macro.properties",
            attachmentManager.getAttachmentData(attachment.attachment));
    Properties macroProperties = new Properties();

    macroProperties.load(new ByteArrayInputStream(entry));
    return macroProperties;
  }

  /**
   * Returns null when version.properties has no "version" key, which sends addSizeInfo to the
   * macro.properties branch.
   */
  private String getMacroVersion(AttachmentDescriptor attachment) throws IOException {
    byte[] entry = AttachmentHelper.getEntry("META-INF/version.properties",
            attachmentManager.getAttachmentData(attachment.attachment));

    Properties versionProperties = new Properties();
    versionProperties.load(new ByteArrayInputStream(entry));

    return versionProperties.getProperty("version");
  }

  /**
   * A negative version asks for the latest; a positive version asks for that version and otherwise
   * falls back to the latest; zero returns null, so version=0 never finds an attachment.
   */
  private Attachment getAttachment(ContentEntityObject entity, String attachmentName, int attachmentVersion) {
    if (attachmentVersion < 0) {
      return attachmentManager.getAttachment(entity, attachmentName);
    }
    if (attachmentVersion > 0) {
      // If the pinned version is not found, fall back to the latest version of the attachment
      Attachment attachment = attachmentManager.getAttachment(entity, attachmentName, attachmentVersion);
      if (attachment != null) {
        return attachment;
      }
      return attachmentManager.getAttachment(entity, attachmentName);
    }
    return null;
  }

  @Override
  public BodyType getBodyType() {
    return BodyType.NONE;
  }

  @Override
  public OutputType getOutputType() {
    return OutputType.BLOCK;
  }

  private MacroContext createMacroContext(Map<String, String> params, ConversionContext conversionContext){
    return new MacroContext(params, conversionContext, settingsManager);
  }

  /**
   * The version field is the format label from the lookup, not the attachment's version number.
   */
  private class AttachmentDescriptor {
    Attachment attachment;
    String version;

    public AttachmentDescriptor(Attachment attachment, String version) {
      this.attachment = attachment;
      this.version = version;
    }
  }

  /**
   * Boolean switches default to true and only a literal "false" turns them off, while floats
   * defaults to false and needs a literal "true".
   */
  private static class MacroContext {
    final String diagramId;
    final String diagramName;
    final String outputType;
    final PageContext pageContext;
    final String pageId;
    final String pageUrl;
    final ContentEntityObject entity;
    final String confluenceRoot;
    final String baseUrl;
    final boolean displayName;
    final String align;
    final boolean floats;
    final String width;
    final String height;
    final boolean mobile;
    final boolean interactive;
    final boolean links;
    final boolean linksInNewWindow;
    final boolean tooltips;
    final boolean toolbar;
    final boolean viewportGestures;
    final String imageAlt;
    final int attachmentVersion;
    final String confluenceMacroId;

    public MacroContext(Map<String, String> params, ConversionContext conversionContext, SettingsManager settingsManager){
      diagramId = params.getOrDefault("diagramId", "");
      diagramName = params.get(KEY_NAME);
      outputType = conversionContext.getOutputType();
      pageContext = conversionContext.getPageContext();
      // When an older version of a page is rendered, entity switches to the latest version, so
      // attachments and permissions are looked up on the current page.
      Versioned latestVersion = pageContext.getEntity().getLatestVersion();
      if (latestVersion instanceof ContentEntityObject) {
        entity = (ContentEntityObject)latestVersion;
      } else {
        entity = pageContext.getEntity();
      }
      pageId = entity.getIdAsString();
      pageUrl = entity.getUrlPath();
      confluenceRoot = pageContext.getSiteRoot();
      baseUrl = settingsManager.getGlobalSettings().getBaseUrl();
      displayName = !"false".equals(params.get("displayName"));
      align = params.get("align");
      floats = "true".equals(params.get("float"));
      width = params.get("width");
      height = params.get("height");
      mobile = "mobile".equals(conversionContext.getOutputDeviceType());
      interactive = !"image".equals(params.get("display-format"));
      links = !"false".equals(params.get("links"));
      linksInNewWindow = !"false".equals(params.get("linksInNewWindow"));
      tooltips = !"false".equals(params.get("tooltips"));
      toolbar = !"false".equals(params.get("toolbar"));
      viewportGestures = !"false".equals(params.get("viewportGestures"));
      imageAlt = params.get("alt");
      // An absent parameter gives -1, meaning latest; a non-numeric value makes Integer.parseInt
      // throw NumberFormatException out of execute.
      attachmentVersion = params.get("version") != null ? Integer.parseInt(params.get("version")) : -1;

      // When the definition has no identifier, an empty string is passed to the template as
      // confluenceMacroId.
      MacroDefinition macroDefinition = (MacroDefinition) conversionContext.getProperty("macroDefinition");
      Optional<MacroId> macroIdentifier = macroDefinition.getMacroIdentifier();
      if (macroIdentifier.isPresent()) {
        confluenceMacroId = macroIdentifier.get().getId();
      } else {
        confluenceMacroId = "";
      }

    }

    public String generateMacroId() {
      return pageContext.getElementIdCreator().generateId();
    }
  }
}
