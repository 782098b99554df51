/*
 * Acquires and releases platform network mutex locks on pm_transferbill records for the vmioperate
 * operation, in batches. addDoVMIOPMutex builds one lock request per bill and returns the ids
 * whose lock was granted. releaseVMIOPMutex sends release requests that carry the same group,
 * entity key and operation key, and returns the ids actually released. Passing the acquired set
 * back to releaseVMIOPMutex is what ties the two calls together. Each call opens and closes its
 * own DataMutex.
 */
package kd.scmc.pm.vmi.business.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mutex.DataMutex;

public class VMIMutexHelper {
	private static final Log log = LogFactory.getLog(VMIMutexHelper.class);
	/**
	 * Shared by acquire and release; a release only matches a lock taken with the same operation
	 * key and group id.
	 */
	private static String VMI_OP = "vmioperate";
	private static String GROUP_ID = "default_netctrl";

	/**
	 * Only ids that batchrequire answered with true are returned; null or empty input gives an
	 * empty set without touching the mutex service.
	 */
	public static Set<Long> addDoVMIOPMutex(Map<Long, String> billIdAndNoMapping) {
		log.info("增加网络互斥单据为：" + billIdAndNoMapping);
		Set<Long> addMutexSuccessIds = new HashSet<Long>(16);
		if (null == billIdAndNoMapping || billIdAndNoMapping.isEmpty()) {
			return addMutexSuccessIds;
		}
		log.info("增加网络互斥单据为数量为：" + billIdAndNoMapping.size());
		// 实体key
		String entityKey = "pm_transferbill";
		List<Map<String, Object>> mutexRequireList = new ArrayList<Map<String, Object>>(10);
		try (DataMutex dataMutex = DataMutex.create()) {
			for (Map.Entry<Long, String> entry : billIdAndNoMapping.entrySet()) {
				Long billId = entry.getKey();
				// Null or zero ids get no request, so they can never appear in the returned set.
				if (billId == null || billId.compareTo(0L) == 0) {
					continue;
				}
				Map<String, Object> requireParam = new HashMap<>();
				String billNo = entry.getValue();
				// 业务对象ID
				requireParam.put("dataObjId", billId.toString());
				// 业务对象编码 以单据编号 作为业务对象的编码
				requireParam.put("dataObjNumber", billNo);
				// 网络互斥组ID
				requireParam.put("groupId", GROUP_ID);
				// 实体标识
				requireParam.put("entityKey", entityKey);
				// 操作
				requireParam.put("operationKey", VMI_OP);
				// 严格模式
				requireParam.put("isStrict", true);
				// 调用来源
				requireParam.put("callSource", "default");
				mutexRequireList.add(requireParam);
			}
			// The result map is keyed by the dataObjId string sent above, which is why each key is
			// parsed back to a Long.
			Map<String, Boolean> mutexResult = dataMutex.batchrequire(mutexRequireList);
			for (Map.Entry<String, Boolean> mutexItem : mutexResult.entrySet()) {
				String objId = mutexItem.getKey();
				Boolean ret = mutexItem.getValue();
				if (ret) {
					addMutexSuccessIds.add(Long.parseLong(objId));
				}
			}
		} catch (Exception e) {
			log.error("VMI批量申请互斥锁异常", e);
			// Any ids already recorded are released before the set is cleared, so on failure the
			// caller gets an empty set and treats the whole batch as unlocked.
			releaseVMIOPMutex(addMutexSuccessIds);
			addMutexSuccessIds.clear();
		}
		log.info("增加网络互斥成功地单据为：" + addMutexSuccessIds);
		log.info("增加网络互斥成功地单据数量为：" + addMutexSuccessIds.size());
		return addMutexSuccessIds;
	}

	/**
	 * 释放网络互斥锁
	 */
	public static Set<Long> releaseVMIOPMutex(Set<Long> billids) {
		// Failures are only logged; the method then returns whatever ids were recorded before the
		// exception, possibly none.
		log.info("释放网络互斥锁开始，" + billids);
		Set<Long> releaseSuccessIds = new HashSet<Long>(10);
		if (null == billids || billids.isEmpty()) {
			return releaseSuccessIds;
		}
		// 实体key
		String entityKey = "pm_transferbill";

		try (DataMutex dataMutex = DataMutex.create()) {
			List<Map<String, Object>> mutexRequireList = new ArrayList<Map<String, Object>>(1);
			for (Long billId : billids) {
				if (billId == null || billId.compareTo(0L) == 0) {
					continue;
				}
				Map<String, Object> requireParam = new HashMap<>();
				// 业务对象ID
				requireParam.put("dataObjId", billId.toString());
				// 网络互斥组ID
				requireParam.put("groupId", GROUP_ID);
				// 实体标识
				requireParam.put("entityKey", entityKey);
				// 操作
				requireParam.put("operationKey", VMI_OP);
				mutexRequireList.add(requireParam);
			}
			// Release requests omit dataObjNumber, isStrict and callSource; a lock is identified
			// here by id, group, entity key and operation key.
			Map<String, Boolean> mutexResult = dataMutex.batchRelease(mutexRequireList);
			for (Map.Entry<String, Boolean> mutexItem : mutexResult.entrySet()) {
				String objId = mutexItem.getKey();
				Boolean ret = mutexItem.getValue();
				if (ret) {
					releaseSuccessIds.add(Long.parseLong(objId));
				}
			}
		} catch (Exception e) {
			log.error("VMI释放互斥锁异常，", e);
		}

		log.info("释放网络互斥锁结束，释放成功地单据为" + releaseSuccessIds.size() + " 详情为 " + releaseSuccessIds);
		return releaseSuccessIds;
	}
}
