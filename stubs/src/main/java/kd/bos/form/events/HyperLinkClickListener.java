// Stand-in for the host platform's hyperlink click listener (kd.bos): hears a click on a linked cell.
package kd.bos.form.events;

public interface HyperLinkClickListener {

	void hyperLinkClick(HyperLinkClickEvent event);
}
