/*
 * Form plugin for an engineering change type record that keeps one field's enabled state and some
 * defaults in step with the record's values, and guards edits to pendingqtytype. After data
 * binding it sets whether estimatestatusday is enabled from statustype, then fills groupkeytype or
 * ctrlstrategy depending on a platform switch. propertyChanged handles later edits: a statustype
 * change re-applies the enabled state, and a pendingqtytype change on a saved record is rolled
 * back when change bills that use this type still have entries whose estimate status is not C.
 */
package kd.mmc.pdm.formplugin.ecoplatform;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeListenerProxy;
import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.pdm.common.bom.ecoplatform.PlatformUtils;

/**
 * 工程变更类型插件
 *
 */
public class EcoTypeEditPlugin extends AbstractFormPlugin {

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		  // 初始化时，设置状态处理方式
		String statusType = getModel().getValue("statustype")==null?"A":getModel().getValue("statustype").toString();
		setDayEnable(statusType);
		// When group numbers are disabled, groupkeytype is hidden and an empty value defaults to
		// "C". Otherwise ctrlstrategy is set to "5" on every bind, replacing whatever was loaded.
		if(PlatformUtils.isDisableGroupNo()) {
			this.getView().setVisible(false, "groupkeytype");
			Object groupkeytype = this.getModel().getValue("groupkeytype");
			if(groupkeytype==null||"".equals(groupkeytype)) {
				this.getModel().setValue("groupkeytype", "C");
			}
		}else {
			this.getModel().setValue("ctrlstrategy", "5");
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String key = e.getProperty().getName();
		// Only the first change row is read; for a header field the set holds the one edited
		// value.
		ChangeData cd = e.getChangeSet()[0];
		Object obj = cd.getNewValue();
		if ("statustype".equals(key)) {
			setDayEnable(obj.toString());
		} else if ("pendingqtytype".equals(key)) {
			pendingQtyTypeChanged(cd);
		}
	}

	private void pendingQtyTypeChanged(ChangeData changeData) {
		DynamicObject dataEntity = this.getModel().getDataEntity();
		// getFromDatabase is true only for a record loaded from storage, so a new, unsaved type
		// skips the check.
		boolean fromDatabase = dataEntity.getDataEntityState().getFromDatabase();
		// 编辑状态才校验
		if (fromDatabase) {
			// The filters join pdm_bom_eco rows whose pentry.ecotype is this record to pdm_ecobom
			// entries, and match any entry whose estimatestatus is not 'C'.
			QFilter[] filters = new QFilter[] { 
					new QFilter("pentry.ecotype", "=", dataEntity.getPkValue()),
					QFilter.join("pentry.ecobomid", "pdm_ecobom.id"),
					QFilter.join("pdm_ecobom.id","pdm_ecobom.entry.id",QFilter.of("pdm_ecobom.entry.estimatestatus != 'C'"))
			};
			boolean existed = QueryServiceHelper.exists("pdm_bom_eco", filters);
			// 存在未评估完成的工程变更单，只能在新增状态进行调整
			if (existed) {
				// Listener proxies registered for pendingqtytype are detached from the data entity
				// before the old value is written back.
				PropertyChangeListener[] propertyChangeListeners = dataEntity.getPropertyChangeListeners();
				for (PropertyChangeListener propertyChangeListener : propertyChangeListeners) {
					if (propertyChangeListener instanceof PropertyChangeListenerProxy) {
						String propertyName = ((PropertyChangeListenerProxy) propertyChangeListener).getPropertyName();
						if ("pendingqtytype".equals(propertyName)) {
							dataEntity.removePropertyChangeListener(propertyChangeListener);
						}
					}
				}

				// Writing between beginInit and endInit restores the old value without firing
				// propertyChanged again, which would re-enter this check. updateView then pushes
				// the restored value to the client.
				this.getModel().beginInit();
				this.getModel().setValue("pendingqtytype", changeData.getOldValue());
				this.getModel().endInit();
				this.getView().updateView("pendingqtytype");
				getView().showTipNotification(
						ResManager.loadKDString("存在未评估完成的工程变更数据，请先评估完成后再进行调整。", "EcoTypeEditPlugin_0", "mmc-pdm-formplugin"));
			}
		}
	}

	/**
	 * Only "B" enables the field and only "A" disables it; any other value leaves its state
	 * unchanged.
	 */
	public void setDayEnable(String value) {
	    if ("B".equals(value)) {
	      this.getView().setEnable(Boolean.valueOf(true), new String[] { "estimatestatusday" });
	    } else if ("A".equals(value)) {
	      this.getView().setEnable(Boolean.valueOf(false), new String[] { "estimatestatusday" });
	    }
	}

}
