/*
 * Recalculates labor input and saved money on runtime data records of the chosen skills whose
 * begin and end times fall inside a date window, using each skill's current labor efficiency and
 * labor cost. run wraps doExecute so that a failure marks the task interrupted, and the
 * "skill_benefit" entry in FatvsDistributeCache is removed however the run ends. That entry holds
 * the IDs of the skills being processed, and the valuation form reads it to refuse overlapping
 * runs. Progress (0 to 100) and the interruption flag live in a distributed sessionless cache
 * under a per-task type, so another request can poll them through the static getters while the
 * task runs.
 */
package kd.fi.fatvs.formplugin.skill;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fatvs.common.cache.FatvsDistributeCache;

/**
 * 效益评估运行数据更新
 * 按技能的人工效率和人工成本重新计算运行数据
 */
public class SkillBenefitEstimatingProcess implements Runnable {

    private static final Log log = LogFactory.getLog(SkillBenefitEstimatingProcess.class);

    /**
     * Shared by all tasks; entries are separated by the type string from buildCacheType, with the
     * fields "progress" and "interruption" stored as strings.
     */
    private static final DistributeSessionlessCache CACHE =
            CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache();

    // 每次处理1000条数据
    private static final int limitCnt = 1000;
    /**
     * Average working days per month, used to turn the task count into monthly labor input and
     * labor input back into money.
     */
    private static final BigDecimal monthdays = new BigDecimal("21.75");

    // 数据库字段最大值
    private static final BigDecimal maxValue = new BigDecimal("9999999999999.99");

    // 任务ID
    private String taskId;
    // 选择的技能
    private Set<String> numbers;
    // 开始时间
    private Date beginTime;
    // 结束时间
    private Date endTime;

    /**
     * Fields are only set here; the no-argument constructor leaves all four null.
     */
    public SkillBenefitEstimatingProcess(String taskId, Set<String> numbers, Date beginTime, Date endTime) {
        this.taskId = taskId;
        this.numbers = numbers;
        this.beginTime = beginTime;
        this.endTime = endTime;
    }

    public SkillBenefitEstimatingProcess() {
    }


    @Override
    public void run() {
        try {
            doExecute();
        } catch (Exception e) {
            // Marks the task interrupted so a poller sees the failure; progress keeps whatever
            // value was last stored.
            setInterruption(taskId, true);
            log.error("update runtime data error :" + e.getMessage(), e);
        } finally {
            // Runs on success, failure and early return alike, so the selected skills become
            // available for new runs again.
            FatvsDistributeCache.remove("skill_benefit");
        }
    }

    /**
     * 执行运行数据更新任务
     */
    private void doExecute() {
        log.info("update runtime data begin taskId = " + taskId);
        // 过滤器
        QFilter filter = new QFilter("number", "in", numbers);

        // Skill records keyed by ID; each runtime row later looks up its skill's efficiency and
        // cost in this map.
        Map<Object, DynamicObject> dynamicObjectMap = BusinessDataServiceHelper.loadFromCache("fatvs_skill",
                filter.toArray());
        // When no selected skill is found, the task is reported as interrupted rather than
        // finished, and the finally block in run still clears the cache key.
        if (dynamicObjectMap.isEmpty()) {
            setInterruption(taskId, true);
            return;
        }

        // 1. 占20% 已完成数据查询
        setProgress(taskId, 20);

        // 设置这些写入缓存,用于判断是否可以执行
        FatvsDistributeCache.put("skill_benefit", SerializationUtils.toJsonString(dynamicObjectMap.keySet()));

        setProgress(taskId, 30);

        // 2. 占30%,开始执行任务 遍历运行数据
        QFilter timeFil = QFilter.of("begintime >= ? and endtime <= ?", beginTime, endTime);
        // The same filter object is extended: runtime rows must match the selected numbers and lie
        // wholly inside the window, with begin not before beginTime and end not after endTime.
        filter.and(timeFil);
        String selectFields = "id,number,office,skill,employee,totalcount,peoplework,savemoney,laborefficiency,laborcost,begintime,endtime";
        // Ordered by id so that the offset-based batches below page through a stable sequence.
        DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "fatvs_skill_runtimedata", selectFields, filter.toArray(),
                "id");
        try {
            // An empty result counts as finished: progress jumps to 100, and the outer finally
            // closes the dataset.
            if (dataSet.isEmpty()) {
                // 执行最终操作，占100%  查询结果为空
                setProgress(taskId, 100);
                log.info("update runtime date is empty");
                return;
            }
            setProgress(taskId, 40);
            // Batch index; pass 0 reads rows 0 to 999, pass 1 rows 1000 to 1999, and so on.
            int start = 0;
            // 3. 分批处理数据
            while (true) {
                int cnt = 0;
                try (DataSet copyDataSet = dataSet.copy()) {
                    try (DataSet limitDataSet = copyDataSet.limit(start * limitCnt, limitCnt)) {
                        List<DynamicObject> runtimeDatas = new ArrayList<>(1024);
                        // The limited set is iterated twice, first for the IDs and then for the
                        // calculation, so the ID pass uses its own copy.
                        DataSet copy = limitDataSet.copy();
                        Set<Long> ids = new HashSet<>(16);
                        for (Row row : copy) {
                            ids.add(row.getLong("id"));
                        }
                        copy.close();

                        // The full entities of the batch are loaded in one call so they can be
                        // changed and saved; the query rows only supply the values.
                        QFilter qFilter = new QFilter("id", "in", ids);
                        // 工时,人工成本,任务,人工,节约工时数据加载
                        DynamicObject[] load = BusinessDataServiceHelper.load("fatvs_skill_runtimedata",
                                "id,laborefficiency,laborcost,modifytime,peoplework,savemoney",
                                qFilter.toArray());
                        // Indexed by id so that each query row finds its own entity to update.
                        Map<Long, DynamicObject> objectMap =
                                Arrays.stream(load).collect(Collectors.toMap(k -> k.getLong("id"), Function.identity()));
                        // 4. 遍历运行数据
                        for (Row row : limitDataSet) {
                            long skill_id = row.getLong("skill");
                            DynamicObject skillInfo = dynamicObjectMap.get(skill_id);
                            // Efficiency and cost are copied from the skill onto the runtime
                            // record.
                            BigDecimal laborefficiency = skillInfo.getBigDecimal("laborefficiency");
                            // 人工效率和人工成本从技能同步
                            BigDecimal laborcost = skillInfo.getBigDecimal("laborcost");
                            BigDecimal totalCount = row.getBigDecimal("totalcount");

                            DynamicObject runtimeData = objectMap.get(row.getLong("id"));
                            runtimeData.set("laborefficiency", laborefficiency);
                            runtimeData.set("laborcost", laborcost);
                            runtimeData.set("modifytime", new Date());
                            // 计算人工投入 任务*21.75/人工效率
                            BigDecimal peoplework = BigDecimal.ZERO;
                            // A missing or zero efficiency leaves peoplework at zero instead of
                            // dividing by zero, which also makes savemoney zero.
                            if (Objects.nonNull(laborefficiency) && laborefficiency.compareTo(BigDecimal.ZERO) != 0) {
                                // Example: totalcount 100, efficiency 435 and cost 8700 give
                                // peoplework 100 × 21.75 / 435 = 5.000000 and savemoney 5 × 8700 /
                                // 21.75 = 2000.000000, each rounded half-up to six places.
                                peoplework = totalCount.multiply(monthdays).divide(laborefficiency, 6, RoundingMode.HALF_UP);
                            }
                            // 节约金额   人工投入*人工成本 /21.75
                            BigDecimal savemoney = peoplework.multiply(laborcost).divide(monthdays, 6, RoundingMode.HALF_UP);
                            // 超出最大值直接等于最大值 DB字段值 9999999999999.99
                            if (peoplework.compareTo(maxValue) > 0) {
                                // The cap is applied after savemoney has been derived, so
                                // savemoney is computed from the uncapped peoplework.
                                peoplework = maxValue;
                            }
                            if (savemoney.compareTo(maxValue) > 0) {
                                savemoney = maxValue;
                            }

                            runtimeData.set("peoplework", peoplework);
                            runtimeData.set("savemoney", savemoney);

                            runtimeDatas.add(runtimeData);
                            // Counts the rows in this batch; a batch shorter than 1000 is the
                            // last.
                            cnt++;
                        }
                        // One save per batch; when the previous batch held exactly 1000 rows, this
                        // batch is empty and an empty array is passed.
                        SaveServiceHelper.update(runtimeDatas.toArray(new DynamicObject[0]));
                        // Example: 2500 rows give batches of 1000, 1000 and 500; the third has cnt
                        // 500 and ends the loop.
                        if (cnt < limitCnt) {
                            break;
                        }
                        ++start;
                    }
                }

                // Set after every full batch, so progress stays at 60 until the loop ends; the
                // last batch breaks out before reaching this line.
                setProgress(taskId, 60);
            }
        } finally {
            if (Objects.nonNull(dataSet)) {
                // The dataset is closed on every path, including the early return for an empty
                // result.
                dataSet.close();
            }
        }
        setProgress(taskId, 100);
        log.info("update runtime data end taskId = " + taskId);
    }

    /**
     * Reads the value written by setProgress, or returns 0 when nothing has been stored for the
     * task.
     */
    public static int getProgress(String taskId) {
        String progress = (String) CACHE.get(buildCacheType(taskId), "progress");
        return StringUtils.isBlank(progress) ? 0 : Integer.parseInt(progress);
    }

    public static void setProgress(String taskId, int progress) {
        CACHE.put(buildCacheType(taskId), "progress", String.valueOf(progress));
    }

    /**
     * True only when the stored string parses as true; a missing entry means the task is not
     * interrupted.
     */
    public static boolean isInterruption(String taskId) {
        String interruption = (String) CACHE.get(buildCacheType(taskId), "interruption");
        return !StringUtils.isBlank(interruption) && Boolean.parseBoolean(interruption);
    }


    public static void setInterruption(String taskId, boolean interruption) {
        CACHE.put(buildCacheType(taskId), "interruption", String.valueOf(interruption));
    }

    /**
     * Gives each task its own cache type, so tasks with different IDs don't share progress or
     * interruption state.
     */
    private static String buildCacheType(String taskId) {
        return "SkillBenefitEstimatingProcess_" + taskId;
    }
}
