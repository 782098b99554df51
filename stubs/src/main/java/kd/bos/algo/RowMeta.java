// Stand-in for the host platform's data set row description (kd.bos): the columns in order, found by name without
// regard to case.
package kd.bos.algo;

import java.util.Locale;

public class RowMeta {

	private final Field[] fields;

	public RowMeta(Field[] fields) {
		this.fields = fields.clone();
	}

	public Field[] getFields() {
		return fields.clone();
	}

	public String[] getFieldNames() {
		String[] names = new String[fields.length];
		for (int i = 0; i < fields.length; i++) {
			names[i] = fields[i].getName();
		}
		return names;
	}

	public int getFieldCount() {
		return fields.length;
	}

	public Field getField(int index) {
		return fields[index];
	}

	public Field getField(String name) {
		return fields[getFieldIndex(name)];
	}

	/** The column of this name; null where there is none and throwOnMissing is false. */
	public Field getField(String name, boolean throwOnMissing) {
		int index = getFieldIndex(name, throwOnMissing);
		return index < 0 ? null : fields[index];
	}

	/** The column's index; an unknown name is an error, as in the host. */
	public int getFieldIndex(String name) {
		int index = getFieldIndex(name, false);
		if (index < 0) {
			throw new IllegalArgumentException("No such field in the data set: " + name);
		}
		return index;
	}

	public int getFieldIndex(String name, boolean throwOnMissing) {
		String key = name.toLowerCase(Locale.ROOT);
		for (int i = 0; i < fields.length; i++) {
			if (fields[i].getName().toLowerCase(Locale.ROOT).equals(key)) {
				return i;
			}
		}
		if (throwOnMissing) {
			throw new IllegalArgumentException("No such field in the data set: " + name);
		}
		return -1;
	}
}
