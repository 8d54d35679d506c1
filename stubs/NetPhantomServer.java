import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

/**
 * Stand-in for the NetPhantom server, the maker's product that can't be had here:
 * serves the files of one folder over HTTPS on localhost with its own self-signed certificate,
 * asks for a client certificate without requiring one and prints each request.
 *
 */
public class NetPhantomServer {

  static final String PASSWORD = "changeit";

  /**
   * Main method.
   * @param args - the port, 8443 by default
   * @throws Exception - if the server can't start
   */
  public static void main(final String[] args) throws Exception {
    start(args.length > 0 ? Integer.parseInt(args[0]) : 8443, new File("target/netphantom"));
  }

  /**
   * Makes dir/server.jks when missing and dir/www/NetPhantom.jar anew, then serves dir/www.
   * @param port - the port, 0 for a free one
   * @param dir - the folder
   * @return the started server
   * @throws Exception - if the server can't start
   */
  static HttpsServer start(final int port, final File dir) throws Exception {
    final File www = new File(dir, "www");
    final File jks = new File(dir, "server.jks");
    www.mkdirs();
    if (!jks.exists()) {
      keytool("-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
        "-dname", "CN=localhost", "-ext", "SAN=dns:localhost", "-storetype", "JKS", "-keystore", jks.getPath(),
        "-storepass", PASSWORD, "-keypass", PASSWORD);
    }
    final Manifest mf = new Manifest();
    mf.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
    mf.getMainAttributes().put(Attributes.Name.MAIN_CLASS, "NetPhantomClient");
    try (final JarOutputStream jo = new JarOutputStream(new FileOutputStream(new File(www, "NetPhantom.jar")), mf);
         final InputStream in = NetPhantomServer.class.getResourceAsStream("/NetPhantomClient.class")) {
      jo.putNextEntry(new JarEntry("NetPhantomClient.class"));
      int b;
      while ((b = in.read()) >= 0) {
        jo.write(b);
      }
    }
    final KeyStore ks = KeyStore.getInstance("JKS");
    try (final FileInputStream fi = new FileInputStream(jks)) {
      ks.load(fi, PASSWORD.toCharArray());
    }
    final KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
    kmf.init(ks, PASSWORD.toCharArray());
    final TrustManager anyClient = new X509TrustManager() {
      public void checkClientTrusted(final X509Certificate[] chain, final String authType) {
        // Any client certificate is accepted and printed
      }

      public void checkServerTrusted(final X509Certificate[] chain, final String authType) {
        // n/a
      }

      public X509Certificate[] getAcceptedIssuers() {
        return new X509Certificate[0];
      }
    };
    final SSLContext context = SSLContext.getInstance("TLS");
    context.init(kmf.getKeyManagers(), new TrustManager[]{anyClient}, null);
    final HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(context) {
      public void configure(final HttpsParameters params) {
        final SSLParameters p = context.getDefaultSSLParameters();
        p.setWantClientAuth(true);
        params.setSSLParameters(p);
      }
    });
    server.createContext("/", ex -> {
      String client;
      try {
        client = "client certificate " + ((X509Certificate) ((HttpsExchange) ex).getSSLSession().getPeerCertificates()[0]).getSubjectDN();
      } catch (final SSLPeerUnverifiedException e) {
        client = "no client certificate";
      }
      final String path = ex.getRequestURI().getPath();
      System.out.println("NetPhantom server: " + ex.getRequestMethod() + " " + path + ", " + client);
      final File f = new File(www, path);
      final byte[] body = f.isFile() ? Files.readAllBytes(f.toPath()) : new byte[0];
      ex.sendResponseHeaders(f.isFile() ? 200 : 404, body.length > 0 ? body.length : -1);
      try (final OutputStream out = ex.getResponseBody()) {
        out.write(body);
      }
    });
    server.start();
    System.out.println("NetPhantom server serving " + www.getAbsolutePath() + " on https://localhost:" + server.getAddress().getPort() + "/");
    return server;
  }

  /**
   * Runs the JDK's keytool.
   * @param args - keytool's arguments
   * @throws Exception - if keytool fails
   */
  static void keytool(final String... args) throws Exception {
    final String[] cmd = new String[args.length + 1];
    cmd[0] = System.getProperty("java.home") + File.separatorChar + "bin" + File.separatorChar + "keytool";
    System.arraycopy(args, 0, cmd, 1, args.length);
    if (new ProcessBuilder(cmd).inheritIO().start().waitFor() != 0) {
      throw new Exception("keytool failed");
    }
  }
}
// End of NetPhantomServer.
