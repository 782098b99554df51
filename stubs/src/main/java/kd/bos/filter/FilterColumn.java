// Stand-in for the host platform's column of a list's common filter (kd.bos): the field it filters and the values it
// shows when the list opens.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;

public class FilterColumn {

	private final String fieldName;
	private List<Object> defaultValues = new ArrayList<>();

	public FilterColumn(String fieldName) {
		this.fieldName = fieldName;
	}

	public String getFieldName() {
		return fieldName;
	}

	public List<Object> getDefaultValues() {
		return defaultValues;
	}

	public void setDefaultValues(List<Object> defaultValues) {
		this.defaultValues = new ArrayList<>(defaultValues);
	}

	/** One value to show. */
	public void setDefaultValue(String defaultValue) {
		setDefaultValues(List.of(defaultValue));
	}
}
