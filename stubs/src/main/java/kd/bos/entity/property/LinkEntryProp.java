// Stand-in for the host platform's link entry property (kd.bos): a subentry of an entry row that holds the row's
// conversion links; the stand-in keeps those links in the store instead (kd.bos.host.Links), so no type has one.
package kd.bos.entity.property;

public class LinkEntryProp extends EntryProp {

	public LinkEntryProp(String name) {
		super(name);
	}
}
