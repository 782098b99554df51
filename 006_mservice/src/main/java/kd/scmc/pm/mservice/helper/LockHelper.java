/*
 * Helpers for distributed locks over a list of string keys: create one DLock per key, acquire them
 * in list order, and later unlock them all. The class is marked deprecated.
 */
package kd.scmc.pm.mservice.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dlock.DLock;

/**
 * 分布式锁工具类
 */
@Deprecated
public class LockHelper {

	/**
	 * 创建分布式锁
	 * 
	 * @param keys 锁键集合
	 * @return 分布式锁集合
	 */
	public static List<DLock> createDLocks(List<String> keys) {
		// Keys the helper reports as null-valued give null, which the other two methods accept as
		// nothing to lock.
		if (DealServiceParamHelper.isNullValue(keys)) {
			return null;
		}
		int size = keys.size();
		List<DLock> dLocks = new ArrayList<>(size);
		for (String key : keys) {
			DLock dLock = DLock.create(key);
			dLocks.add(dLock);
		}
		return dLocks;
	}

	/**
	 * 获取锁，默认获取不到锁只等待1分钟
	 * 
	 * @param dLocks 分布式锁集合
	 */
	public static boolean tryDLocks(List<DLock> dLocks, Long timeoutMillis) {
		// An empty lock list counts as acquired.
		boolean isTry = true;
		if (DealServiceParamHelper.isNullValue(dLocks)) {
			return isTry;
		}
		long time = 0L;
		if (timeoutMillis == null) {
			// 默认1分钟
			time = 60 * 1000L;
		} else {
			time = timeoutMillis;
		}
		// Each lock waits up to the full timeout, so n locks can wait n times that long. The loop
		// stops at the first failure, and locks already taken stay held until unDLocks is called.
		for (DLock dLock : dLocks) {
			if (!dLock.tryLock(time)) {
				isTry = false;
				break;
			}
		}
		return isTry;
	}

	/**
	 * 释放锁
	 * 
	 * @param dLocks 分布式锁集合
	 */
	public static void unDLocks(List<DLock> dLocks) {
		if (DealServiceParamHelper.isNullValue(dLocks)) {
			return;
		}
		for (DLock dLock : dLocks) {
			dLock.unlock();
		}
	}
}
