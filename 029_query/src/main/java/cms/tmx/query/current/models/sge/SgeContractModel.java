/*
 * Loads SGE futures reference items (category "FUTSGEX") from RefDataMng into an observable list
 * and a map keyed by code. init loads once when the map is empty and sets a 3000 ms interval.
 * query schedules repeated reloads.
 */
package cms.tmx.query.current.models.sge;

import cms.tmx.core.MScheduler;
import cms.tmx.data.http.RefDataMng;
import cms.tmx.entity.data.RefItem;
import cms.tmx.javafx.MxList;
import cms.tmx.javafx.MxModel;
import cms.tmx.javafx.utils.FxUtils;

import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@Singleton
public class SgeContractModel extends MxModel{
    private final static Logger logger = LogManager.getLogger(SgeContractModel.class);
	@Inject protected RefDataMng refMng;
	MxList<RefItem> list = new MxList<RefItem>();
	private Map<String, RefItem> conMap = FxUtils.newMap();
    @Inject private MScheduler sdFullQuery;
    private final static int FULL_QUERY_INTERVAL = 3000;
    
	@PostConstruct
	public void init() {
		refMng.getFutures();
		sdFullQuery.setInterval(FULL_QUERY_INTERVAL);
		if(getMap().isEmpty()) fullQuery();
	}
	
	public void query() {
		sdFullQuery.schedule(data -> {
			fullQuery();
		});
	}
	
	private void fullQuery(){
		// The list is rebuilt on each reload. The map is only overwritten, so codes that drop out
		// of the reference data stay in it.
		list.clear();
		refMng.getFutures();
		for(RefItem ref:refMng.getItems("FUTSGEX")){
			list.add(ref);
			conMap.put(ref.getCode(), ref);
		}
		changed();
	}
	
	public Map<String, RefItem> getMap() {
		return conMap;
	}
	
	public List<RefItem> getList(){
		return list.getList();
	}
}
