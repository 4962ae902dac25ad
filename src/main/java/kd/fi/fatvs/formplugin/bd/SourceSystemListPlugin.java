/*
 * Puts the source system list behind a license check: before the list opens, the open event is
 * handed to the PRO_FATVS feature check.
 */
package kd.fi.fatvs.formplugin.bd;

import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.fi.fatvs.common.utils.FatvsLicenseUtil;

public class SourceSystemListPlugin extends AbstractListPlugin {

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        FatvsLicenseUtil.checkFeatureLicense("PRO_FATVS", e);
    }
}
