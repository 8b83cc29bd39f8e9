/*
 * Runs stock inspection schemes. For each scheme it queries an inventory-based ("A") or
 * material-based ("B") data source and keeps only rows whose material has an enabled
 * bd_inspect_cfg record. It then checks each row against stored qcnp_invinsp_info records
 * (in-check flag, last and next inspection dates), saves the passing rows as a qcnp_imminv_model
 * bill, pushes that bill to qcnp_invinspectplan bills, and records inspection info and a run log.
 * exeInvScheme gives each scheme its own new transaction and calls exeSingleInvScheme. That method
 * chains getSchemeDataSet, filterMatInsp, buildRow (plugins plus completeDataModel),
 * completeInvInfo, saveInvModel, autoPushInspApply and saveInspInfo in that order. Lookup maps
 * keyed by organisation are passed in and filled on first use, and pushed plan ids collect in the
 * InvGlobalArgs target list.
 */
package kd.qmc.qcnp.business.helper.datasource;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.CacheHint;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.KDDateUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.ExceptionUtils;
import kd.qmc.qcbd.business.commonmodel.billpush.BillPushHelper;
import kd.qmc.qcbd.business.commonmodel.billpush.BillPushResult;
import kd.qmc.qcbd.business.commonmodel.helper.invhelper.InventoryInspHelper;
import kd.qmc.qcbd.common.util.DynamicObjDataUtil;
import kd.qmc.qcnp.business.helper.datasource.args.DataRowParamArgs;
import kd.qmc.qcnp.business.helper.datasource.args.InvGlobalArgs;
import kd.qmc.qcnp.business.helper.datasource.args.SchemeParamArgs;

public class ImmInvModelHelper {
    private static final Log logger = LogFactory.getLog(ImmInvModelHelper.class);
    /**
     * Evaluates to 86,400,000, which is 24 hours counted in milliseconds; cacheDataSet uses it as
     * the cache timeout for inspection info data sets.
     */
    private static final Long TIMEOUT = 24L * 60 * 60 * 1000;

    /**
     * Material group id that getSchemeDataSet swaps for group id 0 before it looks up group
     * members.
     */
    private static final Long NO_GROUP = 1447104395471812609L;

    private static final String SYSTEM_TYPE = "qmc-qcnp-business";

    private static final String TRUE = "true";
    private static final String SUCCESS = "success";
    /**
     * Columns read from qcnp_invinsp_info; the judge methods match rows on datasource plus
     * inventoryid or materialid, and read incheck and lastinspdate.
     */
    private static final String[] INSP_INFO_FIELDS = new String[]{"datasource","inventoryid","materialid","incheck","lastinspdate"};
    /**
     * With String.format the doubled percent signs become literal wildcards, so a value abc
     * becomes %abc% for a contains-style like filter.
     */
    private static final String LIKE_FILTERSTR = "%%%s%%";

    /**
     * Keyed by data source code: "A" matches inspection info by inventoryid and "B" by materialid,
     * and both use id as the row key; saveInspInfo reads the filterKey entry to pick the column it
     * writes.
     */
    public static Map<String,Map<String,String>> sourceMatchKey = new HashMap<>(16);
    public static final String ROWKEY = "rowKey";
    public static final String FILTERKEY = "filterKey";
    static {
        Map<String,String> invMatchMap = new HashMap<>(16);
        invMatchMap.put(ROWKEY,"id");
        invMatchMap.put(FILTERKEY,"inventoryid");
        sourceMatchKey.put("A",invMatchMap);
        Map<String,String> matMatchMap = new HashMap<>(16);
        matMatchMap.put(ROWKEY,"id");
        matMatchMap.put(FILTERKEY,"materialid");
        sourceMatchKey.put("B",matMatchMap);
    }

    private ImmInvModelHelper(){}

    /**
     * Builds the run arguments from the current request's user and organisation, uses this class
     * name as the algorithm key for every queryDataSet call, and starts an empty list in which
     * exeSingleInvScheme collects pushed plan ids.
     */
    public static InvGlobalArgs getCurrGlobalParamArgs(){
        List<Long> targetIds = new LinkedList<>();
        //算法执行key
        String algoKey = ImmInvModelHelper.class.getName();
        //构建参数对象
        Long userId = RequestContext.get().getCurrUserId();
        Long orgId = RequestContext.get().getOrgId();
        return new InvGlobalArgs(userId,orgId,algoKey,targetIds);
    }

    /**
     * Returns the ids of all inspection plans pushed across the given schemes; an empty list means
     * nothing was pushed or every scheme failed.
     */
    public static List<Long> exeInvScheme(List<Long> schemeIds) throws KDException {
        InvGlobalArgs invGlobalArgs = getCurrGlobalParamArgs();

        //获取点检检验分析对象数组
        QFilter schemeFilter = new QFilter("id", "in", schemeIds);
        DynamicObject[] invSchemes = InventoryInspHelper.getInvSchemes(schemeFilter);
        // Maps each scheme primary key to its inspectnumstyle; completeInvInfo reads it to decide
        // whether applyqty comes from available or book quantity.
        Map<Object, String> inspectNumMap = Arrays.stream(invSchemes).collect(Collectors
                .toMap(DynamicObject::getPkValue, x->(x.getString("inspectnumstyle"))));
        //准备缓存数据：物料或即时库存是否存在可用的检验方案
        Map<Long,List<Long>> invMatMap = new HashMap<>(16);
        // Fills the null-organisation entry once for the whole run: all masterids of
        // bd_inspect_cfg with status C, enable 1 and stockflg 1. exeSingleInvScheme reads that
        // entry back with invMatMap.get(null).
        getInvMat(invGlobalArgs.getAlgoKey(),null,invMatMap);
        logger.info("遍历执行方案");
        //每个方案开启独立事务
        for (DynamicObject invScheme:invSchemes) {
            // A new transaction per scheme means a failure, including a push or permission
            // exception, rolls back only that scheme's bill and inspection info, and the loop goes
            // on with the next scheme.
            TXHandle txHandle = TX.requiresNew();
            try {
                exeSingleInvScheme(invGlobalArgs,inspectNumMap,invMatMap,invScheme);
            } catch (Exception ex) {
                // The failure is logged as status "B" with the full stack trace before the
                // rollback is marked.
                InventoryInspHelper.setExeLog(invScheme,"B", ExceptionUtils.getExceptionStackTraceMessage(ex));
                txHandle.markRollback();
            } finally {
                txHandle.close();
            }
        }
        // The scheme objects are saved once after the loop, outside every per-scheme transaction,
        // so a rolled-back scheme does not undo this save.
        SaveServiceHelper.save(invSchemes);
        return invGlobalArgs.getTargetIds();
    }

    /**
     * 拼接点检单
     * @param invScheme 点检检验方案
     */
    public static String buildRow(DynamicObject invScheme, IDataSource dataSource, DataSet dataSet, SchemeParamArgs
            schemeParamArgs, DataSetBuilder dataSetBuilder,DynamicObjectCollection exeDetails){
        // Walks the data set rows and collects passing rows either into dataSetBuilder through the
        // plugin appendRow, or, when the builder is null as in exeSingleInvScheme, into exeDetails
        // through appendEntry. It returns the in-check tips that inCheckJudge appended to the
        // shared StringBuilder.
        logger.info("----buildRow---");
        //初始化参数
        String sourceType = invScheme.getString("datasource");
        StringBuilder sb = new StringBuilder();
        DynamicObject  applyOrgObj = invScheme.getDynamicObject("applyorg");
        // A "B" scheme without applyorg falls back to the current request organisation; an "A"
        // scheme instead takes the organisation from each row inside the loop.
        Long applyOrg = null == applyOrgObj ? null : applyOrgObj.getLong("id");
        if(null == applyOrg && "B".equals(sourceType)){
            applyOrg = RequestContext.get().getOrgId();
        }
        //数据源扩展
        PluginProxy<IDataSource> pluginProxy = getDataSourcePluginProxy(dataSource);
        Map<String,Object> cacheMap = new HashMap<>(16);
        // The cached copy is closed in the finally block, so it is released even when a plugin or
        // judge throws.
        CachedDataSet cachedDataSet = dataSet.cache(new CacheHint());

        try {
            // The loop relies on the plugin's formatCachedDataSet putting the data set to iterate
            // into cacheMap under the key formatCachedDataSet; cacheMap is also shared with every
            // later plugin call for this scheme.
            pluginProxy.callReplaceIfPresent(proxyTarget ->{
                proxyTarget.formatCachedDataSet(cachedDataSet,cacheMap,schemeParamArgs);
                return null;
            });
            int count = 0;
            DataSet formatDataset = (DataSet)cacheMap.get("formatCachedDataSet");
            while (formatDataset.hasNext()) {
                // 遍历查询结果
                Row row = formatDataset.next();
                logger.info(String.format("-----查询结果行-----%s",++count));
                //原单据类型检验组织取申请组织的第一个
                DynamicObject inspOrgObj = invScheme.getDynamicObject("quaorg");
                Long inspOrg = null == inspOrgObj ? null : inspOrgObj.getLong("id");
                List<Long> idList;
                if("A".equals(sourceType)){
                    // For "A" the apply organisation is the row's org column, so rows from several
                    // organisations each resolve their own inspection organisation through the
                    // memoised map.
                    applyOrg = row.getLong("org");
                    idList = getInspIdList(schemeParamArgs.getInvInspectOrgMap(), applyOrg);
                }else {
                    idList = getInspIdList(schemeParamArgs.getInvInspectOrgMap(), applyOrg);
                }
                //通过工具类获取组织的第一个下级组织
                if(!idList.isEmpty()){
                    // Only the first organisation returned for the apply organisation is used; an
                    // empty list keeps quaorg, which may be null.
                    inspOrg = idList.get(0);
                }
                //对数据源的每一行进行处理
                DataRowParamArgs paramModel = new DataRowParamArgs(row,
                        schemeParamArgs, applyOrg, inspOrg, sb,cacheMap);
                //数据源插件before
                pluginProxy.callReplaceIfPresent(proxyTarget -> {
                    // beforeAppendRow runs before the judges, so a plugin can adjust the row model
                    // that completeDataModel then checks.
                    proxyTarget.beforeAppendRow(paramModel, cacheMap);
                    return null;
                });
                // Sets passCheck only when the in-check, last-date and next-date checks all
                // succeed.
                completeDataModel(paramModel);
                // Both branches log the same pass message; they differ only in where the row goes,
                // a data set builder or the bill entry collection.
                if(paramModel.getPassCheck() && null!=dataSetBuilder ){
                    logger.info("校验通过" + paramModel.getGlobalParamArgs().getInvScheme().getPkValue() + ":" + paramModel.getKeyId());
                    //数据源插件append
                    pluginProxy.callReplaceIfPresent(proxyTarget -> {
                        proxyTarget.appendRow(paramModel, dataSetBuilder, cacheMap);
                        return null;
                    });
                }else if(paramModel.getPassCheck()){
                    logger.info("校验通过" + paramModel.getGlobalParamArgs().getInvScheme().getPkValue() + ":" + paramModel.getKeyId());
                    pluginProxy.callAfter(proxyTarget -> {
                        proxyTarget.appendEntry(paramModel,exeDetails, cacheMap);
                        return null;
                    });
                }
            }
        } finally {
            // Released here because the iteration runs on a formatted data set derived from this
            // cache.
            cachedDataSet.close();
        }
        // Empty when no row matched an existing inspection info record.
        return sb.toString();
    }

    /**
     * 保存检验明细
     * @param invScheme 检验方案对象
     * @param exeDetails 执行明细记录
     */
    public static void saveInspInfo(DynamicObject invScheme,DynamicObjectCollection exeDetails,int applyCount){
        // Skipped when nothing was pushed. Otherwise every execution detail key ends up with one
        // qcnp_invinsp_info record marked in check with today as last inspection date. Example:
        // keys {10, 11, 12} with a record already for 10 gives originCount 1 and newCount 2. The
        // array then holds the updated record at index 0 and new records at 1 and 2.
        if(applyCount > 0){
            //获取数据源
            String dataSourceStr = invScheme.getString("datasource");
            //获取点检检验明细更新/保存所需参数
            Map<String,String> matchKeyMap = sourceMatchKey.get(dataSourceStr);
            // inventoryid for "A" schemes, materialid for "B" schemes.
            String filterKey = matchKeyMap.get(FILTERKEY);
            //获取执行记录明细的ID属性
            Set<Object> filterIdSet = exeDetails.stream().map(x -> x.get(filterKey)).collect(Collectors.toSet());
            //获取点检检验明细中已存在的id属性
            QFilter filter = new QFilter(filterKey, "in", filterIdSet);
            // Only ids are queried, then the full objects are loaded so the existing records can
            // be changed and saved.
            DynamicObjectCollection idCollections = QueryServiceHelper.query("qcnp_invinsp_info",
                    "id", filter.toArray());
            Set idSet = idCollections.stream().map(x->x.get("id")).collect(Collectors.toSet());
            MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType("qcnp_invinsp_info");
            DynamicObject[] invInspArr = BusinessDataServiceHelper.load( idSet.toArray(),mainEntityType);
            //滤出exeDetails在点检检验明细中不存在的记录
            Set<Object> updatedIdSet = Arrays.stream(invInspArr).map(x -> x.get(filterKey)).collect(Collectors.toSet());
            // After this, filterIdSet holds only the keys with no record yet, which are the ones
            // to create.
            filterIdSet.removeAll(updatedIdSet);
            int originCount = invInspArr.length;
            int newCount = filterIdSet.size();
            // Sized exactly so that the updated records fill the front and the new ones fill the
            // rest, leaving no null slot for the save.
            DynamicObject[] saveArr = new DynamicObject[originCount + newCount];
            //更新保存时间、是否在检
            Date lastInspDate = KDDateUtils.now();
            // Existing records keep their other values; only the date and the in-check flag are
            // refreshed.
            for (int i = 0; i < originCount; i++) {
                saveArr[i] = invInspArr[i];
                saveArr[i].set("lastinspdate",lastInspDate);
                saveArr[i].set("incheck", Boolean.TRUE);
            }
            //保存点检检验明细
            for (Object id : filterIdSet) {
                // originCount serves as the write cursor for new rows and is advanced when the last
                // field is set.
                saveArr[originCount] = new DynamicObject(mainEntityType);
                saveArr[originCount].set("datasource", dataSourceStr);
                if("A".equals(dataSourceStr)){
                    saveArr[originCount].set("inventoryid", id);
                }else if("B".equals(dataSourceStr)){
                    saveArr[originCount].set("materialid", id);
                }
                saveArr[originCount].set("lastinspdate",lastInspDate);
                saveArr[originCount++].set("incheck",Boolean.TRUE);
            }
            // Updated and new records go to one save call, inside the caller's per-scheme
            // transaction.
            SaveServiceHelper.save(saveArr);
        }
    }

    /**
     * Returns null when the data source has no metadata or its filter list contains the 1 = 0
     * marker; filterMatInsp turns that null into "no data". Otherwise extra filters are appended
     * to the list from getMetaFilter before the query, ordered by id.
     */
    public static DataSet getSchemeDataSet(InvGlobalArgs invGlobalArgs, DynamicObject invScheme,AbstractDataSource dataSource){
        //获取过滤条件
        List<QFilter> metaFilter = dataSource.getMetaFilter();
        //获取数据源元数据
        MainEntityType mainEntity = dataSource.getDataSourceMeta();
        if(null == mainEntity){
            return null;
        }
        // 1 = 0 ： 永远不匹配的过滤条件
        boolean neverMatch = metaFilter.stream().anyMatch(x ->
                ("1".equals(x.getProperty()) && "=".equals(x.getCP()) && "0".equals(x.getValue())));
        if(neverMatch){
            return null;
        }
        //数据源插件-获取查询字段
        PluginProxy<IDataSource> pluginProxy = getDataSourcePluginProxy(dataSource);
        // Select fields come from the data source plugin chain; empty names are removed so the
        // joined string has no empty entries between commas.
        List<String> fieldLists = pluginProxy.callAfter(proxyTarget -> proxyTarget.getSelectFields());
        fieldLists.removeIf(x -> StringUtils.isEmpty(x));
        String selectFields = String.join(",", fieldLists);
        String dataSourceStr = invScheme.getString("datasource");
        // Material sources narrow by explicitly chosen materials and by material groups, each
        // added as a separate filter entry on id.
        if("B".equals(dataSourceStr)){
            //获取物料过滤条件
            DynamicObjectCollection materialSel = invScheme.getDynamicObjectCollection("materialsel");
            if(!materialSel.isEmpty()){
                // Uses the value at column index 2 of each materialsel entry as the material id.
                metaFilter.add(new QFilter("id", "in", materialSel.stream()
                        .map(x -> x.get(2)).collect(Collectors.toSet())));
            }
            //获取物料分组过滤条件
            DynamicObjectCollection materGrpSel = invScheme.getDynamicObjectCollection("matergrpsel");
            if(!materGrpSel.isEmpty()){
                //根据分组过滤指定物料ID
                Set<Object> materGrpIdSet = materGrpSel.stream()
                        .map(x -> x.get(2)).collect(Collectors.toSet());
                // remove returns true only when NO_GROUP was selected; it is then replaced by
                // group id 0 before the members of all selected groups are looked up.
                if(materGrpIdSet.remove(NO_GROUP)){
                    materGrpIdSet.add(0);
                    Set<Object> materialIdSet = getGroupMaterial(materGrpIdSet);
                    metaFilter.add(new QFilter("id","in",materialIdSet));
                }else{
                    metaFilter.add(new QFilter("id","in",getGroupMaterial(materGrpIdSet)));
                }
            }
        }else if("A".equals(dataSourceStr)){
            //获取即时库存过滤条件
            String filterStrTag = invScheme.getString("filterstring_tag");
            // The saved filter is stored as JSON; it is turned back into a FilterCondition and
            // built against the data source metadata to get a QFilter.
            if(StringUtils.isNotEmpty(filterStrTag)){
                FilterCondition filterCondition = (FilterCondition) SerializationUtils.fromJsonString(filterStrTag, FilterCondition.class);
                FilterBuilder filterBuilder = new FilterBuilder(mainEntity, filterCondition);
                filterBuilder.buildFilter(false);
                QFilter qFilter = filterBuilder.getQFilter();
                metaFilter.add(qFilter);
            }
            //根据用户权限过滤组织
            if(!invGlobalArgs.isAdmin()){
                // Users who are not admins see only inventory in organisations returned by
                // getPermissionOrgs.
                List<Long> viewOrgs = getPermissionOrgs(invGlobalArgs.getUserId());
                metaFilter.add(new QFilter("org", "in", viewOrgs));
            }
        }
        logger.info("查询数据过滤条件：" + metaFilter);
        return QueryServiceHelper.queryDataSet(invGlobalArgs.getAlgoKey(),
                mainEntity.getName(),selectFields,metaFilter.toArray(new QFilter[0]),"id");
    }

    /**
     * Any code other than "A", including null, yields the material data source.
     */
    public static AbstractDataSource getDataSource(String source) {
        AbstractDataSource dataSource;
        if ("A".equals(source)) {
            dataSource = new DataSourceInv();
        } else {
            dataSource = new DataSourceMaterial();
        }
        return dataSource;
    }

    /**
     * 获取方案中的物料及物料检验信息
     * @param algoKey 算法key
     * @param inspOrg 检验组织id
     * @param masteridCacheMap 结构key:物料/即时库存组织id,value:物料/即时库存组织下存在可用的检验方案的物料/即时库存id
     * @return 物料/即时库存id
     */
    public static List<Long> getInvMat(String algoKey,Long inspOrg,Map<Long,List<Long>> masteridCacheMap){
        //查询物料检验信息
        if(masteridCacheMap.containsKey(inspOrg)){
            // Results are memoised per organisation, including the null key used for the whole
            // run, so bd_inspect_cfg is queried at most once per key for the life of the map.
            return masteridCacheMap.get(inspOrg);
        }
        List<Long> masteridList = new LinkedList<>();
       // The list is put into the map before it is filled, so a query that returns nothing still
       // leaves an empty cached entry, and filterMatInsp then reports no data.
       masteridCacheMap.put(inspOrg,masteridList);
        QFilter invMatFilter = new QFilter("status","=","C");
        invMatFilter.and("enable","=","1");
        invMatFilter.and("stockflg","=","1");
        // With an organisation, the base data visibility filter for bd_inspect_cfg at that
        // organisation is added; with null, all organisations' configurations are read.
        if(null != inspOrg ){
            invMatFilter.and(BaseDataServiceHelper.getBaseDataFilter("bd_inspect_cfg",inspOrg));
        }
        DataSet invMatDataset = QueryServiceHelper.queryDataSet(algoKey,
                "bd_inspect_cfg","masterid",invMatFilter.toArray(),null);
        while (invMatDataset.hasNext()) {
            masteridList.add(invMatDataset.next().getLong("masterid"));
        }
        invMatDataset.close();
        return masteridCacheMap.get(inspOrg);
    }

    /**
     * 过滤存在可用物料检验信息的物料
     * @param invScheme 方案对象
     * @param dataSet 方案查询结果数据集
     * @param masteridList 物料/即时库存id
     * @return 过滤后的数据集
     */
    public static DataSet filterMatInsp(DynamicObject invScheme,DataSet dataSet,List<Long> masteridList){
        // A null data set (getSchemeDataSet's "no data") or a null or empty id list yields null
        // rather than an empty set, and callers treat that as no data.
        if(null == dataSet || null == masteridList || masteridList.isEmpty()){
            return null;
        }
        //过滤物料/即时库存
        String dataSourceStr = invScheme.getString("datasource");
        // Inventory rows are matched on their material column, material rows on their own id, both
        // against the configured masterids.
        if("A".equals(dataSourceStr)){
            return dataSet.filter(new QFilter("material", "in", masteridList).toString());
        }else{
            return dataSet.filter(new QFilter("id", "in", masteridList).toString());
        }
    }

    /**
     * 查询点检检验信息
     */
    public static DataSet getInspInfos(String algoKey,QFilter[] filters){
        // Selects the INSP_INFO_FIELDS columns; exeSingleInvScheme passes null filters to read
        // inspection info for all keys at once.
        return QueryServiceHelper.queryDataSet(algoKey,
                "qcnp_invinsp_info", StringUtils.join(INSP_INFO_FIELDS,","), filters, null);
    }

    /**
     * 放入缓存
     */
    public static CachedDataSet cacheDataSet(DataSet inspInfoDataSet, String inspinfoCacheid, IPageCache pageCache){
        CacheHint cacheHint = new CacheHint();
        // The timeout applies to the cache created below; the cache id goes into the page cache
        // only when both a key and a page cache are given, and exeSingleInvScheme passes neither.
        cacheHint.setTimeout(TIMEOUT);
        CachedDataSet cachedDataSet = inspInfoDataSet.cache(cacheHint);
        if(StringUtils.isNotEmpty(inspinfoCacheid) && null != pageCache){
            pageCache.put(inspinfoCacheid,cachedDataSet.getCacheId());
        }
        return cachedDataSet;
    }

    /**
     * Turns fast filter values of the form key#text into like filters. Example: "number,name#abc"
     * gives number like %abc% or name like %abc%.
     */
    public static List<QFilter> formatFastFilter(List<QFilter> fastQFilters) {
        List<QFilter> formatFilter = new LinkedList<>();
        for (QFilter filter : fastQFilters) {
            //将过滤字段和过滤值字符串转成数组
            String[] filterValues = String.valueOf(filter.getValue()).split("#");
            if(2 != filterValues.length){
                continue;
            }
            String filterKey = filterValues[0];
            // A single key gives one like filter. With a comma only the first two keys are used,
            // joined with or.
            if(-1 == filterKey.indexOf(",")){
                formatFilter.add(new QFilter(filterKey,"like",String.format(LIKE_FILTERSTR,filterValues[1])));
            }else{
                String[] filterKeyArr = filterKey.split(",");
                formatFilter.add(
                        new QFilter(filterKeyArr[0],"like",String.format(LIKE_FILTERSTR,filterValues[1])).or(
                                filterKeyArr[1],"like",String.format(LIKE_FILTERSTR,filterValues[1])));
            }
        }
        return formatFilter;
    }

    /**
     * Splits at the first dot only: "material.number" gives property material and attr number, and
     * "a.b.c" gives a and b.c; a name with no dot gives an empty attr.
     */
    public static Map<String,String> analysisProp(QFilter filter){
        Map<String,String> propMap = new HashMap<>(16);
        String propertyFullName = filter.getProperty();
        int indexPoint = propertyFullName.indexOf(".");
        if(-1 == indexPoint){
            propMap.put("property",propertyFullName);
            propMap.put("attr","");
        }else{
            propMap.put("property",propertyFullName.substring(0,indexPoint));
            propMap.put("attr",propertyFullName.substring(indexPoint + 1));
        }
        return propMap;
    }

    /**
     * ANDs the new filter into the given one and queues the old one for removal by the caller.
     */
    public static void  dealFilter(QFilter filter,QFilter filterNew,List<QFilter> filterRemove,QFilter filterOld){
        filter.and(filterNew);
        filterRemove.add(filterOld);
    }

    /**
     * Adds the new filter to the list and queues the old one for removal by the caller.
     */
    public static void dealFilter(List<QFilter> filterList,QFilter filterNew,List<QFilter> filterRemove,QFilter filterOld){
        filterList.add(filterNew);
        filterRemove.add(filterOld);
    }

    /**
     * Rebuilds a filter on property.attr with the original operator and value. When the original
     * has any nests (their contents are not read), the result also ORs the same test on the key
     * with every "number" replaced by "name", so material.number also matches material.name.
     */
    public static QFilter buildFilter(String property, String attr, QFilter filter) {
        String qcpKey = "";
        // If either part is empty the two are joined without a dot, so ("material", "") gives
        // material.
        if (StringUtils.isEmpty(property) || StringUtils.isEmpty(attr)) {
            qcpKey = property.concat(attr);
        } else {
            qcpKey = property.concat(".").concat(attr);
        }
        QFilter qFilter = new QFilter(qcpKey, filter.getCP(), filter.getValue());
        List<QFilter.QFilterNest> nests = filter.getNests(true);
        if (nests.isEmpty()) {
            return qFilter;
        }
        String qcpNestKey = qcpKey.replace("number", "name");
        return qFilter.or(qcpNestKey, qFilter.getCP(), qFilter.getValue());
    }

    /**
     * 根据点检检验信息判断当前行是否通过校验
     * @param paramModel 行参数
     */
    public static void completeDataModel(DataRowParamArgs paramModel){
        // Copies all cached inspection info rows on every call; the three judges then scan this
        // list linearly.
        CachedDataSet inspInfoSet = paramModel.getGlobalParamArgs().getInspInfoDataSet();
        List<Row> inspInfos = new LinkedList<>();
        int rowCount = inspInfoSet.getRowCount();
        if(rowCount > 0){
            inspInfos.addAll(inspInfoSet.getList(0, rowCount));
        }
        // The judges run in this order and stop at the first failure, leaving passCheck unchanged;
        // lastCheckDateJudge must run before nextCheckDateJudge because it sets the next check
        // date.
        if(!inCheckJudge(inspInfos,paramModel)){
            return;
        }
        if(!lastCheckDateJudge(inspInfos,paramModel)){
            return;
        }
        if(!nextCheckDateJudge(paramModel)){
            return;
        }
        paramModel.setPassCheck(Boolean.TRUE);
    }


    /**
     * Copies a plan row into an execution row at position seq; reference fields are stored as
     * their primary key, or null when not set, and inspres is always set to suc.
     */
    public static void setInvModelValue(DynamicObject planRow,DynamicObject invModelRow,int seq){
        invModelRow.set("seq",seq);
        invModelRow.set("inventoryid",planRow.get("inventoryid") );
        invModelRow.set("materialid",getDynamicObjectId(planRow,"materialid"));
        invModelRow.set("auxpty",planRow.get("auxpty") );
        invModelRow.set("warehouse",getDynamicObjectId(planRow,"warehouse") );
        invModelRow.set("location",getDynamicObjectId(planRow,"location") );
        invModelRow.set("invstatus",getDynamicObjectId(planRow,"invstatus") );
        invModelRow.set("invtype",getDynamicObjectId(planRow,"invtype") );
        invModelRow.set("unit",getDynamicObjectId(planRow,"unit") );
        invModelRow.set("applyqty",planRow.get("applyqty") );
        invModelRow.set("baseapplyqty",planRow.get("baseapplyqty") );
        invModelRow.set("qty",planRow.get("qty") );
        invModelRow.set("reservqty",planRow.get("reservqty") );
        invModelRow.set("avbqty",planRow.get("avbqty") );
        invModelRow.set("lotnumber",planRow.get("lotnumber") );
        invModelRow.set("configuredcode",getDynamicObjectId(planRow,"configuredcode") );
        invModelRow.set("tracknumber",getDynamicObjectId(planRow,"tracknumber") );
        invModelRow.set("project",getDynamicObjectId(planRow,"project") );
        invModelRow.set("producedate",planRow.get("producedate") );
        invModelRow.set("expirydate",planRow.get("expirydate") );
        invModelRow.set("invorg",getDynamicObjectId(planRow,"invorg") );
        invModelRow.set("applyorg",getDynamicObjectId(planRow,"applyorg") );
        invModelRow.set("inspecorg",getDynamicObjectId(planRow,"inspecorg") );
        // invunit takes the same source field, unit, as the unit field above.
        invModelRow.set("invunit",getDynamicObjectId(planRow,"unit") );
        invModelRow.set("baseunit",getDynamicObjectId(planRow,"baseunit") );
        invModelRow.set("baseqty",planRow.get("baseqty") );
        invModelRow.set("basereservqty",planRow.get("basereservqty") );
        invModelRow.set("baseavbqty",planRow.get("baseavbqty") );
        invModelRow.set("unit2nd",planRow.get("unit2nd") );
        invModelRow.set("qty2nd",planRow.get("qty2nd") );
        invModelRow.set("reserv2ndqty",planRow.get("reserv2ndqty") );
        invModelRow.set("avb2ndqty",planRow.get("avb2ndqty") );
        invModelRow.set("ownertype",planRow.get("ownertype") );
        invModelRow.set("owner",planRow.get("owner") );
        invModelRow.set("keepertype",planRow.get("keepertype") );
        invModelRow.set("keeper",planRow.get("keeper") );
        invModelRow.set("inspres","suc");
    }

    /**
     * Returns null for an empty reference, so callers can write its result into the target field
     * directly.
     */
    public static Object getDynamicObjectId(DynamicObject planRow,String fieldName){
        DynamicObject fieldObj = planRow.getDynamicObject(fieldName);
        if(null == fieldObj){
            return null;
        }
        return fieldObj.getPkValue();
    }

    /** 初始化调入即时库存实体对象  */
    public static DynamicObject initInvModel(InvGlobalArgs invGlobalArgs, DynamicObject invScheme) {
        // Creates a new execution bill in status C for the scheme, with fixed bill type and
        // business type ids, creator and auditor set to the run user, and exedate and auditdate
        // set to the same moment.
        Date now = KDDateUtils.now();
        DynamicObject invModel = new DynamicObject(MetadataServiceHelper.getDataEntityType("qcnp_imminv_model"));
        invModel.set("billtype", 1428081149527213056L);
        invModel.set("biztype", 1176040910430171136L);
        invModel.set("exedate", now);
        invModel.set("org",invGlobalArgs.getOrgId());
        invModel.set("creator", invGlobalArgs.getUserId());
        invModel.set("auditor", invGlobalArgs.getUserId());
        invModel.set("auditdate", now);
        invModel.set("billstatus", "C");
        invModel.set("invimpscheme", invScheme.getPkValue());
        return invModel;
    }

    /**
     * Returns null without saving when there are no details; autoPushInspApply treats null as
     * "nothing pushed".
     */
    public static OperationResult saveInvModel(DynamicObject invModel, DynamicObjectCollection exeDetails){
        OperationResult operationResult = null;
        if(!exeDetails.isEmpty()){
            logger.info("执行明细条数" + exeDetails.size());
            logger.info("执行明细表头信息" + invModel);
            for (DynamicObject dynamicObject : exeDetails) {
                logger.info("执行明细信息" + dynamicObject);
            }
            // A missing or zero header organisation is filled from the first detail's applyorg, so
            // the bill is never saved without an organisation when details exist.
            if(null == invModel.get("org") || 0L == invModel.getLong("org")){
                Object applyOrg = exeDetails.get(0).get("applyorg");
                invModel.set("org",applyOrg);
            }
            operationResult = SaveServiceHelper.saveOperate("qcnp_imminv_model",
                    new DynamicObject[]{invModel}, OperateOption.create());
        }
        return operationResult;
    }

    /**
     * Pushes the saved execution bill to qcnp_invinspectplan bills and returns their primary keys.
     * Push errors and failed organisation permission checks are thrown as KDBizException, which
     * makes exeInvScheme roll back this scheme.
     */
    public static List autoPushInspApply(OperationResult operationResult,DynamicObject invScheme) {
        if (null != operationResult && operationResult.isSuccess()) {
            //下推检验申请单
            List<Object> successPkIds = operationResult.getSuccessPkIds();
            //构建下推条件
            Long sourceId = (Long) successPkIds.get(0);
            // Passes the scheme id so the push can tell which scheme produced the source bill;
            // only the first successful primary key is pushed.
            Map<String, String> customParams = new HashMap<>(16);
            customParams.put("invSchemeId", String.valueOf(invScheme.getPkValue()));
            BillPushResult billPushResult = BillPushHelper.autoPush("qcnp_imminv_model", "qcnp_invinspectplan", sourceId, null,customParams);
            String errMsg = billPushResult.getErrMsg();
            if(StringUtils.isNotEmpty(errMsg)){
                throw new KDBizException(errMsg);
            }
            List<DynamicObject> targetBillObjs = billPushResult.getTargetBillObjs();
            //校验点检检验方案是否包含对应检验组织
            Set schemeId = new HashSet<>();
            schemeId.add(invScheme.getPkValue());
            // Remembers organisations already checked, so each distinct target organisation is
            // checked once.
            Map<Object, Map<String, Object>> permissionRes = new HashMap<>(16);
            for (DynamicObject targetObj : targetBillObjs) {
                Long orgId = DynamicObjDataUtil.getDynamicObjectLongData(targetObj.getDynamicObject("org"), "id");
                if(permissionRes.containsKey(orgId)){
                    continue;
                }
                Map<String, Object> permissionCheck = InventoryInspHelper.permissionCheck(schemeId,orgId);
                // A non-empty result means the scheme does not cover this organisation; its
                // errInvSb text becomes the exception message.
                if(!permissionCheck.isEmpty()){
                    throw new KDBizException(permissionCheck.get("errInvSb").toString());
                }
                permissionRes.put(orgId,permissionCheck);
            }
            // An empty list here, or from the null and failure path below, makes the caller log
            // "no data" and skip saveInspInfo.
            return targetBillObjs.stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
        }
        return new LinkedList<>();
    }

    /**
     * Memoises per apply organisation, including null, so OrgUnitServiceHelper.getAllToOrg runs at
     * most once per organisation for the given map.
     */
    public static List<Long> getInspIdList(Map<Long,List<Long>> orgMap,Long applyOrg){
        List<Long> idList;
        if(orgMap.containsKey(applyOrg)){
            idList = orgMap.get(applyOrg);
        }else {
            idList = OrgUnitServiceHelper.getAllToOrg("","06", applyOrg,true);
            orgMap.put(applyOrg,idList);
        }
        return idList;
    }

    /**
     * Asks the remote inventory service for quantities of the given materials in the organisations
     * the user may view, and returns the parsed JSON reply. Callers read its success flag and the
     * col array of per-inventory entries.
     */
    public static JSONObject getInvInfos(Set<Long> materialIds, Long userId){
        logger.info("调用库存接口查询即时库存信息，请求物料id：" + materialIds);
        logger.info("调用库存接口查询即时库存信息，请求userId：" + userId);
        Map<String,Object> params = new HashMap<>(16);
        params.put("material",materialIds);
        params.put("org", getPermissionOrgs(userId));
        logger.info("调用库存接口查询即时库存信息，请求参数信息：" + params);
        // The service is called with im_inv_realbalance as the entity name and the material and
        // org parameters map.
        String resultStr =  (String) DispatchServiceHelper.invokeBizService(
                "mpscmm", "mscommon",
                "MpsReserveService", "getInventoryAvbQty", new Object[] {"im_inv_realbalance",params});
        logger.info("调用库存接口响应结果:" + resultStr);
        return (JSONObject) JSON.parse(resultStr);
    }

    /**
     * Rebuilds a data set in which "B" rows pass unchanged and "A" rows get live reserved and
     * available quantities. "A" rows missing from the reply or with an apply quantity of zero or
     * less are dropped. Rows of any other type are dropped too.
     */
    public static DataSet completeInvInfo(CachedDataSet cachedDataSet,DynamicObject[] invSchemeArr,Long userId){
        PluginProxy<IDataSource> pluginProxy = getDataSourcePluginProxy(null);
        pluginProxy.callAfter(proxyTarget -> {
            proxyTarget.init();
            return null;
        });
        // Uses the builder returned by the last plugin in the list.
        List<DataSetBuilder> dataSetBuilderList = pluginProxy.callReplaceIfPresent(proxyTarget -> proxyTarget.getDataSetBuilder());
        DataSetBuilder dataSetBuilder = dataSetBuilderList.get(dataSetBuilderList.size()-1);
        List<Row> rowList = cachedDataSet.getList(0, cachedDataSet.getRowCount());
        int rowListSize = rowList.size();
        logger.info("----补全即时库存信息 rowList.size-----" + rowListSize);
        // Only inventory rows need the remote call, so only their material ids are sent.
        Set<Long> materialIds = rowList.stream().filter(x -> "A".equals(x.getString("datasource")))
                .map(x -> x.getLong("materialid")).collect(Collectors.toSet());
        //查询即时库存信息
        if(materialIds.isEmpty()){
            // With no inventory rows, or when the reply below is not successful, the cached rows
            // are returned as a data set unchanged.
            return cachedDataSet.toDataSet(Algo.create(ImmInvModelHelper.class.getName()), Boolean.TRUE);
        }
        JSONObject searchResult = getInvInfos(materialIds,userId);
        if(! TRUE.equalsIgnoreCase(searchResult.getString(SUCCESS))){
            return cachedDataSet.toDataSet(Algo.create(ImmInvModelHelper.class.getName()), Boolean.TRUE);
        }

        JSONArray cols = searchResult.getJSONArray("col");

        Field[] fields = cachedDataSet.getRowMeta().getFields();
        // Scheme primary key to inspectnumstyle, looked up per row through the row's invscheme
        // column.
        Map<Object, String> inspectNumMap = Arrays.stream(invSchemeArr).collect(Collectors
                .toMap(DynamicObject::getPkValue, x->(x.getString("inspectnumstyle"))));
        for(int i=0; i<rowListSize; i++){
            logger.info("----补全即时库存信息 i-----" + i);
            Row row = rowList.get(i);
            String dataSourceStr = row.getString("datasource");
            //物料
            if("B".equals(dataSourceStr)){
                // Material rows need no stock figures and are appended as they are.
                dataSetBuilder.append(row);
                continue;
            }
            if(!"A".equals(dataSourceStr)){
                continue;
            }
            //即时库存
            String applyQtyFrom = inspectNumMap.get(row.getLong("invscheme") );
            logger.info("----补全即时库存信息即时库存id-----" + row.getLong("inventoryid"));
            Map<String,Object> replaceValues = new HashMap<>(16);
            // Finds the reply entry whose id equals the row's inventoryid; an inventory row
            // without a match is not appended.
            Optional<Object> first = cols.stream().filter(
                    x -> row.getLong("inventoryid").equals(((JSONObject)x).getLong("id")))
                    .findFirst();
            if(first.isPresent()){
                logger.info("----补全即时库存信息即时库存id匹配-----" + row.getLong("inventoryid"));
                JSONObject invObj = (JSONObject)first.get();
                replaceValues.put("reservqty",invObj.getBigDecimal("lockqty"));
                replaceValues.put("basereservqty",invObj.getBigDecimal("lockbaseqty"));
                replaceValues.put("reserv2ndqty",invObj.getBigDecimal("lockqty2nd"));
                // Available means total minus locked. Example: qty 100 and lockqty 30 give avbqty
                // 70; the base and second-unit figures are derived the same way.
                replaceValues.put("avbqty",invObj.getBigDecimal("qty").subtract(invObj.getBigDecimal("lockqty")));
                replaceValues.put("baseavbqty",invObj.getBigDecimal("baseqty").subtract(invObj.getBigDecimal("lockbaseqty")));
                replaceValues.put("avb2ndqty",invObj.getBigDecimal("qty2nd").subtract(invObj.getBigDecimal("lockqty2nd")));
                // Style "B" applies to the available quantity (70 in the example), any other style
                // to the full quantity (100); maxapplyqty follows the same choice.
                if("B".equals(applyQtyFrom)){
                    replaceValues.put("applyqty",replaceValues.get("avbqty"));
                    replaceValues.put("baseapplyqty",replaceValues.get("baseavbqty"));
                    replaceValues.put("maxapplyqty",replaceValues.get("avbqty"));
                }else{
                    replaceValues.put("applyqty",invObj.getBigDecimal("qty"));
                    replaceValues.put("baseapplyqty",invObj.getBigDecimal("baseqty"));
                    replaceValues.put("maxapplyqty",invObj.getBigDecimal("qty"));
                }
                BigDecimal applyQty = (BigDecimal)replaceValues.get("applyqty");
                logger.info("----补全即时库存信息applyQty-----" + applyQty);
                // Rows with an apply quantity of zero or less are not added.
                if(applyQty.compareTo(BigDecimal.ZERO) > 0){
                    Object[] newRow = replaceRowValue(fields, row, replaceValues) ;
                    dataSetBuilder.append(newRow);
                }
            }
        }
        // The cache is closed only on this path, after all its rows have been read into rowList.
        cachedDataSet.close();
        return dataSetBuilder.build();
    }

    /**
     * 获取即时库存信息
     * 维护执行明细信息中“应盘数量”取即时库存账面数量
     * 维护执行明细信息中“保留量”取即时库存保留量
     * 维护执行明细信息中“可用量”取即时库存可用量
     *
     * @param invModel 调入即时库存执行明细实体
     */
    public static void completeInvInfo(DynamicObject invModel, Map<Object, String> inspectNumMap,Long userId ){
        // Same quantity refresh as the data set version, but applied in place to the bill's
        // exedetail entries. Unmatched entries keep their values. Afterwards every entry with
        // applyqty of zero or less is removed, so it is not pushed. An unsuccessful reply returns
        // early and skips that removal.
        DynamicObjectCollection entrys = invModel.getDynamicObjectCollection("exedetail");
        //获取需要获取即时库存信息的物料id
        Set<Long> materialIds = entrys.stream().map(x -> x.getLong("materialid")).collect(Collectors.toSet());
        //查询即时库存信息
        JSONObject searchResult = getInvInfos(materialIds,userId);

        if(!TRUE.equalsIgnoreCase(searchResult.getString(SUCCESS))){
            return;
        }
        JSONArray cols = searchResult.getJSONArray("col");
        // One style for the whole bill, taken from the scheme the bill was created for.
        String applyQtyFrom = inspectNumMap.get(invModel.getLong("invimpscheme") );
        for (DynamicObject row : entrys) {
            // Matches on the primitive long values of the entry's inventoryid and the reply
            // entry's id.
            Optional<Object> first = cols.stream().filter(x -> row.getLong("inventoryid") == ((JSONObject)x).getLong("id").longValue()).findFirst();
            if(first.isPresent()){
                JSONObject invObj = (JSONObject)first.get();
                row.set("reservqty",invObj.getBigDecimal("lockqty"));
                row.set("basereservqty",invObj.getBigDecimal("lockbaseqty"));
                row.set("reserv2ndqty",invObj.getBigDecimal("lockqty2nd"));
                row.set("avbqty",invObj.getBigDecimal("qty").subtract(invObj.getBigDecimal("lockqty")));
                row.set("baseavbqty",invObj.getBigDecimal("baseqty").subtract(invObj.getBigDecimal("lockbaseqty")));
                row.set("avb2ndqty",invObj.getBigDecimal("qty2nd").subtract(invObj.getBigDecimal("lockqty2nd")));
                if("B".equals(applyQtyFrom)){
                    row.set("applyqty",row.get("avbqty"));
                    row.set("baseapplyqty",row.get("baseavbqty"));
                }else{
                    row.set("applyqty",invObj.getBigDecimal("qty"));
                    row.set("baseapplyqty",invObj.getBigDecimal("baseqty"));
                }
            }
        }
        //点检数量不大于0的即时库存不下推至点检检验申请
        entrys.removeIf(x -> x.getBigDecimal("applyqty").compareTo(BigDecimal.ZERO) <= 0);
    }

    /**
     * Builds an object array in the order of fields, so it can be appended to a builder with the
     * same row metadata; names in replaceValues override the row's own values.
     */
    public static Object[] replaceRowValue(Field[] fields,Row row,Map<String,Object> replaceValues){
        int length = fields.length;
        Object[] newRow = new Object[length];
        for (int i = 0; i < length; i++) {
             String field = fields[i].getName();

            if(replaceValues.containsKey(field)){
                newRow[i] = replaceValues.get(field);
            }else{
                newRow[i] = row.get(field);
            }
        }
        return newRow;
    }

    public static PluginProxy<IDataSource>  getDataSourcePluginProxy(IDataSource dataSource){
        // With no data source, a material data source is wrapped under the inventory extension
        // point name; an inventory data source uses the same extension point, and any other source
        // uses the material one.
        if(null == dataSource){
            return PluginProxy.create(getDataSource("B"), IDataSource.class,
                    "QMC_QCNP_INVENTORY_DATASOURCE_INV_EXT", null);
        }else if(dataSource instanceof DataSourceInv){
            return PluginProxy.create(dataSource, IDataSource.class,
                    "QMC_QCNP_INVENTORY_DATASOURCE_INV_EXT", null);
        }else{
            return PluginProxy.create(dataSource, IDataSource.class,
                    "QMC_QCNP_INVENTORY_DATASOURCE_MAT_EXT", null);
        }
    }

    /**
     * 执行单个点检检验方案
     * 执行维度：单个点检检验方案
     **/
    private static void exeSingleInvScheme(InvGlobalArgs invGlobalArgs, Map<Object, String> inspectNumMap,
                                           Map<Long,List<Long>> invMatMap, DynamicObject invScheme){
        //初始化调入即时库存实体
        DynamicObject invModel = initInvModel(invGlobalArgs, invScheme);
        // Builds, saves and pushes the bill for one scheme inside the caller's transaction; any
        // exception propagates so the caller can log it and roll back.
        DynamicObjectCollection exeDetails = invModel.getDynamicObjectCollection("exedetail");
        String dataSourceStr = invScheme.getString("datasource");
        AbstractDataSource dataSource = getDataSource(dataSourceStr);
        // May return null, which filterMatInsp passes on as null.
        DataSet dataSet = getSchemeDataSet(invGlobalArgs,invScheme,dataSource);
        logger.info("获取执行明细");
        //物料检验信息过滤
        DataSet filterDataSet = filterMatInsp(invScheme,dataSet,invMatMap.get(null) );
        //过滤后无数据时记录日志并结束
        if(null == filterDataSet || !filterDataSet.hasNext()){
            // The scheme is logged with status "B" and nothing is saved when no row remains after
            // the inspection configuration filter.
            InventoryInspHelper.setExeLog(invScheme,"B",
                    ResManager.loadKDString("不存在需要检验的数据，请检查执行方案是否配置正确。",
                            "ImmInvModelHelper_3", SYSTEM_TYPE,new Object[0]));
            return;
        }
        //获取点检检验信息
        DataSet inCheckInsp = getInspInfos(invGlobalArgs.getAlgoKey(),null);
        // Inspection info is read once and cached, so buildRow's per-row judges read memory
        // instead of querying again.
        CachedDataSet inCheckInspCacheset = cacheDataSet(inCheckInsp,null,null);
        //拼接点检检验过滤条件，包含如下：
        //1、不在检
        //2、下次检验日期不晚于当前日期
        logger.info("获取库存检验信息");
        List<QFilter> filters = new LinkedList<>();
        // Rows whose inspection info is flagged in check fail inCheckJudge.
        filters.add(new QFilter("incheck","=","0"));
        Date today = KDDateUtils.today();
        // The window runs from 2000 years back up to, but not including, tomorrow, so any next
        // inspection date up to the end of today passes dateJudge.
        QFilter nextCheckFilter = new QFilter("nextinspdate",">=",KDDateUtils.addYears(today,-2000));
        nextCheckFilter.addFirstNest(new QFilter("nextinspdate","<",KDDateUtils.addDays(today,1)),"and");
        filters.add(nextCheckFilter);
        // These filters are the ones the judge methods look up by property name: incheck and
        // nextinspdate.
        SchemeParamArgs schemeParamArgs = new SchemeParamArgs(invScheme,inCheckInspCacheset,filters,null);
        String incheckInfo;
        OperationResult operationResult;
        try {
            // With a null builder, passing rows become exeDetails entries through the plugin
            // appendEntry.
            incheckInfo = buildRow(invScheme,dataSource,filterDataSet,schemeParamArgs,null,exeDetails);

            //补全即时库存信息
            if("A".equals(dataSourceStr)){
                // Only inventory schemes refresh quantities; this may remove entries before the
                // save.
                completeInvInfo(invModel,inspectNumMap,invGlobalArgs.getUserId());
            }

            //保存执行分录
            operationResult = saveInvModel(invModel,exeDetails);
            logger.info("保存执行明细");
        } finally {
            // Closed only after buildRow has finished with the per-row lookups, and also when a
            // step fails.
            inCheckInspCacheset.close();
        }
        //自动下推检验申请
        List inspApplanIds = autoPushInspApply(operationResult,invScheme);
        // The number of pushed plans decides both whether inspection info is written and which log
        // status is recorded.
        int applyCount = inspApplanIds.size();
        //更新点检检验明细
        logger.info("下推库存请检单");
        // Runs only for pushed plans and marks every detail key as in check from today.
        saveInspInfo(invScheme,exeDetails,applyCount);
        logger.info("记录检验明细表");
        //记录方案执行日志
        if(applyCount > 0){
            // A success log ("A") carries the in-check tips when there are any, otherwise an empty
            // message.
            String logMessage = incheckInfo.isEmpty() ? "" : String.format(
                ResManager.loadKDString("存在在检信息：%s",
                        "ImmInvModelHelper_2", SYSTEM_TYPE,new Object[0]), incheckInfo);
            InventoryInspHelper.setExeLog(invScheme,"A", logMessage);
        }else{
            InventoryInspHelper.setExeLog(invScheme,"B",
                ResManager.loadKDString("当前时间不存在需要检验的数据，请检查执行方案是否配置正确。",
                        "ImmInvModelHelper_4", SYSTEM_TYPE,new Object[0]));
        }
        // Adds to the run-wide list that exeInvScheme returns.
        invGlobalArgs.getTargetIds().addAll(inspApplanIds);
    }

    /**
     * Looks up the row's inspection info by data source and key, records its in-check flag, and
     * for matched rows appends a tip to the shared StringBuilder. Without an incheck filter the
     * row passes; value "1" passes only rows in check, "0" only rows not in check, and any other
     * value fails.
     */
    private static Boolean inCheckJudge(List<Row> inspInfos,DataRowParamArgs paramModel){
        Boolean passCheck = Boolean.FALSE;
        String dataSource = paramModel.getGlobalParamArgs().getDataSource();
        Long keyId = paramModel.getKeyId();
        String filterKey = paramModel.getGlobalParamArgs().getFilterKey();
        // Only the first matching record is used if several share the same data source and key.
        Optional<Row> matchOption = inspInfos.stream().filter(
                x -> dataSource.equals(x.getString("datasource"))&&
                        keyId.equals(x.getLong(filterKey))).findFirst();
        if(matchOption.isPresent()){
            paramModel.setInCheck(matchOption.get().getBoolean("incheck"));
            Row row = paramModel.getRow();
            // Inventory tips show material number and inventory id; material tips show the
            // material number only.
            if("A".equals(dataSource)){
                String tipStr = String.format(
                        ResManager.loadKDString("物料编码：%1$s，即时库存id：%2$s;"
                                , "ImmInvModelHelper_0", SYSTEM_TYPE,new Object[0]),
                        row.getString("material.number")
                        ,row.getLong("id"));
                paramModel.getSb().append(tipStr);
            }else{
                String tipStr = String.format(
                        ResManager.loadKDString("物料编码：%s;",
                                "ImmInvModelHelper_1", SYSTEM_TYPE,new Object[0]),
                        row.getString("number")
                );
                paramModel.getSb().append(tipStr);
            }
        }else{
            // Rows with no inspection info count as not in check.
            paramModel.setInCheck(Boolean.FALSE);
        }
        //过滤字段中存在在检过滤
        Optional<QFilter> filterOption = paramModel.getGlobalParamArgs().getDataSetFilters().stream().filter(
                x -> "incheck".equals(x.getProperty())).findFirst();
        if(!filterOption.isPresent()){
            passCheck = Boolean.TRUE;
        }else{
            Object inCheckValue = filterOption.get().getValue();
            if("1".equals(inCheckValue)){
                passCheck = paramModel.getInCheck();
            }else if("0".equals(inCheckValue)){
                passCheck = !paramModel.getInCheck();
            }
        }
        return passCheck;
    }

    /**
     * Works out the next check date and, when a lastinspdate filter exists, checks the last date
     * against it. With such a filter, a row without inspection info fails.
     */
    private static Boolean lastCheckDateJudge(List<Row> inspInfos,DataRowParamArgs paramModel){
        Boolean passCheck = Boolean.FALSE;
        String dataSource = paramModel.getGlobalParamArgs().getDataSource();
        Long keyId = paramModel.getKeyId();
        String filterKey = paramModel.getGlobalParamArgs().getFilterKey();
        DynamicObject invScheme = paramModel.getGlobalParamArgs().getInvScheme();
        Optional<Row> matchOption = inspInfos.stream().filter(
                x -> dataSource.equals(x.getString("datasource"))&&
                        keyId.equals(x.getLong(filterKey))).findFirst();
        Date lastDate = null;
        if(matchOption.isPresent()){
            lastDate = matchOption.get().getDate("lastinspdate");
            if(null != lastDate){
                paramModel.setLastCheckDate(lastDate);
                //根据上次检验日期、检验周期计算下次检验日期
                Date nextCheckDate = paramModel.getGlobalParamArgs().getExeDate();
                Object inspectCycle = invScheme.get("inspectcyscle");
                // Cycle "A" adds longmon months then subtracts the lead days. Example: last date
                // D, longmon 3, lead 5 gives D plus three months minus five days.
                if("A".equals(inspectCycle)){
                    nextCheckDate = KDDateUtils.addDays(KDDateUtils.addMonths(lastDate,invScheme.getInt("longmon")),
                            0-invScheme.getInt("inspectleadtime"));
                }else if("B".equals(inspectCycle)){
                    // Cycle "B" adds longday minus lead days. Example: longday 30, lead 5 gives D
                    // plus 25 days.
                    nextCheckDate = KDDateUtils.addDays(lastDate,invScheme.getInt("longday")-invScheme.getInt("inspectleadtime"));
                }
                paramModel.setNextCheckDate(nextCheckDate);
            }
        }
        // Without a stored last date the first inspection date becomes the next check date; if it
        // cannot be derived, the row fails.
        if(null == lastDate){
            Date firstInspectDate = getFirstInspDate(dataSource,invScheme.getString("firstinspectdate"),
                        paramModel.getRow(),paramModel.getGlobalParamArgs().getExeDate(),invScheme);
            //配置了首次检验日期,但是根据当前信息判断未取到首次检验日期时,当前行不进入下一步
            if (Objects.isNull(firstInspectDate)) {
                return Boolean.FALSE;
            }
            paramModel.setNextCheckDate(firstInspectDate);
        }

        //过滤字段中存在上次保存日期过滤
        Optional<QFilter> filterOption = paramModel.getGlobalParamArgs().getDataSetFilters().stream().filter(
                x -> "lastinspdate".equals(x.getProperty())).findFirst();
        if(!filterOption.isPresent()){
            passCheck = Boolean.TRUE;
        }else if(matchOption.isPresent()){
            passCheck = dateJudge(paramModel.getLastCheckDate(),filterOption.get());
        }
        return passCheck;
    }

    /**
     * Without a nextinspdate filter every row passes; otherwise the next check date set by
     * lastCheckDateJudge must fall inside the filter's window.
     */
    private static Boolean nextCheckDateJudge(DataRowParamArgs paramModel){
        Optional<QFilter> nextDateOption = paramModel.getGlobalParamArgs().getDataSetFilters().stream()
                .filter(x -> "nextinspdate".equals(x.getProperty())).findFirst();
        if(!nextDateOption.isPresent()){
            return Boolean.TRUE;
        }
        return dateJudge(paramModel.getNextCheckDate(), nextDateOption.get());
    }

    private static Boolean dateJudge(Date date,QFilter filter){
        // The filter value is the inclusive lower bound; a missing date always fails.
        Date beginDate = (Date)filter.getValue();
        if((null == date) || (date.before(beginDate))){
            return Boolean.FALSE;
        }
        // The first nest's value, when present, is an exclusive upper bound: a date equal to it
        // fails.
        List<QFilter.QFilterNest> nests = filter.getNests(true);
        if(!nests.isEmpty()){
            //结束有效日期
            Date endDate = (Date)nests.get(0).getFilter().getValue();
            if(date.compareTo(endDate) >= 0){
                return Boolean.FALSE;
            }
        }
        return Boolean.TRUE;
    }

    /**
     * 即时库存数据源：按首次检验日期类型取初始日期，再按检验周期与提前天数推算首次检验日期，取不到初始日期时返回null；
     * 其他数据源：以执行日期为首次检验日期
     * @param dataSourceStr 数据源
     * @param firstInspectDateType 首次检验日期类型
     * @param row 数据源每一行数据集
     * @param exeDate 首次方案执行日
     * @param invScheme 检验方案
     */
    private static Date getFirstInspDate(String dataSourceStr,String firstInspectDateType,
                                         Row row,Date exeDate,DynamicObject invScheme){
        // Rows that are not inventory rows use the execution date directly.
        Date initDate = null;
        Date firstInspDate = exeDate;
        //即时库存
        if("A".equals(dataSourceStr)){
            // Type "A" starts from the row's produce date, "B" from its expiry date, "C" from the
            // scheme's setdate; any other type or an empty date gives null.
            switch (firstInspectDateType){
                case "A" :
                    initDate = row.getDate("producedate");
                    break;
                case "B" :
                    initDate = row.getDate("expirydate");
                    break;
                case "C" :
                    initDate = invScheme.getDate("setdate");
                    break;
                default:break;
            }
            if(null == initDate){
                return null;
            }
            // Example for cycle "B": produce date P, longday 30, lead 3 gives P plus 27 days;
            // cycle "A" uses longmon months instead of longday days.
            String inspectCycle = invScheme.getString("inspectcyscle");
            switch (inspectCycle){
                // 按月，加长时间+月-
                case "A" :
                    firstInspDate = KDDateUtils.addDays(KDDateUtils.addMonths(
                            initDate,invScheme.getInt("longmon")),0-invScheme.getInt("inspectleadtime"));
                    break;
                //按天，加长天数-
                case "B" :
                    firstInspDate = KDDateUtils.addDays(KDDateUtils.addDays(
                            initDate,invScheme.getInt("longday")),0-invScheme.getInt("inspectleadtime"));
                    break;
                // 其他：仅减提前天数
                default:
                    // Any other cycle only subtracts the lead days from the start date.
                    firstInspDate = KDDateUtils.addDays(initDate,0-invScheme.getInt("inspectleadtime"));
                    break;
            }
        }
        return firstInspDate;
    }

    /**
     * Returns the organisations where the user holds the fixed permission item on im_real_bal_rpt;
     * used both to narrow inventory queries and as the org parameter for the remote inventory
     * call.
     */
    private static List<Long> getPermissionOrgs(Long userId){
        List<Long> viewOrgs = PermissionServiceHelper.getAllPermissionOrgs(userId,
                "im_real_bal_rpt", "47150e89000000ac");
        logger.info("用户userId" + userId);
        logger.info("用户有如下组织的查询权限" + viewOrgs);
        return viewOrgs;
    }

    /**
     * Returns the distinct material values recorded in bd_materialgroupdetail for the given
     * groups.
     */
    private static Set<Object> getGroupMaterial(Set<Object> materGrpIdSet){
        DynamicObjectCollection materialIdInfos = QueryServiceHelper.query("bd_materialgroupdetail", "material",
                new QFilter( "group","in", materGrpIdSet).toArray());
        return materialIdInfos.stream().map(x -> x.get("material")).collect(Collectors.toSet());
    }

    /**
     * 根据批号查询批号id映射
     * @param lotnums 批号
     * @return 批号id映射
     */
    private static Map<String,Long> getLotReflex(Set<String> lotnums){
        Map<String,Long> lotnumReflex = new HashMap<>(16);
        // A null or empty set returns an empty map without a query.
        if(CollectionUtils.isNotEmpty(lotnums)){
            DynamicObjectCollection lotInfos = QueryServiceHelper.query("bd_lot","id,number",
                    new QFilter("number","in",lotnums).toArray());
            // Lots are grouped by number, and for a number shared by several lots the id of the
            // first returned lot is kept.
            Map<String, List<DynamicObject>> lotInfoGroup = lotInfos.stream()
                    .collect(Collectors.groupingBy(x -> x.getString("number")));
            Set<Map.Entry<String, List<DynamicObject>>> entrySet = lotInfoGroup.entrySet();
            for (Map.Entry<String, List<DynamicObject>> entry : entrySet) {
                lotnumReflex.put(entry.getKey(),entry.getValue().get(0).getLong("id"));
            }
        }
        return lotnumReflex;
    }
}
