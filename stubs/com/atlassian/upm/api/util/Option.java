// Stand-in of the host's API (Confluence is not served here): only the members the plug-in calls.
package com.atlassian.upm.api.util;

import java.util.NoSuchElementException;

public final class Option<T> {
  private final T value;

  private Option(T value) {
    this.value = value;
  }

  public static <T> Option<T> some(T value) {
    return new Option<>(value);
  }

  public static <T> Option<T> none() {
    return new Option<>(null);
  }

  public boolean isDefined() {
    return value != null;
  }

  public T get() {
    if (value == null) {
      throw new NoSuchElementException();
    }
    return value;
  }
}
