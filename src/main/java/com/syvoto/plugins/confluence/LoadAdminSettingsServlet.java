/*
 * Returns the admin settings as one JSON object to GET and POST callers once the license check
 * passes. The settings are first copied into a new map. Removing setting1 and the private key, and
 * adding the key parts and the user's locale, therefore change only the copy that is sent.
 */
package com.syvoto.plugins.confluence;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.user.User;
import com.google.gson.Gson;
import com.syvoto.plugins.confluence.helper.LicenseHelper;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Locale;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class LoadAdminSettingsServlet extends HttpServlet {
  private final BandanaManager bandanaManager;
  private final PluginLicenseManager pluginLicenseManager;
  private LocaleManager localeManager;
  private final Gson gson;


  public LoadAdminSettingsServlet(
    @ComponentImport BandanaManager bandanaManager,
    @ComponentImport PluginLicenseManager pluginLicenseManager,
    @ComponentImport LocaleManager localeManager
  ) {
    this.bandanaManager = bandanaManager;
    this.pluginLicenseManager = pluginLicenseManager;
    this.localeManager = localeManager;
    this.gson = new Gson();
  }

  @Override
  protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
    LicenseHelper licenseHelper = new LicenseHelper(pluginLicenseManager);
    if(!licenseHelper.isValidLicense()) {
      PrintWriter out = resp.getWriter();
      out.println("{\"error\":\"License Error\":\"" + licenseHelper.getErrorString() + "\"}");
      out.close();
      return;
    }

    HashMap<String, String> adminSettings = new HashMap<>(AdminAction.getAdminSettings(bandanaManager));

    adminSettings.remove("setting1");

    // obfuscate and split the private key, for signed-in users only
    String privateKey = adminSettings.get("collaborationServerSecretPrivateKey");
    // The key parts are added only when a user is signed in and the key is non-empty, but the
    // original key entry is removed in every case. Parts are stored in reverse order. A
    // 300-character key splits into chunks of 128, 128 and 44 characters, so k_0 receives the
    // rotated 44-character tail and k_2 the rotated first chunk.
    if(privateKey != null && privateKey.length() > 0 && AuthenticatedUserThreadLocal.get() != null) {
      String[] strings = splitEqually(privateKey, 128);
      for(int i=0; i<strings.length; i++) {
        adminSettings.put("k_" + i, rot13(strings[strings.length - 1 - i]));
      }
    }
    adminSettings.remove("collaborationServerSecretPrivateKey");

    // add the confluence locale of the current user
    User currentUser = AuthenticatedUserThreadLocal.get();
    if(currentUser != null) {
      // The locale tag, for example en-GB, is added only when the user is signed in and
      // LocaleManager returns a locale.
      Locale locale = localeManager.getLocale(currentUser);
      if(locale != null) {
        adminSettings.put("confluenceUserLocale", locale.toLanguageTag());
      }
    }

    // write the result
    PrintWriter out = resp.getWriter();
    out.println(gson.toJson(adminSettings));
    out.close();
  }

  private static String[] splitEqually(String text, int size) {
    // The array length is the ceiling of length divided by size: for 300 and 128, (300 + 127) /
    // 128 gives 3. Math.min cuts the last chunk at the end of the string, so it may be shorter. An
    // empty string gives an empty array.
    String[] ret = new String[(text.length() + size - 1) / size];

    int start = 0;
    for (int i = 0; i < ret.length; i++, start += size) {
      ret[i] = text.substring(start, Math.min(text.length(), start + size));
    }
    return ret;
  }

  /**
   * Simple obfuscation for parts of the private key
   * @param input A string
   * @return A string in which a,b,c,d replaced by n,o,p,q, etc.
   */
  private static String rot13(final String input) {
    final StringBuilder sb = new StringBuilder();
    for (int i = 0; i < input.length(); i++) {
      char c = input.charAt(i);

      // Only ASCII letters move, and they stay in their own case. Everything else, such as digits,
      // is copied unchanged. The shift is its own inverse, so applying rot13 twice returns the
      // input.
      if (c >= 'a' && c <= 'm') c += 13;
      else if (c >= 'A' && c <= 'M') c += 13;
      else if (c >= 'n' && c <= 'z') c -= 13;
      else if (c >= 'N' && c <= 'Z') c -= 13;

      sb.append(c);
    }
    return sb.toString();
  }

  @Override
  protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
    // GET is handled exactly like POST.
    doPost(req, resp);
  }
}
