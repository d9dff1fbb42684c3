/*
 * Checks an engineering change plan program bill when it is saved or submitted, and narrows the
 * data shown by its lookup fields. For estimate type B, every demand data source named in the
 * supply entries must also appear among the demand entries' data sources; otherwise, blank demand
 * types are filled with A. getDemandDsIdSet serves both the save check and the F7 filter on
 * entryppdemandds, so the supply picker only offers sources already chosen on the demand side.
 */
package kd.mmc.pdm.formplugin.ecoplatform;

import java.util.EventObject;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.pdm.common.bom.ecoplatform.PlatformUtils;
import kd.mmc.pdm.common.util.MMCUtils;

public class EcoPlanprogramEdit extends AbstractBillPlugIn implements BeforeF7SelectListener {
    private static final String KEY_ENTRYDEMANDTYPE = "entrydemandtype";
    private static final String KEY_ENTRYPPDEMANDDS = "entryppdemandds";

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
		super.beforeDoOperation(e);
		final String key = ((AbstractOperate) e.getSource()).getOperateKey();
		if ("save".equals(key) || "submit".equals(key)) {
			// pentryentity is emptied before every save or submit, whatever the estimate type.
			this.getModel().deleteEntryData("pentryentity");
			if ("B".equals(String.valueOf(this.getModel().getValue("estimatetype")))) {
				// Example: supply rows with sources {11, 12} and {12}, and demand entries {11},
				// give one tip for source 12, and the save is cancelled. With no supply sources,
				// nothing is checked.
				Set<Long> supplyDataSourceIdSet = getSupplyDsIdSet();
				if (supplyDataSourceIdSet.isEmpty()) {
					return;
				}
				Set<Long> demandDataSourceIdSet = getDemandDsIdSet();
				for (Long id:supplyDataSourceIdSet) {
					if (!demandDataSourceIdSet.contains(id)) {
						DynamicObject dataConfig = BusinessDataServiceHelper.loadSingleFromCache(id, "mrp_resource_dataconfig");
						String msg = String.format(ResManager.loadKDString("供应参数分录中，适配需求数据源“%s”在需求参数分录的数据源中不存在。",
								"EcoPlanprogramEdit_1", "mmc-pdm-formplugin", new Object[0]),
								dataConfig.get("number"));
						this.getView().showTipNotification(msg);
						// Each missing source adds its own tip, and any one of them cancels the
						// operation.
						e.setCancel(true);
					}
				}
			} else {
				final DynamicObjectCollection demandColl = this.getModel().getEntryEntity("entryentity");
				if (!PlatformUtils.isNullCollection(demandColl)) {
					for (final DynamicObject demand : demandColl) {
						// A null or empty entrydemandtype is set to A; existing values are kept.
						if (demand.getString(KEY_ENTRYDEMANDTYPE) != null && !"".equals(demand.getString(KEY_ENTRYDEMANDTYPE))) {
							continue;
						}
						demand.set(KEY_ENTRYDEMANDTYPE, "A");
					}
				}
			}
		}
	}

    @Override
	public void registerListener(EventObject e) {
    	super.registerListener(e);
    	BasedataEdit demandDataSource = this.getControl(KEY_ENTRYPPDEMANDDS);
    	if (demandDataSource != null) {
    		demandDataSource.addBeforeF7SelectListener(this);
    	}
		Optional.ofNullable((BasedataEdit) this.getControl("demandmodel")).ifPresent(e1 -> e1.addBeforeF7SelectListener(this));
		Optional.ofNullable((BasedataEdit) this.getControl("supplymodel")).ifPresent(e1 -> e1.addBeforeF7SelectListener(this));
		Optional.ofNullable((BasedataEdit) this.getControl("relativetransfer")).ifPresent(e1 -> e1.addBeforeF7SelectListener(this));
    }

	@Override
	public void beforeF7Select(BeforeF7SelectEvent event) {
		int rowIndex = event.getRow();
		//源字段标识
		IDataEntityProperty srcDEP = event.getProperty();
		String srcDEPName = srcDEP == null ? null : srcDEP.getName();
		if (MMCUtils.isEmptyString(srcDEPName)) {
			return;
		}
		// Only row-level selections of entryppdemandds are filtered, so the list offers just the
		// data sources already picked in the demand entries.
		if (KEY_ENTRYPPDEMANDDS.equalsIgnoreCase(srcDEPName) && rowIndex >= 0) {
			ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
			QFilter filter = new QFilter("id", "in", this.getDemandDsIdSet());
			showParameter.getListFilterParameter().getQFilters().add(filter);
		} else if (("demandmodel".equals(srcDEPName) || "supplymodel".equals(srcDEPName) || "relativetransfer".equals(srcDEPName)) && "getLookUpList".equals(event.getSourceMethod())) {
			event.addCustomQFilter(new QFilter("fieldtype", "=", this.getView().getFormShowParameter().getAppId()));
		}
	}

	/**
	 * Gathers resourceregister ids from the demand entries, skipping empty ones. When none are
	 * found it returns {0}, so the in-filter built from it always has a value.
	 */
	public Set<Long> getDemandDsIdSet() {
		final Set<Long> idSet = new HashSet<Long>(16);
		final DynamicObjectCollection demandColl = this.getModel().getEntryEntity("entryentity");
		if (!PlatformUtils.isNullCollection(demandColl)) {
			for (final DynamicObject demand : demandColl) {
				final DynamicObject ds = demand.getDynamicObject("resourceregister");
				if (ds == null) {
					continue;
				}
				idSet.add(ds.getLong("id"));
			}
		}
		if (PlatformUtils.isNullSet(idSet)) {
			idSet.add(0L);
		}
		return idSet;
	}
	
	/**
	 * Gathers the base data ids from every supply entry's multi-select entryppdemandds field.
	 * Unlike the demand set, it may be empty, which tells beforeDoOperation to skip the check.
	 */
	public Set<Long> getSupplyDsIdSet() {
		final Set<Long> idSet = new HashSet<Long>(16);
		final DynamicObjectCollection srcColl = this.getModel().getEntryEntity("scentryentity");
		if (!PlatformUtils.isNullCollection(srcColl)) {
			for (final DynamicObject supply: srcColl) {
				final DynamicObjectCollection ds = 
						supply.getDynamicObjectCollection(KEY_ENTRYPPDEMANDDS);
				if (PlatformUtils.isNullCollection(ds)) {
					continue;
				}
				for (final DynamicObject dataSource : ds) {
					idSet.add(dataSource.getLong("fbasedataid_id"));
				}
			}
		}
		return idSet;
	}
}
