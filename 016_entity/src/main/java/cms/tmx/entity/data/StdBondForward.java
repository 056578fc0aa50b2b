/*
 * A reference item for a standard-bond forward product, holding a trading status and a list of
 * delivery entries. update(Object) runs the base update and then reads a protobuf SecListItem, a
 * ForwardInfo DTO or another StdBondForward. Only the ForwardInfo path builds the delivery list.
 */
package cms.tmx.entity.data;

import cms.tmx.datatype.message.PCfetsRefdata;
import cms.tmx.datatype.message.PRefData;
import cms.tmx.http.security.dto.ForwardDeliver;
import cms.tmx.http.security.dto.ForwardInfo;

import com.google.protobuf.Any;
import com.google.protobuf.InvalidProtocolBufferException;

import java.util.LinkedList;
import java.util.List;

/**
 * 标准券远期交易品种
 */
public class StdBondForward extends RefItem{
    private String status;
    /**
     * Starts empty and is changed in place by updates; getDelivers returns this same list object.
     */
    private List<StdBondForwardDeliver> delivers = new LinkedList<>();
    @Override
    public void update(Object obj) {
        super.update(obj);
        if(obj instanceof PRefData.SecListItem) {
            try {
                update(PRefData.SecListItem.class.cast(obj));
            } catch (InvalidProtocolBufferException e) {
                logger.error(e);
            }
        }else if(obj instanceof StdBondForward) {
            update(StdBondForward.class.cast(obj));
        }else if(obj instanceof ForwardInfo) {
            update(ForwardInfo.class.cast(obj));
        }
    }

    private void update(PRefData.SecListItem item) throws InvalidProtocolBufferException {
        final Any any = item.getObject();

        if (any.is(PCfetsRefdata.StdBondForward.class)) {
            final PCfetsRefdata.StdBondForward sec = any.unpack(PCfetsRefdata.StdBondForward.class);
            setStatus(sec.getStatus());
            setMarket(sec.getMarket());
            // spellCode is taken from getCode(), which super.update(obj) has already run before
            // this point; the scale is fixed at 3.
            setSpellCode(getCode());
            setScale(3);
        }
    }
    private void update(ForwardInfo info) {
        if(info.getSecStat() != null) {
            // The stored status is the description that Status.getDesc returns for the trading
            // status, not the raw value.
            setStatus(Status.getDesc(info.getSecStat().getTradingStatus()));
        }
        setSpellCode(getCode());
        if(info.getParams() != null) {
        	List<ForwardDeliver> list = info.getParams().getDeliver() ;
        	if(list != null) {
        		// The list is rebuilt only when params and its deliver list are both non-null;
        		// otherwise the existing entries stay.
        		delivers.clear();
        		list.forEach(fDeliver -> {
        			StdBondForwardDeliver deliver = new StdBondForwardDeliver();
        			deliver.update(fDeliver.getLeg());
        			// Each entry gets its leg data, the instrument's security id as its security
        			// class, and 1 or 0 for the active flag. Market is set from the instrument on
        			// every pass, with the same value each time.
        			deliver.setSecurityClass(info.getInstrument().getSecurityId());
        			deliver.setActive(fDeliver.isActiveFlag()?1:0);
        			setMarket(info.getInstrument().getMarket());
        			delivers.add(deliver);
        		});
        	}
        }
    }

	/**
	 * Copies only the status; the source's delivers and other fields are not copied.
	 */
	private void update(StdBondForward deliver) {
        setStatus(deliver.getStatus());
    }

	@Override
	public String getStatus() {
		return status;
	}

	@Override
	public void setStatus(String status) {
		this.status = status;
	}

	public List<StdBondForwardDeliver> getDelivers() {
		return delivers;
	}

	public void setDelivers(List<StdBondForwardDeliver> delivers) {
		this.delivers = delivers;
	}
}
