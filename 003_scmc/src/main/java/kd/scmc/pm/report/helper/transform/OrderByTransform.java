/*
 * Sorts report data by the requested fields after dropping any that the row meta cannot order by.
 * A subtotal-aware sort runs when sum key columns are given, and a plain sort runs otherwise. If
 * no usable order fields remain, the data passes through unchanged.
 */
package kd.scmc.pm.report.helper.transform;

import java.util.List;
import java.util.Set;

import kd.bos.algox.DataSetX;
import kd.bos.entity.plugin.support.util.ObjectUtils;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.mpscmm.msbd.business.helper.DataSetXHelper;
import kd.scmc.pm.report.helper.PurRptHelper;

public class OrderByTransform implements IDataXTransform {

	List<String> orderByFieldList;

	Set<String> sumKeyCols;

	public OrderByTransform(List<String> orderByFieldList, Set<String> sumKeyCols) {
		this.orderByFieldList = orderByFieldList;
		this.sumKeyCols = sumKeyCols;
	}

	@Override
	public DataSetX doTransform(DataSetX srcData) {
		String[] orderByFields = PurRptHelper.removeUnOrderField(srcData.getRowMeta(), orderByFieldList.toArray(new String[0]));
		String[] groupDimensions = sumKeyCols.toArray(new String[0]);

		// When order fields remain, exactly one of these two branches runs. An empty sum-key set
		// selects the plain orderBy below.
		if (!ObjectUtils.isEmpty(orderByFields) && !ObjectUtils.isEmpty(groupDimensions)) {
			srcData = DataSetXHelper.orderByWithSubtotal(srcData, orderByFields, groupDimensions);
		}

		if (!ObjectUtils.isEmpty(orderByFields) && ObjectUtils.isEmpty(groupDimensions)) {
			srcData = srcData.orderBy(orderByFields);
		}

		return srcData;
	}
}
