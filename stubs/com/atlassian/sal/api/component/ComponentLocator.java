// Stand-in of the host's API (Confluence is not served here): only the members the plug-in calls.
package com.atlassian.sal.api.component;

import java.util.function.Function;

/** Answers from the host's registry of components. */
public final class ComponentLocator {
  private static volatile Function<Class<?>, Object> registry = type -> null;

  private ComponentLocator() {
  }

  public static void setRegistry(Function<Class<?>, Object> lookup) {
    registry = lookup;
  }

  public static <T> T getComponent(Class<T> type) {
    return type.cast(registry.apply(type));
  }
}
