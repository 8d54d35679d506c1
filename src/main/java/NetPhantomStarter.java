import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Properties;
import java.util.jar.Attributes;
import java.util.jar.JarFile;

import javax.swing.JOptionPane;

/**
 * NetPhantomStarter: downloads the NetPhantom client from a NetPhantom server and starts it.
 *
 */
public class NetPhantomStarter {

  private static final String VERSION = "1.0";

  /**
   * These three fields are static and not final, so the SSL starters and the tests can switch
   * every instance to https. sslClass goes into the usage text and sslTitle into the default
   * dialog title.
   */
  static String httpString = "http://";
  static String sslClass = "";
  static String sslTitle = "";
  static final String javaVersion = System.getProperty("java.version");
  static final String osName = System.getProperty("os.name");
  static final String javaExecutable =
    System.getProperty("java.home") + File.separatorChar + "bin" + File.separatorChar + "java";

  String baseUrl;

  /**
   * Displays the version on the console.
   * @param suffix - appended to the version
   */
  static void displayVersion(final String suffix) {
    System.out.println("NetPhantom Starter " + VERSION + suffix);
  }

  /**
   * Downloads the NetPhantom client from the server and starts it.
   * @param args - command line arguments: the server as host[:port]
   */
  void runProgram(final String[] args) {
    // The headless check runs first because every later failure is shown with JOptionPane, which
    // cannot open a dialog on a headless Java.
    if (verifyJRE() != 0) {
      return;
    }
    // A command-line argument wins, and the settings file in the current directory is read only
    // when no argument is given.
    String server = args.length > 0 ? args[0] : null;
    final File settings = new File("NetPhantomStarter.properties");
    if (server == null && settings.isFile()) {
      final Properties p = new Properties();
      try (final FileInputStream fi = new FileInputStream(settings)) {
        p.load(fi);
      } catch (final Exception e) {
        // An unreadable settings file stops the start here instead of falling through to the usage
        // message.
        messageBox("Failed reading " + settings.getAbsolutePath() + ": " + e);
        return;
      }
      // A file without a "server" key leaves server null, so the usage message follows.
      server = p.getProperty("server");
    }
    if (server == null) {
      messageBox("Usage: java NetPhantomStarter" + sslClass + " <server>[:<port>]");
      return;
    }
    baseUrl = httpString + server + "/";
    // This runs after baseUrl is set, and a false result stops the start before any download.
    if (!initSSL()) {
      return;
    }
    try {
      addMessage("Downloading the NetPhantom client from " + baseUrl);
      final URLConnection uc = new URL(baseUrl + "NetPhantom.jar").openConnection();
      // The hook must run before getInputStream, because request settings cannot be changed once
      // the connection is made.
      initURLConnection(uc);
      final File jar = File.createTempFile("NetPhantom", ".jar");
      // The jar must stay on disk while the client's classes load from it, so it is removed only
      // when the JVM exits.
      jar.deleteOnExit();
      try (final InputStream in = uc.getInputStream()) {
        Files.copy(in, jar.toPath(), StandardCopyOption.REPLACE_EXISTING);
      }
      final String mainClass;
      try (final JarFile jf = new JarFile(jar)) {
        // A jar without a manifest makes getManifest return null. The resulting exception ends in
        // the failure dialog below.
        mainClass = jf.getManifest().getMainAttributes().getValue(Attributes.Name.MAIN_CLASS);
      }
      addMessage("Starting the NetPhantom client " + mainClass);
      // A null parent means the client's classes come only from the downloaded jar, never from the
      // starter's class path.
      final URLClassLoader loader = new URLClassLoader(new URL[]{jar.toURI().toURL()}, null);
      // The cast passes the array as main's single argument instead of spreading it as varargs.
      // The client gets baseUrl as args[0] and runs on this thread.
      loader.loadClass(mainClass).getMethod("main", String[].class).invoke(null, (Object) new String[]{baseUrl});
    } catch (final Exception e) {
      // The dialog has three lines: the message, a blank line and the exception text.
      messageBox(null, wrapStrings("Failed starting the NetPhantom client from " + baseUrl + '.', "", e.toString()), new String[]{"OK"});
    }
  }

  /**
   * Initializes SSL: nothing to set up without SSL.
   * @return true
   */
  boolean initSSL() {
    return true;
  }

  /**
   * Initializes the connection: no action without SSL.
   * @param uc - the connection
   */
  void initURLConnection(final URLConnection uc) {
    // No action
  }

  /**
   * Checks that this Java can show the starter's dialogs and the client's windows.
   * @return 0 if OK, 1 for a headless Java
   */
  int verifyJRE() {
    if (GraphicsEnvironment.isHeadless()) {
      System.out.println("Java " + javaVersion + " for " + osName + " is headless: it cannot show the NetPhantom client.");
      return 1;
    }
    return 0;
  }

  /**
   * Returns the SSL directory ssl/name under the current directory.
   * @param name - the name of the directory
   * @param create - true if the caller creates a missing directory
   * @param desc - what the directory holds
   * @return the absolute path, or null if it is missing and not to be created
   */
  String getSSLDirectory(final String name, final boolean create, final String desc) {
    final File dir = new File("ssl", name).getAbsoluteFile();
    // When create is true, a missing directory's path is still returned and the caller creates it.
    if (!create && !dir.isDirectory()) {
      System.out.println("There is no directory of " + desc + ": " + dir);
      return null;
    }
    return dir.getPath();
  }

  /**
   * Shows a progress message.
   * @param msg - the message
   */
  void addMessage(final String msg) {
    System.out.println(msg);
  }

  /**
   * Shows a message with an OK button.
   * @param text - the message
   */
  void messageBox(final String text) {
    messageBox(null, wrapStrings(text), new String[]{"OK"});
  }

  /**
   * Shows a message with buttons.
   * @param title - the title, null for the default one
   * @param lines - the lines of the message
   * @param buttons - the button texts
   * @return the index of the button pressed, -1 if closed
   */
  int messageBox(final String title, final String[] lines, final String[] buttons) {
    return messageBox(title, lines, lines.length, buttons);
  }

  /**
   * Shows the first lines of a message with buttons.
   * @param title - the title, null for the default one
   * @param lines - the lines of the message
   * @param count - the number of lines to show
   * @param buttons - the button texts
   * @return the index of the button pressed, -1 if closed
   */
  int messageBox(final String title, final String[] lines, final int count, final String[] buttons) {
    // A count above lines.length pads with nulls, which show as "null". The buttons array must not
    // be empty, since buttons[0] is the default. Closing the dialog returns -1.
    return JOptionPane.showOptionDialog(null, String.join("\n", Arrays.copyOf(lines, count)),
      title == null ? "NetPhantom Starter" + sslTitle : title,
      JOptionPane.DEFAULT_OPTION, JOptionPane.INFORMATION_MESSAGE, null, buttons, buttons[0]);
  }

  /**
   * Returns the lines as an array.
   * @param lines - the lines
   * @return the array
   */
  static String[] wrapStrings(final String... lines) {
    // The varargs array is returned as it was given.
    return lines;
  }
}
// End of NetPhantomStarter.
