/*
 * Reads the plugin license from the injected PluginLicenseManager and reports whether it is usable
 * and, if it is not, which string describes the problem. isValidLicense and getErrorCondition each
 * query the manager again on every call. getErrorString builds on getErrorCondition and maps its
 * LicenseError to one of the string constants below.
 */
package com.syvoto.plugins.confluence.helper;

import com.atlassian.confluence.license.validator.LicenseValidator;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.LicenseError;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LicenseHelper {
  private static final boolean LICENSING_ENABLED = true;
  private static final Logger log = LoggerFactory.getLogger(LicenseValidator.class);
  
  /**
   * The constants cover each LicenseError handled in getErrorString, plus LICENSE_ERROR_NO_LICENSE
   * for a null condition and LICENSE_ERROR_GENERIC for errors not listed.
   */
  public static final String LICENSE_ERROR_NO_LICENSE = "com.syvoto.plugins.confluence.graphity.license.error.no_license";
  public static final String LICENSE_ERROR_EXPIRED = "com.syvoto.plugins.confluence.graphity.license.error.expired";
  public static final String LICENSE_ERROR_TYPE_MISMATCH = "com.syvoto.plugins.confluence.graphity.license.error.type_mismatch";
  public static final String LICENSE_ERROR_USER_MISMATCH = "com.syvoto.plugins.confluence.graphity.license.error.user_mismatch";
  public static final String LICENSE_ERROR_EDITION_MISMATCH = "com.syvoto.plugins.confluence.graphity.license.error.edition_mismatch";
  public static final String LICENSE_ERROR_ROLE_EXCEEDED = "com.syvoto.plugins.confluence.graphity.license.error.role_exceeded";
  public static final String LICENSE_ERROR_ROLE_UNDEFINED = "com.syvoto.plugins.confluence.graphity.license.error.role_undefined";
  public static final String LICENSE_ERROR_VERSION_MISMATCH = "com.syvoto.plugins.confluence.graphity.license.error.version_mismatch";
  public static final String LICENSE_ERROR_GENERIC = "com.syvoto.plugins.confluence.graphity.license.error.generic";

  private final PluginLicenseManager licenseManager;

  public LicenseHelper(PluginLicenseManager pluginLicenseManager) {
    this.licenseManager = pluginLicenseManager;
  }

  /**
   * True only when a license is present and carries no error; a missing license counts as invalid.
   */
  public boolean isValidLicense() {
    if (licenseManager.getLicense().isDefined()) {
      PluginLicense license = licenseManager.getLicense().get();
      if (license.getError().isDefined()){
        return false;
      }
      return true;
    }
    return false;
  }

  /**
   * Returns the defined error option, or null (not an empty Option) when there is no license or
   * the license has no error, so callers must test for null before calling get.
   */
  public Option<LicenseError> getErrorCondition() {
    if (licenseManager.getLicense().isDefined()) {
      PluginLicense license = licenseManager.getLicense().get();
      Option<LicenseError> error = license.getError();
      if (error.isDefined()){
        return error;
      } else {
        return null;
      }
    }
    return null;
  }

  public String getErrorString() {
    Option<LicenseError> condition = getErrorCondition();
    // Null covers both a missing license and a license without an error, so either case returns
    // the no-license string; call isValidLicense first when the two cases must be told apart.
    if (condition == null) {
      return LICENSE_ERROR_NO_LICENSE;
    }
    switch (condition.get()) {
    case EXPIRED:          return LICENSE_ERROR_EXPIRED;
    case TYPE_MISMATCH:    return LICENSE_ERROR_TYPE_MISMATCH;
    case USER_MISMATCH:    return LICENSE_ERROR_USER_MISMATCH;
    case EDITION_MISMATCH: return LICENSE_ERROR_EDITION_MISMATCH;
    case ROLE_EXCEEDED:    return LICENSE_ERROR_ROLE_EXCEEDED;
    case ROLE_UNDEFINED:   return LICENSE_ERROR_ROLE_UNDEFINED;
    case VERSION_MISMATCH: return LICENSE_ERROR_VERSION_MISMATCH;
    // Any LicenseError value not listed above maps to the generic string.
    default:               return LICENSE_ERROR_GENERIC;
    }
  }

}
