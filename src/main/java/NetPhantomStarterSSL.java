/*
 * Sets up TLS for the starter: an SSLContext whose only trust manager is this object, with client
 * identities from .p12 files as key managers and earlier accepted server certificates from .cer
 * files. For each server chain, checkServerTrusted first runs validate, which checks that every
 * link is in date, that each link is signed by the next, and that some link is signed by a
 * certificate from the Java deployment trust stores. If that fails, it checks this run's rejected
 * list, then the accepted list, and then asks the user. A permanent accept writes the leaf
 * certificate into the cacerts directory, where loadAcceptedCertificates reads it on the next
 * start. initSSL installs the process-wide HTTPS defaults, so it has to run before connections are
 * opened.
 */
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import se.entra.phantom.auth.Auth;

/**
 * NetPhantomStarter with SSL support.
 *
 */
public class NetPhantomStarterSSL extends NetPhantomStarter
  implements X509TrustManager, HostnameVerifier {

  /**
   * Appended by findUserDir to APPDATA and to the sibling LocalLow and Local folders; the
   * backslashes make it a Windows path.
   */
  private static final String WINDOWS_DEPLOYMENT_PROPERTIES_FILE =
    "\\Sun\\Java\\Deployment\\deployment.properties";

  // SSL support
  private SSLContext context;
  /**
   * Filled from the .cer files at start and with leaf certificates the user accepts; lookups use
   * contains, that is, certificate equals.
   */
  private final ArrayList<Certificate> accepted = new ArrayList<>();
  /**
   * Every certificate of each chain the user declined in this run; it is kept only in memory.
   */
  private final ArrayList<Certificate> rejected = new ArrayList<>();
  /**
   * Built lazily by getCertificates and null until then: index 0 holds CA stores, 1 JSSE trusted
   * and 2 code signing.
   */
  private HashSet<X509Certificate>[] trusted = null;
  /**
   * Cache for findUserDir; it ends with a separator once set.
   */
  private String userDir;

  /**
   * Main method.
   * @param args - command line arguments
   */
  @SuppressWarnings("WeakerAccess")
  public static void main(final String[] args) {
    // The static https settings are assigned before runProgram runs on the new instance.
    displayVersion(" with SSL");
    httpString = "https://";
    sslClass = "SSL";
    sslTitle = " SSL";
    new NetPhantomStarterSSL().runProgram(args);
  }

  /**
   * Initializes the SSL engine.
   * @return true if success
   */
  @SuppressWarnings("Duplicates")
  @Override
  boolean initSSL() {
    // Security exceptions arrive here wrapped in IOException, so every setup failure becomes a
    // dialog and a false result.
    try {
      initSSL0();
      return true;
    } catch (IOException e) {
      messageBox(null, wrapStrings("Failure when initializing the SSL engine.", "", e.toString()), new String[]{"OK"});
      return false;
    }
  }

  /**
   * Initializes the SSL engine.
   */
  private void initSSL0()
    throws
    IOException {
    // Both settings are static, so they affect every connection in this JVM, not only the ones
    // made here.
    HttpURLConnection.setFollowRedirects(false);
    URLConnection.setDefaultAllowUserInteraction(true);
    try {
      // Create and initialize SSL context.
      final KeyStore ks = KeyStore.getInstance("JKS");
      ks.load(null, null);
      // Accepted certificates must be in the list before the context is installed, because
      // checkServerTrusted consults it on the first handshake.
      loadAcceptedCertificates();
      final TrustManagerFactory tmf = TrustManagerFactory.getInstance("SunX509", "SunJSSE");
      tmf.init(ks);
      final TrustManager[] trustManagers = new TrustManager[1];
      // With this as the sole trust manager, every server chain goes through checkServerTrusted
      // below.
      trustManagers[0] = this;
      context = SSLContext.getInstance("TLS");
      final ArrayList<KeyManager> keyManagers = new ArrayList<>();
      // A null directory leaves keyManagers empty, so the context has no client certificate to
      // present.
      loadClientCertificates(getSSLDirectory("clientcerts", false, "client certificates"), keyManagers);
      context.init(keyManagers.toArray(new KeyManager[0]), trustManagers, null);
      // Connections created after this point get this context's socket factory and this object as
      // hostname verifier.
      HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
      HttpsURLConnection.setDefaultHostnameVerifier(this);
    } catch (final CertificateException
      | KeyManagementException
      | KeyStoreException
      | NoSuchAlgorithmException
      | NoSuchProviderException
      | UnrecoverableKeyException e) {
      throw new IOException(e);
    }
    addMessage("SSL initialized successfully");
  }

  /**
   * Initializes the connection in terms of SSL.
   * @param uc - the connection
   */
  void initURLConnection(final URLConnection uc) {
    // Plain HTTP connections are left as they are.
    if (uc instanceof HttpsURLConnection) {
      ((HttpsURLConnection) uc).setHostnameVerifier(this);
    }
  }

  /**
   * Load the SSL client certificates into the keyManagers list.
   * @param dir - the directory to look in
   * @param keyManagers - receptor
   */
  private void loadClientCertificates(final String dir, final ArrayList<KeyManager> keyManagers)
    throws
    IOException, NoSuchAlgorithmException, KeyStoreException, CertificateException, UnrecoverableKeyException {
    if (dir == null) {
      return;
    }
    try {
      final File d = new File(dir);
      // listFiles gives null when the path is not a readable directory; nothing is loaded then.
      final File[] fs = d.listFiles();
      if (fs != null) {
        System.out.println("Loading client certificates from " + dir);
        for (File f : fs) {
          if (f.isFile() && f.getName().toLowerCase().endsWith(".p12")) {
            final String name = f.getPath();
            int tries = 0;
            for (; ; ) {
              // A password is fetched on each attempt. A null answer returns from the method, so
              // the remaining .p12 files are skipped too.
              final String pwd = Auth.getAuth().getCertPW(name);
              if (pwd == null) {
                return;
              }
              final KeyStore id = KeyStore.getInstance("PKCS12");
              System.out.println(" - loading identity " + name);
              try (final FileInputStream fi = new FileInputStream(f)) {
                id.load(fi, pwd.toCharArray());
                final KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
                kmf.init(id, pwd.toCharArray());
                final KeyManager[] kma = kmf.getKeyManagers();
                // Each identity contributes its key managers to the shared list handed to
                // SSLContext.init.
                for (int i = 0; i < kma.length; i++) {
                  keyManagers.add(kma[i]);
                }
              } catch (IOException e) {
                // An IOException whose class is in java.io is taken as a wrong password and
                // retried; any other is treated as a bad file. With tries at 0 and then 1 the user
                // is asked again, and on the third failure the method returns.
                if (e.getClass().getName().startsWith("java.i")) {
                  if (tries == 2) {
                    messageBox("You have specified 3 invalid passwords for the client certificate file " + name + ".\n\nThe file is ignored.");
                    return;
                  }
                  messageBox("Invalid password for client certificate file " + name + ", please reenter.");
                  tries++;
                  continue;
                } else {
                  messageBox("The file " + name + " is not a valid client certificate (i.e. PKCS#12 identity).\n\nThe file is ignored.");
                }
              }
              // Leaves the retry loop after a successful load or a non-password error and goes on
              // with the next file.
              break;
            }
          }
        }
      }
    } catch (CertificateException
      | KeyStoreException
      | NoSuchAlgorithmException
      | UnrecoverableKeyException e) {
      // Declared checked exceptions pass through as they are; anything else is logged and wrapped
      // at the next catch.
      throw e;
    } catch (Throwable e) {
      e.printStackTrace();
      throw new IOException("Load SSL client certificates error: " + e);
    }
  }

  private void loadAcceptedCertificates()
    throws
    IOException,
    CertificateException {
    // Created outside the try, so a missing X.509 factory surfaces as CertificateException rather
    // than as the wrapped IOException.
    final CertificateFactory cf = CertificateFactory.getInstance("X.509");
    try {
      final String dir = getSSLDirectory("cacerts", false, "accepted server certificates");
      if (dir == null) {
        return;
      }
      System.out.println("Loading accepted server certificates from " + dir);
      final File d = new File(dir);
      final File[] fs = d.listFiles();
      if (fs != null) {
        for (File f : fs) {
          if (f.isFile() && f.getName().toLowerCase().endsWith(".cer")) {
            final String name = f.getPath();
            System.out.println(" - loading server certificate " + name);
            try (final FileInputStream fi = new FileInputStream(f)) {
              final Certificate cer = cf.generateCertificate(fi);
              // Certificates of other types are read but not kept.
              if (cer instanceof X509Certificate) {
                accepted.add(cer);
              }
            } catch (CertificateException e) {
              // A bad file is reported and skipped, and loading goes on with the rest of the
              // directory.
              messageBox("Error loading server certificate " + name + ": " + e);
            }
          }
        }
      }
    } catch (Throwable e) {
      throw new IOException("SSL Error: " + e);
    }
  }

  /**
   * Rejects all client certificates.
   * @param chain - n/a
   * @throws CertificateException - always
   */
  @Override
  public void checkClientTrusted(final X509Certificate[] chain, final String authType)
    throws
    CertificateException {
    // This trust manager is used only on the client side, so client chains are never accepted
    // here.
    throw new CertificateException("n/a");
  }

  private CertificateException buildRejected(final X509Certificate c) {
    return new CertificateException("SSL server certificate rejected: " + c.getSubjectDN() + ", issued by " + c.getIssuerDN());
  }

  /**
   * Accept or reject a server certificate.
   * @param chain - the certificate chain
   * @throws CertificateException - if rejected
   */
  @SuppressWarnings("Duplicates")
  @Override
  public void checkServerTrusted(final X509Certificate[] chain, final String authType)
    throws
    CertificateException {
    // A chain that validates needs no prompt. After that, an earlier rejection wins over an
    // acceptance, so a declined chain is refused without asking again.
    if (validate(chain)) {
      return;
    }
    for (X509Certificate c : chain) {
      if (rejected.contains(c)) {
        throw buildRejected(c);
      }
    }
    for (X509Certificate c : chain) {
      // Any chain member can match, so an accepted CA certificate also admits chains that include
      // it.
      if (accepted.contains(c)) {
        return;
      }
    }
    // Only the leaf certificate is shown to the user and stored.
    final X509Certificate c = chain[0];
    // Thirteen of the thirty slots are filled, and i passes that count to messageBox.
    final String[] msg = new String[30];
    int i = 0;
    msg[i++] = "The server \"" + baseUrl + "\" failed certificate verification.";
    msg[i++] = "";
    msg[i++] = "Subject name:";
    msg[i++] = c.getSubjectDN().toString();
    msg[i++] = "";
    msg[i++] = "Issued by:";
    msg[i++] = c.getIssuerDN().toString();
    msg[i++] = "";
    msg[i++] = "Valid from: " + c.getNotBefore();
    msg[i++] = "until: " + c.getNotAfter();
    msg[i++] = "";
    msg[i++] = "Do you wish to accept the certificate and establish communication";
    msg[i++] = "with this server anyway?";
    final int x = messageBox("SSL - Server Certificate Verification", msg, i, new String[]{"Yes, for this session", "Yes, permanently ", "No",});
    // Button 0 accepts for the session and 1 accepts permanently; any other result, such as No,
    // rejects.
    if (x == 0 || x == 1) {
      // Added before the save, so a failed save still leaves the certificate accepted for this
      // run.
      accepted.add(c);
      if (x != 0) {
        try {
          final String dir = getSSLDirectory("cacerts", true, "accepted server certificates");
          final File d = new File(dir);
          if (!d.exists() && !d.mkdirs()) {
            throw new CertificateException("Create directory error:" + d);
          }
          // Find the first free file name; when all are taken the last one is overwritten.
          File f = null;
          // For example, with accept_1.cer and accept_2.cer present the loop stops at fix 3 and
          // writes accept_3.cer.
          for (int fix = 1; fix < 99999; fix++) {
            if (fix == 99999) {
              throw new CertificateException("Too many certificates");
            }
            f = new File(d, "accept_" + fix + ".cer");
            if (!f.exists()) {
              break;
            }
          }
          System.out.println("SSL server certificate accepted permanently: " + c.getSubjectDN() + ", issued by " + c.getIssuerDN());
          try (final FileOutputStream fo = new FileOutputStream(f)) {
            // getEncoded gives the DER form, which CertificateFactory reads back at the next
            // start.
            fo.write(c.getEncoded());
          }
        } catch (Throwable t) {
          // A save error is shown, but the handshake still goes ahead because nothing is thrown.
          messageBox("SSL server certificate save error: " + t);
        }
      } else {
        System.out.println("SSL server certificate accepted for the session: " + c.getSubjectDN() + ", issued by " + c.getIssuerDN());
      }
    } else {
      // The whole chain is recorded, so any of its certificates in a later chain causes rejection
      // without a dialog.
      rejected.addAll(Arrays.asList(chain));
      throw buildRejected(c);
    }
  }

  /**
   * Returns an empty list.
   * @return an empty list
   */
  @Override
  public X509Certificate[] getAcceptedIssuers() {
    return new X509Certificate[0];
  }

  /**
   * Reads one JKS store into a set; the system property overrides the default path. A missing
   * file, or any failure, gives an empty or partial set with a log line instead of an exception.
   */
  private static HashSet<X509Certificate> loadCertificates
    (final boolean debug, final String desc, final String sysProp, final String defaultLoc) {
    final HashSet<X509Certificate> set = new HashSet<>();
    // Assigned before the try so the failure message still names a path if getProperty throws.
    String file = defaultLoc;
    try {
      file = System.getProperty(sysProp, defaultLoc);
      final File f = new File(file);
      if (f.exists()) {
        final KeyStore ks = KeyStore.getInstance("JKS");
        try (final BufferedInputStream is = new BufferedInputStream(new FileInputStream(f))) {
          // A null password loads the store without checking its integrity.
          ks.load(is, null);
        }
        Enumeration<String> aliases = ks.aliases();
        while (aliases.hasMoreElements()) {
          final String alias = aliases.nextElement();
          try {
            final X509Certificate c = (X509Certificate) ks.getCertificate(alias);
            // Expired or not yet valid entries throw here and are skipped, as are entries that are
            // not X.509.
            c.checkValidity();
            set.add(c);
            if (debug) {
              System.out.println(" - Subject name: " + c.getSubjectDN());
            }
          } catch (Exception ignore) {
            // Ignore
          }
        }
      }
    } catch (Throwable t) {
      System.out.println("Failed loading " + desc + " certificates from " + file + ": " + t);
    }
    return set;
  }

  private String findUserDir() throws IOException {
    if (userDir != null) {
      return userDir;
    }
    // If APPDATA is unset, the concatenation begins with "null", no file is found and the
    // IOException below follows.
    final String appData = System.getenv("APPDATA");
    File f = new File(appData + WINDOWS_DEPLOYMENT_PROPERTIES_FILE);
    if (!f.isFile()) {
      // Tried in order: APPDATA itself, then LocalLow, then Local beside it.
      f = new File(appData + "\\..\\LocalLow" + WINDOWS_DEPLOYMENT_PROPERTIES_FILE);
      if (!f.isFile()) {
        f = new File(appData + "\\..\\Local" + WINDOWS_DEPLOYMENT_PROPERTIES_FILE);
      }
    }
    if (!f.isFile()) {
      // No message is given; getCertificates logs the failure and goes on without user stores.
      throw new IOException();
    }
    userDir = f.getCanonicalPath();
    // Keeps the trailing separator, so "...\Deployment\deployment.properties" becomes
    // "...\Deployment\".
    userDir = userDir.substring(0, userDir.lastIndexOf(File.separatorChar) + 1);
    return userDir;
  }

  /**
   * Computed once; later calls return the same three sets.
   */
  private HashSet<X509Certificate>[] getCertificates() {
    if (trusted != null) {
      return trusted;
    }
    String user = null;
    try {
      user = findUserDir() + "security" + File.separatorChar;
    } catch (IOException e) {
      System.out.println("Cannot find user directory: ignoring");
    }
    final String system = System.getProperty("java.home") + File.separatorChar + "lib" + File.separatorChar + "security" + File.separatorChar;
    trusted = new HashSet[3];
    trusted[0] = loadCertificates(false, "System CA", "deployment.system.security.cacerts", system + "cacerts");
    trusted[1] = loadCertificates(false, "System JSSE Trusted", "deployment.system.security.trusted.jssecerts", system + "trusted.jssecerts");
    trusted[2] = loadCertificates(false, "System Trusted (Code Signing)", "deployment.system.security.trusted.certs", system + "trusted.certs");
    // JSSE CA certificates are merged into the CA set rather than kept apart.
    trusted[0].addAll(loadCertificates(false, "System JSSE CA", "deployment.system.security.jssecacerts", system + "jssecacerts"));
    // User stores are read only when the deployment directory was found.
    if (user != null) {
      trusted[0].addAll(loadCertificates(false, "User CA", "deployment.user.security.trusted.cacerts", user + "trusted.cacerts"));
      trusted[0].addAll(loadCertificates(false, "User JSSE CA", "deployment.user.security.trusted.jssecacerts", user + "trusted.jssecacerts"));
      trusted[1].addAll(loadCertificates(false, "User JSSE Trusted", "deployment.user.security.trusted.jssecerts", user + "trusted.jssecerts"));
      trusted[2].addAll(loadCertificates(false, "User Trusted (Code Signing)", "deployment.user.security.trusted.certs", user + "trusted.certs"));
    }
    return trusted;
  }

  /**
   * The cheap name comparison runs first; a signature check failure of any kind yields false.
   */
  private boolean signedBy(final X509Certificate signee, final X509Certificate signer) {
    if (!signer.getSubjectDN().equals(signee.getIssuerDN())) {
      return false;
    }
    try {
      signee.verify(signer.getPublicKey());
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * Each certificate must be in date and chain[k] must be signed by chain[k+1]; a one-element
   * chain needs only to be in date, and a non-X.509 element gives false.
   */
  private boolean validateChain(final Certificate[] chain) {
    try {
      X509Certificate signee = null;
      for (Certificate c : chain) {
        final X509Certificate signer = (X509Certificate) c;
        signer.checkValidity();
        if (signee != null && !signedBy(signee, signer)) {
          return false;
        }
        signee = signer;
      }
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * Searches the sets in index order and returns the first signer found; errors count as no match.
   */
  private Certificate getTrustedSigner(final X509Certificate signee) {
    try {
      final HashSet<X509Certificate>[] sets = getCertificates();
      for (HashSet<X509Certificate> set : sets) {
        for (X509Certificate signer : set) {
          if (signedBy(signee, signer)) {
            return signer;
          }
        }
      }
    } catch (Throwable t) {
    }
    return null;
  }

  /**
   * One member with a trusted signer is enough: for [leaf, intermediate], an intermediate signed
   * by a system CA root yields true.
   */
  private boolean searchTrusted(final X509Certificate[] chain) {
    for (X509Certificate signee : chain) {
      if (getTrustedSigner(signee) != null) {
        return true;
      }
    }
    return false;
  }

  private boolean validate(final X509Certificate[] chain) {
    if (chain == null || chain.length == 0) {
      return false;
    }
    try {
      chain[0].checkValidity();
    } catch (Exception e) {
      return false;
    }
    if (!validateChain(chain)) {
      return false;
    }
    return searchTrusted(chain);
  }

  /**
   * HttpsURLConnection calls this only when its own host name check fails, and returning false
   * aborts the connection.
   */
  @Override
  public boolean verify(final String hostname, final SSLSession session) {
    System.out.println("Rejected SSL communication with server " + hostname + ": the certificate is not issued for this host name");
    return false;
  }
}
// End of NetPhantomStarterSSL.
