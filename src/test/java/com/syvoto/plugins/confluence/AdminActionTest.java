/*
 * Drives the admin configuration action over HTTP and reads the stored values back through the
 * admin-settings servlet, the template-graph servlet and the re-rendered admin page. The first
 * test submits the general and template-graph forms and checks which fields are kept, how repeated
 * list fields and checkboxes are stored, and that a user outside the admin group gets 403. The
 * second test submits collaboration URLs that fail validation and confirms the endpoint in force
 * does not change.
 */
package com.syvoto.plugins.confluence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.jupiter.api.Test;

/** How the admin page stores its forms, and the check of the collaboration URL. */
class AdminActionTest extends HostTestSupport {
  /**
   * A GET renders the admin page; a POST carries an "action" field that selects which form is
   * being submitted.
   */
  private static final String ADMIN = "/admin/graphity/configure.action";

  @Test
  void storesListsAndChecksAndSkipsButtonsAndRadios() throws Exception {
    // The list field is repeated with "admin" and an empty value. The checkbox is sent as "on",
    // and a radio field comes along as well, so that the test can see which of these the action
    // keeps.
    post("admin", ADMIN, "action", "submit-save-general-settings", "errorReportingNotificationsAdminNames[]", "admin",
        "errorReportingNotificationsAdminNames[]", "", "errorReportingEmail", "on", "modeRadio", "x", "errorReportingEmailAddresses", "a@example.com");
    JsonObject settings = postJson("admin", "/plugins/servlet/graphity-load-admin-settings");
    // All values of a repeated field are stored as one string in posted order, with the empty one
    // included, which gives "[admin, ]".
    assertEquals("[admin, ]", settings.get("errorReportingNotificationsAdminNames[]").getAsString());
    assertEquals("true", settings.get("errorReportingEmail").getAsString());
    assertEquals("a@example.com", settings.get("errorReportingEmailAddresses").getAsString());
    // Neither the radio field nor the "action" field that chose the form is stored.
    assertNull(settings.get("modeRadio"));
    assertNull(settings.get("action"));
    String page = get("admin", ADMIN);
    assertTrue(page.contains("<option value=\"admin\" selected=\"selected\">admin</option>"));
    for (String select : new String[] {"errorReportingNotificationsAdminNames[]", "templateGraphPages[]"}) {
      // Each multi-select renders a hidden empty input with the same name right after it. That is
      // why every submit carries an empty value for the list.
      assertTrue(page.contains("</select>\n  <input type=\"hidden\" name=\"" + select + "\" value=\"\"/>"), select);
    }
    // A submit that carries only the empty value clears the selection, so the option then renders
    // without selected="selected".
    post("admin", ADMIN, "action", "submit-save-general-settings", "errorReportingNotificationsAdminNames[]", "");
    assertTrue(get("admin", ADMIN).contains("<option value=\"admin\">admin</option>"));

    // Pages 2 and 1 are posted in that order, plus the empty value. The result starts with "Notes"
    // (page 2) and has 2 entries, so the posted order is kept and the empty value adds no
    // template.
    post("admin", ADMIN, "action", "submit-save-template-graphs", "templateGraphPages[]", "2", "templateGraphPages[]", "1",
        "templateGraphPages[]", "");
    JsonArray templates = JsonParser.parseString(post("user", "/plugins/servlet/graphity-load-template-graphs")).getAsJsonArray();
    assertEquals("Notes", templates.get(0).getAsJsonObject().get("title").getAsString());
    assertEquals(2, templates.size());
    post("admin", ADMIN, "action", "submit-save-template-graphs", "templateGraphPages[]", "");
    assertEquals("[]", post("user", "/plugins/servlet/graphity-load-template-graphs").trim());
    // Only "admin" belongs to the administrators group in users.properties, so "user" is refused.
    assertEquals(403, send("user", ADMIN).statusCode());
  }

  @Test
  void keepsAnInvalidCollaborationUrlOut() throws Exception {
    // "rtc.example:9000" has no "//", so it is rejected with the scheme-and-host message next to
    // the field.
    String page = post("admin", ADMIN, "action", "submit-collaboration-server-settings", "collaborationEnabled", "on",
        "collaborationExternalURL", "rtc.example:9000");
    assertTrue(page.contains("data-field=\"collaborationExternalURL\">The external URL must have a scheme and a host.</div>"));
    JsonObject collaboration = JsonParser.parseString(get("user", "/plugins/servlet/graphity-collaboration-server")).getAsJsonObject();
    // The endpoint stays at the default that is reported before any save. The enabled flag from
    // the same submit is stored, though, so only the URL is kept out.
    assertEquals("https://collaboration.example/rtc", collaboration.get("endpoint").getAsString());
    assertEquals("true", collaboration.get("enabled").getAsString());
    // Port 70000 is above 65535, so this URL is also rejected with an error on the same field.
    assertTrue(post("admin", ADMIN, "action", "submit-collaboration-server-settings", "collaborationExternalURL", "https://rtc.example:70000")
        .contains("data-field=\"collaborationExternalURL\""));
  }
}
