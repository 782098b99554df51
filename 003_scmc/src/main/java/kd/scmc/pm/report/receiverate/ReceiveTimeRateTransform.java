/*
 * Builds the summary rows of the receive-on-time-rate report from a distributed data set, and does
 * so only when the input carries every expected column. It runs ReceiveMaxTimeFunction and then
 * ReceiveNumberFunction over the data, then sums three slices per supplier, org, operator group
 * and operator: rows whose deliverdate falls in the requested range, rows due today, and all rows.
 * The three sums share one column layout, so they are unioned, summed again per key, stripped of
 * all-zero groups and passed to ReceiveTimeRateFunction. Start and end dates come from the report
 * context and are widened to the start and end of their days.
 */
package kd.scmc.pm.report.receiverate;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.DataSetX;
import kd.bos.algox.Grouper;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;

public class ReceiveTimeRateTransform implements IDataXTransform {


	private ReportDataCtx ctx;
	/**
	 * The five count columns every partial sum must carry so the union lines up.
	 */
	private static String[] allFields = new String[] { "overduenum", "ontimenum", "overnum", "todaynum",
			"expireordernum" };

	public ReceiveTimeRateTransform(ReportDataCtx ctx) {
		this.ctx = ctx;
	}

	@Override
	public DataSetX doTransform(DataSetX srcData) {

		// If any of these columns is missing, the input is returned unchanged.
		if (hasField(srcData.getRowMeta(), new String[] { "suppliernumber", "suppliername", "org", "operatorgroup",
				"operator", "deliverdate", "expireordernum", "todaynum", "overduenum", "ontimenum", "overnum" })) {
			Date startDate = getStartDate((Date) ctx.getParam("startdate"));
			Date endDate = getEndDate((Date) ctx.getParam("enddate"));
			srcData = srcData.reduceGroup(new ReceiveMaxTimeFunction());
			srcData = srcData.reduceGroup(new ReceiveNumberFunction(startDate, endDate));
			DataSetX expire = srcData.filter(new DateRangeFilterFunction("deliverdate", startDate, endDate));
			DataSetX expireNum = sum(expire,
					new String[] { "suppliernumber", "suppliername", "operatorgroup", "operator", "org" },
					new String[] { "expireordernum" });
			DataSetX today = srcData
					.filter(new DateEqualsFilterFunction("deliverdate", getDate(TimeServiceHelper.today())));
			DataSetX todayNum = sum(today,
					new String[] { "suppliernumber", "suppliername", "org", "operatorgroup", "operator" },
					new String[] { "todaynum" });
			DataSetX overDueNum = sum(srcData,
					new String[] { "suppliernumber", "suppliername", "org", "operatorgroup", "operator" },
					new String[] { "overduenum", "ontimenum", "overnum" });

			DataSetX union = expireNum.union(todayNum).union(overDueNum)
					.groupBy(new String[] { "suppliernumber", "suppliername", "org", "operatorgroup", "operator" })
					.sum("expireordernum").sum("todaynum").sum("overduenum").sum("ontimenum").sum("overnum");
			union = union.filter("overduenum!=0 or ontimenum!=0 or overnum!=0 or todaynum!=0 or expireordernum!=0");
			DataSetX result = union.reduceGroup(new ReceiveTimeRateFunction());
			return result;

		}

		return srcData;
	}

	/**
	 * Groups by the key columns, sums the given counts, then adds each other column from allFields
	 * as a constant 0 IntegerType field and selects a fixed column order. For example, summing
	 * only todaynum adds overduenum, ontimenum, overnum and expireordernum as 0.
	 */
	private DataSetX sum(DataSetX dataSetX, String[] groupBy, String[] sum) {
		List<String> needFields = new ArrayList<String>();
		Grouper grouper = dataSetX.groupBy(groupBy);
		for (int i = 0; i < sum.length; i++) {
			dataSetX = i == 0 ? grouper.sum(sum[i]) : dataSetX.sum(sum[i]);
		}
		List<String> list = new ArrayList<String>(groupBy.length + sum.length);
		for (String g : groupBy) {
			list.add(g);
		}
		for (String s : sum) {
			list.add(s);
		}
		for (String field : allFields) {
			if (!list.contains(field)) {
				needFields.add(field);
			}
		}
		if (needFields.size() > 0) {
			Field[] fields = new Field[needFields.size()];
			Object[] values = new Object[needFields.size()];
			for (int i = 0; i < needFields.size(); i++) {
				String name = needFields.get(i);
				fields[i] = new Field(name, DataType.IntegerType);
				values[i] = 0;
			}
			dataSetX = dataSetX.addFields(fields, values);
		}
		return dataSetX.select(new String[] { "suppliernumber", "suppliername", "operatorgroup", "operator", "org",
				"overduenum", "ontimenum", "overnum", "todaynum", "expireordernum" });
	}

	/**
	 * Truncates to midnight of the same day in the default time zone. Clearing HOUR_OF_DAY as well
	 * as HOUR makes afternoon times drop to 0 too.
	 */
	private Date getDate(Date date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.set(Calendar.HOUR, 0);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTime();
	}

	private boolean hasField(RowMeta rowMeta, String[] fields) {
		for (String field : fields) {
			Field metaField = rowMeta.getField(field, false);
			if (metaField == null) {
				return false;
			}
		}
		return true;
	}

	private Date getStartDate(Date date) {
		return getDate(date);
	}

	/**
	 * Formats the date's day and appends 23:59:59, so a date at 08:15 becomes the same day at
	 * 23:59:59. A ParseException is rethrown as a KDBizException.
	 */
	private Date getEndDate(Date date) {
		Date endDate = new Date();
		SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		String format = sdf.format(date) + " 23:59:59";
		try {
			endDate = sdf1.parse(format);
			return endDate;
		} catch (ParseException e) {
			throw new KDBizException(e.getMessage());
		}
	}
}
