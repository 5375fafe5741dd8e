/*
 * Keeps a table of boolean, integer and string values by key, plus an ordered list of string
 * entries, stored in the "profile" record through SetupScreen's reader and writer. setValue and
 * removeEntry set dirty; save writes only when dirty, and load replaces everything from storage
 * and clears dirty. The stored form is a value count, then for each value a UTF key, a type tag (0
 * boolean, 1 integer, 2 string) and the value, then an entry count and each entry as UTF.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class ProfileStore {
    /**
     * Changes made directly to this table or to entries do not set dirty; only setValue and
     * removeEntry do.
     */
    public final Hashtable values = new Hashtable();
    public final Vector entries = new Vector();
    public boolean dirty = false;

    public final Object getValue(String key) {
        return this.values.get(key);
    }

    public final void setValue(String key, Object value) {
        this.values.put(key, value);
        this.dirty = true;
    }

    /**
     * Returns the element's toString, so index must be within 0..size-1.
     */
    public final String getEntry(int index) {
        return this.entries.elementAt(index).toString();
    }

    public final void removeEntry(int index) {
        this.entries.removeElementAt(index);
        this.dirty = true;
    }

    public final void load() {
        // Both collections are cleared first, so a missing record leaves them empty, and a read
        // failure keeps whatever was read before it.
        this.values.clear();
        this.entries.removeAllElements();
        DataInputStream input;
        if ((input = SetupScreen.openReader("profile")) != null) {
            try {
                int count = input.readInt();

                for (int i = 0; i < count; i++) {
                    String key = input.readUTF();
                    switch (input.readInt()) {
                        // Booleans are stored as the shared BooleanConstants instances rather than
                        // as new objects.
                        case 0 -> this.values.put(key, input.readBoolean() ? BooleanConstants.trueValue : BooleanConstants.falseValue);
                        case 1 -> this.values.put(key, new Integer(input.readInt()));
                        case 2 -> this.values.put(key, input.readUTF());
                    }
                }

                int entryCount = input.readInt();

                for (int i = 0; i < entryCount; ++i) {
                    this.entries.addElement(input.readUTF());
                }
            } catch (IOException e) {
            }

            try {
                input.close();
            } catch (IOException e) {
            }
        }

        this.dirty = false;
    }

    public final void save() {
        if (this.dirty) {
            DataOutputStream output = SetupScreen.openWriter("profile");

            try {
                output.writeInt(this.values.size());
                // Hashtable key order is not fixed, but load does not depend on the order of
                // values.
                Enumeration enumeration = this.values.keys();

                while (enumeration.hasMoreElements()) {
                    String key = (String) enumeration.nextElement();
                    Object value = this.values.get(key);
                    output.writeUTF(key);
                    if (value instanceof Boolean) {
                        output.writeInt(0);
                        output.writeBoolean((Boolean) value);
                    }

                    if (value instanceof Integer) {
                        output.writeInt(1);
                        output.writeInt((Integer) value);
                    }

                    if (value instanceof String) {
                        output.writeInt(2);
                        output.writeUTF((String) value);
                    }
                }

                int entryCount = this.entries.size();
                output.writeInt(entryCount);

                for (int i = 0; i < entryCount; ++i) {
                    output.writeUTF((String) this.entries.elementAt(i));
                }
            } catch (IOException e) {
            }

            try {
                output.close();
            } catch (IOException e) {
            }

            this.dirty = false;
        }

    }
}
