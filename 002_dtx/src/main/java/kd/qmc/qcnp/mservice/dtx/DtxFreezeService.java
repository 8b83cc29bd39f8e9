/*
 * Freezes inventory as a TCC participant. Try calls the freeze interface and stores its result in
 * a node-local memory cache under the current branch transaction ID. Confirm reads that entry back
 * and writes the freeze status onto the matching inspection plan bills. Try must run before
 * confirm for the same branch ID and in the same JVM's cache, or confirm finds nothing and updates
 * nothing.
 */
package kd.qmc.qcnp.mservice.dtx;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.context.KdtxRequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.api.TCCAdapterService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.qmc.qcnp.business.helper.datasource.freezeservice.InvPlatformHelper;
import kd.qmc.qcnp.business.helper.datasource.freezeservice.dtxmodel.FreezeParam;

public class DtxFreezeService extends TCCAdapterService {

    private static final Log logger = LogFactory.getLog(DtxFreezeService.class);
  //tcc模式 1 try
    @Override
    public void Try(Object obj) throws Exception {
        FreezeParam param = (FreezeParam) obj;
        // 调用冻结接口
        Map<Long, List<Long>> paraMap = param.getFreezeParamMap();
        // The map keys are inspection plan bill IDs, since confirm loads bills with an "id in"
        // filter on them; the whole result map is kept for confirm.
        Map<String, Object> resMap = InvPlatformHelper.callFreeze(paraMap);

        // 按当前分支事务ID缓存接口结果，供confirm使用
        JSONObject jobj = new JSONObject(resMap);
        String id = KdtxRequestContext.get().getBranchId();
        CacheConfigInfo localConfig = new CacheConfigInfo();
        localConfig.setMaxItemSize(5000);
        localConfig.setTimeout(1500);
        // The unfreeze service opens the same region and cache name, so both services share one
        // cache and their entries are told apart only by branch ID.
        LocalMemoryCache localcache = CacheFactory.getCommonCacheFactory().$getOrCreateLocalMemoryCache("qmc_region", "qcnp", localConfig);
        localcache.put(id, jobj);
    }

    // tcc模式 2 confirm
    @Override
    public DtxResponse confirm(Object obj, Object extra) throws Exception {


        LocalMemoryCache localcache = CacheFactory.getCommonCacheFactory().$getOrCreateLocalMemoryCache("qmc_region", "qcnp");

        String id = KdtxRequestContext.get().getBranchId();
        JSONObject jsonObject = (JSONObject)localcache.get(id);
        // The entry is removed before the null check, so a repeated confirm for the same branch
        // finds nothing and skips the status update.
        localcache.remove(new String[]{id});
        if (Objects.isNull(jsonObject)) {
            return null;
        }

        FreezeParam param = (FreezeParam) obj;
        Map<Long, List<Long>> paraMap = param.getFreezeParamMap();
        logger.info("paraMapMid的输出参数："+ paraMap);
        Set<Long> idSet = paraMap.keySet();
        logger.info("confirm的输出id集合："+ idSet);
        DynamicObject[] objCol = BusinessDataServiceHelper.load("qcnp_invinspectplan", "id,name,billno,materialentry.id,materialentry.seq,materialentry.invfrezstatus", new QFilter[]{new QFilter("id", "in", idSet)});

        // "A" is the status value passed for a freeze; the unfreeze service passes an empty string
        // to the same helper.
        InvPlatformHelper.updateFreezeStatus(objCol, jsonObject, "A");



        return null;
    }

    //tcc模式 3 cancel
    @Override
    public void cancel(Object obj) throws Exception {


    }


}
