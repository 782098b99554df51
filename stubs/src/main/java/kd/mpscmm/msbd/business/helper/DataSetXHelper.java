// Replacement for the supply-chain base module's data set helper (kd.mpscmm.msbd): sorting a report's rows with their
// sum rows, which the report framework marks (rowtype not 0), each put after the detail rows of its group.
package kd.mpscmm.msbd.business.helper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algox.DataSetX;
import kd.bos.host.MemoryDataSet;
import kd.bos.host.MemoryDataSetX;

public class DataSetXHelper {

	private static final String ROW_TYPE = "rowtype";

	/**
	 * The detail rows in the order of the fields; the groups of equal dimension values in the order their first row
	 * comes, each followed by its sum rows. Without a row type column, the rows are only sorted.
	 */
	public static DataSetX orderByWithSubtotal(DataSetX data, String[] orderByFields, String[] groupDimensions) {
		DataSetX sorted = data.orderBy(orderByFields);
		RowMeta meta = sorted.getRowMeta();
		int rowType = meta.getFieldIndex(ROW_TYPE, false);
		if (rowType < 0) {
			return sorted;
		}
		Map<List<Object>, List<Object[]>> groups = new LinkedHashMap<>();
		List<Object[]> sums = new ArrayList<>();
		DataSet rows = ((MemoryDataSetX) sorted).toDataSet();
		for (Row row : rows) {
			Object[] values = new Object[meta.getFieldCount()];
			for (int i = 0; i < values.length; i++) {
				values[i] = row.get(i);
			}
			Object type = values[rowType];
			if (type == null || ((Number) type).intValue() == 0) {
				groups.computeIfAbsent(key(values, meta, groupDimensions), key -> new ArrayList<>()).add(values);
			} else {
				sums.add(values);
			}
		}
		List<Object[]> ordered = new ArrayList<>();
		for (Map.Entry<List<Object>, List<Object[]>> group : groups.entrySet()) {
			ordered.addAll(group.getValue());
			for (Object[] sum : sums) {
				if (key(sum, meta, groupDimensions).equals(group.getKey())) {
					ordered.add(sum);
				}
			}
		}
		return new MemoryDataSetX(new MemoryDataSet(meta, ordered));
	}

	private static List<Object> key(Object[] values, RowMeta meta, String[] dimensions) {
		List<Object> key = new ArrayList<>();
		for (String dimension : dimensions) {
			int index = meta.getFieldIndex(dimension, false);
			key.add(index < 0 ? null : String.valueOf(values[index]));
		}
		return key;
	}
}
