/*
 * Collects a settlement's outcome, and merge folds the results of its parts into one. The lists
 * and maps start empty and the getters hand out the live collections, so callers add ids and
 * messages in place.
 */
package kd.scmc.pm.vmi.business.service.settle.pojo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * VMI结算结果: whether a settlement went through, the transfer bills that settled and failed, the records it made
 * and the messages of the failures.
 */
public class VMISettleResult {

	/**
	 * Starts true, so a result that nothing was added to reads as a success.
	 */
	private boolean success = true;
	private String message;
	private List<Long> failIds = new ArrayList<>();
	private List<Long> successIds = new ArrayList<>();
	private List<Object> settleSuccessRecordIds = new ArrayList<>();
	private Map<Long, String> settleFailMsgs = new HashMap<>();
	private Map<String, String> settleFailBillNoAndMsgs = new HashMap<>();

	/** Adds another part's result to this one: it fails when either fails. */
	public void merge(VMISettleResult other) {
		// Merging a result into itself is skipped, since adding its own lists to themselves would
		// double every id.
		if (other == null || other == this) {
			return;
		}
		// The AND of both results: true merged with false gives false, and once false it stays
		// false through later merges.
		success = success && other.success;
		if (other.message != null) {
			// Joined with no separator: "x" then "y" gives "xy".
			message = message == null ? other.message : message + other.message;
		}
		// Ids are appended as they come, so an id present in both results appears twice.
		failIds.addAll(other.failIds);
		successIds.addAll(other.successIds);
		settleSuccessRecordIds.addAll(other.settleSuccessRecordIds);
		// On a shared key, the other result's message replaces this one's.
		settleFailMsgs.putAll(other.settleFailMsgs);
		settleFailBillNoAndMsgs.putAll(other.settleFailBillNoAndMsgs);
	}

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

	public List<Long> getFailIds() {
		return failIds;
	}

	public void setFailIds(List<Long> failIds) {
		this.failIds = failIds;
	}

	public List<Long> getSuccessIds() {
		return successIds;
	}

	public void setSuccessIds(List<Long> successIds) {
		this.successIds = successIds;
	}

	public List<Object> getSettleSuccessRecordIds() {
		return settleSuccessRecordIds;
	}

	public void setSettleSuccessRecordIds(List<Object> settleSuccessRecordIds) {
		this.settleSuccessRecordIds = settleSuccessRecordIds;
	}

	public Map<Long, String> getSettleFailMsgs() {
		return settleFailMsgs;
	}

	public void setSettleFailMsgs(Map<Long, String> settleFailMsgs) {
		this.settleFailMsgs = settleFailMsgs;
	}

	public Map<String, String> getSettleFailBillNoAndMsgs() {
		return settleFailBillNoAndMsgs;
	}

	public void setSettleFailBillNoAndMsgs(Map<String, String> settleFailBillNoAndMsgs) {
		this.settleFailBillNoAndMsgs = settleFailBillNoAndMsgs;
	}
}
