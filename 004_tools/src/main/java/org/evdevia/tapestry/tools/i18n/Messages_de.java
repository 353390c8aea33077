/*
 * Supplies German texts as a fixed resource bundle whose keys and translations sit in pairs in a
 * fourteen-slot table, each key at an even index with its translation right after it.
 * handleGetObject hashes the key to one of seven pairs and answers only when that pair holds
 * exactly this key; otherwise it returns null, so ResourceBundle consults the parent bundle.
 * getKeys walks the even slots and skips the empty ones.
 */
package org.evdevia.tapestry.tools.i18n;

import java.util.Enumeration;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages_de extends ResourceBundle {
    private static final String[] table;
    static {
        String[] ss = new String[14];
        ss[0] = "";
        ss[1] = "Project-Id-Version: tatools 0.1.0\n" +
                "Report-Msgid-Bugs-To: \n" +
                "PO-Revision-Date: 2007-08-26 21:11+0200\n" +
                "Last-Translator: Max Muster <max.muster@mail.example>\n" +
                "Language-Team: German\n" +
                "MIME-Version: 1.0\n" +
                "Content-Type: text/plain; charset=UTF-8\n" +
                "Content-Transfer-Encoding: 8bit\n" +
                "Plural-Forms: nplurals=2; plural=(n != 1);";
        ss[4] = "Hello World!";
        ss[5] = "Hallo, Erde!";
        ss[8] = "no color";
        ss[9] = "keine Farbe";
        ss[12] = "color selection";
        ss[13] = "Farbauswahl";
        table = ss;
    }
    public Object handleGetObject(String key) throws MissingResourceException {
        // Masking the sign bit keeps the hash non-negative, so the remainder is 0 to 6, and the
        // left shift by one turns it into an even index from 0 to 12.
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
                // Advances at least one pair, then past empty slots, so hasMoreElements turns
                // false once the index reaches 14.
                do idx += 2; while (idx < 14 && table[idx] == null);
                return key;
            }
        };
    }
    public ResourceBundle getParent() {
        return parent;
    }
}
