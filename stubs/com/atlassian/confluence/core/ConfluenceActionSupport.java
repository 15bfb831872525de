// Stand-in of the host's API (Confluence is not served here): only the members the plug-in calls.
package com.atlassian.confluence.core;

import com.atlassian.confluence.api.service.accessmode.AccessModeService;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.util.i18n.I18NBean;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The base of the plug-in's actions; the host sets its components before execute. */
public class ConfluenceActionSupport {
  public static final String SUCCESS = "success";
  public static final String ERROR = "error";

  protected PermissionManager permissionManager;
  protected UserAccessor userAccessor;
  protected AccessModeService accessModeService;
  private final Map<String, List<String>> fieldErrors = new LinkedHashMap<>();

  public String execute() throws Exception {
    return SUCCESS;
  }

  public void setPermissionManager(PermissionManager permissionManager) {
    this.permissionManager = permissionManager;
  }

  public void setUserAccessor(UserAccessor userAccessor) {
    this.userAccessor = userAccessor;
  }

  public void setAccessModeService(AccessModeService accessModeService) {
    this.accessModeService = accessModeService;
  }

  public String getText(String key) {
    return new I18NBean().getText(key);
  }

  public void addFieldError(String fieldName, String message) {
    fieldErrors.computeIfAbsent(fieldName, f -> new ArrayList<>()).add(message);
  }

  public Map<String, List<String>> getFieldErrors() {
    return fieldErrors;
  }
}
