/*
 * Builds a fresh entity type for an urge business object. It copies every property of the object's
 * cached metadata, then appends one text or decimal property per extension property, named by that
 * property's number. For each extension property it also collects a filter column description,
 * with enum items read from its JSON. Both results are packed into UrgeEntityTypeDto, and nothing
 * is kept between calls, so each call reloads the extension properties.
 */
package kd.fi.fatvs.business.urge.helper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.TextProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.fatvs.business.urge.dto.UrgeEntityTypeDto;
import kd.fi.fatvs.common.constant.AttribTypeEnum;

/**
 * 催办业务对象的扩展属性：业务对象的实体类型加上为它定义的扩展属性（字段名为扩展属性编码）。
 */
public final class UrgeBizObjExtPropHelper {

    /** 扩展属性实体。 */
    public static final String ENTITY_EXTPROP = "fatvs_urge_bizobjext";

    private UrgeBizObjExtPropHelper() {
    }

    /**
     * 含扩展属性的实体类型，及扩展属性的过滤列；业务对象没有元数据时返回 null。
     * 每次按当前的扩展属性构建，保存后的扩展属性即时生效。
     */
    public static UrgeEntityTypeDto getEntityTypeWithExtPropsFromCache(String entityNumber) {
        MainEntityType baseType;
        try {
            baseType = EntityMetadataCache.getDataEntityType(entityNumber);
        } catch (RuntimeException e) {
            return null;
        }
        // Properties are added to a new type so the cached base type is left unchanged.
        MainEntityType type = new MainEntityType(baseType.getName());
        for (DynamicProperty prop : baseType.getProperties()) {
            type.addProperty(prop);
        }
        List<Map<String, Object>> columns = new ArrayList<>();
        QFilter filter = new QFilter("sourceobj.number", "=", entityNumber);
        // Loaded in number order, which fixes the order of the appended properties and the
        // columns.
        for (DynamicObject extProp : BusinessDataServiceHelper.load(ENTITY_EXTPROP, "number,name,attribtype,attribjson_tag", filter.toArray(), "number")) {
            AttribTypeEnum attribType = AttribTypeEnum.getAttribTypeByValue(extProp.getString("attribtype"));
            // An unrecognized or empty attribute type falls back to the text field kind.
            String kind = attribType == null ? AttribTypeEnum.TEXT.getFieldKind() : attribType.getFieldKind();
            String number = extProp.getString("number");
            // Only the kind "decimal" becomes a DecimalProp; every other kind, enum included,
            // becomes a TextProp.
            DynamicProperty prop = "decimal".equals(kind) ? new DecimalProp(number, kind, null, null) : new TextProp(number, kind, null, null);
            prop.setDisplayName(new LocaleString(extProp.getString("name")));
            type.addProperty(prop);
            Map<String, Object> column = new LinkedHashMap<>();
            column.put("fieldName", number);
            column.put("caption", extProp.getString("name"));
            column.put("kind", kind);
            String enumJson = extProp.getString("attribjson_tag");
            // Items are added only for enum attributes with non-blank JSON, which is read as an
            // object holding an items array.
            if (AttribTypeEnum.ENUM == attribType && StringUtils.isNotBlank(enumJson)) {
                column.put("items", JSON.parseObject(enumJson).getJSONArray("items"));
            }
            columns.add(column);
        }
        UrgeEntityTypeDto dto = new UrgeEntityTypeDto();
        dto.setMainEntityType(type);
        dto.setFilterColumns(columns);
        return dto;
    }
}
