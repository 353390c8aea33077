/*
 * Serves German translations as a ResourceBundle backed by one static 20-slot array, filled once
 * when the class loads, in which each used even slot holds a source text and the next odd slot its
 * translation. handleGetObject hashes a key to a single pair and checks only that pair, while
 * getKeys walks the even slots and skips the empty ones.
 */
package org.evdevia.tapestry.tools.test.i18n;

import java.util.Enumeration;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages_de extends ResourceBundle {
  // Container for data
  private static final String[] table;
  static {
    String[] t = new String[10 * 2];
    t[0] = "";
    t[1] = "Project-Id-Version: tatools-test 0.1.0\nReport-Msgid-Bugs-To: \nPOT-Creation-Date: 2007-08-25 16:07+0200\nPO-Revision-Date: 2007-08-25 16:10+0200\nLast-Translator: Max Beispiel <translator@mail.example>\nLanguage-Team: German\nMIME-Version: 1.0\nContent-Type: text/plain; charset=UTF-8\nContent-Transfer-Encoding: 8bit\nPlural-Forms: nplurals=2; plural=(n != 1);";
    t[4] = "Main Menu";
    t[5] = "Hauptmen\u00fc";
    t[14] = "Test a %s";
    t[15] = "Testen Sie einen %s";
    t[2] = "Download Infos";
    t[3] = "Lade Informationen herunter";
    t[12] = "Change locale";
    t[13] = "Spracheinstellung \u00e4ndern";
    t[8] = "Locale";
    t[9] = "Spracheinstellung";
    table = t;
  }

  // maps a key to its corresponding value
  public Object handleGetObject (String key) throws MissingResourceException {
    // Masking the sign bit keeps the remainder in 0 to 9, and the shift doubles it to an even key
    // slot; a masked hash of 23 gives 3, so the key is read from slot 6 and its value from slot 7.
    // No other slot is probed.
    int idx = ((key.hashCode() & 0x7fffffff) % 10) << 1;
    Object found = table[idx];
    if (found != null && key.equals(found))
      return table[idx + 1];
    // Null makes ResourceBundle try the parent bundle before it throws MissingResourceException.
    return null;
  }

  // implements Enumeration
  public Enumeration getKeys () {
    return
      new Enumeration() {
        private int idx = 0;
        {
          // Starts at the first filled key slot, so hasMoreElements is false at once if no key is
          // stored.
          while (idx < 10 * 2 && table[idx] == null)
            idx += 2;
        }

        public boolean hasMoreElements () {
          return (idx < 10 * 2);
        }

        public Object nextElement () {
          Object key = table[idx];
          do idx += 2; while (idx < 10 * 2 && table[idx] == null);
          return key;
        }
      };
  }

  // exposes the parent bundle
  public ResourceBundle getParent () {
    return parent;
  }
}
