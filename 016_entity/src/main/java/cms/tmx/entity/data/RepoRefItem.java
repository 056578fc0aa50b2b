/*
 * Holds two repo reference fields on top of what RefItem keeps: a standard security id and an
 * expire day. update(Object) always runs the base update first. It then fills these fields
 * according to the input's runtime type: a protobuf SecListItem, another RepoRefItem or a RepoInfo
 * DTO. Input of any other type gets only the base update.
 */
package cms.tmx.entity.data;

import cms.tmx.datatype.message.PCcsRefdata;
import cms.tmx.datatype.message.PRefData;
import cms.tmx.http.security.dto.RepoInfo;
import cms.tmx.utils.StringUtils;

import com.google.protobuf.Any;
import com.google.protobuf.InvalidProtocolBufferException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RepoRefItem extends RefItem {
    private String stdSecId = "";
    private long expireDay;

    private static final Logger logger = LogManager.getLogger(RepoRefItem.class);

    @Override
    public void update(Object obj) {
        super.update(obj);
        // The runtime types are checked in turn and only the first match runs; a failed unpack is
        // logged and leaves both fields as they were.
        if (obj instanceof PRefData.SecListItem) {
            try {
                update(PRefData.SecListItem.class.cast(obj));
            } catch (InvalidProtocolBufferException e) {
                logger.error(e);
            }
        } else if (obj instanceof RepoRefItem) {
            RepoRefItem repo = RepoRefItem.class.cast(obj);
            update(repo);
        } else if (obj instanceof RepoInfo) {
            update(RepoInfo.class.cast(obj));
        }
    }

    private void update(PRefData.SecListItem item) throws InvalidProtocolBufferException {
        final Any any = item.getObject();

        if (any.is(PCcsRefdata.RefDataExtraRepo.class)) {
            final PCcsRefdata.RefDataExtraRepo sec = any.unpack(PCcsRefdata.RefDataExtraRepo.class);
            if (!StringUtils.isEmpty(sec.getStdSecId())) {
                setStdSecId(sec.getStdSecId());
            } else {
                // If the message has no standard id, a fixed value is chosen by getMarket(), which
                // is read after super.update(obj) has run; for any other market, stdSecId keeps
                // its current value.
                if ("XSHE".equals(getMarket()))
                    setStdSecId("131990");
                else if ("XSHG".equals(getMarket()))
                    setStdSecId("888880");
            }
        }
    }

    private void update(RepoInfo info) {
        // Both parts are optional: a null underlying leaves stdSecId unchanged, and null params
        // leave expireDay unchanged.
        if (info.getSecurity().getUnderlying() != null) {
            setStdSecId(info.getSecurity().getUnderlying().getSecurityId());
        }
        if (info.getParams() != null) {
            setExpireDay(info.getParams().getExpireDay());
        }
    }

    /**
     * Only stdSecId is copied; the source's expireDay is not.
     */
    private void update(RepoRefItem repo) {
        setStdSecId(repo.getStdSecId());
    }

    public String getStdSecId() {
        return stdSecId;
    }

    public void setStdSecId(String stdSecId) {
        this.stdSecId = stdSecId;
    }

    public long getExpireDay() {
        return expireDay;
    }

    public void setExpireDay(long expireDay) {
        this.expireDay = expireDay;
    }
}
