package se.entra.phantom.auth;

import javax.swing.JOptionPane;
import javax.swing.JPasswordField;

/**
 * Asks the user for passwords.
 *
 */
public class Auth {

  /**
   * This is package-private and not final, so a subclass in the same package can replace the
   * instance that getAuth returns.
   */
  static Auth auth = new Auth();

  /**
   * Returns the one instance.
   * @return the instance
   */
  public static Auth getAuth() {
    return auth;
  }

  /**
   * Asks for the password of a client certificate file.
   * @param file - the file
   * @return the password, or null if cancelled
   */
  public String getCertPW(final String file) {
    final JPasswordField field = new JPasswordField(20);
    final JOptionPane pane = new JOptionPane(new Object[]{"Password for the client certificate file " + file + ":", field},
      JOptionPane.QUESTION_MESSAGE, JOptionPane.OK_CANCEL_OPTION) {
      // This gives the password field the focus when the dialog opens, instead of the default
      // button.
      @Override
      public void selectInitialValue() {
        field.requestFocusInWindow();
      }
    };
    pane.createDialog("NetPhantom Starter - Client Certificate").setVisible(true);
    // Cancel and closing the window both give null. An empty password gives "", not null.
    return Integer.valueOf(JOptionPane.OK_OPTION).equals(pane.getValue()) ? new String(field.getPassword()) : null;
  }
}
// End of Auth.
