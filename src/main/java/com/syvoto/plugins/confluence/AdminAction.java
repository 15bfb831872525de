/*
 * Backs the plugin's admin page. execute records the license state, then dispatches on the
 * request's "action" parameter to save a settings map, add or remove global palettes, generate a
 * collaboration token, or list diagram pages as JSON. Settings are string maps kept in
 * BandanaManager under ADMIN_SETTINGS_KEY or TEMPLATE_GRAPHS_KEY, read and written through
 * PalettesManager's static helpers. The many getters read the admin map back so the page can show
 * current values. getAdminSettings fills in missing defaults and a random key on read and stores
 * the result, so later reads see a complete map.
 */
package com.syvoto.plugins.confluence;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.search.v2.InvalidSearchException;
import com.atlassian.confluence.search.v2.SearchManager;
import com.atlassian.confluence.search.v2.SearchSort;
import com.atlassian.confluence.search.v2.query.MacroUsageQuery;
import com.atlassian.confluence.search.v2.sort.CreatedSort;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.setup.settings.GlobalSettingsManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.core.filters.ServletContextThreadLocal;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.component.ComponentLocator;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.user.Group;
import com.google.gson.Gson;
import com.syvoto.plugins.confluence.helper.LicenseHelper;
import com.syvoto.plugins.confluence.helper.PageUtils;
import com.syvoto.plugins.confluence.helper.PalettesManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.digest.DigestUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AdminAction extends ConfluenceActionSupport {
  private static final Logger log = LoggerFactory.getLogger(AdminAction.class);

  /**
   * Bandana keys of the two stored settings maps; the admin map also holds the collaboration keys
   * and secrets.
   */
  private static final String ADMIN_SETTINGS_KEY = "com.syvoto.plugins.confluence.graphity.ydiagram.admin.settings";
  private static final String TEMPLATE_GRAPHS_KEY = "com.syvoto.plugins.confluence.graphity.ydiagram.admin.template_graphs";

  /**
   * Values of the "action" request parameter matched in execute; an absent or unknown action saves
   * nothing and only renders the page.
   */
  private static final String ACTION_SAVE_GENERAL_SETTINGS = "submit-save-general-settings";
  private static final String ACTION_SAVE_TEMPLATE_GRAPHS = "submit-save-template-graphs";
  private static final String ACTION_SAVE_BUILT_IN_PALETTES = "submit-save-built-in-palettes";
  private static final String ACTION_ADD_GLOBAL_PALETTE = "submit-add-global-palette";
  private static final String ACTION_REMOVE_GLOBAL_PALETTES = "submit-remove-global-palettes";
  private static final String ACTION_COLLABORATION_GENERATE_TOKEN = "generate-collaboration-server-token";
  private static final String ACTION_SCAN_FOR_TEMPLATE_PAGES = "scanForTemplatePages";

  private static final String ACTION_SAVE_COLLABORATION_SETTINGS = "submit-collaboration-server-settings";

  // collaboration settings
  public static final String KEY_COLLABORATION_ENABLED = "collaborationEnabled";
  /**
   * Public so other code can read the same entries of the admin settings map.
   */
  public static final String KEY_COLLABORATION_EXTERNAL_URL = "collaborationExternalURL";
  public static final String KEY_COLLABORATION_SECRET_PRIVATE_KEY = "collaborationServerSecretPrivateKey";
  public static final String KEY_COLLABORATION_SECRET_PUBLIC_KEY = "collaborationServerSecretPublicKey";
  public static final String KEY_COLLABORATION_SERVER_TOKEN = "collaborationServerToken";

  private final BandanaManager bandanaManager;
  private final UserAccessor userAccessor;
  private SearchManager searchManager;
  private final PageManager pageManager;
  private final PluginLicenseManager pluginLicenseManager;
  private final PalettesManager palettesManager;
  private final GlobalSettingsManager myGlobalSettingsManager;

  /**
   * Null when the license is valid, otherwise the license helper's error text for the page.
   */
  private String failureReason;
  /**
   * Reset to false on every execute and set only when this request added a palette.
   */
  private boolean paletteAdded;

  private final Gson gson = new Gson();

  public AdminAction(@ComponentImport BandanaManager bandanaManager, @ComponentImport PluginLicenseManager pluginLicenseManager, @ComponentImport UserAccessor userAccessor, @ComponentImport PermissionManager permissionManager, @ComponentImport PageManager pageManager, @ComponentImport SearchManager searchManager) {
    this.bandanaManager = bandanaManager;
    this.pluginLicenseManager = pluginLicenseManager;
    this.userAccessor = userAccessor;
    this.searchManager = searchManager;
    // The palette manager shares this bandanaManager, so palettes and settings live in the same
    // store.
    this.palettesManager = new PalettesManager(bandanaManager, permissionManager);
    this.pageManager = pageManager;

    // Looked up via ComponentLocator rather than injected; used only by getConfluenceRoot.
    this.myGlobalSettingsManager = ComponentLocator.getComponent(GlobalSettingsManager.class);
  }

  @Override
  public String execute() throws Exception {
    // The license result only sets failureReason; the action branches below run either way.
    LicenseHelper licenseHelper = new LicenseHelper(pluginLicenseManager);
    if (!licenseHelper.isValidLicense()) {
      failureReason = licenseHelper.getErrorString();
    } else {
      failureReason = null;
    }

    paletteAdded = false;

    HttpServletRequest request = ServletContextThreadLocal.getRequest();
    HttpServletResponse response = ServletContextThreadLocal.getResponse();
    // Without a current request nothing is dispatched and the page is just rendered.
    if (request != null) {
      String action = request.getParameter("action");
      if (ACTION_SAVE_GENERAL_SETTINGS.equals(action)) {
        updateSettings(request, ADMIN_SETTINGS_KEY);
      } else if (ACTION_SAVE_COLLABORATION_SETTINGS.equals(action)) {
         updateCollaborationSettings(request, response);
      } else if (ACTION_SAVE_TEMPLATE_GRAPHS.equals(action)) {
        updateSettings(request, TEMPLATE_GRAPHS_KEY);
      } else if (ACTION_SAVE_BUILT_IN_PALETTES.equals(action)) {
        updateSettings(request, "com.syvoto.plugins.confluence.helper.PalettesHelper.BUILT_IN_PALETTES_KEY");
      } else if (ACTION_ADD_GLOBAL_PALETTE.equals(action)) {
        String[] addGlobalPalette = request.getParameterValues("addGlobalPalette");
        // Needs exactly two non-empty values: the first gives the name, the second is passed to
        // the palette manager unchanged.
        if (addGlobalPalette != null && addGlobalPalette.length == 2 && !"".equals(addGlobalPalette[0]) && !"".equals(addGlobalPalette[1])) {
          // Id joins a random double and the current millis, e.g. "0.42" and 1000 give
          // "0.42.1000".
          String id = Math.random() + "." + System.currentTimeMillis();
          int endIndex = addGlobalPalette[0].lastIndexOf('.');
          // Strips only the last extension: "shapes.xml" gives "shapes", "a.b.c" gives "a.b", and
          // a name with no dot is kept whole.
          String name = endIndex >= 0 ? addGlobalPalette[0].substring(0, endIndex) : addGlobalPalette[0];
          palettesManager.addGlobalPalette(id, name, addGlobalPalette[1]);
          paletteAdded = true;
        }
      } else if (ACTION_REMOVE_GLOBAL_PALETTES.equals(action)) {
        String[] paletteIds = request.getParameterValues("removeGlobalPalettes");
        if (paletteIds != null) {
          for(String paletteId : paletteIds) {
            palettesManager.removeGlobalPalette(paletteId);
          }
        }
      } else if (ACTION_COLLABORATION_GENERATE_TOKEN.equals(action)) {
        // This branch and the next write the response body themselves; execute still returns
        // "success".
        generateToken(response);
      } else if (ACTION_SCAN_FOR_TEMPLATE_PAGES.equals(action)) {
        scanForTemplatePages(response);
      }
    }

    return "success";
  }

  /**
   * Loads the admin map (with defaults filled in), replaces the key pair and token in it, stores
   * the map, and writes the new token as the response body.
   */
  private void generateToken(HttpServletResponse response) throws IOException {
    // create the keys
    HashMap<String, String> adminSettings = getAdminSettings(bandanaManager);
    String serverToken = initializeServerSecrets(adminSettings);
    PalettesManager.setStoredStrings(AdminAction.ADMIN_SETTINGS_KEY, bandanaManager, adminSettings);

    response.setStatus(HttpServletResponse.SC_OK);// 200
    response.setContentType("application/json");
    PrintWriter out = response.getWriter();
    out.println(serverToken);
    out.close();

  }

  /**
   * Row shape Gson writes for each diagram page: page id, display title, and whether it is already
   * a template page.
   */
  static class PageData {
    public long id;
    public String text;
    public boolean selected;

    public PageData(long id, String text, boolean selected) {
      this.id = id;
      this.text = text;
      this.selected = selected;
    }
  }

  /**
   * Lists every page that uses a diagram macro and marks the ones stored as template pages. On any
   * exception it logs the message and writes an empty line without setting status or content type.
   */
  private void scanForTemplatePages(HttpServletResponse response) throws IOException {
    PrintWriter out = response.getWriter();

    try {
      // Copied into a HashSet so the per-page contains check below is a hash lookup.
      final Set<Page> templatePages = new HashSet<>(getTemplateGraphPages());

      String json = gson.toJson(getConfluencePages().stream()
        .map(page -> new PageData(page.getId(), page.getDisplayTitle(), templatePages.contains(page)))
        .collect(Collectors.toList()));

      response.setStatus(HttpServletResponse.SC_OK);// 200
      response.setContentType("application/json");
      out.println(json);
    } catch(Exception e) {
      log.error(e.getMessage());
      out.println("");
    } finally {
      out.close();
    }
  }

  /**
   * Confluence base URL from the global settings, for building links in the page.
   */
  public String getConfluenceRoot() {
    return myGlobalSettingsManager.getGlobalSettings().getBaseUrl();
  }
  /**
   * Each of these boolean getters is true unless the stored value is missing, empty or exactly
   * "false".
   */
  public boolean getSupportCloudServices() {
    return getBooleanValue("cloudServices");
  }

  public boolean getSupportGitHubGist() {
    return getBooleanValue("gist");
  }

  public boolean getSupportGoogleDrive() {
    return getBooleanValue("GoogleDrive");
  }

  public boolean getSupportDropbox() {
    return getBooleanValue("Dropbox");
  }

  public boolean getSupportOneDrive() {
    return getBooleanValue("OneDrive");
  }

  public boolean getErrorReporting(){
    return getBooleanValue("errorReporting");
  }
  public boolean getShowFeedback(){
    return getBooleanValue("showFeedback");
  }

  public boolean getCollaborationEnabled(){
     return getBooleanValue("collaborationEnabled");
  }

  public String getCollaborationExternalURL(){
     return getProperty("collaborationExternalURL");
  }

  public String getCollaborationServerToken() {
     return getProperty("collaborationServerToken");
  }

  private SecretKey getSecretKey() {
    // The "setting1" entry is 16 random bytes in Base64, made by getAdminSettings if absent, so
    // this yields a 128-bit AES key.
    byte[] encryptionKey = Base64.getDecoder().decode(getAdminSettings(bandanaManager).get("setting1"));
    return new SecretKeySpec(encryptionKey, "AES");
  }

  public String getFailureReason(){
    return failureReason;
  }

  public boolean getErrorReportingEmail(){
    return getBooleanValue("errorReportingEmail");
  }
  public String getErrorReportingEmailAddresses() {
    return getProperty("errorReportingEmailAddresses");
  }
  public boolean getErrorReportingNotifications() {
    return getBooleanValue("errorReportingNotifications");
  }
  /**
   * Boxed Boolean return, but getBooleanValue never gives null here.
   */
  public Boolean getErrorReportingNotificationsAllAdmins(){
    return getBooleanValue("errorReportingNotificationsAllAdmins");
  }
  public Boolean getErrorReportingNotificationsSomeAdmins(){
    return getBooleanValue("errorReportingNotificationsSomeAdmins");
  }
  public Boolean getShowAddDiagramInPageMenu(){ return getBooleanValue("showAddDiagramInPageMenu"); }

  /**
   * Array settings are stored as Arrays.toString text, e.g. "[x, y]"; brackets and whitespace are
   * stripped and the rest split on commas, giving [x, y]. A missing key gives "" and "[]" has
   * length 2, so both return null.
   */
  public List<String> getErrorReportingNotificationsAdminNames(){
    String adminNames = getProperty("errorReportingNotificationsAdminNames[]");
    if(adminNames.length() > 2 ){
      adminNames = adminNames.substring(1,adminNames.length()-1);
      adminNames = adminNames.replaceAll("\\s", "");
      return Arrays.asList(adminNames.split(","));
    }
    else{
      return null;
    }
  }

  /**
   * Instance shortcut for the static lookup, using this action's managers.
   */
  public List<Page> getTemplateGraphPages() {
    return getTemplateGraphPagesStatic(bandanaManager, pageManager);
  }

  /**
   * Parses the stored "templateGraphPages[]" text like the admin names, e.g. "[12, 34]" gives ids
   * 12 and 34, and loads those pages. An unset or "[]" value gives an empty list; a non-numeric
   * entry makes Long.parseLong throw.
   */
  public static List<Page> getTemplateGraphPagesStatic(BandanaManager bandanaManager, PageManager pageManager) {
    HashMap<String,String> settings = PalettesManager.getStoredStrings(TEMPLATE_GRAPHS_KEY, bandanaManager);
    String pages = settings.get("templateGraphPages[]");
    if(pages != null && pages.length() > 2 ){
      pages = pages.substring(1,pages.length()-1);
      pages = pages.replaceAll("\\s", "");
      final List<Long> pageIds = Arrays.stream(pages.split(",")).map(s -> Long.parseLong(s)).collect(Collectors.toList());
      return pageManager.getPages(pageIds);
    }
    return new ArrayList<>();
  }

  public String getCreatePermissionsGlobalPalettes() {
    return getProperty("createGlobalPalettePermissions");
  }

  /**
   * The default is "OnlyAdmins", so before any save this is true and the AllUsers getter below is
   * false.
   */
  public Boolean getCreatePermissionsGlobalPalettesOnlyAdmins() {
    String property = getProperty("createGlobalPalettePermissions");
    return property == null || "OnlyAdmins".equals(property);
  }

  public Boolean getCreatePermissionsGlobalPalettesAllUsers() {
    String property = getProperty("createGlobalPalettePermissions");
    return property == null || "AllUsers".equals(property);
  }

  public boolean getPaletteAdded() {
    return paletteAdded;
  }

  /**
   * Member names of the confluence-administrators group, used for choosing who gets error
   * notifications.
   */
  public List<String> getAdminNames(){
    Group adminGroup = userAccessor.getGroup("confluence-administrators");
    return userAccessor.getMemberNamesAsList(adminGroup);
  }

  /**
   * Union of pages using either macro name; the set drops pages found by both searches. If a
   * search is invalid, the pages collected before it are still returned.
   */
  public Set<Page> getConfluencePages() {
    Set<Page> pages = new HashSet<>();
    try {
      PageUtils.findPages(searchManager, new MacroUsageQuery("graphity"), new CreatedSort(SearchSort.Order.ASCENDING), pages);
      PageUtils.findPages(searchManager, new MacroUsageQuery("ydiagram"), new CreatedSort(SearchSort.Order.ASCENDING), pages);
    } catch (InvalidSearchException e) {
      log.warn("Invalid search: "+e.getMessage());
    }
    return pages;
  }

  public Set<String> getSharedPalettes(){
    return palettesManager.getGlobalPalettesIds();
  }

  /**
   * Builds "name - <localized created-by text> ownerName" from the stored global palette entry.
   */
  public String getPaletteText(String paletteId){
    HashMap<String, String> palette = palettesManager.getGlobalPalette(paletteId);
    return palette.get("name") +" - "+ getText("com.syvoto.plugins.confluence.graphity.admin.page.settings.global-palettes.remove-palette.created")+" "+palette.get("ownerName");
  }

  public String[] getBuiltInPalettes(){
    return palettesManager.getBuiltInPalettes();
  }

  public String getBuiltInPaletteName(String key){
    return palettesManager.getBuiltInPaletteNames().get(key);
  }

  public String getBuiltInPaletteValue(String key){
    return palettesManager.getBuiltInPalettesSettings().get(key);
  }

  /**
   * Merges the request's parameters into the stored map under key, so keys absent from the request
   * keep their old values. Names ending in "[]" store all their values as Arrays.toString text,
   * which the list getters parse back. Values starting with "submit" are skipped, which also drops
   * the action parameter itself, and so are names ending in "Radio". A checkbox value "on" is
   * stored as "true".
   */
  private void updateSettings(HttpServletRequest request, String key) {
    HashMap<String,String> prop = PalettesManager.getStoredStrings(key, this.bandanaManager);
    Enumeration<String> settings = request.getParameterNames();
    List<String> settingsList = Collections.list(settings);
    for(String setting : settingsList){
      if(setting.endsWith("[]")){
        String[] parameter = request.getParameterValues(setting);
        prop.put(setting, Arrays.toString(parameter));
      }
      else {
        String parameter = request.getParameter(setting);
        if (parameter.startsWith("submit") || setting.endsWith("Radio")) {
          continue;
        }
        String value = "on".equals(parameter) ? "true" : parameter;
        prop.put(setting, value);
      }
    }
    PalettesManager.setStoredStrings(key, bandanaManager, prop);
  }


  /**
   * Same merge as updateSettings, but only for users with application ADMINISTER permission;
   * others get 403 and nothing is written. An invalid external URL adds a field error and keeps
   * the previous value while the other fields are still saved.
   */
  private void updateCollaborationSettings(HttpServletRequest request, HttpServletResponse response) {
    final ConfluenceUser confluenceUser = AuthenticatedUserThreadLocal.get();
    if (!permissionManager.hasPermission(confluenceUser, Permission.ADMINISTER, PermissionManager.TARGET_APPLICATION)) {
      response.setStatus(HttpServletResponse.SC_FORBIDDEN);
      return;
    }

    HashMap<String,String> prop = PalettesManager.getStoredStrings(ADMIN_SETTINGS_KEY, this.bandanaManager);
    Enumeration<String> settings = request.getParameterNames();
    List<String> settingsList = Collections.list(settings);

    for(String setting : settingsList){
      if(setting.endsWith("[]")){
        String[] parameter = request.getParameterValues(setting);
        prop.put(setting, Arrays.toString(parameter));
      }
      else {
        String parameter = request.getParameter(setting);
        if (parameter.startsWith("submit") || setting.endsWith("Radio")) {
          continue;
        }
        String newValue = "on".equals(parameter) ? "true" : parameter;
        if(setting.equals(KEY_COLLABORATION_EXTERNAL_URL) && !isValidUrl(newValue)) {
          addFieldError(KEY_COLLABORATION_EXTERNAL_URL, getText("com.syvoto.plugins.confluence.graphity.admin.page.settings.collaboration.externalUrl.invalid"));
        } else {
          prop.put(setting, newValue);
        }
      }
    }

    PalettesManager.setStoredStrings(ADMIN_SETTINGS_KEY, bandanaManager, prop);
  }



  private boolean isValidUrl(String value) {
    try {
      URI url = new URI(value);

      if (url.getPort() > 65535 ||
              url.getHost() == null || url.getHost().isEmpty() ||
              url.getScheme() == null || url.getScheme().isEmpty()) {
        return false;
      }
      return true;
    } catch (URISyntaxException e) {
      return false;
    }
  }

  /**
   * Accepts only decimal integers from 1 to 65535; anything unparseable is false.
   */
  private boolean isValidPort (String value) {
    try {
      int port = Integer.parseInt(value, 10);
      if ( port <= 0 || port > 65535 ) {
        return false;
      }
      return true;
    } catch (NumberFormatException e) {
      return false;
    }
  }

  /**
   * Only checks that the path can be read, not that it holds a keystore.
   */
  private boolean isValidKeystoreLocation (String value) {
    File keyStoreFile = new File(value);
    // just check if the file is readable
    return keyStoreFile.canRead();
  }

  /**
   * Loads the file as a JKS keystore with the given password; a wrong password or unreadable file
   * surfaces as one of the caught exceptions and gives false.
   */
  private boolean isValidKeystorePassword (String value, String keystore) {
    try {
      KeyStore ks = KeyStore.getInstance("JKS");
      ks.load(new FileInputStream(keystore), value.toCharArray());
      return true;
    } catch (KeyStoreException | IOException | NoSuchAlgorithmException | CertificateException e) {
      return false;
    }
  }

  /**
   * Reads the admin map from storage on every call and returns "" for a missing key, so callers
   * never get null.
   */
  private String getProperty(String key){
    HashMap<String,String> prop = getAdminSettings(bandanaManager);
    if(prop!=null && prop.get(key) != null){
      return prop.get(key);
    }
    return "";
  }

  private boolean getBooleanValue(String key){
    // E.g. "true" or "on" give true; "", a missing key and "false" give false.
    return !getProperty(key).equals("") &&  !getProperty(key).equals("false");
  }

  /**
   * Adds each default whose key is missing without touching stored values, and creates the 16-byte
   * random "setting1" key once. It writes back only when something was added, so normal reads cost
   * no store.
   */
  public static HashMap<String, String> getAdminSettings(BandanaManager bandanaManager) {
    HashMap<String,String> adminSettings = PalettesManager.getStoredStrings(ADMIN_SETTINGS_KEY, bandanaManager);
    Set<String> keys = adminSettings.keySet();
    Properties defaultSettings = getDefaultAdminSettings();
    boolean needsUpdate = false;

    Set<String> defaultKeys = defaultSettings.stringPropertyNames();
    for(String key : defaultKeys){
      if(!keys.contains(key)){
        adminSettings.put(key, defaultSettings.getProperty(key));
        needsUpdate = true;
      }
    }

    // make sure there is a key for symmetric encryption; it is generated once if missing
    if(!adminSettings.containsKey("setting1")) {
      SecureRandom secureRandom = new SecureRandom();
      byte[] key = new byte [16];
      secureRandom.nextBytes(key);
      adminSettings.put("setting1", Base64.getEncoder().encodeToString(key));
      needsUpdate = true;
    }

    if (needsUpdate) {
       PalettesManager.setStoredStrings(ADMIN_SETTINGS_KEY, bandanaManager, adminSettings);
    }
    return adminSettings;
  }

  /**
   * Makes a 2048-bit RSA pair and puts both encoded keys in the map as Base64. The token is the
   * first half of the SHA-256 hex of the encoded public key: 64 hex chars cut to 32. It only
   * changes the map; the caller must store it. Returns null if RSA is unavailable.
   */
  static String initializeServerSecrets(final HashMap<String,String> adminSettings) {
    try {
      final KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
      kpg.initialize(2048);
      final KeyPair keyPair = kpg.generateKeyPair();

      final PrivateKey privateKey = keyPair.getPrivate();
      final PublicKey publicKey = keyPair.getPublic();

      final String privKeyStr = Base64.getEncoder().encodeToString(privateKey.getEncoded());
      final byte[] publicKeyEncoded = publicKey.getEncoded();
      final String pubKeyStr = Base64.getEncoder().encodeToString(publicKeyEncoded);
      adminSettings.put(KEY_COLLABORATION_SECRET_PRIVATE_KEY, privKeyStr);
      adminSettings.put(KEY_COLLABORATION_SECRET_PUBLIC_KEY, pubKeyStr);

      String digest = DigestUtils.sha256Hex(publicKeyEncoded);
      String shortDigest = digest.substring(0, digest.length() / 2);
      adminSettings.put(KEY_COLLABORATION_SERVER_TOKEN, shortDigest);
      return shortDigest;
    } catch (NoSuchAlgorithmException e){
      log.error("No suitable algorithm to initialize keypair!", e);
      return null;
    }
  }

  /**
   * Built fresh on each call; getAdminSettings copies only the keys not yet stored.
   */
  private static Properties getDefaultAdminSettings(){
    Properties adminSettings = new Properties();

    // user feedback
    adminSettings.setProperty("showFeedback", "true");

    // error-reporting
    adminSettings.setProperty("errorReporting", "false");
    adminSettings.setProperty("errorReportingEmail", "false");
    adminSettings.setProperty("errorReportingNotifications", "false");
    adminSettings.setProperty("errorReportingNotificationsAllAdmins", "false");
    adminSettings.setProperty("errorReportingNotificationsAdminNames", "[]");
    adminSettings.setProperty("errorReportingNotificationsAdmins", "false");
    adminSettings.setProperty("errorReportingNotificationsSomeAdmins", "false");

    // show add diagram in page menu
    adminSettings.setProperty("showAddDiagramInPageMenu", "true");

    // who can create global palettes
    adminSettings.setProperty("createGlobalPalettePermissions", "OnlyAdmins");

    // admins allow collaboration
    adminSettings.setProperty(KEY_COLLABORATION_ENABLED, "false");
    adminSettings.setProperty(KEY_COLLABORATION_EXTERNAL_URL, "https://collaboration.example/rtc");
    // The token stays empty until a token is generated.
    adminSettings.setProperty(KEY_COLLABORATION_SERVER_TOKEN, "");

      return adminSettings;
  }
}
