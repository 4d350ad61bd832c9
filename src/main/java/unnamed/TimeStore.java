/*
 * Keeps one byte per integer key in a MIDP record store and turns a saved byte into an
 * elapsed-time difference. Each static entry point opens the store, does one read or write, then
 * closes it, and the shared static field holds the open store between those calls.
 */
package unnamed;

import javax.microedition.rms.RecordStore;

public final class TimeStore {
	private static RecordStore store;

	
	static int getTimeDelta(int key, int currentTime) {
		int time = 0;
		openStore("hero003", 64, null);
		byte[] b = readRecord(key);
		closeStore();
		System.out.println("gettime: " + b[0]);
		// Only a signed low byte is stored, so saving 300 keeps 44, and currentTime 310 then
		// yields 266.
		time = currentTime - b[0];
		return time;
	}

	static void saveTime(int key, int time) {
		System.out.println("savetime: " + time);
		openStore("hero003", 64, null);
		byte[] data = new byte[1];
		data[0] = (byte)time;
		int recordID = key;
		byte[] recordData = data;
		try {
			if (store != null) {
				// A freshly opened store already holds 64 records, numbered from 1, so this
				// normally overwrites the record with ID key.
				if (store.getNumRecords() > 0) 
					store.setRecord(recordID, recordData, 0, recordData.length);
				else
					store.addRecord(recordData, 0, recordData.length);
							
				
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		closeStore();
	}

	

	private static void openStore(String storeName, int nRecords,
			byte[][] initialData) {

		try {
			if (store != null && store.getName().equals(storeName))
				return;
			store = RecordStore.openRecordStore(storeName, true);

			if (store.getNumRecords() == 0) {

				// a new store is filled with 64 zeroed records
				byte[] defData = new byte[1];
				defData[0] = 0;
				for (int i = 0; i < 64; i++) {
					store.addRecord(defData, 0, defData.length);
				}

			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private static void closeStore() {

		if (store == null)
			return;

		try {
			store.closeRecordStore();
			// Clearing the field makes the next openStore reopen rather than return early.
			store = null;
			System.gc();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	
	
	private static byte[] readRecord(int recordID) {
		try {
			if (store == null || store.getNumRecords() <= 0)
				return null;

			byte[] data = store.getRecord(recordID);
			return data;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

}
