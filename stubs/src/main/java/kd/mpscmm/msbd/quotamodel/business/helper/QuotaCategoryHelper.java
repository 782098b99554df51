// Replacement for the supply-chain base module's quota category helper (kd.mpscmm.msbd): a quota category
// (pm_quotacategory) names its condition dimensions (condimensionjson) and result dimensions (rsltdimensionjson) as
// JSON lists of the quota's field paths, with their names joined by "+" (condimensionallname, rsltdimensionallname).
package kd.mpscmm.msbd.quotamodel.business.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class QuotaCategoryHelper {

	/**
	 * Each category's dimensions by its id: conditiondimension and resultdimension (with the same lists as
	 * conditiondimensionall and resultdimensionall), condimensionallname and rsltdimensionallname.
	 */
	public static Map<Long, Map<String, Object>> getQuotaDimension(Set<DynamicObject> quotaCategories) {
		Map<Long, Map<String, Object>> dimensions = new HashMap<>();
		for (DynamicObject reference : quotaCategories) {
			DynamicObject category = BusinessDataServiceHelper.loadSingleFromCache(reference.getPkValue(),
					"pm_quotacategory");
			if (category == null) {
				continue;
			}
			Map<String, Object> dimension = new HashMap<>();
			dimension.put("conditiondimension", fields(category, "condimensionjson"));
			dimension.put("conditiondimensionall", fields(category, "condimensionjson"));
			dimension.put("resultdimension", fields(category, "rsltdimensionjson"));
			dimension.put("resultdimensionall", fields(category, "rsltdimensionjson"));
			dimension.put("condimensionallname", category.getString("condimensionallname"));
			dimension.put("rsltdimensionallname", category.getString("rsltdimensionallname"));
			dimensions.put((Long) category.getPkValue(), dimension);
		}
		return dimensions;
	}

	private static List<String> fields(DynamicObject category, String property) {
		String json = category.getString(property);
		return json.isBlank() ? new ArrayList<>() : new ArrayList<>(JSON.parseArray(json, String.class));
	}
}
