// Stand-in for the host platform's conversion tracking service (kd.bos): the links between bill rows that the host
// keeps when a pushed bill is saved (see kd.bos.host.Links), read upward to the sources and downward to the targets.
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.host.Links;

public class BFTrackerServiceHelper {

	/** The target rows made from the given rows of the bills' entry, with their source rows. */
	public static List<BFRow> loadTargetRowIds(String entityNumber, String entryKey, Long[] billIds, Long[] entryIds,
			OperateOption option) {
		return Links.down(entityNumber, Links.table(entityNumber, entryKey).getTableId(), Arrays.asList(billIds),
				entryIds == null ? null : Arrays.asList(entryIds));
	}

	/** The links up from the bills' rows to the rows they were made from; all the way up unless only direct ones. */
	public static List<BFRow> loadBillLinkUp(String entityNumber, Long[] billIds, boolean onlyDirect) {
		List<BFRow> rows = Links.up(entityNumber, Arrays.asList(billIds));
		List<BFRow> level = rows;
		while (!onlyDirect && !level.isEmpty()) {
			List<BFRow> next = new ArrayList<>();
			for (BFRow row : level) {
				next.addAll(Links.up(Links.entity(row.getSId()), List.of(row.getSId().getBillId())));
			}
			rows.addAll(next);
			level = next;
		}
		return rows;
	}

	/** The bills made from the bills, directly or further down: their ids by their entity. */
	public static Map<String, HashSet<Long>> findTargetBills(String entityNumber, Long[] billIds) {
		return walk(entityNumber, billIds, (entity, ids) -> Links.down(entity, null, ids, null), BFRow::getId);
	}

	/** The bills the bills were made from, directly or further up: their ids by their entity. */
	public static Map<String, HashSet<Long>> findSourceBills(String entityNumber, Long[] billIds) {
		return walk(entityNumber, billIds, Links::up, BFRow::getSId);
	}

	/** The links from each bill's rows to the rows made directly from them, by the bill's id. */
	public static Map<Long, List<BFRow>> findDirtTargetBills(String entityNumber, Long[] billIds) {
		Map<Long, List<BFRow>> targets = new LinkedHashMap<>();
		for (BFRow row : Links.down(entityNumber, null, Arrays.asList(billIds), null)) {
			targets.computeIfAbsent(row.getSId().getBillId(), id -> new ArrayList<>()).add(row);
		}
		return targets;
	}

	/** Whether a bill was made from the bill. */
	public static boolean isPush(String entityNumber, Long billId) {
		return !Links.down(entityNumber, null, List.of(billId), null).isEmpty();
	}

	private static Map<String, HashSet<Long>> walk(String entityNumber, Long[] billIds,
			BiFunction<String, Set<Long>, List<BFRow>> links, Function<BFRow, BFRowId> far) {
		Map<String, HashSet<Long>> found = new HashMap<>();
		Map<String, Set<Long>> level = Map.of(entityNumber, new HashSet<>(Arrays.asList(billIds)));
		while (!level.isEmpty()) {
			Map<String, Set<Long>> next = new HashMap<>();
			level.forEach((entity, ids) -> {
				for (BFRow row : links.apply(entity, ids)) {
					BFRowId id = far.apply(row);
					String farEntity = Links.entity(id);
					if (found.computeIfAbsent(farEntity, e -> new HashSet<>()).add(id.getBillId())) {
						next.computeIfAbsent(farEntity, e -> new HashSet<>()).add(id.getBillId());
					}
				}
			});
			level = next;
		}
		return found;
	}
}
