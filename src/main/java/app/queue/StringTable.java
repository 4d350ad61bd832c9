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
        // Counts are read as signed bytes, so more than 127 entries or values read as negative,
        // and the loops then do nothing.
        int count = input.readByte();
        for (int i = 0; i < count; i++) {
            String key = input.readUTF();
            int size = input.readByte();
            String[] value = new String[size];
            for (int j = 0; j < value.length; j++) {
                value[j] = input.readUTF();
            }
            // A repeated key replaces the earlier value.
            table.put(key, value);
        }
        input.close();
    }

    public final String[] get(String key) {
        // Returns null for an unknown key.
        return (String[]) table.get(key);
    }
}
