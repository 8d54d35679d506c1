/*
 * Tests the SSL starters against a local HTTPS server started once for the whole class on a free
 * port, with the shared static URL prefix and SSL names set so runProgram builds https addresses
 * and SSL titles. Before each test the relative ssl directory is wiped and System.out is captured,
 * so results are checked from printed lines (the server's request log and the client's start
 * message) and from dialogs recorded by AnsweringStarter. Client certificate passwords come from
 * AnsweringAuth, which replaces the shared Auth instance.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpsServer;

import se.entra.phantom.auth.AnsweringAuth;

/**
 * Runs the starters against the NetPhantom server stand-in, on a headless Java in target/.
 *
 */
public class NetPhantomStarterTest {

  /**
   * One folder for the whole class, deleted after the last test; it holds the server's files and
   * the copied launch folder.
   */
  @ClassRule
  public static final TemporaryFolder tmp = new TemporaryFolder();

  private static HttpsServer server;
  private static File serverKeystore;
  private static String host;

  /**
   * JUnit makes a new instance for each test, so each test starts with an empty buffer.
   */
  private final ByteArrayOutputStream out = new ByteArrayOutputStream();
  private PrintStream console;

  /**
   * A starter that answers its dialogs with the given buttons in turn and records their titles and first lines.
   */
  private static class AnsweringStarter extends NetPhantomStarterSSLJRE {
    /**
     * Each entry is the title and the first line, so a null title is recorded as "null: ...".
     */
    private final List<String> dialogs = new ArrayList<>();
    private final int[] answers;

    AnsweringStarter(final int... answers) {
      this.answers = answers;
    }

    @Override
    int messageBox(final String title, final String[] lines, final int count, final String[] buttons) {
      dialogs.add(title + ": " + lines[0]);
      // The n-th dialog gets answers[n-1], and any later one gets 0; for example
      // AnsweringStarter(2) refuses the first dialog and answers 0 to the rest.
      return dialogs.size() <= answers.length ? answers[dialogs.size() - 1] : 0;
    }
  }

  @BeforeClass
  public static void startServer() throws Exception {
    final File dir = tmp.newFolder("server");
    server = NetPhantomServer.start(0, dir);
    serverKeystore = new File(dir, "server.jks");
    host = "localhost:" + server.getAddress().getPort();
    // As the SSL starters' mains set them.
    NetPhantomStarter.httpString = "https://";
    NetPhantomStarter.sslClass = "SSL";
    NetPhantomStarter.sslTitle = " SSL";
  }

  @Before
  public void captureConsole() throws Exception {
    // Accepted certificates and client certificates from earlier tests live under ssl, so clearing
    // it makes names such as accept_1.cer start again.
    deleteTree(new File("ssl"));
    console = System.out;
    System.setOut(new PrintStream(out, true));
  }

  @After
  public void restoreConsole() {
    System.setOut(console);
    // Echoes the captured text so it still shows in the test log.
    System.out.print(out);
  }

  private static void deleteTree(final File dir) throws Exception {
    if (dir.exists()) {
      // Reverse order puts children before their parents, so ssl/cacerts/accept_1.cer is deleted
      // before ssl/cacerts and each directory is empty when deleted.
      for (Object p : Files.walk(dir.toPath()).sorted(Comparator.reverseOrder()).toArray()) {
        Files.delete((Path) p);
      }
    }
  }

  private void assertOutput(final String expected) {
    assertTrue(out.toString(), out.toString().contains(expected));
  }

  private static String verificationDialog() {
    return "SSL - Server Certificate Verification: The server \"https://" + host + "/\" failed certificate verification.";
  }

  private static String failureDialog(final String address) {
    // runProgram's failure dialog passes a null title, hence the "null:" prefix.
    return "null: Failed starting the NetPhantom client from https://" + address + "/.";
  }

  @Test
  public void jreStarterTrustsSystemCaAndStartsClient() {
    System.setProperty("deployment.system.security.cacerts", serverKeystore.getPath());
    try {
      NetPhantomStarterSSLJRE.main(new String[]{host});
    } finally {
      // Cleared in finally so later tests do not inherit the server keystore as a system CA store.
      System.clearProperty("deployment.system.security.cacerts");
    }
    assertOutput("NetPhantom Starter 1.0 with SSL and Java " + System.getProperty("java.version") + " for " + System.getProperty("os.name"));
    assertOutput("NetPhantom server: GET /NetPhantom.jar, no client certificate");
    assertOutput("NetPhantom client started with the server https://" + host + "/");
  }

  @Test
  public void certificateAcceptedForTheSessionIsNotSavedNorUsedForAnotherHostName() {
    final AnsweringStarter starter = new AnsweringStarter(0);
    starter.runProgram(new String[]{host});
    assertEquals(Arrays.asList(verificationDialog()), starter.dialogs);
    assertOutput("NetPhantom client started with the server https://" + host + "/");
    // Same server, but the server certificate's SAN names only localhost, so a session acceptance
    // for localhost must not cover this name.
    final String other = "127.0.0.1:" + server.getAddress().getPort();
    starter.runProgram(new String[]{other});
    assertEquals(Arrays.asList(verificationDialog(), failureDialog(other)), starter.dialogs);
    assertFalse(out.toString(), out.toString().contains("NetPhantom client started with the server https://" + other));
    assertFalse(new File("ssl/cacerts").exists());
  }

  @Test
  public void certificateAcceptedPermanentlyIsLoadedAtTheNextStart() {
    final AnsweringStarter first = new AnsweringStarter(1);
    first.runProgram(new String[]{host});
    assertEquals(Arrays.asList(verificationDialog()), first.dialogs);
    assertTrue(new File("ssl/cacerts/accept_1.cer").isFile());

    final AnsweringStarter next = new AnsweringStarter();
    next.runProgram(new String[]{host});
    assertEquals(Arrays.asList(), next.dialogs);
    assertOutput(" - loading server certificate ");
    // Splitting on the marker gives one more piece than occurrences when text follows the last
    // one, so 2 means both runs started the client.
    assertEquals(2, out.toString().split("NetPhantom client started").length - 1);
  }

  @Test
  public void refusedCertificateFailsTheStartAndIsRefusedAgainWithoutAsking() {
    final AnsweringStarter starter = new AnsweringStarter(2);
    starter.runProgram(new String[]{host});
    starter.runProgram(new String[]{host});
    assertEquals(Arrays.asList(verificationDialog(), failureDialog(host), failureDialog(host)), starter.dialogs);
    // No GET line means the request never reached the server's handler.
    assertFalse(out.toString(), out.toString().contains("NetPhantom server: GET"));
    assertFalse(new File("ssl/cacerts").exists());
  }

  private static String makeClientCertificate() throws Exception {
    final File p12 = new File("ssl/clientcerts/user.p12");
    p12.getParentFile().mkdirs();
    NetPhantomServer.keytool("-genkeypair", "-alias", "user", "-keyalg", "RSA", "-keysize", "2048",
      "-dname", "CN=NetPhantom User", "-storetype", "PKCS12", "-keystore", p12.getPath(), "-storepass", "secret");
    return p12.getAbsolutePath();
  }

  @Test
  public void clientCertificateIsAskedAgainAfterAWrongPasswordAndReachesTheServer() throws Exception {
    final String p12 = makeClientCertificate();
    AnsweringAuth.answer("wrong", "secret");
    final AnsweringStarter starter = new AnsweringStarter(0, 0);
    starter.runProgram(new String[]{host});
    assertEquals(Arrays.asList("null: Invalid password for client certificate file " + p12 + ", please reenter.",
      verificationDialog()), starter.dialogs);
    assertOutput("NetPhantom server: GET /NetPhantom.jar, client certificate CN=NetPhantom User");
  }

  @Test
  public void clientCertificateIsLeftOutAfterThreeWrongPasswordsOrCancel() throws Exception {
    final String p12 = makeClientCertificate();
    AnsweringAuth.answer("a", "b", "c");
    // Three invalid-password dialogs sit at indexes 0 to 2, the third being the give-up message;
    // the fourth answer accepts the server certificate.
    final AnsweringStarter starter = new AnsweringStarter(0, 0, 0, 0);
    starter.runProgram(new String[]{host});
    assertEquals("null: You have specified 3 invalid passwords for the client certificate file " + p12 + ".\n\nThe file is ignored.",
      starter.dialogs.get(2));

    // With no passwords, getCertPW returns null at once, which the starter treats as a cancel.
    AnsweringAuth.answer();
    new AnsweringStarter(0).runProgram(new String[]{host});
    assertEquals(2, out.toString().split("NetPhantom server: GET /NetPhantom.jar, no client certificate").length - 1);
  }

  @Test
  public void launchStartsTheStarterInItsFolderWithItsSettingsAndCertificates() throws Exception {
    final Path classes = new File(NetPhantomStarter.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toPath();
    final Path dir = new File(tmp.getRoot(), "launch").toPath();
    for (Object p : Files.walk(classes).toArray()) {
      // Files.walk visits a directory before its contents, so each directory is copied before the
      // files inside it.
      Files.copy((Path) p, dir.resolve(classes.relativize((Path) p).toString()));
    }
    Files.write(dir.resolve("NetPhantomStarter.properties"), ("server=" + host).getBytes("UTF-8"));
    final KeyStore ks = KeyStore.getInstance("JKS");
    try (final FileInputStream fi = new FileInputStream(serverKeystore)) {
      // A null password loads the keystore without an integrity check; the certificate entry can
      // still be read.
      ks.load(fi, null);
    }
    Files.createDirectories(dir.resolve("ssl/cacerts"));
    // Pre-accepting the server certificate means the launched starter needs no verification
    // dialog.
    Files.write(dir.resolve("ssl/cacerts/accept_1.cer"), ks.getCertificate("server").getEncoded());

    NetPhantomStarterSSLJRE.main(new String[]{"launch", dir.toString()});
    // The GET may be printed after main returns, so this polls for up to 300 × 100 ms = 30
    // seconds.
    for (int i = 0; i < 300 && !out.toString().contains("NetPhantom server: GET"); i++) {
      Thread.sleep(100);
    }
    assertOutput("NetPhantom server: GET /NetPhantom.jar, no client certificate");
  }

  @Test
  public void sslStarterOnAHeadlessJavaStopsBeforeContactingTheServer() {
    // Unlike AnsweringStarter, this starter's dialogs are not overridden, and the headless check
    // must stop it before any request.
    NetPhantomStarterSSL.main(new String[]{host});
    assertOutput("is headless");
    assertFalse(out.toString(), out.toString().contains("NetPhantom server: GET"));
  }

  @Test
  public void withoutServerOrSettingsOnlyTheUsageIsShown() {
    final AnsweringStarter starter = new AnsweringStarter();
    starter.runProgram(new String[0]);
    assertEquals(Arrays.asList("null: Usage: java NetPhantomStarterSSL <server>[:<port>]"), starter.dialogs);
    // The usage goes only to a dialog, so nothing is printed; the class name shows sslClass
    // appended as "SSL".
    assertEquals("", out.toString());
  }
}
// End of NetPhantomStarterTest.
