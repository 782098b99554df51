package kd.scmc.pm.common.om.botp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;

/**
 * 单据关联追踪: the bills made from given rows of a bill, followed down the conversion links as far as they go.
 */
public class BotpTrackerHelper {

	private BotpTrackerHelper() {
	}

	/**
	 * The bills of the target entities made, directly or further down, from each of the rows of the entity's entry,
	 * by the row's id.
	 */
	public static Map<Object, Set<Object>> trackDown(String entityNumber, String entryKey, List<String> targetEntities,
			Long[] billIds, Long[] entryIds) {
		Map<Object, Set<Object>> found = new HashMap<>(16);
		Map<Long, Long> origin = new HashMap<>(16);
		for (Long entryId : entryIds) {
			origin.put(entryId, entryId);
		}
		List<BFRow> rows = BFTrackerServiceHelper.loadTargetRowIds(entityNumber, entryKey, billIds, entryIds,
				OperateOption.create());
		Set<Long> seen = new HashSet<>();
		while (!rows.isEmpty()) {
			List<BFRow> next = new ArrayList<>();
			for (BFRow row : rows) {
				BFRowId target = row.getId();
				Long start = origin.get(row.getSId().getEntryId());
				if (start == null || !seen.add(target.getEntryId())) {
					continue;
				}
				origin.put(target.getEntryId(), start);
				String targetEntity = ConvertMetaServiceHelper.loadTableDefine(target.getMainTableId()).getEntityKey();
				if (targetEntities.contains(targetEntity)) {
					found.computeIfAbsent(start, id -> new HashSet<>()).add(target.getBillId());
				}
				TableDefine table = ConvertMetaServiceHelper.loadTableDefine(target.getTableId());
				next.addAll(BFTrackerServiceHelper.loadTargetRowIds(targetEntity, table.getEntityKey(),
						new Long[] { target.getBillId() }, new Long[] { target.getEntryId() }, OperateOption.create()));
			}
			rows = next;
		}
		return found;
	}
}
