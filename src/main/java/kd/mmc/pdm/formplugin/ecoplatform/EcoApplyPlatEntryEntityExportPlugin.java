/*
 * Names the export file produced from this detail entry: the default afterExportEntry handling
 * runs first, and then the file name is set to a localized resource string.
 */
package kd.mmc.pdm.formplugin.ecoplatform;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.plugin.AfterExportEntryEvent;
import kd.bos.form.plugin.IExportEntryPlugin;

/**
 * 导出插件
 */
public class EcoApplyPlatEntryEntityExportPlugin implements IExportEntryPlugin {
    @Override
    public void afterExportEntry(AfterExportEntryEvent e) {
        IExportEntryPlugin.super.afterExportEntry(e);
        e.setFileName(ResManager.loadKDString("导出数据_工程变更申请",
                "EcoApplyPlatEntryEntityExportPlugin_01", "mmc-pdm-formplugin", new Object[0]));
    }
}
