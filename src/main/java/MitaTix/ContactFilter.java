package MitaTix;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordFilter;

// selects contacts whose name starts with the given text and orders contacts by name
class ContactFilter implements RecordFilter, RecordComparator {
	private ContactStore store = new ContactStore();
	private String prefix;

	/**
	 * Constructor of the comparator that orders records by name.
	 */
	ContactFilter() {
		prefix = "";
	}

	/**
	 * Constructor of the filter that matches names starting with the given
	 * text, ignoring case.
	 */
	ContactFilter(String name) {
		prefix = name.toLowerCase();
	}

	/**
	 * Reads the Name field of a packed record.
	 */
	private String getName(byte[] raw) {
		try {
			DataInputStream din = new DataInputStream(new ByteArrayInputStream(
					raw));
			return store.getField(din.readUTF(), "Name");
		} catch (Exception e) {
			return "";
		}
	}

	public boolean matches(byte[] candidate) {
		return getName(candidate).toLowerCase().startsWith(prefix);
	}

	public int compare(byte[] rec1, byte[] rec2) {
		int order = getName(rec1).compareTo(getName(rec2));
		if (order < 0) {
			return PRECEDES;
		} else if (order > 0) {
			return FOLLOWS;
		}
		return EQUIVALENT;
	}
}
