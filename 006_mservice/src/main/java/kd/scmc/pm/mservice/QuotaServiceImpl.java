/*
 * Serves two JSON-in, JSON-out purchase quota operations: a calculation that splits each bill
 * entry's remaining base quantity among suppliers, and a scheme query that lists the suppliers,
 * rates and priorities valid for one org, material and business date. Each operation follows the
 * same steps. It deserializes and validates the request, then reads the quota parameter through
 * QuotaHelper. A non-empty value other than "A" sends the request to the QuotaCalHelper algorithm
 * with a fixed scheme ID. "A", an empty value, or a failure while reading the parameter falls
 * through to the older path. Exceptions caught along the way come back as serialized InvokeResult
 * failures with a localized message, not as thrown errors.
 */
package kd.scmc.pm.mservice;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.actions.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.msbd.business.service.TrackLogService;
import kd.mpscmm.msbd.quotamodel.business.helper.QuotaCalHelper;
import kd.scmc.pm.business.helper.QuotaHelper;
import kd.scmc.pm.business.pojo.InvokeResult;
import kd.scmc.pm.business.service.customMSvalidation.CustomMSValidationUtils;
import kd.scmc.pm.business.service.quotamodel.QuotaStrategyImpl;
import kd.scmc.pm.business.service.quotamodel.pojo.msparameter.QuotaSchemaInParamDTO;
import kd.scmc.pm.business.service.quotamodel.pojo.msparameter.QuotaSchemaOutParamDTO;
import kd.scmc.pm.business.service.quotamodel.pojo.msparameter.QuotamsInDetailDTO;
import kd.scmc.pm.business.service.quotamodel.pojo.msparameter.QuotamsInParamterDTO;
import kd.scmc.pm.business.service.quotamodel.pojo.msparameter.QuotamsOutParamterDTO;
import kd.scmc.pm.business.service.quotamodel.quotacalculateservice.QuotaCalculateService;
import kd.scmc.pm.enums.EnableStatusEnum;
import kd.scmc.pm.enums.StatusEnum;
import kd.scmc.pm.mservice.api.QuotaService;

/**
 * Holds no per-request state; the only fields are static logging helpers and constants, so one
 * instance can serve concurrent calls.
 */
public class QuotaServiceImpl implements QuotaService{
    /**
     * Tracks a request from its raw input (startInfo) to its final JSON (endInfo). In the code
     * shown, endInfo is reached only on the legacy success paths.
     */
    private static final TrackLogService trackLog = new TrackLogService(QuotaServiceImpl.class, "pm");
    private static Log log = LogFactory.getLog(QuotaServiceImpl.class);
	/**
	 * Initial capacity for every map and list built here; it only sizes the collections and does
	 * not limit them.
	 */
	private static final int CONTAINER_SIZE = 16;
	/**
	 * Field path from the quota assignment's material to its master record ID, so the assignment
	 * lookup matches the material master rather than a material version.
	 */
	private static final String MATERIAL_MASTERID_ID = "material.masterid.id";
	
	
	@Override
	public String invokeQuotaCalculateService(String invokeparamter) {
        trackLog.startInfo(invokeparamter);
        log.info("【采购配额计算】服务的请求的参数如下  --> " + invokeparamter);
        //判断参数格式是否为json格式
        QuotamsInParamterDTO invokedto = null;
        try {
            // Parsing and validation share one try block. Malformed JSON, or an exception thrown
            // during validation, ends in the generic format failure (QuotaServiceImpl_0). A
            // validation that returns an unsuccessful result is passed back unchanged.
            invokedto = (QuotamsInParamterDTO) SerializationUtils.fromJsonString(invokeparamter, QuotamsInParamterDTO.class);
        	InvokeResult checkQuotaCalculate = CustomMSValidationUtils.checkQuotaCalculate(invokedto);
        	if(!checkQuotaCalculate.isSuccess())
        	{
        		return SerializationUtils.toJsonString(checkQuotaCalculate);
        	}
        } catch (Exception e) {
            log.error("传递的请求参数的json中,存在如下问题:".concat(String.valueOf(e.getMessage())));
            return SerializationUtils.toJsonString(InvokeResult.failure(ResManager.loadKDString("传递的请求参数的JSON数据，不符合接口要求。", "QuotaServiceImpl_0", "scmc-pm-mservice")));
        }
        //根据配额参数 确定调用哪个接口
        //quotaPattern:A（原有模式） B(配额算法模式)
        String quotaPattern = null;
        try {
        	// A failure here is only logged. quotaPattern stays null, which routes the request to
        	// the legacy calculation below.
        	quotaPattern = QuotaHelper.queryQuotaParam();
		} catch (Exception e) {
			log.error(e.toString());
		}
        // Routing rule: null, "" and "A" skip this block; any other value, for example "B", uses
        // the quota algorithm.
        if(!StringUtils.isEmpty(quotaPattern)&&!"A".equals(quotaPattern))
		{
        	//配额算法模式
        	//参数
    		//获取参数遍历dataInfos
        	try {
                Map<String, Object> QuotaCalParam = new HashMap<String, Object>(CONTAINER_SIZE);
        		Map<String,Map<String,Object>> dataInfos = new HashMap<String,Map<String,Object>>(CONTAINER_SIZE);
                List<QuotamsInDetailDTO> quotaIndetailLst =  invokedto.getBillentry();
                // Builds one dataInfo per bill entry, keyed by the source entry ID as a string.
                // Org and date come from the header, so they are the same for every entry. If two
                // entries share an entry ID, the later one overwrites the earlier.
                for(int k=0;k<quotaIndetailLst.size();k++)
                {
                	Map<String, Object> dataInfo = new HashMap<String, Object>(CONTAINER_SIZE);
                	dataInfo.put("org", invokedto.getPurchaseOrgId());
		        	String bizDate = invokedto.getBizDate();
		        	dataInfo.put("validdate", bizDate);
		        	dataInfo.put("material", quotaIndetailLst.get(k).getMaterialId());
		        	dataInfo.put("baseQty", quotaIndetailLst.get(k).getSurplusBaseQty());
		        	dataInfos.put(quotaIndetailLst.get(k).getSrcBillEntryId().toString(), dataInfo);
                }
        		// The scheme ID is a fixed constant, not a value taken from the request.
        		QuotaCalParam.put("quotaSchemeID", 1685415896346223616L);
        		QuotaCalParam.put("dataInfos", dataInfos);
        		// The returned map carries "success". On success it also carries
        		// "quotaRecordDetails"; on failure it carries "detail", which is appended to the
        		// error message.
        		Map<String, Object> quotaRecord = QuotaCalHelper.getQuotaResult(QuotaCalParam);
        		String resultjson=null;
        		// Unboxing a missing "success" value throws a NullPointerException, which the
        		// catch below turns into a failure result.
        		if((Boolean) quotaRecord.get("success")==true)
        		{
        			List<Map<String, Object>> quotaRecordDetails = (List<Map<String, Object>>) quotaRecord.get("quotaRecordDetails");
        			//组装返回参数
        			List<QuotamsOutParamterDTO> outParamter = new ArrayList<QuotamsOutParamterDTO>(CONTAINER_SIZE);
        			for (int m = 0; m < quotaRecordDetails.size(); m++) {
        				// Each detail groups its results by an Integer key, and each key holds a
        				// list of supplier allocations. A detail with a null or empty map adds no
        				// output rows.
        				Map<Integer, List<Map<String, Object>>> quotaCalResultInfos = 
        						(Map<Integer, List<Map<String, Object>>>) quotaRecordDetails.get(m).get("quotaCalculateResultInfos");
        				if(quotaCalResultInfos!=null&&quotaCalResultInfos.size() != 0) {
        					for (Map.Entry<Integer, List<Map<String, Object>>> rank : quotaCalResultInfos.entrySet()) {
        						List<Map<String, Object>> quotaCalResultLst = rank.getValue();
        						for (int n = 0; n < quotaCalResultLst.size(); n++) {
        							
        							Map<String, Object> quotaCalResultMap = quotaCalResultLst.get(n);
        								Long purchaseOrgId = (Long) quotaCalResultMap.get("org");
        								Long materialId = (Long) quotaCalResultMap.get("material");
        								// dataKey echoes the string key put into dataInfos above,
        								// so parsing it back to Long lets it match a request
        								// entry's srcBillEntryId.
        								Long srcBillEntryId = (Long) Long.valueOf(quotaRecordDetails.get(m).get("dataKey").toString());
        								Long srcBillId = 0L;
        								//根据行主键获取单据主键
        								for(int w=0;w<quotaIndetailLst.size();w++)
        								{
        									if(quotaIndetailLst.get(w).getSrcBillEntryId().equals(srcBillEntryId))
        									{
        										srcBillId = quotaIndetailLst.get(w).getSrcBillId();
        									}
        								}
        								
        								Long supplierId =   (Long) quotaCalResultMap.get("supplier");
        								// Maps algorithm names to output names: srcAdjustBaseQty
        								// becomes the quota base quantity, and quotaedBaseQty
        								// becomes the allocated base quantity.
        								BigDecimal quotaBaseQty =  (BigDecimal) quotaCalResultMap.get("srcAdjustBaseQty");
        								BigDecimal alloctBaseQty = (BigDecimal) quotaCalResultMap.get("quotaedBaseQty");
        								BigDecimal quotaPercentage = (BigDecimal) quotaCalResultMap.get("quotarate");
        								//最小,最大,标准包装量，采购单位(基本)
        								BigDecimal maxbillqty = (BigDecimal) quotaCalResultMap.get("maxBaseQty");
        								BigDecimal minbillqty = (BigDecimal) quotaCalResultMap.get("minBaseQty");
        								BigDecimal packagebatchqty = (BigDecimal) quotaCalResultMap.get("packageBaseQty");
        								Long basetUnitId =   (Long) quotaCalResultMap.get("basetUnitId");
        								Long quotaId = (Long) quotaCalResultLst.get(n).get("quotaId");
        			
        							// Builds one output row per supplier allocation and echoes
        							// quotaPattern so the caller can see which mode produced it.
        							QuotamsOutParamterDTO acceptMSResult = QuotamsOutParamterDTO.acceptResult(supplierId,
        									purchaseOrgId, materialId, srcBillId, srcBillEntryId, quotaBaseQty,basetUnitId,alloctBaseQty, 
        									quotaId, quotaPattern,quotaPercentage,maxbillqty,minbillqty,packagebatchqty);
        							outParamter.add(acceptMSResult);
        						}
        					}
        				}
        			}
        			resultjson = SerializationUtils.toJsonString(InvokeResult.success(outParamter));
					return resultjson;//直接返回
        		}
        		else 
        		{
        			// A null "detail" would throw here; the catch below would then report that
        			// exception's message instead.
        			return SerializationUtils.toJsonString(InvokeResult.failure(ResManager.loadKDString("配额计算过程中,存在如下问题:", "QuotaServiceImpl_1",
                            "scmc-pm-mservice").concat(quotaRecord.get("detail").toString())));
        		}
                
		
        	}catch (Exception e) {
                log.error("配额计算过程中,存在如下问题:".concat(String.valueOf(e.getMessage())));
                return SerializationUtils.toJsonString(InvokeResult.failure(ResManager.loadKDString("配额计算过程中,存在如下问题:", "QuotaServiceImpl_1",
                        "scmc-pm-mservice").concat(String.valueOf(e.getMessage()))));
			}		

		}
        //quotaPattern为A 或者异常仍然走原有逻辑
        QuotaCalculateService invokeQuotaServiceImpl = QuotaStrategyImpl.invokeQuotaServiceImpl();
        // Try-with-resources closes the InvokeResult after it has been serialized. Any exception
        // from the legacy service is logged and returned as failure QuotaServiceImpl_1.
        try (InvokeResult invokeMSServiceResult = invokeQuotaServiceImpl.invokeQuotaCalculateMSService(invokedto)) {
            String resultjson = SerializationUtils.toJsonString(invokeMSServiceResult);
            trackLog.endInfo(resultjson);
            log.info("【采购配额计算】服务的返回业务数据如下  --> " + resultjson);
            return resultjson;
        } catch (Exception e) {
            log.error("配额计算过程中,存在如下问题:".concat(String.valueOf(e.getMessage())));
            return SerializationUtils.toJsonString(InvokeResult.failure(ResManager.loadKDString("配额计算过程中,存在如下问题:", "QuotaServiceImpl_1",
                    "scmc-pm-mservice").concat(String.valueOf(e.getMessage()))));
        }
	}

	@Override
	public String invokeQuotaSchemaService(String invokeparamter) {

        trackLog.startInfo(invokeparamter);
        log.info("【采购配额SR】服务的请求的参数如下  --> " + invokeparamter);
        QuotaSchemaInParamDTO invoke = null;
        //校验传入的实体数据
        try {
            // Parsed with fastjson rather than SerializationUtils, but failures are handled the
            // same way as in the calculation: the generic format failure, or the validator's own
            // result.
            invoke = JSONObject.parseObject(invokeparamter, QuotaSchemaInParamDTO.class);
            InvokeResult checkQuotaCalculate = CustomMSValidationUtils.checkQuotaCalculate(invoke);
        	if(!checkQuotaCalculate.isSuccess())
        	{
        		return SerializationUtils.toJsonString(checkQuotaCalculate);
        	}
        } catch (Exception e) {
            log.error("传递的参数json中,存在如下问题:".concat(String.valueOf(e.getMessage())));
            return SerializationUtils.toJsonString(InvokeResult.failure(ResManager.loadKDString("传递的请求参数的JSON数据，不符合接口要求。", "QuotaServiceImpl_0",
                    "scmc-pm-mservice")));
        }
        String resultjson=null;
        String quotaPattern = null;
		try {
			quotaPattern = QuotaHelper.queryQuotaParam();
		} catch (Exception e) {
			log.error(e.toString());
		}
        if(!StringUtils.isEmpty(quotaPattern)&&!"A".equals(quotaPattern))
		{
        	//配额算法模式
        	//参数
    		//获取参数遍历dataInfos
        	try {
                Map<String, Object> QuotaQueryParam = new HashMap<String, Object>(CONTAINER_SIZE);
        		Map<String,Map<String,Object>> dataInfos = new HashMap<String,Map<String,Object>>(CONTAINER_SIZE);
        		Map<String, Object> dataInfo = new HashMap<String, Object>(CONTAINER_SIZE);
        		dataInfo.put("org", invoke.getPurchaseOrgId());
        		dataInfo.put("material", invoke.getMaterialId());
        		String bizDate = invoke.getBizDate();
        		dataInfo.put("validdate", bizDate);
        		// A single dataInfo keyed by the request's entry ID. It has no baseQty because
        		// this is a lookup, not an allocation.
        		dataInfos.put(invoke.getSrcBillEntryId().toString(), dataInfo);
        		QuotaQueryParam.put("quotaSchemeID", 1685415896346223616L);
        		QuotaQueryParam.put("dataInfos", dataInfos);
        		// getQuota returns matches under "quotaQueryResultInfos" instead of the
        		// calculation results.
        		Map<String, Object> quotaRecord = QuotaCalHelper.getQuota(QuotaQueryParam);
        		
        		if((Boolean) quotaRecord.get("success")==true)
        		{
        			List<Map<String, Object>> quotaRecordDetails = (List<Map<String, Object>>) quotaRecord.get("quotaRecordDetails");
        			//组装返回参数
        			List<QuotaSchemaOutParamDTO> outParamter = new ArrayList<QuotaSchemaOutParamDTO>(CONTAINER_SIZE);
        			for(int m = 0; m < quotaRecordDetails.size(); m++) {
        				// Only details whose dataKey equals the requested entry ID are used; any
        				// others are ignored.
        				if(invoke.getSrcBillEntryId().toString().equals(quotaRecordDetails.get(m).get("dataKey").toString()))
        				{
        					Map<Integer, List<Map<String, Object>>> quotaQueryResultInfos =
        							(Map<Integer, List<Map<String, Object>>>) quotaRecordDetails.get(m).get("quotaQueryResultInfos");
        					if(quotaQueryResultInfos!=null&&quotaQueryResultInfos.size() != 0) {
        						for (Map.Entry<Integer, List<Map<String, Object>>> rank : quotaQueryResultInfos.entrySet()) {
        							List<Map<String, Object>> quotaQueryResultLst = rank.getValue();
        							for (int n = 0; n < quotaQueryResultLst.size(); n++) {
        								Map<String, Object> quotaQueryResultMap = quotaQueryResultLst.get(n);
        				        			// Org, material, entry and bill IDs are copied from
        				        			// the request, not from the algorithm result.
        				        			Long purchaseOrgId = (Long) invoke.getPurchaseOrgId();
        				        			Long materialId = (Long) invoke.getMaterialId();
        				        			Long srcBillEntryId = (Long) invoke.getSrcBillEntryId();
        				        			Long srcBillId = (Long) invoke.getSrcBillId();
        								
        								
        								Date effectdate = (Date) quotaQueryResultMap.get("effectdate");
        								Date expirydate = (Date) quotaQueryResultMap.get("expirydate");
        								Long supplierId =   (Long) quotaQueryResultMap.get("supplier");
        								BigDecimal quotarate =  (BigDecimal) quotaQueryResultMap.get("quotarate");
        								// A null priority becomes 0. Any other value is parsed
        								// from its string form, so an Integer or a numeric string
        								// both work. A non-numeric value throws
        								// NumberFormatException, which the catch turns into
        								// failure QuotaServiceImpl_4.
        								BigDecimal priorityLevel =  quotaQueryResultMap.get("priority")!=null
        										?new BigDecimal(quotaQueryResultMap.get("priority").toString()):new BigDecimal(0);
        								// In algorithm mode every row reports quota type "A".
        								String quotatype = "A";
        								// Looks up the purchase quota record for each row by its
        								// quotaId, only to read its number. Any exception during
        								// the lookup or the read ends in failure
        								// QuotaServiceImpl_4.
        								DynamicObject purQuota = BusinessDataServiceHelper.loadSingleFromCache("pm_purquota",
        								new QFilter[]{new QFilter("id", "in",quotaQueryResultMap.get("quotaId"))});
        								String number = purQuota.getString("number");
        								QuotaSchemaOutParamDTO acceptMSResult
        								= QuotaSchemaOutParamDTO.acceptMSResult(purchaseOrgId, materialId, number,
        										quotatype,effectdate, expirydate, supplierId, quotarate, priorityLevel,
        										srcBillId,srcBillEntryId);
        								outParamter.add(acceptMSResult);
        							}
        						}
        					}
        				}
        			}
        			resultjson = SerializationUtils.toJsonString(InvokeResult.success(outParamter));
					return resultjson;//直接返回
        		}
        		else {
        			return SerializationUtils.toJsonString(InvokeResult.failure(ResManager.loadKDString("【采购配额SR】查询过程中,存在如下问题:", "QuotaServiceImpl_4",
                            "scmc-pm-mservice").concat(quotaRecord.get("detail").toString())));
        		}
                
		
        	}catch (Exception e) {
                log.error("【采购配额SR】查询过程中,存在如下问题:".concat(String.valueOf(e.getMessage())));
                return SerializationUtils.toJsonString(InvokeResult.failure(ResManager.loadKDString("【采购配额SR】查询过程中,存在如下问题:", "QuotaServiceImpl_4",
                        "scmc-pm-mservice").concat(String.valueOf(e.getMessage()))));
			}		

		}

		try {
	    	Long purchaseOrgId = invoke.getPurchaseOrgId();
	    	Long materialId = invoke.getMaterialId();
	    	// LocalDate.parse accepts only ISO yyyy-MM-dd. Any other format throws
	    	// DateTimeParseException, which is caught at the end and returned as failure
	    	// QuotaServiceImpl_4.
	    	LocalDate bizDate = LocalDate.parse(invoke.getBizDate());
	    	Long srcBillEntryId = invoke.getSrcBillEntryId();
	        Long srcBillId = invoke.getSrcBillId();
	    	
	        //当天的0点
	        LocalDateTime todaystart = LocalDateTime.of(bizDate,LocalTime.MIN);
	        // Converts the start of the business day to a Date in the server's default time zone,
	        // so the window test below compares whole days.
	        Date bizTime =  Date.from(todaystart.atZone( ZoneId.systemDefault()).toInstant());
	        
	        // Finds the quota assignment for the org and material master, loading only the org,
	        // quota and material fields.
	        QFilter qFilter2 = new QFilter("org", "=", purchaseOrgId);
	        qFilter2.and(MATERIAL_MASTERID_ID, "=",  materialId);
	        DynamicObject quotaAssign = BusinessDataServiceHelper.loadSingle("pm_quotaassign",
	        		getquotaAssinFields(),
	        		new QFilter[]{qFilter2});
	        // A missing assignment returns failure QuotaServiceImpl_2; an assignment without a
	        // scheme returns failure QuotaServiceImpl_3.
	        if(quotaAssign!=null) {
	        	DynamicObject quotaSchema  =quotaAssign.getDynamicObject("quota");
	        	if(quotaSchema!=null) {
	        		DynamicObjectCollection rowEffect = quotaSchema.getDynamicObjectCollection("entryentity");
			        String number = quotaSchema.getString("number");
			        String quotatype = quotaSchema.getString("quotatype");
			        //校验时间区间
			        List<QuotaSchemaOutParamDTO> outParamter = new ArrayList<QuotaSchemaOutParamDTO>(CONTAINER_SIZE);
		        //标准，并得到区间内的数据，并且精确到天
					String enable = quotaSchema.getString("enable");
					String status = quotaSchema.getString("status");
					// Rows are produced only for a scheme that is both enabled and audited. A
					// disabled or unaudited scheme returns success with an empty list, not a
					// failure.
					if(EnableStatusEnum.ENABLE.getValue().equals(enable))
					{
						if(StatusEnum.AUDIT.getValue().equals(status)) {
					        for (DynamicObject row : rowEffect) {
					        	Date effectdate = row.getDate("effectdate");
					            Date expirydate = row.getDate("expirydate");
					            //效期[开始时间，结束时间]
					            if(!bizTime.before(effectdate)&&!bizTime.after(expirydate))
					            {
					            	DynamicObjectCollection subRows = row.getDynamicObjectCollection("subentryentity");
					            	for (DynamicObject subRow : subRows) {
					            		// Reads the supplier's primary key. A sub-row without a
					            		// supplier throws a NullPointerException, which ends in
					            		// failure QuotaServiceImpl_4.
					            		Long supplierId = (Long) subRow.getDynamicObject("supplier").getPkValue();
					            		BigDecimal quotarate = subRow.getBigDecimal("quotarate");
					            		// The int supply rank is converted to BigDecimal so
					            		// priority has the same type as in algorithm mode.
					            		int priorityLevelTemp = subRow.getInt("supplyrank");
					            		BigDecimal priorityLevel = BigDecimal.valueOf(priorityLevelTemp);
					            		QuotaSchemaOutParamDTO acceptMSResult
									= QuotaSchemaOutParamDTO.acceptMSResult(purchaseOrgId, materialId, number,
											quotatype,effectdate, expirydate, supplierId, quotarate, priorityLevel,
											srcBillId,srcBillEntryId);
					            		outParamter.add(acceptMSResult);
					            	}
					            }
					        }
							}
							else{
								//状态不是审核状态赋默认值
								return SerializationUtils.toJsonString(InvokeResult.success(outParamter));
							}
	        			}

	        			else{
	        				//停用状态赋默认值
    						return SerializationUtils.toJsonString(InvokeResult.success(outParamter));
    					}
			        log.info("【采购配额SR】服务的返回业务数据如下  --> " + outParamter);
		            // If no entry covers the business date, the result is success with an empty
		            // list.
		            resultjson = SerializationUtils.toJsonString(InvokeResult.success(outParamter));
		            trackLog.endInfo(resultjson);
	        	}
	        	else {
	        		log.warn("该组织该物料下配额方案不存在，请稍后重试。");
	    			return SerializationUtils.toJsonString(InvokeResult.failure(ResManager.loadKDString("组织与物料下的配额方案不存在。", 
	    					"QuotaServiceImpl_3", "scmc-pm-mservice")));
	        	}
	        }	
	        else {
	        	log.warn("该组织该物料下不存在配额分配，请稍后重试。");
    			return SerializationUtils.toJsonString(InvokeResult.failure(ResManager.loadKDString("组织与物料下无配额分配，请核实。", 
    					"QuotaServiceImpl_2", "scmc-pm-mservice")));
	        }
		}catch (Exception e) {
	            log.error("【采购配额SR】查询过程中,存在如下问题:".concat(String.valueOf(e.getMessage())));
	            return SerializationUtils.toJsonString(InvokeResult.failure(ResManager.loadKDString("【采购配额SR】查询过程中,存在如下问题:", "QuotaServiceImpl_4",
	                    "scmc-pm-mservice").concat(String.valueOf(e.getMessage()))));
		}

        // Only the enabled-and-audited branch reaches this line, and that branch sets resultjson
        // just above.
        return resultjson;
	
	}

    /**
     * Builds the comma-joined select list "org,quota,material" for the assignment query.
     */
    private String getquotaAssinFields() {
        List<String> selectQuotaAssignFields = new ArrayList<>(CONTAINER_SIZE);
        Collections.addAll(selectQuotaAssignFields,"org","quota", "material");
        String selectField = selectQuotaAssignFields.stream().collect(Collectors.joining(","));
        return selectField;
    }
}
