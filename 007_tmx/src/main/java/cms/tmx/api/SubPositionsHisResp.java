/*
 * Carries a list of SubPosition rows together with one PositionCollect. Both start null, and the
 * setters store the given references as they are, without copying.
 */
package cms.tmx.api;

import cms.tmx.datatype.message.PPositionService;

import java.util.List;

public class SubPositionsHisResp {
	private List<PPositionService.SubPosition> list;
	private PPositionService.PositionCollect collect;
	public List<PPositionService.SubPosition> getList() {
		return list;
	}
	public void setList(List<PPositionService.SubPosition> list) {
		this.list = list;
	}
	public PPositionService.PositionCollect getCollect() {
		return collect;
	}
	public void setCollect(PPositionService.PositionCollect collect) {
		this.collect = collect;
	}
}
