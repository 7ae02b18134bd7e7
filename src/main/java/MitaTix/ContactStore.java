package MitaTix;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

// stores custom records from the contact list
class ContactStore {
	private String storeName;
	private RecordStore store;
	private Vector recordIds = new Vector();

	/**
	 * Constructor.
	 */
	ContactStore() {
		storeName = "TelepatCL";
	}

	/**
	 * Reads a single field from a record.
	 * 
	 * @param record
	 *            The packed record in a string to read the field from.
	 * @param field
	 *            The name of the field to read. Supported fields are "Name",
	 *            "Phone", "ZPurse", "RPurse", "EPurse", and "UPurse".
	 * @return The value of the field, or an empty string in case of any error.
	 */
	String getField(String record, String field) {
		// search for delimiters
		String value = "";
		int i1 = record.indexOf("|");
		int i2 = record.indexOf("|", i1 + 1);
		int i3 = record.indexOf("|", i2 + 1);
		int i4 = record.indexOf("|", i3 + 1);
		int i5 = record.indexOf("|", i4 + 1);
		int i6 = record.indexOf("|", i5 + 1);
		int i7 = record.indexOf("|", i6 + 1);
		try {
			if (field.compareTo("Name") == 0) {
				value = record.substring(i1 + 1, i2);
			} else if (field.compareTo("Phone") == 0) {
				value = record.substring(i2 + 1, i3);
			} else if (field.compareTo("ZPurse") == 0) {
				value = record.substring(i3 + 1, i4);
			} else if (field.compareTo("RPurse") == 0) {
				value = record.substring(i4 + 1, i5);
			} else if (field.compareTo("EPurse") == 0) {
				value = record.substring(i5 + 1, i6);
			} else if (field.compareTo("UPurse") == 0) {
				value = record.substring(i6 + 1, i7);
			}
		} catch (Exception e) {
			value = "";

		}
		return value;
	}

	/**
	 * Packs the given data into one string.
	 *
	 * Returns the string.
	 */
	String buildRecord(String name, String phone, String zpurse,
			String rpurse, String epurse, String upurse) {
		name = name.replace('|', '/');
		phone = phone.replace('|', '/');
		zpurse = zpurse.replace('|', '/');
		rpurse = rpurse.replace('|', '/');
		epurse = epurse.replace('|', '/');
		upurse = upurse.replace('|', '/');
		return "|" + name + "|" + phone + "|" + zpurse + "|" + rpurse + "|"
				+ epurse + "|" + upurse + "|";
	}

	/**
	 * Closes the store.
	 *
	 */
	void closeStore() {
		try {
			if (store != null) {
				store.closeRecordStore();
			}
		} catch (RecordStoreException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Deletes the record with the given index.
	 *
	 * 
	 */
	boolean deleteContact(int index) {
		try {

			if (recordIds.size() > 0) {
				store.deleteRecord(((Integer) recordIds.elementAt(index))
						.intValue());
			}
		} catch (RecordStoreException e) {
			e.printStackTrace();
		}
		return true;
	}

	/**
	 * Finds the list index of the record matching the given name.
	 * 
	 * 
	 */
	int indexOf(String name) {
		// read the record
		RecordEnumeration records = null;
		int index = -1;

		try {

			records = store.enumerateRecords(new ContactFilter(name),
					new ContactFilter(), true);
			if (records.hasNextElement()) {
				int id = records.nextRecordId();
				index = recordIds.indexOf(new Integer(id));
			}
			records.destroy();
		} catch (Exception e) {
			e.getMessage();
		}
		return index;
	}

	/**
	 * Returns the packed record string of the contact with the given index.
	 *
	 *
	 */
	String getRecord(int index) {
		String record = "";
		try {

			if (store.getNumRecords() > 0) {
				byte[] raw = store.getRecord(((Integer) recordIds
						.elementAt(index)).intValue());
				// read record to string
				ByteArrayInputStream bin = new ByteArrayInputStream(raw);
				DataInputStream din = new DataInputStream(bin);

				record = din.readUTF();
			}
		} catch (Exception e) {
			record = "";
			e.printStackTrace();

		}
		return record;
	}

	/**
	 * Generates and returns a list of all contacts.
	 *
	 */
	List load() {
		// read the record
		RecordEnumeration records = null;
		int id = 0;
		List list = new List("Контакты", Choice.IMPLICIT);

		recordIds.removeAllElements();
		try {
			records = store.enumerateRecords(null, new ContactFilter(), true);

			while (records.hasNextElement()) {
				id = records.nextRecordId();
				byte[] raw = store.getRecord(id);
				// read record to string
				ByteArrayInputStream bin = new ByteArrayInputStream(raw);
				DataInputStream din = new DataInputStream(bin);
				String serialRecord = din.readUTF();

				recordIds.addElement(new Integer(id));
				String name = getField(serialRecord, "Name");
				list.append(name, null);
			}
			records.destroy();
		} catch (Exception e) {
			e.getMessage();
		}
		return list;
	}

	/**
	 * Loads the specified record store. Creates it if it does not exist.
	 *
	 * 
	 */
	boolean init() {
		try {
			store = RecordStore.openRecordStore(storeName,
					true);
		} catch (RecordStoreException e) {
			e.printStackTrace();
		}
		if (store == null) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Updates the record with the given index.
	 *
	 *
	 */
	void updateContact(String name, String phone,
			String zpurse, String rpurse, String epurse, String upurse,
			int index) {
		String record;
		record = buildRecord(name, phone, zpurse, rpurse, epurse, upurse);
		try {
			// update the record
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			DataOutputStream dout = new DataOutputStream(bout);
			dout.writeUTF(record);
			dout.flush();
			byte[] raw = bout.toByteArray();
			store.setRecord(((Integer) recordIds.elementAt(index))
					.intValue(), raw, 0, raw.length);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Adds a new record to the store.
	 *
	 *
	 */
	void addContact(String name, String phone, String zpurse, String rpurse,
			String epurse, String upurse) {
		String record;
		record = buildRecord(name, phone, zpurse, rpurse, epurse, upurse);
		try {
			// write the record
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			DataOutputStream dout = new DataOutputStream(bout);
			dout.writeUTF(record);
			dout.flush();
			byte[] raw = bout.toByteArray();
			store.addRecord(raw, 0, raw.length);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
