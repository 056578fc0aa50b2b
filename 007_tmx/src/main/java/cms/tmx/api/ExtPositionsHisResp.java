/*
 * Result holder for the historical positions query, pairing the list of positions with one summary
 * object; both start null until set and are stored by reference.
 */
package cms.tmx.api;

import cms.tmx.datatype.message.PPositionService;

import java.util.List;

/**
* 查询持仓信息--查询历史持仓查询 返回结果
 */
public class ExtPositionsHisResp {
	private List<PPositionService.ExtPosition> list;  
	private PPositionService.PositionCollect collect;

	public List<PPositionService.ExtPosition> getList() {
		return list;
	}

	public void setList(List<PPositionService.ExtPosition> list) {
		this.list = list;
	}

	public PPositionService.PositionCollect getCollect() {
		return collect;
	}

	public void setCollect(PPositionService.PositionCollect collect) {
		this.collect = collect;
	}
}
