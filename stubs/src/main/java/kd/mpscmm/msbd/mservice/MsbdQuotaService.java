// Replacement for the supply-chain base module's quota service (kd.mpscmm.msbd), reached through DispatchServiceHelper
// as "mpscmm"/"msbd"/"msbdQuotaService": a quota application scheme (msbd_quotascheme: matchkeys, the data keys it
// matches quotas by, "org", "material" and "validdate", joined by commas; quotacalrule) splits quantities over the
// suppliers of the purchase quotas (pm_purquota, enabled "1" and audited "C": org; entryentity: materialmasterid,
// effectdate, expirydate, supplier, quotarate, supplyrank) whose rows match the data on those keys: the suppliers of
// the first supply rank share the base quantity by their quota rates, the last taking what rounding leaves.
package kd.mpscmm.msbd.mservice;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;
import kd.bos.host.Values;

public class MsbdQuotaService {

	/** The data keys the scheme matches quotas by; none for an unknown scheme. */
	public Set<String> quotaQueryMatchKey(Long quotaSchemeId) {
		DynamicObject scheme = DataStore.find("msbd_quotascheme", quotaSchemeId);
		Set<String> keys = new LinkedHashSet<>();
		if (scheme != null && !scheme.getString("matchkeys").isBlank()) {
			Arrays.stream(scheme.getString("matchkeys").split(",")).map(String::trim).forEach(keys::add);
		}
		return keys;
	}

	/**
	 * Splits the base quantity ("baseQty", in "baseUnit") of each data ("dataInfos", by key) by the scheme
	 * ("quotaSchemeID"). For each data: "dataKey", "dataSuccess", "quotaCalRuleID" and, by supply rank, the suppliers'
	 * shares ("quotaCalculateResultInfos": supplier, quotarate, srcAdjustBaseQty and quotaedBaseQty, material, org,
	 * quotaId); "success" where any data found quotas, else the "detail" why not.
	 */
	@SuppressWarnings("unchecked")
	public Map<String, Object> quotaCalculateService(Map<String, Object> param) {
		Set<String> keys = quotaQueryMatchKey((Long) param.get("quotaSchemeID"));
		DynamicObject scheme = DataStore.find("msbd_quotascheme", param.get("quotaSchemeID"));
		List<Map<String, Object>> details = new ArrayList<>();
		Map<String, Map<String, Object>> dataInfos = (Map<String, Map<String, Object>>) param.get("dataInfos");
		for (Map.Entry<String, Map<String, Object>> data : dataInfos.entrySet()) {
			List<DynamicObject[]> matched = keys.isEmpty() ? new ArrayList<>() : match(keys, data.getValue());
			int rank = matched.stream().mapToInt(row -> row[1].getInt("supplyrank")).min().orElse(0);
			List<DynamicObject[]> first = matched.stream().filter(row -> row[1].getInt("supplyrank") == rank)
					.collect(Collectors.toList());
			Map<String, Object> detail = new HashMap<>();
			detail.put("dataKey", data.getKey());
			detail.put("dataSuccess", !first.isEmpty());
			detail.put("quotaCalRuleID", scheme == null ? null : Values.plain(scheme.get("quotacalrule")));
			detail.put("quotaCalculateResultInfos", Map.of(rank, shares(first, data.getValue())));
			details.add(detail);
		}
		return result(details);
	}

	/** The quotas' rows (with their quota) that match the data on the keys. */
	private static List<DynamicObject[]> match(Set<String> keys, Map<String, Object> data) {
		List<DynamicObject[]> matched = new ArrayList<>();
		for (DynamicObject quota : DataStore.all("pm_purquota")) {
			if (!"1".equals(quota.getString("enable")) || !"C".equals(quota.getString("status"))
					|| keys.contains("org") && !Values.equal(quota.get("org"), data.get("org"))) {
				continue;
			}
			for (DynamicObject row : quota.getDynamicObjectCollection("entryentity")) {
				if ((!keys.contains("material") || Values.equal(row.get("materialmasterid"), data.get("material")))
						&& (!keys.contains("validdate") || valid(row, (String) data.get("validdate")))) {
					matched.add(new DynamicObject[] { quota, row });
				}
			}
		}
		return matched;
	}

	private static boolean valid(DynamicObject row, String date) {
		LocalDate day = LocalDate.parse(date.substring(0, 10));
		return row.getDate("effectdate") != null && row.getDate("expirydate") != null
				&& !day.isBefore(localDate(row, "effectdate")) && !day.isAfter(localDate(row, "expirydate"));
	}

	private static LocalDate localDate(DynamicObject row, String field) {
		return row.getDate(field).toInstant().atZone(java.time.ZoneId.systemDefault()).toLocalDate();
	}

	/** The suppliers' shares of the data's base quantity, by their rates, rounded to the base unit. */
	private static List<Map<String, Object>> shares(List<DynamicObject[]> rows, Map<String, Object> data) {
		BigDecimal qty = Values.toBigDecimal(data.get("baseQty"));
		BigDecimal rates = rows.stream().map(row -> row[1].getBigDecimal("quotarate")).reduce(BigDecimal.ZERO,
				BigDecimal::add);
		DynamicObject unit = DataStore.find("bd_measureunits", Values.plain(data.get("baseUnit")));
		int scale = unit == null ? 10 : unit.getInt("precision");
		List<Map<String, Object>> shares = new ArrayList<>();
		BigDecimal left = qty;
		for (int i = 0; i < rows.size() && rates.signum() > 0; i++) {
			DynamicObject[] row = rows.get(i);
			BigDecimal share = i == rows.size() - 1 ? left
					: qty.multiply(row[1].getBigDecimal("quotarate")).divide(rates, scale, RoundingMode.HALF_UP);
			left = left.subtract(share);
			Map<String, Object> supplierShare = new HashMap<>();
			supplierShare.put("supplier", Values.plain(row[1].get("supplier")));
			supplierShare.put("quotarate", row[1].getBigDecimal("quotarate"));
			supplierShare.put("srcAdjustBaseQty", share);
			supplierShare.put("quotaedBaseQty", share);
			supplierShare.put("material", Values.plain(row[1].get("materialmasterid")));
			supplierShare.put("org", Values.plain(row[0].get("org")));
			supplierShare.put("quotaId", row[0].getPkValue());
			shares.add(supplierShare);
		}
		return shares;
	}

	/**
	 * The quotas that fit each data ("dataInfos", by key) by the scheme ("quotaSchemeID"): for each data, "dataKey",
	 * "dataSuccess" and, by supply rank, the matching quota rows ("quotaQueryResultInfos": supplier, quotarate,
	 * priority, effectdate, expirydate, quotaId); "success" where any data found quotas, else the "detail" why not.
	 */
	@SuppressWarnings("unchecked")
	public Map<String, Object> quotaQueryService(Map<String, Object> param) {
		Set<String> keys = quotaQueryMatchKey((Long) param.get("quotaSchemeID"));
		List<Map<String, Object>> details = new ArrayList<>();
		Map<String, Map<String, Object>> dataInfos = (Map<String, Map<String, Object>>) param.get("dataInfos");
		for (Map.Entry<String, Map<String, Object>> data : dataInfos.entrySet()) {
			Map<Integer, List<Map<String, Object>>> byRank = new TreeMap<>();
			List<DynamicObject[]> matched = keys.isEmpty() ? new ArrayList<>() : match(keys, data.getValue());
			for (DynamicObject[] row : matched) {
				Map<String, Object> quota = new HashMap<>();
				quota.put("supplier", Values.plain(row[1].get("supplier")));
				quota.put("quotarate", row[1].getBigDecimal("quotarate"));
				quota.put("priority", row[1].getInt("supplyrank"));
				quota.put("effectdate", row[1].getDate("effectdate"));
				quota.put("expirydate", row[1].getDate("expirydate"));
				quota.put("quotaId", row[0].getPkValue());
				byRank.computeIfAbsent(row[1].getInt("supplyrank"), rank -> new ArrayList<>()).add(quota);
			}
			Map<String, Object> detail = new HashMap<>();
			detail.put("dataKey", data.getKey());
			detail.put("dataSuccess", !byRank.isEmpty());
			detail.put("quotaQueryResultInfos", byRank);
			details.add(detail);
		}
		return result(details);
	}

	/** The details of the data, "success" where any data found quotas, else the "detail" why not. */
	private static Map<String, Object> result(List<Map<String, Object>> details) {
		boolean success = details.stream().anyMatch(detail -> Boolean.TRUE.equals(detail.get("dataSuccess")));
		Map<String, Object> result = new HashMap<>();
		result.put("success", success);
		result.put("detail", success ? "" : "没有符合匹配条件的采购配额。");
		result.put("quotaRecordDetails", details);
		return result;
	}
}
