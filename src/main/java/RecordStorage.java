import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * Keeps a list of strings as the one record of the record store of the given name.
 */
public final class RecordStorage {
    /**
     * The record store's name.
     */
    private String name;

    public RecordStorage(String name) {
        this.name = name;
    }

    /**
     * Replaces the stored strings. A failure leaves the last saved ones in place.
     */
    public final void save(String[] strings) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(strings.length);
            for (int i = 0; i < strings.length; ++i) {
                out.writeUTF(strings[i]);
            }
            byte[] data = bytes.toByteArray();

            RecordStore store = RecordStore.openRecordStore(this.name, true);
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                // The one record this class adds; its id is taken from the store instead of being
                // assumed.
                store.setRecord(store.enumerateRecords(null, null, false).nextRecordId(), data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Throws when nothing was saved under this name.
     */
    public final String[] load() throws Exception {
        RecordStore store = RecordStore.openRecordStore(this.name, false);
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.enumerateRecords(null, null, false).nextRecord()));
            String[] strings = new String[in.readInt()];
            for (int i = 0; i < strings.length; ++i) {
                strings[i] = in.readUTF();
            }
            return strings;
        } finally {
            store.closeRecordStore();
        }
    }
}
