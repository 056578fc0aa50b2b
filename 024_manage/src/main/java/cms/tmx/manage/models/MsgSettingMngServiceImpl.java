/*
 * Turns MsgSetting entities into protobuf requests for creating, updating, deleting and listing
 * message settings, and sends them through the injected message API. Each request carries the
 * operator from the base API. Add and update build the same setting message, except that update
 * also sends the id. Listing reads the settings page by page and converts each returned setting
 * back into an entity made by the object factory.
 */
package cms.tmx.manage.models;

import cms.tmx.api.mng.IBaseApi;
import cms.tmx.api.mng.IMsgApi;
import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.datatype.proto.PBase;
import cms.tmx.datatype.proto.misc.PMisc;
import cms.tmx.entity.MsgSetting;
import cms.tmx.manage.IMsgSettingService;

import java.util.LinkedList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@Singleton
public class MsgSettingMngServiceImpl implements IMsgSettingService {
	@Inject
	private IMsgApi msgApi;
	@Inject
	private IBaseApi bmi;
	@Inject
	private MObjFactory of;
	
	/**
	 * 添加消息配置请求
	 * @return 请求ID
	 * @throws MException 
	 */
	public String addMsgSetting(MsgSetting msg) throws MException {
		// Level, interval, type, sub type and notify way are parsed from their raw strings with
		// Integer.parseInt, so a non-numeric or empty raw value throws NumberFormatException
		// before anything is sent.
		PMisc.NewMsgSettingReq.Builder builder=PMisc.NewMsgSettingReq.newBuilder();
		PMisc.MsgSetting.Builder ob=PMisc.MsgSetting.newBuilder();
		ob.setName(msg.getName());
		ob.setContent(msg.getContent());
		ob.setLevelValue(Integer.parseInt(msg.getLevel().getRaw()));
		ob.setInterval(Integer.parseInt(msg.getInterval()));
		ob.setTypeValue(Integer.parseInt(msg.getType().getRaw()));
		ob.setSubTypeValue(Integer.parseInt(msg.getSubType().getRaw()));
		ob.setNotifyWay(Integer.parseInt(msg.getNotifyWay().getRaw()));
		// The two push flags combine into one code: email only gives 1, message only gives 2, both
		// give 3 and neither gives 0. For example, email true and message false gives 1.
		if(msg.isEmail()) {
			if(msg.isMsg()) {
				ob.setOtherPushWay(3);
			}else {
				ob.setOtherPushWay(1);
			}
		}else {
			if(msg.isMsg()) {
				ob.setOtherPushWay(2);
			}else {
				ob.setOtherPushWay(0);
			}
		}
		ob.setHasForcedPush(msg.isForcedPush());
		ob.setColor(msg.getColor().toString());
		// The ring flag becomes 1 when on and 0 when off.
		ob.setRingingType(msg.isRing()?1:0);
		ob.setRingingName(msg.getRingName());
		ob.setHasCustomConfigPermit(msg.isCustom());
		ob.setHasAutoResetPermit(msg.isReset());
		builder.setOpUser(bmi.getOpUser());		
		builder.setSetting(ob.build());
		// The returned string is whatever the API returns for the add request, which the Javadoc
		// calls the request id.
		return msgApi.addMsgSettingReq(builder.build());
	}
	/**
	 * 更新消息配置请求
	 * @throws MException 
	 */
	public void updateMsgSetting(MsgSetting msg) throws MException {
		// Builds the same fields as addMsgSetting plus the setting id, so the two methods must
		// change together when a field is added.
		PMisc.UpdateMsgSettingReq.Builder builder=PMisc.UpdateMsgSettingReq.newBuilder();
		PMisc.MsgSetting.Builder ob=PMisc.MsgSetting.newBuilder();
		ob.setId(msg.getId());
		ob.setName(msg.getName());
		ob.setContent(msg.getContent());
		ob.setLevelValue(Integer.parseInt(msg.getLevel().getRaw()));
		ob.setInterval(Integer.parseInt(msg.getInterval()));
		ob.setTypeValue(Integer.parseInt(msg.getType().getRaw()));
		ob.setSubTypeValue(Integer.parseInt(msg.getSubType().getRaw()));
		ob.setNotifyWay(Integer.parseInt(msg.getNotifyWay().getRaw()));
		if(msg.isEmail()) {
			if(msg.isMsg()) {
				ob.setOtherPushWay(3);
			}else {
				ob.setOtherPushWay(1);
			}
		}else {
			if(msg.isMsg()) {
				ob.setOtherPushWay(2);
			}else {
				ob.setOtherPushWay(0);
			}
		}
		ob.setHasForcedPush(msg.isForcedPush());
		ob.setColor(msg.getColor().toString());
		ob.setRingingType(msg.isRing()?1:0);
		ob.setRingingName(msg.getRingName());
		ob.setHasCustomConfigPermit(msg.isCustom());
		ob.setHasAutoResetPermit(msg.isReset());
		builder.setOpUser(bmi.getOpUser());		
		builder.setSetting(ob.build());
		msgApi.updateMsgSettingReq(builder.build());
	}
	/**
	 * 删除消息配置请求
	 * @throws MException 
	 */
	public void deleteMsgSetting(MsgSetting msg) throws MException {
		// Deleting needs only the operator and the setting id; no other field of msg is read.
		PMisc.DeleteMsgSettingReq.Builder builder=PMisc.DeleteMsgSettingReq.newBuilder();
		builder.setOpUser(bmi.getOpUser());
		builder.setId(msg.getId());
		msgApi.deleteMsgSettingReq(builder.build());
	}
	/**
	 * 获取消息配置请求
	 * @throws MException 
	 */
	public List<MsgSetting> getMsgSetting() throws MException {
		// Settings from every page are appended in the order the API returns them.
		List<MsgSetting> list=new LinkedList<>();
		PMisc.GetMsgSettingsReq.Builder builder=PMisc.GetMsgSettingsReq.newBuilder();
		builder.setOpUser(bmi.getOpUser());
		msgApi.getMsgSettingReq(builder.build());
		boolean hasMore = false;
		// Rows are counted from 1, and each page asks for 150 rows.
		int startRow = 1;
		do {
			// 分页查询
			PBase.Page.Builder pBuilder = PBase.Page.newBuilder();
			pBuilder.setPageSize(150);
			pBuilder.setStartRow(startRow);
			// startRow moves ahead before the request is sent, so after the first request (rows 1
			// to 150) it already holds 151, the start of the next page.
			startRow += 150;
			builder.setPage(pBuilder.build());
			PMisc.GetMsgSettingsResp resp = msgApi.getMsgSettingReq(builder.build());
			for (PMisc.MsgSetting info : resp.getSettingList()) {
				// Each setting gets a new entity from the factory and is filled from the protobuf
				// message.
				MsgSetting setting=of.create(MsgSetting.class);
				setting.update(info);
				list.add(setting);
			}
			// Another page is fetched while the next start row is within totalRow;
			// with totalRow 300, 151 <= 300 is true, so rows 151-300 are read next.
			hasMore = startRow <= resp.getPage().getTotalRow();
		} while (hasMore);
		return list;
		
	}

}
