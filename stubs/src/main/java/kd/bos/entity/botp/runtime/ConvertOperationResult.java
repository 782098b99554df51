// Stand-in for the host platform's result of a push (kd.bos): whether it succeeded, its message, and the target
// bills it made, not yet saved.
package kd.bos.entity.botp.runtime;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IRefrencedataProvider;

public class ConvertOperationResult {

	private final boolean success;
	private final String message;
	private final List<DynamicObject> targets;

	public ConvertOperationResult(boolean success, String message, List<DynamicObject> targets) {
		this.success = success;
		this.message = message;
		this.targets = targets;
	}

	public boolean isSuccess() {
		return success;
	}

	public String getMessage() {
		return message;
	}

	/** The target bills, their references filled by the provider. */
	public List<DynamicObject> loadTargetDataObjects(IRefrencedataProvider provider, MainEntityType targetType) {
		provider.fillReferenceData(targets.toArray(), targetType);
		return targets;
	}
}
