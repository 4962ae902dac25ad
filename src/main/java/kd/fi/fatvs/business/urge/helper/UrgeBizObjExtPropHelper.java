package kd.fi.fatvs.business.urge.helper;

import kd.fi.fatvs.business.urge.dto.UrgeEntityTypeDto;

/**
 * 催办业务对象的扩展属性。
 */
public final class UrgeBizObjExtPropHelper {

    private UrgeBizObjExtPropHelper() {
    }

    /** 缓存中含扩展属性的实体类型，无则 null。 */
    public static UrgeEntityTypeDto getEntityTypeWithExtPropsFromCache(String entityNumber) {
        throw new UnsupportedOperationException("TODO");
    }
}
