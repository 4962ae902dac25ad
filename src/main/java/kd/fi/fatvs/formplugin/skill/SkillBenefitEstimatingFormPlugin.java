/*
 * Runs a benefit-estimate recalculation as a background task and tracks it with a progress bar,
 * reporting the outcome to the parent view. After binding, the form parameters (numbers, begin and
 * end time) are parsed into fields and the bar is started. The bar's progress events then drive
 * the work. The first event finds no task id in the page cache, launches a
 * SkillBenefitEstimatingProcess on a worker thread and stores the id; later events poll that
 * process's progress and interruption flag by id. Completion, interruption or any exception each
 * notify the parent, stop the bar and close this dialog. Cancel asks for confirmation and then
 * stops the bar and closes.
 */
package kd.fi.fatvs.formplugin.skill;

import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.ext.fi.thread.TaskType;
import kd.bos.ext.fi.thread.ThreadService;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.DBServiceHelper;

public class SkillBenefitEstimatingFormPlugin extends AbstractFormPlugin implements ProgresssListener {
    /**
     * Filled by iniFormParameter. onProgress calls it again before building the process instead of
     * relying on values set in afterBindData.
     */
    private Set<String> numbers;
    private Date beginTime;
    private Date endTime;

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FormShowParameter parameter = this.getView().getFormShowParameter();
        iniFormParameter(parameter);
        // Starting the bar is what makes onProgress begin to be called.
        this.start();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        ProgressBar bar = this.getView().getControl("progressbarap");
        bar.addProgressListener(this);
        this.addClickListeners("btncancel");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        if ("btncancel".equals(control.getKey())) {
            this.getView().showConfirm(ResManager.loadKDString("您确认要终止效益估算任务？",
                    "SkillBenefitEstimatingFormPlugin_0", "fi-fatvs-formplugin",
                    new Object[0]), MessageBoxOptions.YesNo, new ConfirmCallBackListener("CANCEL"));
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        String callBackId = evt.getCallBackId();
        // The callback id is matched regardless of case. Answering No leaves the bar and the
        // polling running.
        if ("CANCEL".equalsIgnoreCase(callBackId)
                && MessageBoxResult.Yes.equals(evt.getResult())) {
            ProgressBar bar = this.getControl("progressbarap");
            bar.stop();
            this.getView().close();
        }
    }

    @Override
    public void onProgress(ProgressEvent e) {
        IFormView view = this.getView();
        // The parent view is fetched without plugins and used only to show notifications after
        // this dialog closes.
        IFormView parentView = view.getViewNoPlugin(view.getFormShowParameter().getParentPageId());
        ProgressBar bar = view.getControl("progressbarap");
        try {
            String taskId = this.getTaskId();
            // A blank id means this is the first tick. The id is kept in the page cache so it
            // carries over to later progress callbacks.
            if (StringUtils.isBlank(taskId)) {
                taskId = DBServiceHelper.genStringId();
                FormShowParameter parameter = view.getFormShowParameter();
                iniFormParameter(parameter);
                SkillBenefitEstimatingProcess process = new SkillBenefitEstimatingProcess(taskId,
                        numbers, beginTime, endTime);
                ThreadService.execute(process, TaskType.FATVS_BENEFIT_ESTI_RECAL);
                // The id is stored only after execute returns, so the next tick polls instead of
                // starting a second process.
                this.setTaskId(taskId);
            } else {
                // Both values are looked up by the task id. The interruption flag is checked
                // first, so it wins over any progress value.
                int progress = SkillBenefitEstimatingProcess.getProgress(taskId);
                boolean interruption = SkillBenefitEstimatingProcess.isInterruption(taskId);
                if (interruption) {
                    parentView.showTipNotification(ResManager.loadKDString("效益估算计算失败。",
                            "SkillBenefitEstimatingFormPlugin_1", "fi-fatvs-formplugin",
                            new Object[0]));
                    // Sends the parent view's queued actions so its notification appears once this
                    // dialog is gone.
                    view.sendFormAction(parentView);
                    bar.stop();
                    view.close();
                } else {
                    // For example, 40 moves the bar to 40 and the dialog stays open. Only exactly
                    // 100 ends the task successfully.
                    e.setProgress(progress);
                    if (progress == 100) {
                        bar.stop();
                        parentView.showSuccessNotification(ResManager.loadKDString("重新效益估算成功。",
                                "SkillBenefitEstimatingFormPlugin_3", "fi-fatvs-formplugin",
                                new Object[0]));
                        view.sendFormAction(parentView);
                        view.close();
                    }
                }
            }
        } catch (Exception ex) {
            parentView.showErrMessage(String.format(ResManager.loadKDString("效益估算计算报错信息:%s",
                    "SkillBenefitEstimatingFormPlugin_2", "fi-fatvs-formplugin",
                    new Object[0]), ex.getMessage()), "");
            view.sendFormAction(parentView);
            bar.stop();
            view.close();
        }
    }

    private void iniFormParameter(FormShowParameter parameter) {
        this.numbers = getNumbers(parameter);
        // Begin and end times arrive as JSON strings and are deserialized to Date.
        this.beginTime = SerializationUtils.fromJsonString((String) parameter.getCustomParam("begintime"), Date.class);
        this.endTime = SerializationUtils.fromJsonString((String) parameter.getCustomParam("endtime"), Date.class);
    }

    private Set<String> getNumbers(FormShowParameter parameter) {
        String numbersJson = (String) parameter.getCustomParam("numbers");
        Set<String> numbers = new HashSet<>();
        // A blank or missing parameter leaves an empty set. Otherwise the JSON is parsed into a
        // raw Set, with element types taken from the JSON.
        if (StringUtils.isNotBlank(numbersJson)) {
            numbers = SerializationUtils.fromJsonString(numbersJson, Set.class);
        }
        return numbers;
    }

    private void start() {
        ProgressBar bar = this.getView().getControl("progressbarap");
        bar.start();
    }

    private String getTaskId() {
        return this.getPageCache().get("taskid");
    }

    private void setTaskId(String taskId) {
        this.getPageCache().put("taskid", taskId);
    }
}
