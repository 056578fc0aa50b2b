/*
 * Position query reply that can carry positions in three shapes, realPosition as Position,
 * positions as Positions and posData as PositionNew, beside paging held both as a Page and as flat
 * size, total and last fields. Nothing links the lists or the two paging forms; each is filled
 * independently and any may be null.
 */
package cms.tmx.http.api.strategy.dto;

import cms.tmx.http.api.OpStatus;
import cms.tmx.http.api.Page;
import java.util.List;

public class GetExtPositionsResp {
	private List<Position> realPosition;
	private Page page;
	private OpStatus status;
	private List<Positions> positions;
	private List<PositionNew> posData;
	private int size;
	private int total;
	/**
	 * last defaults to false, so a reply without it reads as if more pages follow.
	 */
	private boolean last;

	public List<Position> getRealPosition() {
		return realPosition;
	}

	public void setRealPosition(List<Position> realPosition) {
		this.realPosition = realPosition;
	}

	public Page getPage() {
		return page;
	}

	public void setPage(Page page) {
		this.page = page;
	}

	public OpStatus getStatus() {
		return status;
	}

	public void setStatus(OpStatus status) {
		this.status = status;
	}

	public List<Positions> getPositions() {
		return positions;
	}

	public void setPositions(List<Positions> positions) {
		this.positions = positions;
	}

	public List<PositionNew> getPosData() {
		return posData;
	}

	public void setPosData(List<PositionNew> posData) {
		this.posData = posData;
	}

	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}

	public int getTotal() {
		return total;
	}

	public void setTotal(int total) {
		this.total = total;
	}

	public boolean isLast() {
		return last;
	}

	public void setLast(boolean last) {
		this.last = last;
	}
}
