/*
 * Paged response listing instructions: an operation status, the page used and one InstructionItem
 * per instruction.
 */
package cms.tmx.http.instruction.dto;

import cms.tmx.http.api.OpStatus;
import cms.tmx.http.api.Page;

import java.util.List;

public class GetInstructionsResp{

	private  OpStatus			status;				// 操作状态信息

	private  Page						page;					// 分页条件
	
	private  List<InstructionItem>	item;			// 组合 	
	
	/**
	 * Replaces status, page and item list with the source's references. Nothing is merged, so a
	 * source list of 10 entries fully replaces the current one. A null argument throws.
	 */
	public void update(GetInstructionsResp item) {
		setStatus(item.getStatus());	
		setPage(item.getPage());	
		setItem(item.getItem());		
	}

	public OpStatus getStatus() {
		return status;
	}

	public void setStatus(OpStatus status) {
		this.status = status;
	}

	public Page getPage() {
		return page;
	}

	public void setPage(Page page) {
		this.page = page;
	}

	public List<InstructionItem> getItem() {
		return item;
	}

	public void setItem(List<InstructionItem> item) {
		this.item = item;
	}
}
