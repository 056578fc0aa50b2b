/*
 * One slice of SgeStorage rows from a paged reply, with the slice's offset, its size and a last
 * flag that marks the final slice; the int and boolean fields are 0 and false until set.
 */
package cms.tmx.http.query.sge;

import java.util.List;

public class GetSgeStorageResp {
	private List<SgeStorage> data;
	private int offset;
	private int size;
	private boolean last;

	public List<SgeStorage> getData() {
		return data;
	}

	public void setData(List<SgeStorage> data) {
		this.data = data;
	}

	public int getOffset() {
		return offset;
	}

	public void setOffset(int offset) {
		this.offset = offset;
	}

	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}

	public boolean isLast() {
		return last;
	}

	public void setLast(boolean last) {
		this.last = last;
	}
}
