/*
 * After the varmatconfig operation, opens the variant-material product configuration form in a new
 * main tab. It passes custom parameters: the current organization, the string 0 as material, the
 * present time as both date and delivery date, and simulation off.
 */
package kd.mmc.pdm.formplugin.basedata;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.mmc.pdm.common.util.MMCUtils;

public class ProconfigSchemeListPlugIn extends AbstractListPlugin {

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {

        final String operateKey = args.getOperateKey();
        if ("varmatconfig".equals(operateKey)) {
            final long orgId=RequestContext.get().getOrgId();
            Map<String, Object> customParams = new HashMap<>(5);
            customParams.put("source", "varmat");
            customParams.put("org", String.valueOf(orgId));
            customParams.put("material","0");
            // The two dates come from separate new Date() calls, so they can differ by a few
            // milliseconds.
            customParams.put("datetime",new Date());
            customParams.put("deliverdatetime",new Date());
            customParams.put("simula",false);
            final FormShowParameter configform=MMCUtils.createFormShowParameter("pdm_productconfig_varmat", ShowType.MainNewTabPage, customParams,null);
            this.getView().showForm(configform);
        }

    }
}
