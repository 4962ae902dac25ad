/*
 * Moves a skill from its current office to another office the user picks. The caller passes
 * "skill" and "office" ids as custom parameters; the office id fills the source field when new
 * data is created, and the destination picker hides that same office. On OK, the skill's office,
 * its runtime data and an operation log entry are all written inside one new transaction. If any
 * step throws, the transaction is rolled back and the error is raised as a business exception. On
 * success "assignok" goes back to the parent and the form closes.
 */
package kd.fi.fatvs.formplugin.skill;

import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.fi.fatvs.business.skill.helper.FatvsSkillHelper;
import kd.fi.fatvs.business.skill.helper.LogOpRecordHelper;
import kd.fi.fatvs.business.skill.helper.SkillRuntimeDataServiceHelper;
import kd.fi.fatvs.common.enums.LogOpNameEnum;
import kd.fi.fatvs.common.enums.LogOpObjEnum;

public class SkillAdjustFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {
    private static final Log log = LogFactory.getLog(SkillAdjustFormPlugin.class);

    private static final String BTN_OK = "btnok";
    private static final String SRC_OFFICE = "src_office";
    private static final String DES_OFFICE = "des_office";

    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners(BTN_OK);
        BasedataEdit desOfficeF7 = this.getControl(DES_OFFICE);
        // The form handles the destination field's picker opening itself, so it can narrow the
        // list shown.
        desOfficeF7.addBeforeF7SelectListener(this);
    }

    /**
     * 目标领域F7过滤，不能包含原领域
     * @param beforeF7SelectEvent
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String key = ((BasedataEdit) beforeF7SelectEvent.getSource()).getKey();
        ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        List<QFilter> qFilters = showParameter.getListFilterParameter().getQFilters();
        if (DES_OFFICE.equals(key)) {
            // The source office's id is read from the model under the src_office_id key. For
            // example, with source id 1001 the filter becomes id != 1001, so the source cannot be
            // chosen as the destination.
            qFilters.add(new QFilter("id", "!=", this.getModel().getValue("src_office_id")));
        }
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Object officeParam = parameter.getCustomParam("office");
        if (officeParam != null) {
            // toString then parse accepts the parameter whether it arrives as a number or a
            // string; for example "1001" becomes 1001L. A non-numeric value throws
            // NumberFormatException. The field then holds an office object, which saveAdjustLog
            // later reads.
            long office = Long.parseLong(officeParam.toString());
            getModel().setValue(SRC_OFFICE, office);
        }
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if (BTN_OK.equals(key)) {
            Object desOffice = this.getModel().getValue(DES_OFFICE);
            // Checked before any database work; returning leaves the form open so the user can
            // fill the field.
            if (desOffice == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请填写”调整到“。",
                        "SkillAdjustFormPlugin_0", "fi-fatvs-formplugin",
                        new Object[0]));
                return;
            }
            FormShowParameter parameter = this.getView().getFormShowParameter();
            Object skillParam = parameter.getCustomParam("skill");
            Object officeParam = parameter.getCustomParam("office");
            // A missing parameter becomes 0 instead of throwing.
            long skillId = (skillParam == null) ? 0 : Long.parseLong(skillParam.toString());
            long srcOfficeId = (officeParam == null) ? 0 : Long.parseLong(officeParam.toString());

            DynamicObject skillDynObj = FatvsSkillHelper.getSkillInfoById(skillId);
            // The name is read before the transaction so both the log text and the failure message
            // can use it.
            String skillName = skillDynObj.getString("name");

            // The cast requires the destination office's primary key to be a Long.
            Long desOfficeId = (Long) ((DynamicObject) desOffice).getPkValue();
            // requiresNew runs these writes in their own transaction. Closing the handle at the
            // end of the block commits them unless markRollback was called.
            try (final TXHandle txHandle = TX.requiresNew()) {
                try {
                    FatvsSkillHelper.adjustOffice(skillId, desOfficeId);
                    SkillRuntimeDataServiceHelper.adjustSkillRuntimeData(skillId, srcOfficeId, desOfficeId);
                    this.saveAdjustLog(desOffice, skillName);
                } catch (Exception ex) {
                    // Rolls back the office move, the runtime-data change and the log entry
                    // together. The rethrown KDBizException carries the original message to the
                    // user, and the return and close below are skipped, so the form stays open.
                    txHandle.markRollback();
                    log.error(String.format("技能%s调整失败", skillName), ex);
                    throw new KDBizException(String.format(ResManager.loadKDString("技能调整失败：%s",
                            "SkillAdjustFormPlugin_1", "fi-fatvs-formplugin",
                            new Object[0]), ex.getMessage()));
                }
            }
            // Reached only when all three writes succeeded.
            this.getView().returnDataToParent("assignok");
            this.getView().close();
        }
    }

    /**
     * Runs inside the transaction in click, so an exception here also rolls back the office move.
     */
    private void saveAdjustLog(Object desOffice, String skillName) {
        DynamicObject srcOffice = (DynamicObject) this.getModel().getValue(SRC_OFFICE);
        String srcOfficeName = srcOffice.getLocaleString("name").getLocaleValue();
        String desOfficeName = ((DynamicObject) desOffice).getLocaleString("name").getLocaleValue();

        // Numbered placeholders let a translated pattern reorder the skill, source and destination
        // names.
        String opDesc = String.format(ResManager.loadKDString("将技能“%1$s”从领域“%2$s”调整到领域“%3$s”",
                "SkillAdjustFormPlugin_2", "fi-fatvs-formplugin",
                new Object[0]), skillName, srcOfficeName, desOfficeName);
        LogOpRecordHelper.saveOpRecord(LogOpNameEnum.ASJUST.getName(), opDesc, LogOpObjEnum.SKILL.getName());
    }

}
