/*
 * Supplies French translations through ResourceBundle from a static array of ten key/translation
 * pairs, with keys at even indexes and translations just after them. Lookup and enumeration both
 * step through this array in pairs, and the static initializer builds it once before either can
 * run.
 */
package org.evdevia.tapestry.tools.test.i18n;

import java.util.Enumeration;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages_fr extends ResourceBundle {
	  // Container for data
	  private static final String[] table;
	  static {
	    String[] t = new String[10 * 2];
	    t[0] = "";
	    t[1] = "Project-Id-Version: tatools-test 0.1.0\nReport-Msgid-Bugs-To: \nPOT-Creation-Date: 2007-08-25 16:07+0200\nPO-Revision-Date: 2007-08-25 16:09+0200\nLast-Translator: Max Beispiel <translator@mail.example>\nLanguage-Team: French\nMIME-Version: 1.0\nContent-Type: text/plain; charset=UTF-8\nContent-Transfer-Encoding: 8bit\nPlural-Forms: nplurals=2; plural=(n > 1);";
	    t[14] = "Test a %s";
	    t[15] = "Tester une %s";
	    t[4] = "Main Menu";
	    t[5] = "s\u00e9lection principale";
	    t[2] = "Download Infos";
	    t[3] = "information de t\u00e9l\u00e9chargement";
	    t[12] = "Change locale";
	    t[13] = "Changer la localisation";
	    t[8] = "Locale";
	    t[9] = "localisation";
	    table = t;
	  }

	  // maps a key to its corresponding value
	  public Object handleGetObject (String key) throws MissingResourceException {
	    // Each key has exactly one candidate pair, so every stored key has to sit at the index its
	    // own masked hash gives; two keys with the same remainder mod 10 would need the same slot.
	    int idx = ((key.hashCode() & 0x7fffffff) % 10) << 1;
	    Object found = table[idx];
	    if (found != null && key.equals(found))
	      return table[idx + 1];
	    // A miss here lets ResourceBundle fall back to the parent bundle.
	    return null;
	  }

	  // implements Enumeration
	  public Enumeration getKeys () {
	    return
	      new Enumeration() {
	        private int idx = 0;
	        {
	          while (idx < 10 * 2 && table[idx] == null)
	            idx += 2;
	        }

	        public boolean hasMoreElements () {
	          return (idx < 10 * 2);
	        }

	        public Object nextElement () {
	          Object key = table[idx];
	          // Skips empty pairs so the next call lands on a stored key, and hasMoreElements
	          // turns false once the index reaches 20.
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
