// Stand-in for the host platform's field property (kd.bos): a date field, a kind of date and time field.
package kd.bos.entity.property;

public class DateProp extends DateTimeProp {

	public DateProp(String name) {
		super(name);
	}
}
