package kd.scmc.pm.business.service.quotamodel.pojo;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 配额计算数据: a quota calculation by the quota schemes (pm_quota) that quota assignments give the materials of
 * purchase requisition rows. Before the calculation it holds the requisition rows (each with its bill), the quota
 * scheme found for each and the date the calculation is for; after it, whether it ran, the lines it split the rows
 * into, and how many bills, rows and lines that makes. It also knows the cycle fields of a quota scheme: the
 * calculation cycle (calculatecycle: A day, B week, C month, D quarter, E year, F other) and the start field of each
 * cycle.
 */
public class QuotaCalculateDTO {

	private static final List<String> PART_FIELDS = List.of("startday", "startweekday", "startmonthday",
			"startseasonone", "startseasontwo", "startseasonthree", "startseasonfour", "startyearday", "startotherday");

	private final Map<DynamicObject, DynamicObject> applyRows = new LinkedHashMap<>();
	private final Map<DynamicObject, DynamicObject> quotas = new HashMap<>();
	private Date bizTime;
	private boolean success;
	private List<QuotaCalculateResultDTO> calculateResult = new ArrayList<>();

	/**
	 * The quarter of the year today is in, 1 to 4.
	 */
	public static int getCurrentSeason() {
		return (LocalDate.now().getMonthValue() - 1) / 3 + 1;
	}

	/**
	 * The calculation cycle and the start fields of the cycles.
	 */
	public static List<String> getAllFieldList() {
		List<String> fields = new ArrayList<>(PART_FIELDS);
		fields.add(0, "calculatecycle");
		return fields;
	}

	/**
	 * The start fields of the cycles.
	 */
	public static List<String> getPartFieldList() {
		return PART_FIELDS;
	}

	/**
	 * The start of the current month (its first day, 00:00), or, with end, its end (its last day, 23:59:59.999).
	 */
	public static Date getStartOrEndDate(boolean end) {
		LocalDate today = LocalDate.now();
		LocalDate day = end ? today.withDayOfMonth(today.lengthOfMonth()) : today.withDayOfMonth(1);
		return Date.from(day.atTime(end ? LocalTime.MAX : LocalTime.MIN).atZone(ZoneId.systemDefault()).toInstant());
	}

	/** The requisition rows, each with its bill. */
	public Map<DynamicObject, DynamicObject> getApplyRows() {
		return applyRows;
	}

	/** The quota scheme of each requisition row that has one. */
	public Map<DynamicObject, DynamicObject> getQuotas() {
		return quotas;
	}

	public Date getBizTime() {
		return bizTime;
	}

	public void setBizTime(Date bizTime) {
		this.bizTime = bizTime;
	}

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public List<QuotaCalculateResultDTO> getCalculateResult() {
		return calculateResult;
	}

	public void setCalculateResult(List<QuotaCalculateResultDTO> calculateResult) {
		this.calculateResult = calculateResult;
	}

	/** How many requisitions the lines split. */
	public long getBillNum() {
		return calculateResult.stream().map(QuotaCalculateResultDTO::getSrcbillid).distinct().count();
	}

	/** How many requisition rows the lines split. */
	public long getBillEntryNum() {
		return calculateResult.stream().map(QuotaCalculateResultDTO::getSrcbillentryid).distinct().count();
	}

	public int getBillLineNum() {
		return calculateResult.size();
	}
}
