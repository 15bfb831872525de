/*
 * Stores global diagram palettes and built-in palette settings in Confluence's Bandana key-value
 * storage, and decides who may change them. All global palettes sit under one key as a single map
 * from id to a palette map with the fields graphml, id, name, ownerKey and ownerName; each change
 * loads that whole map, edits it and writes it back. Permission checks combine the current
 * thread's authenticated user, the Confluence administrator check and the
 * "createGlobalPalettePermissions" admin setting read through AdminAction. Built-in palettes are a
 * fixed id list and an id-to-label table, built on first use and cached in fields, while their
 * on/off flags are stored separately under BUILT_IN_PALETTES_KEY.
 */
package com.syvoto.plugins.confluence.helper;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.sal.api.user.UserKey;
import com.syvoto.plugins.confluence.AdminAction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.Set;

/**
 * Keeps no global palette data between calls: every method that needs it reloads the map from
 * Bandana, so a change saved by one call is seen by the next.
 */
public class PalettesManager {
  private final BandanaManager bandanaManager;
  private final PermissionManager permissionManager;
  /**
   * Bandana key for the built-in palette flags map read by getBuiltInPalettesSettings; it is
   * public, so code outside the class can read or write the same entry.
   */
  public final static String BUILT_IN_PALETTES_KEY = "com.syvoto.plugins.confluence.helper.PalettesHelper.BUILT_IN_PALETTES_KEY";
  /**
   * Bandana key whose single value holds every global palette, keyed by palette id.
   */
  private final static String GLOBAL_PALETTES_KEY = "com.syvoto.plugins.confluence.helper.PalettesHelper.GLOBAL_PALETTES_KEY";
  /**
   * Null until getBuiltInPalettes first runs; after that the same array is returned each time.
   */
  private  String[] builtInPalettes;
  /**
   * Null until getBuiltInPaletteNames first runs; maps each built-in id to its display label.
   */
  private HashMap<String, String> builtInPaletteNames;

  public PalettesManager(BandanaManager bandanaManager, PermissionManager permissionManager) {
    this.bandanaManager = bandanaManager;
    this.permissionManager = permissionManager;
  }

  /**
   * Creates a palette or updates an existing one and saves it, returning the stored palette map.
   * The caller must pass canManageGlobalPalettes; updating an existing palette also needs
   * canEditGlobalPalette, otherwise a RuntimeException is thrown and nothing is saved.
   */
  public HashMap<String, String> addGlobalPalette(String paletteId, String name, String graphml) {
    if (!canManageGlobalPalettes()) {
      throw new RuntimeException("The current user has no rights to add global palettes.");
    }
    String id;
    HashMap<String, String> palette = null;
    // A non-null id that matches no stored palette does not fail: palette stays null, and a new
    // palette is created under the id the caller gave.
    if (paletteId != null) {
      // reuse and update existing palette
      id = paletteId;
      HashMap<String, String> oldPalette = getGlobalPalette(id);
      if (oldPalette != null) {
        // For a non-admin this means the setting is "AllUsers" and the current user's key equals
        // the palette's ownerKey.
        if (!canEditGlobalPalette(id)) {
          throw new RuntimeException("The current user has no edit rights for this palette");
        }
        // Only graphml and name are replaced; id, ownerKey and ownerName are kept, so an admin
        // updating someone else's palette does not take over ownership.
        oldPalette.put("graphml", graphml);
        oldPalette.put("name", name);
        palette = oldPalette;
      }
    } else {
      // A new id is the current time in milliseconds as text, so a value such as 1234567890123
      // becomes the id "1234567890123".
      id = String.valueOf(System.currentTimeMillis());
    }
    // Reached for a new id from the clock and for a caller-given id that matched nothing.
    if (palette == null) {
      // create new palette
      palette = new HashMap<String, String>();
      palette.put("graphml", graphml);
      palette.put("id", id);
      palette.put("name", name);

      // add owner data
      ConfluenceUser confluenceUser = AuthenticatedUserThreadLocal.get();
      // With no logged-in user the palette gets a null ownerKey and the name "anonymous"; because
      // canEditGlobalPalette compares the user's key with equals, a null ownerKey never matches,
      // so only administrators can later edit or remove such a palette.
      if (confluenceUser != null) {
        UserKey key = confluenceUser.getKey();
        palette.put("ownerKey", key.getStringValue());

        palette.put("ownerName", confluenceUser.getName());
      } else {
        palette.put("ownerKey", null);
        palette.put("ownerName", "anonymous");
      }
    }

    // Read-modify-write of the whole map: put replaces any earlier entry with the same id, and
    // setStoredMaps then saves the full map again.
    HashMap<String, HashMap<String, String>> globalPalettes = getStoredMaps(GLOBAL_PALETTES_KEY, bandanaManager);
    globalPalettes.put(id, palette);
    setStoredMaps(GLOBAL_PALETTES_KEY, bandanaManager, globalPalettes);
    return palette;
  }

  /**
   * Administrators always pass the check; a non-admin must own an existing palette, so removing an
   * unknown id throws for a non-admin, while for an admin the remove does nothing and the
   * unchanged map is still written back.
   */
  public void removeGlobalPalette(String paletteId) {
    if (!canEditGlobalPalette(paletteId)) {
      throw new RuntimeException("The current user has no edit rights for this palette");
    }
    HashMap<String, HashMap<String, String>> globalPalettes = getStoredMaps(GLOBAL_PALETTES_KEY, bandanaManager);
    globalPalettes.remove(paletteId);
    setStoredMaps(GLOBAL_PALETTES_KEY, bandanaManager, globalPalettes);
  }

  /**
   * Returns null when the id is unknown or nothing is stored yet, which addGlobalPalette relies on
   * to tell an update from a create.
   */
  public HashMap<String, String> getGlobalPalette(String paletteId) {
    HashMap<String, HashMap<String, String>> globalPalettes = getStoredMaps(GLOBAL_PALETTES_KEY, bandanaManager);
    return globalPalettes.get(paletteId);
  }

  /**
   * The list follows HashMap iteration order, which is unspecified; it is empty when nothing is
   * stored.
   */
  public List<HashMap<String, String>> getGlobalPalettes() {
    HashMap<String, HashMap<String, String>> globalPalettes = getStoredMaps(GLOBAL_PALETTES_KEY, bandanaManager);
    List<HashMap<String, String>> palettes = new ArrayList<HashMap<String, String>>();
    Set<String> paletteIds = globalPalettes.keySet();
    for (String id : paletteIds) {
      HashMap<String, String> palette = globalPalettes.get(id);
      palettes.add(palette);
    }
    return palettes;
  }

  /**
   * Returns the key set of the map loaded by this call, so its order is unspecified and it is
   * empty when nothing is stored.
   */
  public Set<String> getGlobalPalettesIds() {
    HashMap<String, HashMap<String, String>> globalPalettes = getStoredMaps(GLOBAL_PALETTES_KEY, bandanaManager);
    return globalPalettes.keySet();
  }

  /**
   * Administrators always may; anyone else may only when the admin setting equals exactly
   * "AllUsers". A missing setting gives null, and "AllUsers".equals(null) is false, so the default
   * is administrators only.
   */
  public boolean canManageGlobalPalettes() {
    ConfluenceUser user = AuthenticatedUserThreadLocal.get();
    if (permissionManager.isConfluenceAdministrator(user)) {
      // admin user
      return true;
    } else {
      HashMap<String, String> adminSettings = AdminAction.getAdminSettings(bandanaManager);
      String property = adminSettings.get("createGlobalPalettePermissions");
      return "AllUsers".equals(property);
    }
  }

  /**
   * Edit rights: no user means false, an administrator means true, and otherwise three things must
   * all hold: the palette exists, the setting is "AllUsers", and the user's key equals the stored
   * ownerKey.
   */
  public boolean canEditGlobalPalette(String paletteId) {
    ConfluenceUser user = AuthenticatedUserThreadLocal.get();
    if (user == null) {
      return false;
    }
    if (permissionManager.isConfluenceAdministrator(user)) {
      return true;
    } else {
      // For non-admins an unknown id yields false here, which is why removeGlobalPalette throws
      // for them on a missing palette.
      HashMap<String, HashMap<String, String>> globalPalettes = getStoredMaps(GLOBAL_PALETTES_KEY, bandanaManager);
      HashMap<String, String> palette = globalPalettes.get(paletteId);
      if (palette == null) {
        return false;
      }
      String ownerKey = palette.get("ownerKey");

      HashMap<String, String> adminSettings = AdminAction.getAdminSettings(bandanaManager);
      String property = adminSettings.get("createGlobalPalettePermissions");
      // If the setting is later changed away from "AllUsers", owners lose edit rights to their own
      // palettes and only administrators keep them.
      return "AllUsers".equals(property) && user.getKey().getStringValue().equals(ownerKey);
    }
  }

  /**
   * Returns the stored flags map of built-in palette id to "true" or another value. Example: with
   * nothing stored the map is empty, so every id from getBuiltInPalettes is added with "true" and
   * all built-ins count as enabled.
   */
  public HashMap<String, String> getBuiltInPalettesSettings() {
    HashMap<String, String> builtInPalettes = getStoredStrings(BUILT_IN_PALETTES_KEY, bandanaManager);
    if (builtInPalettes.isEmpty()) {
      for (String palette : getBuiltInPalettes()) {
        // These defaults are not written back, so they are rebuilt on each call until a flags map
        // is saved under BUILT_IN_PALETTES_KEY.
        builtInPalettes.put(palette, "true"); // all built in palettes are included by default
      }
    }
    return builtInPalettes;
  }

  /**
   * The array is built once and the same instance is returned to every caller; it also supplies
   * the defaults in getBuiltInPalettesSettings.
   */
  public String[] getBuiltInPalettes() {
    if (builtInPalettes == null) {
      builtInPalettes = new String[]{
              "recently-used",
              "shape-nodes",
              "shiny-nodes",
              "flowchart-nodes",
              "mind-map",
              "network-nodes",
              "people",
              "groups",
              "uml",
              "bpmn",
              "entity-relationship",
              "table-nodes",
              "edges",
              "straight-line-edges",
              "font-awesome-alert",
              "font-awesome-arrows",
              "font-awesome-automotive",
              "font-awesome-buildings",
              "font-awesome-business",
              "font-awesome-chat",
              "font-awesome-clothing",
              "font-awesome-code",
              "font-awesome-communication",
              "font-awesome-computers",
              "font-awesome-currency",
              "font-awesome-datetime",
              "font-awesome-editors",
              "font-awesome-education",
              "font-awesome-emoji",
              "font-awesome-files",
              "font-awesome-finance",
              "font-awesome-household",
              "font-awesome-interfaces",
              "font-awesome-logistics",
              "font-awesome-maritime",
              "font-awesome-marketing",
              "font-awesome-mathematics",
              "font-awesome-medical",
              "font-awesome-music",
              "font-awesome-shopping",
              "font-awesome-pharmacy",
              "font-awesome-political",
              "font-awesome-science",
              "font-awesome-security",
              "font-awesome-social",
              "font-awesome-sports",
              "font-awesome-status",
              "font-awesome-travel",
              "font-awesome-people",
              "font-awesome-vehicles",
              "font-awesome-weather",
              "aws-application-integration",
              "ar-vr",
              "aws-cost-management",
              "aws-blockchain",
              "aws-business-applications",
              "aws-compute",
              "aws-customer-enablement",
              "aws-customer-engagement",
              "aws-database",
              "aws-developer-tools",
              "aws-end-user-computing",
              "aws-game-tech-icons",
              "aws-internet-of-things",
              "aws-machine-learning",
              "aws-management-governance",
              "aws-media-services",
              "aws-migration-transfer",
              "aws-mobile",
              "aws-networking-content-delivery",
              "aws-robotics",
              "aws-satellite",
              "aws-security-identity-compliance",
              "aws-storage",
              "cisco-network-topology-icons",
      };
    }
    return builtInPalettes;
  }

  /**
   * Lazily built table from built-in id to the label shown for it; lookups by an id it does not
   * hold return null.
   */
  public HashMap<String, String> getBuiltInPaletteNames() {
      if (builtInPaletteNames == null) {
        builtInPaletteNames = new HashMap<String, String>();
        builtInPaletteNames.put("recently-used","Recently Used");
        builtInPaletteNames.put("shape-nodes","Shape Nodes");
        builtInPaletteNames.put("shiny-nodes","Shiny Nodes");
        builtInPaletteNames.put("flowchart-nodes","Flowchart Nodes");
        builtInPaletteNames.put("mind-map","Mind Map");
        builtInPaletteNames.put("network-nodes","Network Nodes");
        builtInPaletteNames.put("people","People");
        builtInPaletteNames.put("groups","Groups");
        builtInPaletteNames.put("uml","UML");
        builtInPaletteNames.put("bpmn","BPMN");
        builtInPaletteNames.put("entity-relationship","Entity Relationship");
        builtInPaletteNames.put("table-nodes","Table Nodes");
        builtInPaletteNames.put("edges","Edges");
        builtInPaletteNames.put("straight-line-edges","Straight-line Edges");
        builtInPaletteNames.put("font-awesome-alert","Font Awesome Alert");
        builtInPaletteNames.put("font-awesome-arrows","Font Awesome Arrows");
        builtInPaletteNames.put("font-awesome-automotive","Font Awesome Automotive");
        builtInPaletteNames.put("font-awesome-buildings","Font Awesome Buildings");
        builtInPaletteNames.put("font-awesome-business","Font Awesome Business");
        builtInPaletteNames.put("font-awesome-chat","Font Awesome Chat");
        builtInPaletteNames.put("font-awesome-clothing","Font Awesome Clothing");
        builtInPaletteNames.put("font-awesome-code","Font Awesome Code");
        builtInPaletteNames.put("font-awesome-communication","Font Awesome Communication");
        builtInPaletteNames.put("font-awesome-computers","Font Awesome Computers");
        builtInPaletteNames.put("font-awesome-currency","Font Awesome Currency");
        builtInPaletteNames.put("font-awesome-datetime","Font Awesome Date-Time");
        builtInPaletteNames.put("font-awesome-editors","Font Awesome Editors");
        builtInPaletteNames.put("font-awesome-education","Font Awesome Education");
        builtInPaletteNames.put("font-awesome-emoji","Font Awesome Emoji");
        builtInPaletteNames.put("font-awesome-files","Font Awesome Files");
        builtInPaletteNames.put("font-awesome-finance","Font Awesome Finance");
        builtInPaletteNames.put("font-awesome-household","Font Awesome Household");
        builtInPaletteNames.put("font-awesome-interfaces","Font Awesome Interfaces");
        builtInPaletteNames.put("font-awesome-logistics","Font Awesome Logistics");
        builtInPaletteNames.put("font-awesome-maritime","Font Awesome Maritime");
        builtInPaletteNames.put("font-awesome-marketing","Font Awesome Marketing");
        builtInPaletteNames.put("font-awesome-mathematics","Font Awesome Mathematics");
        builtInPaletteNames.put("font-awesome-medical","Font Awesome Medical");
        builtInPaletteNames.put("font-awesome-music","Font Awesome Music");
        builtInPaletteNames.put("font-awesome-shopping","Font Awesome Shopping");
        builtInPaletteNames.put("font-awesome-pharmacy","Font Awesome Pharmacy");
        builtInPaletteNames.put("font-awesome-political","Font Awesome Political");
        builtInPaletteNames.put("font-awesome-science","Font Awesome Science");
        builtInPaletteNames.put("font-awesome-security","Font Awesome Security");
        builtInPaletteNames.put("font-awesome-social","Font Awesome Social");
        builtInPaletteNames.put("font-awesome-sports","Font Awesome Sports");
        builtInPaletteNames.put("font-awesome-status","Font Awesome Status");
        builtInPaletteNames.put("font-awesome-travel","Font Awesome Travel");
        builtInPaletteNames.put("font-awesome-people","Font Awesome People");
        builtInPaletteNames.put("font-awesome-vehicles","Font Awesome Vehicles");
        builtInPaletteNames.put("font-awesome-weather","Font Awesome Weather");
        builtInPaletteNames.put("aws-analytics","AWS Analytics");
        builtInPaletteNames.put("aws-application-integration","AWS Application Integration");
        builtInPaletteNames.put("ar-vr","AWS AR & VR");
        builtInPaletteNames.put("aws-cost-management","AWS Cost Management");
        builtInPaletteNames.put("aws-blockchain","AWS Blockchain");
        builtInPaletteNames.put("aws-business-applications","AWS Business Applications");
        builtInPaletteNames.put("aws-compute","AWS Compute");
        builtInPaletteNames.put("aws-customer-enablement","AWS Customer Enablement");
        builtInPaletteNames.put("aws-customer-engagement","AWS Customer Engagement");
        builtInPaletteNames.put("aws-database","AWS Database");
        builtInPaletteNames.put("aws-developer-tools","AWS Developer Tools");
        builtInPaletteNames.put("aws-end-user-computing","AWS End User Computing");
        builtInPaletteNames.put("aws-game-tech-icons","AWS Game Tech");
        builtInPaletteNames.put("aws-internet-of-things","AWS Internet of Things");
        builtInPaletteNames.put("aws-machine-learning","AWS Machine Learning");
        builtInPaletteNames.put("aws-management-governance","AWS Management & Governance");
        builtInPaletteNames.put("aws-media-services","AWS Media Services");
        builtInPaletteNames.put("aws-migration-transfer","AWS Migration & Transfer");
        builtInPaletteNames.put("aws-mobile","AWS Mobile");
        builtInPaletteNames.put("aws-networking-content-delivery","AWS Networking & Content Delivery");
        builtInPaletteNames.put("aws-robotics","AWS Robotics");
        builtInPaletteNames.put("aws-satellite","AWS Satellite");
        builtInPaletteNames.put("aws-security-identity-compliance","AWS Security, Identity, & Compliance");
        builtInPaletteNames.put("aws-storage","AWS Storage");
        builtInPaletteNames.put("cisco-network-topology-icons","Cisco Network Topology Icons");
      }
    return builtInPaletteNames;
  }

  /**
   * Loads a string map from the Bandana context used by the setters. A HashMap is returned as
   * stored, a Properties value is copied into a new HashMap, and anything else gives an empty map.
   */
  public static HashMap<String, String> getStoredStrings(String key, BandanaManager bandanaManager) {
    if (bandanaManager != null) {
      Object o = bandanaManager.getValue(new ConfluenceBandanaContext(), key);
      // Unchecked cast: the entries are not verified to be strings, so a map of other types fails
      // only when a value is used.
      if (o instanceof HashMap) {
        return (HashMap<String, String>) o;
      } else if (o instanceof Properties) {
        // the stored value may come back as Properties; copy it into a map
        Properties properties = (Properties) o;

        // stringPropertyNames covers only entries whose key and value are both strings, plus any
        // defaults, so other entries are dropped in the copy.
        Set<String> propertyNames = properties.stringPropertyNames();
        HashMap<String, String> map = new HashMap<String, String>();
        for (String propertyName : propertyNames) {
          map.put(propertyName, properties.getProperty(propertyName));
        }

        return map;
      }
    }
    // A null manager, a missing value or an unknown type all give a new empty map; saving that map
    // back replaces whatever was stored.
    return new HashMap<String, String>();
  }

  /**
   * Same lookup as getStoredStrings, but only a HashMap is accepted; any other stored type is
   * treated as empty, and the next save overwrites it.
   */
  public static HashMap<String, HashMap<String, String>> getStoredMaps(String key, BandanaManager bandanaManager) {
    if (bandanaManager != null) {
      Object o = bandanaManager.getValue(new ConfluenceBandanaContext(), key);
      if (o instanceof HashMap) {
        return (HashMap<String, HashMap<String, String>>) o;
      }
    }
    return new HashMap<String, HashMap<String, String>>();
  }

  /**
   * Writes to the same context the getters read; unlike them it needs a non-null manager, or the
   * call throws a NullPointerException.
   */
  public static void setStoredStrings(String key, BandanaManager bandanaManager, HashMap<String, String> strings) {
    bandanaManager.setValue(new ConfluenceBandanaContext(), key, strings);
  }

  /**
   * Stores the whole palette map as one value, replacing the previous one, so callers must pass
   * the full map and not only the changed entries.
   */
  public static void setStoredMaps(String key, BandanaManager bandanaManager, HashMap<String, HashMap<String, String>> maps) {
    bandanaManager.setValue(new ConfluenceBandanaContext(), key, maps);
  }
}
