// Stand-in for the host platform's listener of a toolbar's item clicks (kd.bos).
package kd.bos.form.control.events;

public interface ItemClickListener {

	default void beforeItemClick(BeforeItemClickEvent evt) {
	}

	default void itemClick(ItemClickEvent evt) {
	}
}
