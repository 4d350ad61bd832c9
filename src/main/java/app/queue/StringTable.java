/*
 * Loads a resource of keyed string lists into a Hashtable once at construction and then answers
 * lookups from it.
 */
package app.queue;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

/**
 * String-to-String[] lookup table loaded from DataInputStream.
 */
public final class StringTable {
    private Hashtable table = new Hashtable();

    public StringTable(String path) throws IOException {
        load(new DataInputStream(getClass().getResourceAsStream(path)));
    }

    private void load(DataInputStream input) throws IOException {
        // Counts are read as unsigned bytes, 0 to 255.
        int count = input.readUnsignedByte();
        // Each entry is a UTF key, an unsigned-byte count, then that many UTF strings.
        for (int i = 0; i < count; i++) {
            String key = input.readUTF();
            int size = input.readUnsignedByte();
            String[] value = new String[size];
            for (int j = 0; j < value.length; j++) {
                value[j] = input.readUTF();
            }
            // A repeated key replaces the earlier list.
            table.put(key, value);
        }
        input.close();
    }

    public final String[] get(String key) {
        // Returns null for a key that was not loaded.
        return (String[]) table.get(key);
    }
}
