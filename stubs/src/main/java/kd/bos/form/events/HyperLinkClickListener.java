// Stand-in for the host platform's listener of hyperlink clicks in an entry grid (kd.bos).
package kd.bos.form.events;

public interface HyperLinkClickListener {

	void hyperLinkClick(HyperLinkClickEvent e);
}
