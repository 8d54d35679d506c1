/**
 * Stand-in for the NetPhantom client, the maker's product that can't be had here:
 * the NetPhantom server stand-in serves it as NetPhantom.jar, and the starter starts it.
 *
 */
public class NetPhantomClient {

  /**
   * Main method.
   * @param args - the server URL
   */
  public static void main(final String[] args) {
    System.out.println("NetPhantom client started with the server " + args[0]);
  }
}
// End of NetPhantomClient.
