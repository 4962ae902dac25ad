/*
 * Builds the page data for a smart-screen interaction scene. Only scenes whose scene field is "4"
 * are found by number, and unknown numbers raise a localized error. The three scene-based public
 * methods each reload the scene through loadScene, so a caller filling several parts reads it once
 * per part. Two of them also require the scene's digital employee through sceneEmployee.
 * queryXfyunInfo needs no scene and returns the saved speech parameters without the avatar image.
 * Results are LinkedHashMaps, so keys keep the order in which they are put.
 */
package kd.fi.fatvs.business.core.helper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.url.UrlService;

/**
 * 智能大屏初始化所需信息的查询：按场景编码读取智慧大屏交互场景（scene 4）及其数字员工。
 */
public final class InteractScreenHelper {

    /**
     * Entity that holds interaction scenes.
     */
    private static final String ENTITY_SCENE = "fatvs_interactscene";

    /** 场景读取的字段：表头、数字员工、生成参数、页面切换配置与展示内容。 */
    private static final String SCENE_FIELDS = "id,number,showscheme,outoftime,employee,employee.imagenumber,employee.voice,"
            + "employee.avatar,employee.motto,employee.duty,paramentryentity.paramname,paramentryentity.paramvalue,"
            + "pageentry.confignumber,pageentry.pagetype,pageentry.pagename,contententry.title,contententry.describe";

    /**
     * Static helper only.
     */
    private InteractScreenHelper() {
    }

    /** 交互场景的页面展示信息：方案、超时、页面切换配置与展示内容。 */
    public static Map<String, Object> queryInteractScreenInfo(String scenenum) {
        // Throws KDBizException when there is no scene 4 with this number.
        DynamicObject scene = loadScene(scenenum);
        Map<String, Object> info = new LinkedHashMap<>(8);
        info.put("scenenum", scene.getString("number"));
        info.put("showscheme", scene.getString("showscheme"));
        // Read with getInt, unlike the string fields beside it.
        info.put("outoftime", scene.getInt("outoftime"));
        // One map per page row, in entry order, with confignumber, pagetype and pagename as
        // strings.
        info.put("pages", rows(scene, "pageentry", "confignumber", "pagetype", "pagename"));
        info.put("contents", rows(scene, "contententry", "title", "describe"));
        return info;
    }

    /** 语音合成与识别接口信息：已保存的讯飞参数（形象图片除外）。 */
    public static Map<String, Object> queryXfyunInfo() {
        // Copies the already copied parameters, so removing the avatar key leaves the cached
        // values untouched.
        Map<String, Object> info = new LinkedHashMap<>(FATVSIFlyTekHelper.getIFlyTekParam());
        info.remove("cosmic_avatar");
        return info;
    }

    /** 场景的虚拟人配置：形象编号、发音人与场景的生成参数。 */
    public static Map<String, Object> queryIflytekLiveInfo(String scenenum) {
        DynamicObject scene = loadScene(scenenum);
        DynamicObject employee = sceneEmployee(scene);
        Map<String, Object> live = new LinkedHashMap<>(8);
        // The employee's image number is read as an int.
        live.put("imagenumber", employee.getInt("imagenumber"));
        DynamicObject voice = employee.getDynamicObject("voice");
        // An employee without a voice yields a null "voice" value, not a missing key.
        live.put("voice", voice == null ? null : voice.getString("number"));
        // Each scene parameter is added by name with an int value. A later row with the same name
        // overwrites an earlier one, and a row named "voice" or "imagenumber" would replace those
        // keys.
        for (DynamicObject row : scene.getDynamicObjectCollection("paramentryentity")) {
            live.put(row.getString("paramname"), row.getInt("paramvalue"));
        }
        return live;
    }

    /** 场景的数字员工信息。 */
    public static Map<String, Object> queryEmployeeInfo(String scenenum) {
        // Fails if the scene is missing or has no employee.
        DynamicObject employee = sceneEmployee(loadScene(scenenum));
        Map<String, Object> info = new LinkedHashMap<>(8);
        info.put("id", employee.getLong("id"));
        info.put("number", employee.getString("number"));
        info.put("name", employee.getString("name"));
        // The stored avatar is turned into a full image URL.
        info.put("avatar", UrlService.getImageFullUrl(employee.getString("avatar")));
        info.put("motto", employee.getString("motto"));
        info.put("duty", employee.getString("duty"));
        return info;
    }

    private static DynamicObject loadScene(String scenenum) {
        // The filter requires both the number and scene "4", so a scene of another type with the
        // same number is not returned.
        DynamicObject scene = BusinessDataServiceHelper.loadSingle(ENTITY_SCENE, SCENE_FIELDS,
                new QFilter("number", "=", scenenum).and("scene", "=", "4").toArray());
        if (scene == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("智慧大屏交互场景“%s”不存在。",
                    "InteractScreenHelper_0", "fi-fatvs-business"), scenenum));
        }
        return scene;
    }

    /**
     * Throws KDBizException naming the scene when no employee is set.
     */
    private static DynamicObject sceneEmployee(DynamicObject scene) {
        DynamicObject employee = scene.getDynamicObject("employee");
        if (employee == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("交互场景“%s”未设置数字员工。",
                    "InteractScreenHelper_1", "fi-fatvs-business"), scene.getString("number")));
        }
        return employee;
    }

    /**
     * Copies the chosen fields of each row of an entry as strings. An empty entry gives an empty
     * list.
     */
    private static List<Map<String, Object>> rows(DynamicObject scene, String entry, String... fields) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (DynamicObject row : scene.getDynamicObjectCollection(entry)) {
            // Sized to the field count and kept in field order.
            Map<String, Object> item = new LinkedHashMap<>(fields.length);
            for (String field : fields) {
                item.put(field, row.getString(field));
            }
            list.add(item);
        }
        return list;
    }
}
