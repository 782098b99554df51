package kd.scmc.pm.vmi.business.pojo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 生成下游单结果: what pushing transfer bills to a target bill and saving the targets gave: the push's failures by
 * source bill, the targets saved and not saved with the save failures by target, and an exception's text.
 */
public class GenerateTargetResult {

	private boolean pushSrcSuccess = true;
	private Map<Long, String> pushFailMsgMap = new HashMap<>();
	private List<Object> saveSuccessTarIds = new ArrayList<>();
	private List<Object> saveFailTarIds = new ArrayList<>();
	private Map<Long, String> saveFailMsgMap = new HashMap<>();
	private String exceptionMsg;

	/** Whether the push and every save went through without an exception. */
	public boolean isSuccess() {
		return pushSrcSuccess && saveFailTarIds.isEmpty() && saveFailMsgMap.isEmpty() && exceptionMsg == null;
	}

	public boolean isPushSrcSuccess() {
		return pushSrcSuccess;
	}

	public void setPushSrcSuccess(boolean pushSrcSuccess) {
		this.pushSrcSuccess = pushSrcSuccess;
	}

	public Map<Long, String> getPushFailMsgMap() {
		return pushFailMsgMap;
	}

	public List<Object> getSaveSuccessTarIds() {
		return saveSuccessTarIds;
	}

	public List<Object> getSaveFailTarIds() {
		return saveFailTarIds;
	}

	public Map<Long, String> getSaveFailMsgMap() {
		return saveFailMsgMap;
	}

	public String getExceptionMsg() {
		return exceptionMsg;
	}

	public void setExceptionMsg(String exceptionMsg) {
		this.exceptionMsg = exceptionMsg;
	}

	@Override
	public String toString() {
		return "GenerateTargetResult[saved " + saveSuccessTarIds + ", not saved " + saveFailTarIds + ", push failures "
				+ pushFailMsgMap + ", save failures " + saveFailMsgMap + ", " + exceptionMsg + "]";
	}
}
