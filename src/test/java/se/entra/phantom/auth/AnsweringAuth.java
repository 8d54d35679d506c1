package se.entra.phantom.auth;

import java.util.ArrayDeque;
import java.util.Arrays;

/**
 * Test helper: replaces the one Auth instance with one that answers the given passwords in turn, then cancels.
 *
 */
public class AnsweringAuth extends Auth {

  private final ArrayDeque<String> passwords;

  private AnsweringAuth(final String... passwords) {
    this.passwords = new ArrayDeque<>(Arrays.asList(passwords));
  }

  /**
   * Makes getCertPW answer these passwords in turn, then null.
   * @param passwords - the answers
   */
  public static void answer(final String... passwords) {
    // This replaces the shared instance, which stays in place for later tests until answer is
    // called again.
    auth = new AnsweringAuth(passwords);
  }

  @Override
  public String getCertPW(final String file) {
    // An empty queue gives null, the same answer as cancelling.
    return passwords.poll();
  }
}
// End of AnsweringAuth.
