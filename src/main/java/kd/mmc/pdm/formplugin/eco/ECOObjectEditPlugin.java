/*
 * The edit plug-in of the change object forms, eco BOM ("pdm_ecobom") and eco route
 * ("pdm_ecoroute"), as the engineering change bill shows them in its "entryinfo" container.
 * Opened there, the form takes the bill's cached copy of the selected eco object (the id under
 * "mmc_pdm_selectbomid" in the bill's page cache, the copy under that id), header and entries;
 * without a copy a new form takes the stored record with that id.
 */
package kd.mmc.pdm.formplugin.eco;

import java.util.EventObject;

import kd.bd.mpdm.common.utils.ECNLocalCacheUtils;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class ECOObjectEditPlugin extends AbstractBillPlugIn {

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		loadSelectedEcoObject(true);
	}

	@Override
	public void afterLoadData(EventObject e) {
		super.afterLoadData(e);
		loadSelectedEcoObject(false);
	}

	private void loadSelectedEcoObject(boolean orStored) {
		IFormView parent = this.getView().getParentView();
		String ecoId = parent == null ? null : parent.getPageCache().get("mmc_pdm_selectbomid");
		if (StringUtils.isEmpty(ecoId)) {
			return;
		}
		DynamicObject ecoObj = ECNLocalCacheUtils.deSerializeFromBase64(parent.getPageCache().get(ecoId),
				ECOBaseEditPlugin.CACHE_TYPE_PAGE);
		String entity = this.getView().getEntityId();
		if (ecoObj == null && orStored && QueryServiceHelper.exists(entity, Long.valueOf(ecoId))) {
			ecoObj = BusinessDataServiceHelper.loadSingle(Long.valueOf(ecoId), entity);
		}
		if (ecoObj == null) {
			return;
		}
		DynamicObject data = this.getModel().getDataEntity(true);
		for (IDataEntityProperty p : data.getDynamicObjectType().getProperties()) {
			data.set(p.getName(), ecoObj.get(p.getName()));
		}
	}
}
