// Stand-in for the host platform's event of a user searching a list by its filter (kd.bos).
package kd.bos.form.events;

public class FilterContainerSearchClickArgs {
}
