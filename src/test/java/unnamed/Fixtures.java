package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Hashtable;
import java.util.Vector;

import org.microemu.MIDletBridge;
import org.microemu.util.MemoryRecordStoreManager;
import org.microemu.util.RecordStoreImpl;

/**
 * The tests' runtime, scripts and stores: a script given as text, e.g. (set x "a" 5 #t), is
 * written in the binary .b script format that Expression.read reads, and read back through it.
 */
final class Fixtures {
    private final Vector names = new Vector();
    private final String text;
    private int at;

    private Fixtures(String text) {
        this.text = text;
    }

    /**
     * Starts the MIDlet and ends it as its own loops end, which leaves MicroEmulator's runtime (RMS,
     * fonts) set up and no game thread reading input or stores.
     */
    static Host runtime() throws Exception {
        final Host host = Host.start();
        Host.waitFor(10000, () -> host.midlet.worker != null);
        host.midlet.destroyApp(true);
        host.midlet.worker.join(10000);
        return host;
    }

    /** An interpreter with the language and profile commands bound as Level binds them. */
    static ScriptInterpreter interpreter() {
        ScriptInterpreter interp = new ScriptInterpreter(null, new Level(), new Settings());
        String names = "set define if not and or = < concat eq case next pis pget pset preset padd prem premex psave";
        for (String name : names.split(" ")) {
            interp.variables.define(name, interp);
        }
        return interp;
    }

    /**
     * Record 1 of a record store, or null, read without opening the store: an open and a close
     * from the test thread would close the store under the running game, or keep its save from
     * deleting it.
     */
    private static DataInputStream stored(String name) throws Exception {
        Field stores = MemoryRecordStoreManager.class.getDeclaredField("recordStores");
        stores.setAccessible(true);
        Object store = ((Hashtable) stores.get(MIDletBridge.getRecordStoreManager())).get(name);
        if (store == null) {
            return null;
        }
        Field records = RecordStoreImpl.class.getDeclaredField("records");
        records.setAccessible(true);
        byte[] data = (byte[]) ((Hashtable) records.get(store)).get(new Integer(1));
        return data == null ? null : new DataInputStream(new ByteArrayInputStream(data));
    }

    /** The profile as the game stored it, in the format that ProfileStore.load reads. */
    static ProfileStore profile() throws Exception {
        ProfileStore profile = new ProfileStore();
        DataInputStream in = stored("profile");
        if (in != null) {
            for (int n = in.readInt(); n > 0; n--) {
                String key = in.readUTF();
                int type = in.readInt();
                profile.values.put(key, type == 0 ? Boolean.valueOf(in.readBoolean())
                        : type == 1 ? (Object) new Integer(in.readInt()) : in.readUTF());
            }
            for (int n = in.readInt(); n > 0; n--) {
                profile.entries.addElement(in.readUTF());
            }
        }
        return profile;
    }

    /** The settings as the game stored them, in the format that Settings.load reads. */
    static Settings settings() throws Exception {
        Settings settings = new Settings();
        DataInputStream in = stored("settings");
        if (in != null) {
            in.readInt();
            settings.setLanguage(in.readUTF());
            settings.setSoundOn(in.readBoolean());
            settings.setVolume(in.readInt());
        }
        return settings;
    }

    static Expression read(String text) {
        return Expression.read(new ByteArrayInputStream(encode(text)));
    }

    static byte[] encode(String text) {
        try {
            Fixtures s = new Fixtures(text);
            ByteArrayOutputStream tree = new ByteArrayOutputStream();
            s.node(tree);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            DataOutputStream data = new DataOutputStream(out);
            data.writeShort(s.names.size());
            for (int i = 0; i < s.names.size(); i++) {
                data.writeUTF((String) s.names.elementAt(i));
            }
            tree.writeTo(data);
            return out.toByteArray();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /** Big-endian base-128, the high bit meaning another byte follows. */
    private static void varInt(ByteArrayOutputStream out, int value) {
        int shift = 28;
        while (shift > 0 && (value >>> shift) == 0) {
            shift -= 7;
        }
        for (; shift > 0; shift -= 7) {
            out.write(value >>> shift & 127 | 128);
        }
        out.write(value & 127);
    }

    private void node(ByteArrayOutputStream out) {
        while (" \n".indexOf(text.charAt(at)) >= 0) {
            at++;
        }
        char c = text.charAt(at);
        if (c == '(') {
            ByteArrayOutputStream children = new ByteArrayOutputStream();
            int count = 0;
            for (at++; text.charAt(at) != ')'; count++) {
                node(children);
                while (" \n".indexOf(text.charAt(at)) >= 0) {
                    at++;
                }
            }
            at++;
            out.write(1);
            varInt(out, count);
            out.write(children.toByteArray(), 0, children.size());
            return;
        }
        int end = c == '"' ? text.indexOf('"', at + 1) + 1 : at;
        while (end < text.length() && " ()\n".indexOf(text.charAt(end)) < 0) {
            end++;
        }
        String token = text.substring(at, end);
        at = end;
        if (c == '"') {
            name(out, 3, token.substring(1, token.length() - 1));
        } else if (token.equals("#t") || token.equals("#f")) {
            out.write(5);
            out.write(token.equals("#t") ? 1 : 0);
        } else if (Character.isDigit(c)) {
            out.write(4);
            varInt(out, Integer.parseInt(token));
        } else {
            name(out, 2, token);
        }
    }

    private void name(ByteArrayOutputStream out, int tag, String name) {
        if (!names.contains(name)) {
            names.addElement(name);
        }
        out.write(tag);
        varInt(out, names.indexOf(name));
    }
}
