/*
 * Adds, lists and deletes business reference records, each given as a built BusinessRefData.
 */
package cms.tmx.api.trade;

import cms.tmx.core.MException;
import cms.tmx.datatype.proto.trade.PMiscService;

import java.util.List;

/**
 * Remote calls implemented by BusinessRefApiImpl.
 */
public interface IBusinessRefApi {
	void addBusi(PMiscService.BusinessRefData build) throws MException;

	List<PMiscService.BusinessRefData> getBusiList() throws MException;

	void delBusi(PMiscService.BusinessRefData build) throws MException;
}
