// Stand-in for the host platform's conversion result (kd.bos): whether it went through, its message, and the target
// bills it made (not saved), and the reports of source bills it could not convert.
package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IRefrencedataProvider;

public class ConvertOperationResult {

	private boolean success = true;
	private String message;
	private final List<DynamicObject> targets = new ArrayList<>();
	private final List<SourceBillReport> billReports = new ArrayList<>();

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public List<DynamicObject> getTargets() {
		return targets;
	}

	/** The target bills, their referenced data filled by the provider. */
	public List<DynamicObject> loadTargetDataObjects(IRefrencedataProvider provider, MainEntityType type) {
		if (provider != null) {
			provider.fillReferenceData(targets.toArray(), type);
		}
		return targets;
	}

	/** The targets given out are the result's own objects: nothing is handed back. */
	public void release(IRefrencedataProvider provider, MainEntityType type) {
	}

	/** Why source bills could not be converted, one report each. */
	public List<SourceBillReport> getBillReports() {
		return billReports;
	}
}
