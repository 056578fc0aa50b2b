/*
 * Holds running totals for the statistics view as JavaFX integer properties: entrusted, withdrawn,
 * done and failed order counts. The constructor sets the starting values and update adds deltas to
 * them. ResultStatisticsModel creates one at zero and feeds it increments from events.
 */
package cms.tmx.file.order.entity;

import cms.tmx.javafx.obj.MxChgObj;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;

import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * 统计结果实体
 */
@Creatable
public class ResultStatistics extends MxChgObj{

	//委托笔数
	private IntegerProperty entrustVol = new SimpleIntegerProperty(0);
	//撤单笔数
	private IntegerProperty withdrawVol = new SimpleIntegerProperty(0);
	//成交笔数
	private IntegerProperty doneVol = new SimpleIntegerProperty(0);
	//失败笔数
	private IntegerProperty failVol = new SimpleIntegerProperty(0);
	
	/**
	 * The Integer arguments are unboxed when set, so a null throws NullPointerException.
	 */
	public ResultStatistics(Integer entrustVol,Integer withdrawVol,Integer doneVol,Integer failVol) {
		super();
		this.entrustVol.set(entrustVol);
	    this.withdrawVol.set(withdrawVol);
		this.doneVol.set(doneVol);
		this.failVol.set(failVol);
	}
	
	/**
	 * Adds each argument to the current total instead of replacing it. For example, totals 5,0,2,1
	 * updated with 3,1,0,2 become 8,1,2,3. synchronized holds this object's lock for each call's
	 * four read-add-write steps, but the setters below and direct property writes do not take that
	 * lock.
	 */
	public synchronized void update(Integer entrustVol,Integer withdrawVol,Integer doneVol,Integer failVol) {
		this.entrustVol.set(this.entrustVol.get()+entrustVol);
		this.withdrawVol.set(this.withdrawVol.get()+withdrawVol);
		this.doneVol.set(this.doneVol.get()+doneVol);
		this.failVol.set(this.failVol.get()+failVol);
	}
	
	public final IntegerProperty entrustVolProperty() {
		return this.entrustVol;
	}
	public final int getEntrustVol() {
		return this.entrustVolProperty().get();
	}
	public final void setEntrustVol(final int entrustVol) {
		this.entrustVolProperty().set(entrustVol);
	}
	public final IntegerProperty withdrawVolProperty() {
		return this.withdrawVol;
	}
	public final int getWithdrawVol() {
		return this.withdrawVolProperty().get();
	}
	public final void setWithdrawVol(final int withdrawVol) {
		this.withdrawVolProperty().set(withdrawVol);
	}
	public final IntegerProperty doneVolProperty() {
		return this.doneVol;
	}
	public final int getDoneVol() {
		return this.doneVolProperty().get();
	}
	public final void setDoneVol(final int doneVol) {
		this.doneVolProperty().set(doneVol);
	}
	public final IntegerProperty failVolProperty() {
		return this.failVol;
	}
	public final int getFailVol() {
		return this.failVolProperty().get();
	}
	public final void setFailVol(final int failVol) {
		this.failVolProperty().set(failVol);
	}
}
