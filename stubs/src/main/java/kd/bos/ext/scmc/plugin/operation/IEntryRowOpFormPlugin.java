// Stand-in for the supply-chain extension of the host platform (kd.bos.ext.scmc): a plug-in of an entry row
// operation, which works out the quantity fields of the rows the operation made.
package kd.bos.ext.scmc.plugin.operation;

import kd.bos.ext.scmc.operation.entryrowop.model.EntryRowOpArgs;

public interface IEntryRowOpFormPlugin {

	default void calQtyTypeFields(EntryRowOpArgs args) {
	}
}
