/*
 * Translates Blacklist entities into PUser.BlackList messages for the blacklist API and passes the
 * caller's type through unchanged. Every write sends ip, source and description. Add and enable
 * also send a status, and update adds the current HTTP operator's user id as the updator. A query
 * turns each returned message into a new Blacklist.
 */
package cms.tmx.manage.models;

import cms.tmx.api.mng.IBlacklistApi;
import cms.tmx.core.MException;
import cms.tmx.datatype.proto.user.PUser;
import cms.tmx.entity.Blacklist;
import cms.tmx.http.api.HttpBaseApi;
import cms.tmx.manage.IBlacklistService;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@Singleton
public class BlacklistMngServiceImpl implements IBlacklistService {

	@Inject
	private IBlacklistApi blackApi;
	
	@Inject
	private HttpBaseApi baseApi;
	
	@Override
	public void addBlacklist(Blacklist blacklist,int type) throws MException {
		PUser.BlackList.Builder builder = PUser.BlackList.newBuilder();
		builder.setIp(blacklist.getIp());
		builder.setSource(blacklist.getSource());
		builder.setDesc(blacklist.getDesc());
		// Add sends the entity's own status, while enable sends its status argument instead.
		builder.setStatus(blacklist.isStatus());
		blackApi.addBlacklist(builder.build(), type);
	}

	@Override
	public void updateBlacklist(Blacklist blacklist,int type) throws MException {
		PUser.BlackList.Builder builder = PUser.BlackList.newBuilder();
		builder.setIp(blacklist.getIp());
		builder.setSource(blacklist.getSource());
		builder.setDesc(blacklist.getDesc());
		// The updator is taken from the logged-in HTTP user, not from the entity, and update sends
		// no status.
		builder.setUpdator(baseApi.getHttpOpUser().getUserId());
		blackApi.updateBlacklist(builder.build(),type );
	}

	@Override
	public List<Blacklist> queryBlacklistList(int type) throws MException {
		List<Blacklist> blacklist = new ArrayList<>();
		// The result is a new mutable ArrayList in the order the API returns.
		List<PUser.BlackList> pBlackList = blackApi.getBlacklist(type);
		for(PUser.BlackList pBlack : pBlackList){
			Blacklist black = new Blacklist();
			black.update(pBlack);
			blacklist.add(black);
		}
		
		return blacklist;
	}

	@Override
	public void delBlacklist(Blacklist blacklist,int type) throws MException {
		// Delete sends only ip, source and description for the API to match; no status is sent.
		PUser.BlackList.Builder builder = PUser.BlackList.newBuilder();
		builder.setIp(blacklist.getIp());
		builder.setSource(blacklist.getSource());
		builder.setDesc(blacklist.getDesc());
		blackApi.delBlacklist(builder.build(),type);
	}

	@Override
	public void enableBlacklist(Blacklist blacklist,int type,boolean status) throws MException {
		PUser.BlackList.Builder builder = PUser.BlackList.newBuilder();
		builder.setIp(blacklist.getIp());
		builder.setSource(blacklist.getSource());
		builder.setDesc(blacklist.getDesc());
		builder.setStatus(status);
		blackApi.enableBlacklist(builder.build(),type);
	}

}
