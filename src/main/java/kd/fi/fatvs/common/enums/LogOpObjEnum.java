/*
 * Single operation-log object type whose localized name is read from resources under LogOpObjEnum_
 * plus its value, so SKILL uses LogOpObjEnum_skill.
 */
package kd.fi.fatvs.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 操作日志的操作对象。
 */
public enum LogOpObjEnum {
    SKILL("skill", "技能");

    private final String value;

    private final String name;

    LogOpObjEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getName() {
        return ResManager.loadKDString(name, "LogOpObjEnum_" + value, "fi-fatvs-common");
    }
}
