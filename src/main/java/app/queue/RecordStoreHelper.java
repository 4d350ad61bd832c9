/*
 * Keeps one MIDP RecordStore open in a static field and reads or overwrites numbered records in
 * it. Each open method closes the current store before opening another, and skips reopening when
 * the requested name is already open. readRecord, writeRecord and readStream then work on that
 * store. The setup code addresses records by ids that run from 1 to n without gaps.
 */
package app.queue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

/**
 * RecordStore helper: open/open-with-init/copy, write/read record, read stream.
 */
public final class RecordStoreHelper {
    /**
     * Shared by every method; while it is null the write method does nothing and the read methods
     * return null.
     */
    private static RecordStore recordStore;

    public static void openWithRecords(String name, int count, byte[][] records) {
        try {
            if (recordStore == null || !recordStore.getName().equals(name)) {
                close();
                recordStore = RecordStore.openRecordStore(name, true);
                // A new, empty store gets count one-byte records so that ids 1 to count exist for
                // later setRecord calls; an existing store is left as it is.
                if (recordStore.getNumRecords() == 0) {
                    byte[] one = { 0 };
                    for (int i = 0; i < count; i++) {
                        recordStore.addRecord(one, 0, one.length);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void openWithCount(String name, int slots) {
        try {
            if (recordStore != null && recordStore.getName().equals(name)) {
                return;
            }
            close();
            recordStore = RecordStore.openRecordStore(name, true);
            byte[] one = { 0 };
            // Records 1 and 2 end up as a single zero byte: existing ones are overwritten, an
            // empty store gets two added.
            if (recordStore.getNumRecords() != 0) {
                for (int i = 0; i < 2; i++) {
                    recordStore.setRecord(i + 1, one, 0, one.length);
                }
            } else {
                for (int i = 0; i < 2; i++) {
                    recordStore.addRecord(one, 0, one.length);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void copyStore(String srcName, String dstName) {
        try {
            if (recordStore != null && recordStore.getName().equals(srcName)) {
                return;
            }
            close();
            recordStore = RecordStore.openRecordStore(srcName, true);
            // Copies records 1 to n of the source into memory and closes it before opening the
            // destination, since the field holds one store at a time.
            byte[][] copy = new byte[recordStore.getNumRecords()][];
            for (int i = 0; i < copy.length; i++) {
                copy[i] = recordStore.getRecord(i + 1);
            }
            recordStore.closeRecordStore();
            recordStore = RecordStore.openRecordStore(dstName, true);
            // A non-empty destination has its records 1 to n overwritten in place; an empty one
            // gets them appended in order.
            if (recordStore.getNumRecords() != 0) {
                for (int i = 0; i < copy.length; i++) {
                    recordStore.setRecord(i + 1, copy[i], 0, copy[i].length);
                }
            } else {
                for (int i = 0; i < copy.length; i++) {
                    recordStore.addRecord(copy[i], 0, copy[i].length);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void close() {
        if (recordStore != null) {
            try {
                recordStore.closeRecordStore();
                // The field is cleared only after a successful close, so a failing close leaves it
                // set.
                recordStore = null;
                System.gc();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void writeRecord(byte[] data, int recordId) {
        try {
            if (recordStore == null) return;
            // On an empty store recordId is not used: the data is appended as a new record
            // instead.
            if (recordStore.getNumRecords() > 0) {
                recordStore.setRecord(recordId, data, 0, data.length);
            } else {
                recordStore.addRecord(data, 0, data.length);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static byte[] readRecord(int recordId) {
        try {
            if (recordStore != null && recordStore.getNumRecords() > 0) {
                return recordStore.getRecord(recordId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static DataInputStream readStream(int recordId) {
        try {
            byte[] data = readRecord(recordId);
            // If readRecord returned null, the stream constructor throws and the catch turns that
            // into a null result.
            return new DataInputStream(new ByteArrayInputStream(data));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
