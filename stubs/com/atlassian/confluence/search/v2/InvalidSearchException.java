// Stand-in of the host's API (Confluence is not served here): only the members the plug-in calls.
package com.atlassian.confluence.search.v2;

public class InvalidSearchException extends Exception {
  public InvalidSearchException(String message) {
    super(message);
  }

  public InvalidSearchException(Throwable cause) {
    super(cause);
  }
}
