/*
 * Loads the log rows of one instruction through InstructionLogMng into an observable list for a
 * JavaFX view. After setInstruction, query() hands fullQuery to the scheduler, whose interval init
 * sets to three seconds. Each pass recomputes type from the instruction's expire date and its
 * resource's end time. It then creates a manager with that type and replaces the list content
 * through update, which fires changed(). type is therefore overwritten on every pass, whatever
 * setInstruction supplied.
 */
package cms.tmx.query.current.models;

import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.core.MScheduler;
import cms.tmx.entity.trade.instruction.Instruction;
import cms.tmx.entity.trade.instruction.InstructionLog;
import cms.tmx.javafx.MxList;
import cms.tmx.javafx.MxModel;
import cms.tmx.query.current.mng.InstructionLogMng;
import cms.tmx.utils.StringUtils;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.LinkedList;
import java.util.List;

import javafx.collections.ObservableList;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
public class InstructLogModel extends MxModel {
    private static final Logger logger = LogManager.getLogger(InstructLogModel.class);
	
	protected MxList<InstructionLog> list = new MxList<>();
    private static final int FULL_QUERY_INTERVAL = 1000 * 3;
    private Instruction instruction;
    private int type;

	@Inject
	protected MScheduler sdFullQuery;
	@Inject
	protected MObjFactory of;
	
	@PostConstruct
	public void init() {
		sdFullQuery.setInterval(FULL_QUERY_INTERVAL);
	}

	public void query() {
		sdFullQuery.schedule(event -> {
			try {
				fullQuery();
			} catch (MException e) {
				logger.error("instruction log query failed",e);
			}
		});
	}
	
	private static final String FORMAT_DATE = "yyyyMMdd";
	/**
	 * Expire dates are parsed as "yyyyMMdd"; formatHour parses resource end times that carry a
	 * time part, and LocalDate.parse keeps only their date.
	 */
	private DateTimeFormatter format = DateTimeFormatter.ofPattern(FORMAT_DATE);
	
	private static final String FORMAT_HOUR = "yyyyMMdd HH:mm:ss";
	private DateTimeFormatter formatHour = DateTimeFormatter.ofPattern(FORMAT_HOUR);
	private void fullQuery() throws MException {
		// The instruction and its resource are read directly, so setInstruction with an
		// instruction that has a resource must come before the first pass.
		String endTime = instruction.getResource().getEndTime();
		
		LocalDate expireDate = null;
		LocalDate endDate = null;
		LocalDate today = LocalDate.now();
		//type=1表示当前指令查对应的当前执行表，否则查对应的历史执行表
		try{ 
			if(!StringUtils.isEmpty(instruction.getExpireDate()))
				expireDate = LocalDate.parse(instruction.getExpireDate(), format);
			if(!StringUtils.isEmpty(endTime))
				endDate = LocalDate.parse(endTime, formatHour);
		}catch(Exception e)
		{  
			logger.error(new StringBuilder("查询审批日志，格式化日期出错，不影响查询").append(e.getMessage()).toString());
		} 
		
		// type is 1 only when the expire date is today or later and the end time is empty,
		// unparsed, or today or later. For example, an instruction expiring today whose end time
		// lies on an earlier day gets 2, and a missing expire date also gives 2.
		if(expireDate != null && !expireDate.isBefore(today))
		{//未过期指令（没有到过期时间），表示当前指令，查及时数据（当前执行表）
			if(StringUtils.isEmpty(endTime) || endDate == null || !endDate.isBefore(today))
				type = 1;
			else
				type = 2;
		}
		else
		{//过期指令（已经过期时间），表示历史指令，查批准结果表
			type = 2;
		}
        List<InstructionLog> listExec = new LinkedList<>();
		// Called only after type is set, since getQuery passes the current type to the manager.
		InstructionLogMng logMng = getQuery(instruction);
		
        List<InstructionLog> listQuery = logMng.query();

        listExec.addAll(listQuery);
        
		update(listExec);
    }
	
	private synchronized InstructionLogMng getQuery(Instruction instruction) {
		if(instruction == null) 
			return null;
		InstructionLogMng query = of.create(InstructionLogMng.class);
		query.setInstruction(instruction,type);
		return query;
	}
	
    public ObservableList<InstructionLog> getList() {
        return list.getList();
    }

    
	/**
	 * Keeps every row that is an InstructionLog, replaces the list with one setAll, then notifies
	 * listeners.
	 */
	private synchronized void update(List<InstructionLog> listExec) {
        List<InstructionLog> listCcsOrder = new LinkedList<>();
		
        for(InstructionLog exec:listExec){
			if(!(exec instanceof InstructionLog))
				continue;
			InstructionLog cast = InstructionLog.class.cast(exec);
			listCcsOrder.add(cast);
		}
        list.setAll(listCcsOrder);
        changed();
    }
    
	public Instruction getInstruction() {
        return instruction;
    }
    
    /**
     * The type given here is replaced on the next fullQuery pass.
     */
    public void setInstruction(Instruction instruction,int type) {
    	this.instruction = instruction;
    	this.type = type;
    }

	public int getType() {
		return type;
	}
    
    
    

}
