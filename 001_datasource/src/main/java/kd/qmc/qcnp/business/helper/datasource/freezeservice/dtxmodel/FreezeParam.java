package kd.qmc.qcnp.business.helper.datasource.freezeservice.dtxmodel;

import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

/**
 * Argument of the freeze and unfreeze TCC participants: entry ids by plan bill id.
 */
@Setter
@Getter
public class FreezeParam {

    /**
     * key: 库存请检单id, value: 分录id
     */
    private Map<Long, List<Long>> freezeParamMap;
}
