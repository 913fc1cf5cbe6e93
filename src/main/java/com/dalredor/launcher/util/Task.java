package com.dalredor.launcher.util;

/**
 * A callback with no arguments and no result.
 */
public interface Task {

  void run();
}
