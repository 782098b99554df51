/*
 * Checks the material entry rows of each bill for owner consistency and adds one error per failing
 * row, citing its 1-based row number. preparePropertys lists the fields the validator needs, and
 * validate then walks every bill's billentry rows in order. A row whose ownertype is "bd_supplier"
 * must have the bill's supplier as its owner. A row whose ownertype is "bos_org" must have an
 * owner among the org IDs that OrgHelper.getOrgRelation returns for the row's entryrecorg. Those
 * IDs are cached per bill, so rows that share an entryrecorg query once.
 */
package kd.scmc.pm.validation.core.order;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.scmc.pm.business.helper.OrgHelper;
import kd.scmc.pm.utils.CommonUtils;

/**
 * @disc: 货主校验器
 *
 */
public class OwnerValidator extends AbstractValidator{

	@Override
	public Set<String> preparePropertys(){
		Set<String> preparePropertys = super.preparePropertys();
		// When CommonUtils.isNull reports the inherited set as null, a new set is used so the adds
		// below always have a target.
		if (CommonUtils.isNull(preparePropertys)) {
			preparePropertys = new HashSet<String>();
		}
		preparePropertys.add("org");
		preparePropertys.add("billno");
		preparePropertys.add("supplier");
		preparePropertys.add("ownertype");
		preparePropertys.add("owner");
		preparePropertys.add("entryrecorg");//核算组织
        preparePropertys.add("entryrecorg");
		return preparePropertys;
	}


	@Override
	public void validate() {
		for (ExtendedDataEntity data : this.dataEntities) {
			DynamicObject bill = data.getDataEntity();
			DynamicObject supplier=bill.getDynamicObject("supplier");
			DynamicObjectCollection entrys = bill.getDynamicObjectCollection("billentry");
			// The cache is rebuilt for every bill, so lookups are never shared across bills. Keys
			// are the entryrecorg id plus "owner", e.g. id 1001 gives "1001owner".
			Map<String, Set<Long>> cacheMap = new HashMap<>(8);
			for (int i = 0; i < entrys.size(); i++) {
				DynamicObject entry = entrys.get(i);
				String ownertype = entry.getString("ownertype");
				DynamicObject owner = entry.getDynamicObject("owner");
				// Rows without an owner get neither check.
				if(owner == null){
					continue;
				}
				// The check is skipped when the bill has no supplier. Row index i is reported as i
				// + 1, so index 0 appears as row 1.
				if ("bd_supplier".equals(ownertype) && supplier != null && !owner.getPkValue().equals(supplier.getPkValue())) {
                    // 物料明细第{0}行，货主与订货供应商应该一致。
					String tipMsg = String.format(ResManager.loadKDString("物料明细第%1$s行，货主与订货供应商应该一致。", "OwnerValidator_0", "scmc-pm-opplugin", new Object[0]), (i + 1));
					addMessage(data, tipMsg, ErrorLevel.Error);
                }
				if ("bos_org".equals(ownertype)) {
					DynamicObject entryRecOrg = (DynamicObject)entry.get("entryrecorg");//核算组织
					Set<Long> ownerIds = new HashSet<>(8);
					// With no entryrecorg on the row, an org-typed owner is not checked at all.
					if (entryRecOrg != null) {
                        Long entryRecOrgId = (Long)entryRecOrg.getPkValue();
                        String ownerCacheKey = entryRecOrgId +"owner";
                        if (isCache(cacheMap, ownerCacheKey)) {
                            ownerIds.addAll(cacheMap.get(ownerCacheKey));
                        } else {
                            Map<String, Object> orgRelation = OrgHelper.getOrgRelation(entryRecOrgId, "10", "05", "fromorg");
                            // A null relation leaves ownerIds empty and caches nothing, so the
                            // owner fails the check below and the next row with the same
                            // entryrecorg queries again.
                            if (orgRelation != null) {
                                ownerIds.addAll((List<Long>)orgRelation.get("orgId"));
                                cacheMap.put(ownerCacheKey, ownerIds);
                            }
                        }
                        if (!ownerIds.contains(owner.getPkValue())) {
                            String tipMsg = String.format(ResManager.loadKDString("物料明细第%1$s行，货主不是满足条件的核算组织。",
                                    "OwnerValidator_1", "scmc-pm-opplugin", new Object[0]), (i + 1));
                            addMessage(data, tipMsg, ErrorLevel.Error);
                        }
                    }
                }
			}
		}
	}

    /**
     * Tells a cached entry from a missing one by key presence only.
     */
    private static boolean isCache(Map<String, Set<Long>> map, String key) {
        return map.containsKey(key);
    }


}
