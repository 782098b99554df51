// Stand-in for the host platform's conversion event (kd.bos): the source fields are chosen; a plug-in adds fields it
// reads.
package kd.bos.entity.botp.plugin.args;

import java.util.List;

public class AfterBuildQueryParemeterEventArgs {

	private final List<String> srcFields;

	public AfterBuildQueryParemeterEventArgs(List<String> srcFields) {
		this.srcFields = srcFields;
	}

	public void addSrcField(String field) {
		if (!srcFields.contains(field)) {
			srcFields.add(field);
		}
	}
}
