package io.card.payment;

import android.os.Build;

import java.util.ArrayList;

final class RootDetector {

  /**
   * Counts the signs of a rooted device: an su binary on the path, and a build signed with test
   * keys.
   */
  static int countRootIndicators() {
    int count = 0;
    ArrayList suPaths = ExecShell.runCommand(ExecShell.SHELL_CMD.check_su_binary);
    // A null or empty result counts as no su binary.
    if (suPaths != null && !suPaths.isEmpty())
      count++;
    // Build.TAGS can be null, so it is checked first.
    if (Build.TAGS != null && Build.TAGS.contains("test-keys"))
      count++;
    return count;
  }
}
