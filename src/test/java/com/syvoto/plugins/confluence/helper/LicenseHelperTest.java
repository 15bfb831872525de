/*
 * Checks how LicenseHelper turns the licence of a PluginLicenseManager into validity and a message
 * key: a licence with an error is invalid, a licence without one is valid, and no licence at all
 * gives the no-licence key.
 */
package com.syvoto.plugins.confluence.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.LicenseError;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

/** The message key of each licence state. */
class LicenseHelperTest {
  /**
   * Mocks a licence that reports the given error, and a manager that always returns that licence.
   */
  private LicenseHelper helper(Option<LicenseError> error) {
    PluginLicense license = mock(PluginLicense.class);
    when(license.getError()).thenReturn(error);
    PluginLicenseManager licenseManager = mock(PluginLicenseManager.class);
    when(licenseManager.getLicense()).thenReturn(Option.some(license));
    return new LicenseHelper(licenseManager);
  }

  /**
   * Runs once for each LicenseError constant; each key ends in the constant's name in lower case.
   */
  @ParameterizedTest
  @EnumSource(LicenseError.class)
  void namesTheKeyOfEachLicenceError(LicenseError error) {
    LicenseHelper helper = helper(Option.some(error));
    assertFalse(helper.isValidLicense());
    assertEquals("com.syvoto.plugins.confluence.graphity.license.error." + error.name().toLowerCase(), helper.getErrorString());
  }

  @Test
  void tellsAValidLicenceFromNone() {
    assertTrue(helper(Option.none()).isValidLicense());
    // A manager built directly, with no mock; the test expects it to report no licence.
    LicenseHelper none = new LicenseHelper(new PluginLicenseManager());
    assertFalse(none.isValidLicense());
    assertEquals(LicenseHelper.LICENSE_ERROR_NO_LICENSE, none.getErrorString());
  }
}
