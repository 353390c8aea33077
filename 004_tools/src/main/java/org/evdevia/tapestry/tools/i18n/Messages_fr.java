/*
 * Supplies French texts as a fixed resource bundle, with keys at even indices of a fourteen-slot
 * table and each translation in the slot after its key. A lookup hashes the key to one of seven
 * pairs and returns the translation only on an exact key match. Any other key yields null, so
 * ResourceBundle falls back to the parent bundle. The key enumeration visits the non-empty even
 * slots in table order.
 */
package org.evdevia.tapestry.tools.i18n;

import java.util.Enumeration;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages_fr extends ResourceBundle {
    private static final String[] table;
    static {
        String[] ss = new String[14];
        ss[0] = "";
        ss[1] = "Project-Id-Version: tatools 0.1.0\n" +
                "Report-Msgid-Bugs-To: \n" +
                "PO-Revision-Date: 2007-08-26 21:12+0200\n" +
                "Last-Translator: Max Muster <max.muster@mail.example>\n" +
                "Language-Team: French\n" +
                "MIME-Version: 1.0\n" +
                "Content-Type: text/plain; charset=UTF-8\n" +
                "Content-Transfer-Encoding: 8bit\n" +
                "Plural-Forms: nplurals=2; plural=(n > 1);";
        ss[4] = "Hello World!";
        ss[5] = "All\u00f4, monde!";
        ss[8] = "no color";
        ss[9] = "aucune couleur";
        ss[12] = "color selection";
        ss[13] = "s\u00e9lection d'une couleur";
        table = ss;
    }
    public Object handleGetObject(String key) throws MissingResourceException {
        // The sign-bit mask makes the remainder 0 to 6, and shifting left by one gives the even
        // key index 0 to 12; a different key sharing that slot fails the equals check.
        int index = ((key.hashCode() & 0x7fffffff) % 7) << 1;
        String string = table[index];
        if (string != null && key.equals(string))
            return table[index + 1];
        return null;
    }
    public Enumeration getKeys() {
        return new Enumeration() {
            private int idx = 0;
            {
                while (idx < 14 && table[idx] == null)
                    idx += 2;
            }
            public boolean hasMoreElements() {
                return idx < 14;
            }
            public Object nextElement() {
                Object key = table[idx];
                // Steps one pair forward, then past empty pairs, so idx always rests on a key or
                // at 14, where the enumeration ends.
                do idx += 2; while (idx < 14 && table[idx] == null);
                return key;
            }
        };
    }
    public ResourceBundle getParent() {
        return parent;
    }
}
