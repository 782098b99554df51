// Part of the host platform stand-in (kd.bos): a reference field's value as an import gives it, a property of the
// base data record and its value (as its number); the model looks the record up by it.
package kd.bos.host;

public final class ImportedReference {

	public final String property;
	public final Object value;

	public ImportedReference(String property, Object value) {
		this.property = property;
		this.value = value;
	}
}
