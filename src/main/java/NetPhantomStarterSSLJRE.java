import java.io.File;

/**
 * NetPhantomStarter with SSL support that can also relaunch itself in a given directory.
 *
 */
public class NetPhantomStarterSSLJRE extends NetPhantomStarterSSL {

  /**
   * Main method.
   * @param args - command line arguments
   */
  @SuppressWarnings("WeakerAccess")
  public static void main(final String[] args) {
    displayVersion(" with SSL and Java " + javaVersion + " for " + osName);
    httpString = "https://";
    sslClass = "SSL";
    sslTitle = " SSL";
    final NetPhantomStarterSSLJRE ssl = new NetPhantomStarterSSLJRE();
    // Exactly two arguments, "launch" and a directory, start a new JVM there. Anything else runs
    // in this process.
    if (args.length == 2 && args[0].equals("launch")) {
      // launch <dir>
      ssl.launchInDir(new File(args[1]).getAbsoluteFile(), javaExecutable);
    } else {
      ssl.runProgram(args);
    }
  }

  private void launchInDir(File dir, String java) {
    if (!dir.isDirectory()) {
      messageBox("Failed locating the NetPhantom Starter directory " + dir + '.');
    } else {
      try {
        // The child gets no arguments, so it takes the runProgram path. It shares this console,
        // and its completion is not awaited.
        new ProcessBuilder(java, "-cp", ".", "NetPhantomStarterSSLJRE").directory(dir).inheritIO().start();
      } catch (Throwable e) {
        messageBox("Failed launching the NetPhantom Starter in directory " + dir + " with the command \"" + java + "\" -cp . NetPhantomStarterSSLJRE\"\n\nError: " + e);
      }
    }
  }

  /**
   * The JRE is OK.
   * @return 0
   */
  @SuppressWarnings("SameReturnValue")
  int verifyJRE() {
    // Always returns 0.
    return 0; // No action
  }
}

// End of NetPhantomStarterSSLJRE.
