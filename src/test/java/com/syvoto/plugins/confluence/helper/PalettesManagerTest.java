/*
 * Checks the permission rules of PalettesManager for global palettes. The acting user is the one
 * set in AuthenticatedUserThreadLocal, administrators are members of confluence-administrators,
 * and the createGlobalPalettePermissions admin setting switches creation between only admins and
 * all users. Each test gets new users and a new manager, then clears the signed-in user so it
 * cannot carry over into the next test.
 */
package com.syvoto.plugins.confluence.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.syvoto.plugins.confluence.AdminAction;

import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Who may add, change and remove global palettes. */
class PalettesManagerTest {
  /**
   * Holds the palettes and the admin settings for one test; JUnit makes a new instance for each
   * test, so stored values do not carry over.
   */
  private final BandanaManager bandanaManager = new BandanaManager();
  private final ConfluenceUser admin = new ConfluenceUser("admin", "Ada", "");
  private final ConfluenceUser ann = new ConfluenceUser("ann", "Ann", "");
  private final ConfluenceUser bob = new ConfluenceUser("bob", "Bob", "");
  private PalettesManager palettes;

  @BeforeEach
  void setUp() {
    UserAccessor users = new UserAccessor();
    users.addUser(admin, List.of("confluence-administrators"));
    users.addUser(ann, List.of());
    users.addUser(bob, List.of());
    palettes = new PalettesManager(bandanaManager, new PermissionManager(users));
  }

  @AfterEach
  void signOut() {
    // The user is set per thread, so without this reset the next test run on the thread would
    // start signed in.
    AuthenticatedUserThreadLocal.set(null);
  }

  /**
   * Reads the stored admin settings, changes one key and writes them all back under the admin
   * settings key, so the other settings are kept.
   */
  private void allowAllUsers(boolean allUsers) {
    HashMap<String, String> settings = AdminAction.getAdminSettings(bandanaManager);
    settings.put("createGlobalPalettePermissions", allUsers ? "AllUsers" : "OnlyAdmins");
    PalettesManager.setStoredStrings("com.syvoto.plugins.confluence.graphity.ydiagram.admin.settings", bandanaManager, settings);
  }

  @Test
  void onlyAdministratorsAddPalettesByDefault() {
    AuthenticatedUserThreadLocal.set(ann);
    assertThrows(RuntimeException.class, () -> palettes.addGlobalPalette("p1", "Shapes", "<graphml/>"));
    AuthenticatedUserThreadLocal.set(admin);
    assertEquals("admin", palettes.addGlobalPalette(null, "Shapes", "<graphml/>").get("ownerName"));
    assertEquals(1, palettes.getGlobalPalettes().size());
  }

  @Test
  void usersChangeOnlyTheirOwnPalettesWhileAllUsersMayCreate() {
    allowAllUsers(true);
    AuthenticatedUserThreadLocal.set(ann);
    palettes.addGlobalPalette("p1", "Shapes", "<graphml/>");
    // The owner reusing an id replaces that palette, here renaming it from Shapes to Forms.
    palettes.addGlobalPalette("p1", "Forms", "<graphml/>");
    assertEquals("Forms", palettes.getGlobalPalette("p1").get("name"));

    AuthenticatedUserThreadLocal.set(bob);
    // Another user may not edit, overwrite or remove ann's palette, even while all users may
    // create.
    assertFalse(palettes.canEditGlobalPalette("p1"));
    assertThrows(RuntimeException.class, () -> palettes.addGlobalPalette("p1", "Mine", "<graphml/>"));
    assertThrows(RuntimeException.class, () -> palettes.removeGlobalPalette("p1"));

    AuthenticatedUserThreadLocal.set(null);
    assertFalse(palettes.canEditGlobalPalette("p1"));
    // With no signed-in user, creating is still allowed under AllUsers, and the owner is recorded
    // as "anonymous".
    assertEquals("anonymous", palettes.addGlobalPalette("p2", "Open", "<graphml/>").get("ownerName"));

    // After switching back to OnlyAdmins, even the owner ann loses the right to edit p1.
    allowAllUsers(false);
    AuthenticatedUserThreadLocal.set(ann);
    assertFalse(palettes.canEditGlobalPalette("p1"));
    AuthenticatedUserThreadLocal.set(admin);
    // The admin may remove a palette it does not own; p2 stays.
    palettes.removeGlobalPalette("p1");
    assertTrue(palettes.getGlobalPalettesIds().contains("p2"));
    assertFalse(palettes.getGlobalPalettesIds().contains("p1"));
  }
}
