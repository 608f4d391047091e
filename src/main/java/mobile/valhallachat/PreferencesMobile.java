/*
 * Keeps the chat preferences in a record store named chatPrefs, holding one record that save
 * writes from toString and read parses back. read takes the language index from the first
 * character and the user name from the rest, and it reports a missing store, an empty store or any
 * record-store error as an IOException.
 */
package mobile.valhallachat;

import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import lib.valhallachat.Preferences;

public class PreferencesMobile extends Preferences {

    public PreferencesMobile() {
    }

    public PreferencesMobile(String userName) {
        super(userName);
    }

    public PreferencesMobile(String userName, int language) {
        super(userName, language);
    }

    public void save() throws IOException {
        try {
            // The store is created on the first save; read opens it without creating it, so it
            // fails until a save has run.
            RecordStore rs = RecordStore.openRecordStore("chatPrefs", true);
            byte[] data = toString().getBytes();

            // keep only one record: drop the last one before adding
            if (rs.getNumRecords() > 0) {
                // Record ids are not reused, so the next id minus one is the record added last;
                // for example, after a first save stored id 1, the next save deletes 1 and adds 2.
                int id = rs.getNextRecordID();
                rs.deleteRecord(id - 1);
            }

            rs.addRecord(data, 0, data.length);
            rs.closeRecordStore();
        } catch (RecordStoreException rse) {
            throw new IOException("Problem accesing the recordStore");
        }
    }

    public void read() throws IOException {
        try {
            RecordStore rs = RecordStore.openRecordStore("chatPrefs", false);
            if (rs.getNumRecords() > 0) {
                int id = rs.getNextRecordID();
                // Reads the newest record, found by the same rule save uses to delete it.
                byte[] retrieved = rs.getRecord(id - 1);

                rs.closeRecordStore();
                // first character is the language index, the rest the user name
                String raw = new String(retrieved);
                // Only one digit is parsed: for a record 2Viking the language becomes 2 and the
                // name Viking.
                setLanguage(Integer.parseInt(String.valueOf(raw.charAt(0))));
                setUserName(raw.substring(1, raw.length()));
            } else {
                rs.closeRecordStore();
                throw new IOException("Preferences not found");
            }
        } catch (RecordStoreException rse) {
            throw new IOException("Problem accessing the recordstore");
        }
    }
}
