/*
 * Declares one lookup that returns every inner-user to external-user mapping record.
 */
package cms.tmx.api.data;

import cms.tmx.core.MException;
import cms.tmx.datatype.message.PPartiesService;

import java.util.List;

public interface IPartySubIDApi {
	/**
	 * 查询内部用户与外部用户的对应关系
	 * @return
	 * @throws MException
	 */
	public List<PPartiesService.InnerUserToExtUserData> loadAll() throws MException;
}
