package kd.scmc.pm.business.service.quotamodel.quotacalculateservice;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.pm.business.helper.BillQtyAndUnitHelper;
import kd.scmc.pm.business.pojo.InvokeResult;
import kd.scmc.pm.business.service.quotamodel.pojo.QuotaCalculateDTO;
import kd.scmc.pm.business.service.quotamodel.pojo.QuotaCalculateResultDTO;
import kd.scmc.pm.business.service.quotamodel.pojo.msparameter.QuotamsInDetailDTO;
import kd.scmc.pm.business.service.quotamodel.pojo.msparameter.QuotamsInParamterDTO;
import kd.scmc.pm.business.service.quotamodel.pojo.msparameter.QuotamsOutParamterDTO;
import kd.scmc.pm.enums.EnableStatusEnum;
import kd.scmc.pm.enums.StatusEnum;
import kd.scmc.pm.utils.DateUtil;

/**
 * 配额计算: the quota calculation by quota schemes. A quota assignment (pm_quotaassign: org, material, quota) gives a
 * requisition row's material its quota scheme in the purchase organisation; the scheme (pm_quota) applies where it is
 * enabled and audited and one of its validity rows (entryentity: effectdate, expirydate) covers the date. The row's
 * open base quantity (baseqty less joinbaseqty) is split over the suppliers of the first supply rank of that validity
 * row (subentryentity: supplier, quotarate, supplyrank): by their quota rates, or, for a dynamic ratio (quotatype
 * "C"), so that, counting what each was ordered of the material in the organisation since the calculation cycle
 * started, each comes as near its rate as the quantity allows; the last supplier takes what rounding leaves. The
 * supplier's source list (pm_sourcelist) gives its largest, smallest and packing quantities of the material. Another
 * app may ask for the same split of rows of its own, given their material, base quantity left, organisation and date.
 */
public class QuotaCalculateServiceImpl implements QuotaCalculateService {

	private static final String BILLENTRY = "billentry";
	private static final String ENTRYENTITY = "entryentity";
	private static final BigDecimal HUNDRED = new BigDecimal(100);
	/** The start field of the cycles counted from a date: day, year and other. */
	private static final Map<String, String> CYCLE_START = Map.of("A", "startday", "E", "startyearday", "F",
			"startotherday");
	private static final List<String> SEASON_START = List.of("startseasonone", "startseasontwo", "startseasonthree",
			"startseasonfour");

	@Override
	public String validateQuotas(Set<Long> applyBillEntryIds, DynamicObject purOrg) {
		QuotaCalculateDTO rawData = queryQuotaCalculateRawdata(new ArrayList<>(applyBillEntryIds), purOrg.getPkValue(),
				new Date(), null);
		StringJoiner errors = new StringJoiner("\n");
		rawData.getApplyRows().forEach((row, bill) -> {
			if (!rawData.getQuotas().containsKey(row)) {
				String message = ResManager.loadKDString("采购申请单“%1$s”第%2$s行的物料没有可用的配额方案。",
						"QuotaCalculateServiceImpl_0", "scmc-pm-business");
				errors.add(String.format(message, bill.getString("billno"), row.getInt("seq")));
			}
		});
		return errors.toString();
	}

	@Override
	public QuotaCalculateDTO queryQuotaCalculateRawdata(List<Long> applyBillEntryIds, Object orgId, Date bizTime,
			IFormView view) {
		QuotaCalculateDTO rawData = new QuotaCalculateDTO();
		rawData.setBizTime(bizTime);
		QFilter filter = new QFilter("billentry.id", "in", applyBillEntryIds);
		for (DynamicObject bill : BusinessDataServiceHelper.load("pm_purapplybill", "*", filter.toArray())) {
			for (DynamicObject row : bill.getDynamicObjectCollection(BILLENTRY)) {
				if (applyBillEntryIds.contains(row.getPkValue())) {
					rawData.getApplyRows().put(row, bill);
					DynamicObject quota = findQuota(orgId, masterId(row), bizTime);
					if (quota != null) {
						rawData.getQuotas().put(row, quota);
					}
				}
			}
		}
		return rawData;
	}

	@Override
	public QuotaCalculateDTO quotaCalculateService(QuotaCalculateDTO rawData) {
		QuotaCalculateDTO calculation = new QuotaCalculateDTO();
		List<QuotaCalculateResultDTO> lines = new ArrayList<>();
		rawData.getApplyRows().forEach((row, bill) -> {
			DynamicObject quota = rawData.getQuotas().get(row);
			if (quota != null) {
				lines.addAll(split(row, bill, quota, rawData.getBizTime()));
			}
		});
		calculation.setCalculateResult(lines);
		calculation.setSuccess(!rawData.getApplyRows().isEmpty());
		return calculation;
	}

	@Override
	public InvokeResult invokeQuotaCalculateMSService(QuotamsInParamterDTO param) {
		Date date = DateUtil.localDateToDate(LocalDate.parse(param.getBizDate()));
		DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache(param.getPurchaseOrgId(), "bos_org");
		List<QuotamsOutParamterDTO> lines = new ArrayList<>();
		for (QuotamsInDetailDTO row : param.getBillentry()) {
			DynamicObject quota = findQuota(param.getPurchaseOrgId(), row.getMaterialId(), date);
			DynamicObject master = BusinessDataServiceHelper.loadSingleFromCache(row.getMaterialId(), "bd_material");
			DynamicObject baseUnit = master == null ? null : master.getDynamicObject("baseunit");
			if (quota == null) {
				continue;
			}
			shares(quota, org, row.getMaterialId(), row.getSurplusBaseQty(), baseUnit, date)
					.forEach((supplierRow, share) -> {
						Long supplierId = (Long) supplierRow.getDynamicObject("supplier").getPkValue();
						DynamicObject sourceRow = sourceListRow(org, supplierId, row.getMaterialId(), date);
						lines.add(QuotamsOutParamterDTO.acceptResult(supplierId, param.getPurchaseOrgId(),
								row.getMaterialId(), row.getSrcBillId(), row.getSrcBillEntryId(),
								row.getSurplusBaseQty(), baseUnit == null ? null : (Long) baseUnit.getPkValue(),
								share, (Long) quota.getPkValue(), "A", supplierRow.getBigDecimal("quotarate"),
								sourceRow == null ? null : sourceRow.getBigDecimal("maxqty"),
								sourceRow == null ? null : sourceRow.getBigDecimal("minqty"),
								sourceRow == null ? null : sourceRow.getBigDecimal("packingqty")));
					});
		}
		return InvokeResult.success(lines);
	}

	/** The quota scheme that an assignment of the organisation gives the material, where it applies on the date. */
	private static DynamicObject findQuota(Object orgId, Object masterId, Date date) {
		QFilter filter = new QFilter("org", "=", orgId).and(new QFilter("material.masterid", "=", masterId));
		for (DynamicObject assign : BusinessDataServiceHelper.load("pm_quotaassign", "quota", filter.toArray())) {
			DynamicObject quota = assign.getDynamicObject("quota") == null ? null
					: BusinessDataServiceHelper.loadSingle(assign.getDynamicObject("quota").getPkValue(), "pm_quota");
			if (quota != null && EnableStatusEnum.ENABLE.getValue().equals(quota.getString("enable"))
					&& StatusEnum.AUDIT.getValue().equals(quota.getString("status")) && validity(quota, date) != null) {
				return quota;
			}
		}
		return null;
	}

	/** The validity row of the scheme that covers the date, its days whole; null where none does. */
	private static DynamicObject validity(DynamicObject quota, Date date) {
		for (DynamicObject validity : quota.getDynamicObjectCollection(ENTRYENTITY)) {
			Date effect = validity.getDate("effectdate");
			Date expiry = validity.getDate("expirydate");
			if (effect != null && expiry != null && !date.before(DateUtil.getStartOrEndDate(effect, false))
					&& !date.after(DateUtil.getStartOrEndDate(expiry, true))) {
				return validity;
			}
		}
		return null;
	}

	/** The lines of a requisition row: its open base quantity split over the suppliers of the first supply rank. */
	private static List<QuotaCalculateResultDTO> split(DynamicObject row, DynamicObject bill, DynamicObject quota,
			Date date) {
		BigDecimal openBaseQty = row.getBigDecimal("baseqty").subtract(row.getBigDecimal("joinbaseqty"));
		DynamicObject baseUnit = row.getDynamicObject("baseunit");
		List<QuotaCalculateResultDTO> lines = new ArrayList<>();
		shares(quota, bill.getDynamicObject("org"), masterId(row), openBaseQty, baseUnit, date)
				.forEach((supplierRow, share) -> {
					QuotaCalculateResultDTO line = new QuotaCalculateResultDTO(row, bill, supplierRow, quota);
					line.setBaseqty(share);
					line.setQuotaqty(BillQtyAndUnitHelper.getDesQtyConv(masterId(row), baseUnit, share,
							line.getResultunit()));
					line.setAuxqty(
							BillQtyAndUnitHelper.getDesQtyConv(masterId(row), baseUnit, share, line.getAuxunit()));
					line.setAllotqty(row.getBigDecimal("qty").subtract(row.getBigDecimal("joinqty")));
					setSourceListQty(line, bill.getDynamicObject("org"), masterId(row), date);
					lines.add(line);
				});
		return lines;
	}

	/**
	 * Each supplier row of the first supply rank of the scheme's validity row with its share of the open base
	 * quantity, rounded to the base unit; none where nothing is open or nothing weighs.
	 */
	private static Map<DynamicObject, BigDecimal> shares(DynamicObject quota, DynamicObject org, Long masterId,
			BigDecimal openBaseQty, DynamicObject baseUnit, Date date) {
		List<DynamicObject> all = validity(quota, date).getDynamicObjectCollection("subentryentity");
		int firstRank = all.stream().mapToInt(supplier -> supplier.getInt("supplyrank")).min().orElse(0);
		List<DynamicObject> suppliers = all.stream().filter(supplier -> supplier.getInt("supplyrank") == firstRank)
				.collect(Collectors.toList());
		Map<DynamicObject, BigDecimal> weights = weights(suppliers, quota, org, masterId, openBaseQty, date);
		BigDecimal total = weights.values().stream().reduce(BigDecimal.ZERO, BigDecimal::add);
		Map<DynamicObject, BigDecimal> shares = new LinkedHashMap<>();
		if (openBaseQty.signum() <= 0 || total.signum() == 0) {
			return shares;
		}
		BigDecimal left = openBaseQty;
		for (int i = 0; i < suppliers.size(); i++) {
			DynamicObject supplierRow = suppliers.get(i);
			BigDecimal share = i == suppliers.size() - 1 ? left
					: openBaseQty.multiply(weights.get(supplierRow)).divide(total,
							BillQtyAndUnitHelper.getPrecision(baseUnit), RoundingMode.HALF_UP);
			left = left.subtract(share);
			shares.put(supplierRow, share);
		}
		return shares;
	}

	/**
	 * What each supplier's share weighs: its quota rate; for a dynamic ratio, what it lacks of its rate of all that
	 * was ordered in the cycle and the open quantity, where any lacks anything.
	 */
	private static Map<DynamicObject, BigDecimal> weights(List<DynamicObject> suppliers, DynamicObject quota,
			DynamicObject org, Long masterId, BigDecimal openBaseQty, Date date) {
		Map<DynamicObject, BigDecimal> weights = new LinkedHashMap<>();
		suppliers.forEach(supplier -> weights.put(supplier, supplier.getBigDecimal("quotarate")));
		Date start = "C".equals(quota.getString("quotatype")) ? cycleStart(quota, date) : null;
		if (start == null) {
			return weights;
		}
		Map<Object, BigDecimal> ordered = ordered(org, masterId, start, date);
		BigDecimal all = ordered.values().stream().reduce(openBaseQty, BigDecimal::add);
		Map<DynamicObject, BigDecimal> lacking = new LinkedHashMap<>();
		for (DynamicObject supplier : suppliers) {
			BigDecimal target = all.multiply(supplier.getBigDecimal("quotarate")).divide(HUNDRED, 10,
					RoundingMode.HALF_UP);
			Object supplierId = supplier.getDynamicObject("supplier").getPkValue();
			BigDecimal lacks = target.subtract(ordered.getOrDefault(supplierId, BigDecimal.ZERO));
			lacking.put(supplier, lacks.max(BigDecimal.ZERO));
		}
		return lacking.values().stream().anyMatch(weight -> weight.signum() > 0) ? lacking : weights;
	}

	/**
	 * When the scheme's calculation cycle last started by the date: the date of its start field (day, year, other;
	 * for a quarter that of the date's quarter), the week day (B, its start week day "A" Monday to "G" Sunday) or
	 * the month day (C, "A" the first) last passed. Null where the start is not set.
	 */
	private static Date cycleStart(DynamicObject quota, Date date) {
		String cycle = quota.getString("calculatecycle");
		LocalDate day = date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
		LocalDate start;
		if ("B".equals(cycle) || "C".equals(cycle)) {
			String startDay = quota.getString("start" + ("B".equals(cycle) ? "weekday" : "monthday"));
			if (startDay.isEmpty()) {
				return null;
			}
			int offset = startDay.charAt(0) - 'A';
			start = "B".equals(cycle) ? day.with(TemporalAdjusters.previousOrSame(DayOfWeek.of(1 + offset)))
					: day.withDayOfMonth(Math.min(1 + offset, day.lengthOfMonth()));
			start = start.isAfter(day) ? start.minusMonths(1) : start;
		} else {
			String field = "D".equals(cycle) ? SEASON_START.get((day.getMonthValue() - 1) / 3)
					: CYCLE_START.get(cycle);
			Date startDate = field == null ? null : quota.getDate(field);
			return startDate == null ? null : DateUtil.getStartOrEndDate(startDate, false);
		}
		return Date.from(start.atStartOfDay(ZoneId.systemDefault()).toInstant());
	}

	/** What each supplier (by id) was ordered of the material in the organisation between the dates, in base units. */
	private static Map<Object, BigDecimal> ordered(DynamicObject org, Long masterId, Date start, Date end) {
		QFilter filter = new QFilter("org", "=", org == null ? null : org.getPkValue())
				.and(new QFilter("billentry.material.masterid", "=", masterId))
				.and(new QFilter("biztime", ">=", start)).and(new QFilter("biztime", "<=", end));
		Map<Object, BigDecimal> ordered = new HashMap<>();
		for (DynamicObject line : QueryServiceHelper.query("pm_purorderbill", "supplier,billentry.baseqty baseqty",
				filter.toArray())) {
			ordered.merge(line.get("supplier"), line.getBigDecimal("baseqty"), BigDecimal::add);
		}
		return ordered;
	}

	/** The supplier's largest and smallest order quantity and packing quantity, from its source list row. */
	private static void setSourceListQty(QuotaCalculateResultDTO line, DynamicObject org, Long masterId, Date date) {
		DynamicObject sourceRow = sourceListRow(org, line.getSupplier().getPkValue(), masterId, date);
		if (sourceRow != null) {
			line.setMaxbillqty(BillQtyAndUnitHelper.getDesQtyConv(masterId, line.getBaseunit(),
					sourceRow.getBigDecimal("maxqty"), line.getResultunit()));
			line.setMinbillqty(BillQtyAndUnitHelper.getDesQtyConv(masterId, line.getBaseunit(),
					sourceRow.getBigDecimal("minqty"), line.getResultunit()));
			line.setPackagebatchqty(sourceRow.getBigDecimal("packingqty"));
		}
	}

	/**
	 * The base quantities (maxqty, minqty, packingqty) of the supplier's enabled source list row of the material in
	 * the organisation that is valid on the date; the last where several are, null where none is.
	 */
	private static DynamicObject sourceListRow(DynamicObject org, Object supplierId, Long masterId, Date date) {
		QFilter filter = new QFilter("org", "=", org == null ? null : org.getPkValue())
				.and(new QFilter("supplier", "=", supplierId))
				.and(new QFilter("enable", "=", EnableStatusEnum.ENABLE.getValue()))
				.and(new QFilter("entryentity.materialmasterid", "=", masterId))
				.and(new QFilter("entryentity.effectdate", "<=", date))
				.and(new QFilter("entryentity.expirydate", ">=", DateUtil.getStartOrEndDate(date, false)));
		DynamicObject last = null;
		for (DynamicObject sourceRow : QueryServiceHelper.query("pm_sourcelist", "entryentity.maxbillbaseqty maxqty,"
				+ "entryentity.minbillbaseqty minqty,entryentity.packingbaseqty packingqty", filter.toArray())) {
			last = sourceRow;
		}
		return last;
	}

	/** The id of the row's material's master; null without one. */
	private static Long masterId(DynamicObject row) {
		DynamicObject material = row.getDynamicObject("material");
		DynamicObject master = material == null ? null : material.getDynamicObject("masterid");
		return master == null ? null : (Long) master.getPkValue();
	}
}
