/*
 * Backs a Confluence web action that opens a diagram editor for one page. The framework injects
 * the page and request parameters through the setters. execute checks that the current user may
 * view the page and that the plugin license is valid, and the view then reads the getters for the
 * diagram, the user's identity and resource URLs. execute sets licenseValid and failureReason, so
 * the getters for those two values report the outcome only after it has run. The current user is
 * resolved once in the constructor, and the getters based on that user fall back to anonymous
 * values when it is null.
 */
package com.syvoto.plugins.confluence;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.actions.PageAware;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.setup.settings.GlobalSettingsManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.component.ComponentLocator;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.xwork.ParameterSafe;
import com.syvoto.plugins.confluence.helper.LicenseHelper;
import com.syvoto.plugins.confluence.helper.URLEncoder;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

public class AddDiagramAction extends ConfluenceActionSupport implements PageAware {
  private final PluginAccessor pluginManager;
  private final ConfluenceUser confluenceUser;
  private final AttachmentManager attachmentManager;
  private final PluginLicenseManager pluginLicenseManager;
  private final GlobalSettingsManager myGlobalSettingsManager;
  /**
   * Message key stored in failureReason when no page is set or the user lacks view permission on
   * it.
   */
  public static final String INSUFFICIENT_PERMISSIONS =
      "com.syvoto.plugins.confluence.graphity.insufficientpermissions";
  private AbstractPage page;
  private boolean licenseValid;
  protected String diagramName;
  protected String macroId;
  protected String diagramId;
  protected String mode;
  protected String resourceRoot;
  protected String confluenceRoot;
  protected String servletRoot;

  public AddDiagramAction(
      @ComponentImport PluginAccessor pluginManager,
      @ComponentImport AttachmentManager attachmentManager,
      @ComponentImport PluginLicenseManager pluginLicenseManager,
      @ComponentImport UserAccessor userAccessor) {
    this.pluginManager = pluginManager;
    this.attachmentManager = attachmentManager;
    this.pluginLicenseManager = pluginLicenseManager;
    this.userAccessor = userAccessor;
    // Resolved from the thread's authenticated username when the action is built; the getters
    // below treat a null result as an anonymous visitor.
    this.confluenceUser = userAccessor.getUserByName(AuthenticatedUserThreadLocal.getUsername());
    // Looked up through the SAL component locator rather than injected through the constructor.
    this.myGlobalSettingsManager =
        ComponentLocator.getComponent(GlobalSettingsManager.class);
  }

  @ParameterSafe
  public AbstractPage getPage() {
    return this.page;
  }

  @ParameterSafe
  public void setPage(AbstractPage page) {
    this.page = page;
  }

  /**
   * These PageAware flags return true, so a page is required, it must be the latest version, and
   * view permission on it is needed.
   */
  @ParameterSafe
  public boolean isPageRequired() {
    return true;
  }

  @ParameterSafe
  public boolean isLatestVersionRequired() {
    return true;
  }

  @ParameterSafe
  public boolean isViewPermissionRequired() {
    return true;
  }

  private Plugin getPlugin() {
    return this.pluginManager.getPlugin("com.syvoto.plugins.confluence.graphity");
  }

  /**
   * The permission check runs before the license check, so a user who cannot view the page gets
   * INSUFFICIENT_PERMISSIONS whatever the license state. Otherwise the license alone decides:
   * "success" with failureReason cleared, or "error" with the helper's error string as the reason.
   */
  public String execute() throws Exception {
    if (this.page == null
        || !this.permissionManager.hasPermission(
            AuthenticatedUserThreadLocal.get(), Permission.VIEW, this.page)) {
      this.failureReason = INSUFFICIENT_PERMISSIONS;
      return "error";
    }
    LicenseHelper licenseHelper = new LicenseHelper(this.pluginLicenseManager);
    this.licenseValid = licenseHelper.isValidLicense();
    if (this.licenseValid) {
      this.failureReason = null;
      return "success";
    }
    this.failureReason = licenseHelper.getErrorString();
    return "error";
  }

  /**
   * Null until execute fails; the view reads it through getFailureReason.
   */
  private String failureReason = null;

  @ParameterSafe
  public String getBaseUrl() {
    // Read from the global settings on each call, so getPalettes and getYedLiveRoot use the
    // current base URL.
    return this.myGlobalSettingsManager.getGlobalSettings().getBaseUrl();
  }

  @ParameterSafe
  public String getResourceRoot() {
    return this.resourceRoot;
  }

  @ParameterSafe
  public void setResourceRoot(String resourceRoot) {
    this.resourceRoot = resourceRoot;
  }

  @ParameterSafe
  public String getConfluenceRoot() {
    return this.confluenceRoot;
  }

  @ParameterSafe
  public void setConfluenceRoot(String confluenceRoot) {
    this.confluenceRoot = confluenceRoot;
  }

  @ParameterSafe
  public String getServletRoot() {
    return this.servletRoot;
  }

  @ParameterSafe
  public void setServletRoot(String servletRoot) {
    this.servletRoot = servletRoot;
  }

  @ParameterSafe
  public String getUserId() {
    // Taken from the thread-local authenticated user rather than a field, so setUserId cannot
    // change what this returns.
    return AuthenticatedUserThreadLocal.getUsername();
  }

  @ParameterSafe
  public void setUserId(String userId) {
    // Ignored; the user id always comes from the current session.
  }

  @ParameterSafe
  public String getConfluenceUsername() {
    return this.confluenceUser != null ? this.confluenceUser.getName() : "Anonymous";
  }

  @ParameterSafe
  public String getConfluenceUserFullName() {
    return this.confluenceUser != null ? this.confluenceUser.getFullName() : "Anonymous user";
  }

  @ParameterSafe
  public String getConfluenceUserMail() {
    return this.confluenceUser != null ? this.confluenceUser.getEmail() : "";
  }

  @ParameterSafe
  public String getConfluenceProfilePicture() {
    if (this.confluenceUser != null) {
      return userAccessor.getUserProfilePicture(this.confluenceUser).getUriReference();
    }
    // Without a user, the icon URL is built from confluenceRoot, so it depends on that parameter
    // having been set; for example, a root of "/wiki" gives
    // "/wiki/download/resources/com.syvoto.plugins.confluence.graphity/icons/anonymous.svg".
    return this.confluenceRoot
        + "/download/resources/com.syvoto.plugins.confluence.graphity/icons/anonymous.svg";
  }

  @ParameterSafe
  public String getPageId() {
    return this.page.getIdAsString();
  }

  @ParameterSafe
  public String getPageUrl() {
    return this.page.getUrlPath();
  }

  @ParameterSafe
  public boolean isLicenseValid() {
    return this.licenseValid;
  }

  @ParameterSafe
  public String getDiagramName() {
    return this.diagramName;
  }

  @ParameterSafe
  public String getMacroId() {
    return this.macroId;
  }

  @ParameterSafe
  public String getDiagramId() {
    return this.diagramId;
  }

  @ParameterSafe
  public String getMode() {
    return this.mode;
  }

  @ParameterSafe
  public String getEncodedDiagramName() {
    return URLEncoder.encode(this.diagramName);
  }

  @ParameterSafe
  public void setDiagramName(String name) {
    try {
      // The container may decode a UTF-8 request parameter as ISO-8859-1; re-reading those bytes
      // as UTF-8 recovers the text, e.g. "Ã©" becomes "é". If the name holds a character that
      // ISO-8859-1 can't encode, it was not decoded as ISO-8859-1; if the result holds a replacement
      // character U+FFFD the bytes were not valid UTF-8. Either way the name is kept as received.
      String decodedName = new String(name.getBytes("ISO-8859-1"), "UTF-8");
      if (StandardCharsets.ISO_8859_1.newEncoder().canEncode(name) && !decodedName.contains("\uFFFD")) {
        name = decodedName;
      }
    } catch (UnsupportedEncodingException e) {
    }
    // Java requires every platform to support both charset names used above, so the empty catch is
    // not expected to run; either way this line stores the re-decoded name or the name as
    // received.
    this.diagramName = name;
  }

  @ParameterSafe
  public void setDiagramId(String id) {
    this.diagramId = id;
  }

  @ParameterSafe
  public void setMacroId(String id) {
    this.macroId = id;
  }

  @ParameterSafe
  public void setMode(String mode) {
    this.mode = mode;
  }

  @ParameterSafe
  public String getFailureReason() {
    return this.failureReason;
  }

  /**
   * Looks for a page attachment named after the diagram and returns its absolute download URL. For
   * example, diagram "flow" looks up "flow_palettes.json". The result is an empty string when the
   * name is null or empty, or when no such attachment exists.
   */
  public String getPalettes() {
    String diagramName = this.getDiagramName();
    // An empty name has no palette file; it would only look up "_palettes.json".
    if (diagramName != null && !diagramName.isEmpty()) {
      String fileName = diagramName + "_palettes.json";
      Attachment attachment = this.attachmentManager.getAttachment(this.page, fileName);
      if (attachment != null) {
        // Prefixing the base URL turns the attachment's download path into an absolute URL.
        return this.getBaseUrl()
            + this.attachmentManager.getAttachmentDownloadPath(this.page, fileName);
      }
    }
    return "";
  }

  @ParameterSafe
  public String getYedLiveRoot() {
    // Absolute URL of the plugin's yedlive resource folder; the trailing slash lets file names be
    // appended directly.
    return this.getBaseUrl()
        + "/download/resources/com.syvoto.plugins.confluence.graphity/yedlive/";
  }
}
