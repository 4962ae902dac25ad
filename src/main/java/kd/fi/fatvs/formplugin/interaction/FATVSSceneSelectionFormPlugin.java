/*
 * Lets the user pick an interaction scene from a card list and opens the matching form in a new
 * main tab. afterCreateNewData fills the card entry from a fixed list and keeps only enabled
 * cards, so row indexes follow the filtered list, not the definition order. beforeClick on btnok
 * checks the selection, and for scene "4" the license, cancelling the click on failure. click then
 * reads the first selected row's target form and scene, opens that form under the parent view and
 * closes this dialog.
 */
package kd.fi.fatvs.formplugin.interaction;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.url.UrlService;
import kd.fi.fatvs.common.utils.FatvsLicenseUtil;

/**
 * 交互首页切换场景
 *
 */
public class FATVSSceneSelectionFormPlugin extends AbstractFormPlugin {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnok");
    }

	@Override
    public void beforeClick(BeforeClickEvent evt) {
		super.beforeClick(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
		// Only the first selected row is used later; with no selection the click is cancelled so
		// that click does not run on an empty selection.
		if ("btnok".equals(key)) {
            CardEntry entryentity = this.getControl("entryentity");
            int[] selectRows = entryentity.getSelectRows();
            if (selectRows.length == 0) {
                String msg = ResManager.loadKDString("请选择交互场景。", "FATVSSceneSelectionFormPlugin_1", "fi-fatvs-formplugin", new Object[0]);
                this.getView().showTipNotification(msg);
                evt.setCancel(true);
                return;
            }
            int selectRow = selectRows[0];
            String scene = (String) this.getModel().getValue("scene", selectRow);
            // Scene "4" is the smart screen card, which additionally needs the PRO_FATVS_SS
            // license; if checkLicense4New returns false the click is cancelled.
            if ("4".equals(scene) && !FatvsLicenseUtil.checkLicense4New("PRO_FATVS_SS", this.getView())) {
                evt.setCancel(true);
            }
        }
	}

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        if ("btnok".equals(key)) {
            CardEntry entryentity = this.getControl("entryentity");
            int[] selectRows = entryentity.getSelectRows();
            // beforeClick has already cancelled the click when nothing is selected, so at least
            // one selected row is expected here.
            int selectRow = selectRows[0];
            String targetformid = (String) this.getModel().getValue("targetformid", selectRow);
            String scene = (String) this.getModel().getValue("scene", selectRow);
            IFormView parentView = this.getView().getParentView();
            BaseShowParameter baseShowParameter = new BaseShowParameter();
            baseShowParameter.setFormId(targetformid);
            baseShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            baseShowParameter.setParentPageId(parentView.getPageId());
            // This dialog closes right after, so its own close callback is handed to the new form,
            // and whoever opened the selector is called back when that form closes.
            baseShowParameter.setCloseCallBack(this.getView().getFormShowParameter().getCloseCallBack());
            baseShowParameter.setCustomParam("scene", scene);
            parentView.showForm(baseShowParameter);
            // showForm was issued on the parent view, not on this one, so the parent's actions are
            // sent explicitly before this view closes.
            this.getView().sendFormAction(parentView);
            this.getView().close();
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // 卡片按钮行开始
        List<CardEntryRow> cardEntryRows = new ArrayList<>(4);

        // cardEntryRow(页面卡片标题，图片，是否启用，目标表单id，交互场景)
        //PC端
        cardEntryRows.add(new CardEntryRow(ResManager.loadKDString("PC端", "FATVSSceneSelectionFormPlugin_2",
                "fi-fatvs-formplugin", new Object[0]),
                "/icons/pc/other" + "/cwy_szyf2_240_240.png", true, "fatvs_interactscene", "1"));
        //移动端
        cardEntryRows.add(new CardEntryRow(ResManager.loadKDString("移动端", "FATVSSceneSelectionFormPlugin_3",
                "fi-fatvs-formplugin", new Object[0]),
                "/icons/pc/other" + "/cwy_yd_240_240.png", false, "fatvs_interactscene", "2"));
        //一体机
        cardEntryRows.add(new CardEntryRow(ResManager.loadKDString("一体机", "FATVSSceneSelectionFormPlugin_4",
                "fi-fatvs-formplugin", new Object[0]),
                "/icons/pc/other" + "/cwy_szyg_240_240.png", true, "fatvs_interactscene_sc", "3"));
        //智慧大屏
        cardEntryRows.add(new CardEntryRow(ResManager.loadKDString("智慧大屏", "FATVSSceneSelectionFormPlugin_5",
                "fi-fatvs-formplugin", new Object[0]),
                "/icons/pc/other" + "/cwy_zhdp2__240_240.png", true, "fatvs_interactscene_sc", "4"));

        // 卡片按钮行结束

        List<CardEntryRow> collect = cardEntryRows.stream().filter(CardEntryRow::isEnable).collect(Collectors.toList());
        // Rows are created for the filtered list only: with the mobile card disabled that is 3
        // rows, and index i below refers to collect, not to the original list.
        this.getModel().batchCreateNewEntryRow("entryentity", collect.size());
        for (int i = 0; i < collect.size(); i++) {
            CardEntryRow cardEntryRow = collect.get(i);
            if (cardEntryRow.enable) {
                this.getModel().setValue("imageap", UrlService.getDomainContextUrl() + cardEntryRow.picUrl, i);
                this.getModel().setValue("textfield", cardEntryRow.name, i);
                this.getModel().setValue("targetformid", cardEntryRow.targetFormId, i);
                this.getModel().setValue("scene", cardEntryRow.scene, i);
            }

        }
        // Disables the card row at index 1; after filtering the rows are PC, all-in-one and smart
        // screen, so index 1 is the all-in-one card.
        this.getView().setEnable(false, 1, "cardentryrowap");
    }


    /**
     * One card definition: display name, icon path appended to the domain context URL, whether the
     * card is shown, the form id to open and the scene code passed to it.
     */
    private static class CardEntryRow {
        String name;
        String picUrl;
        boolean enable;
        String targetFormId;
        String scene;

        public CardEntryRow(String name, String picUrl, boolean enable, String targetFormId, String scene) {
            this.name = name;
            this.picUrl = picUrl;
            this.enable = enable;
            this.targetFormId = targetFormId;
            this.scene = scene;
        }

        public boolean isEnable() {
            return enable;
        }
    }
}
