/*
 * Handles the JSON body variant that uses GBK text: pack encodes a String event object as GBK
 * bytes, and parse decodes the remaining bytes as GBK. It then replaces the event's object with
 * the MEvent that JsonParseUtils.parseJson builds from that text.
 */
package cms.tmx.uap.parser;

import cms.tmx.core.MEvent;
import cms.tmx.core.MException;
import cms.tmx.utils.ByteOpUtils;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

import javax.inject.Singleton;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * json数据转换
 *
 */
@Singleton
@Creatable
public class MiseJsonItem implements IParseItem {
	
	private static final Logger logger = LogManager.getLogger(MiseJsonItem.class);
	private byte[] szTargetBS = new byte[4];
	
	public MiseJsonItem() {
		// Sets only the first target byte, which UapParser copies into the head, so these heads
		// differ from plain JSON ones in that field.
		szTargetBS[0] = 'b';
	}

	
	@Override
	public byte[] pack(MEvent event) throws MException {
		String text = "";
		Object obj = event.takeObj();
		if(null != obj && obj instanceof String)
		{
			text = String.class.cast(obj);
		}
		try {
			return text.getBytes("GBK");
		} catch (UnsupportedEncodingException e) {
			logger.error("pack failed", e);
			// Falls back to UTF-8 only if the runtime lacks GBK.
			return text.getBytes(StandardCharsets.UTF_8);
		}
	}

	@Override
	public void parse(MEvent event, DataInputStream dis)
			throws MException {
		try {
			int len = dis.available();
			byte[] content = ByteOpUtils.createByteArray(len);
			dis.read(content);
			// Unlike JsonItem, the event object ends up as a parsed MEvent, not the raw text.
			event.setObj(JsonParseUtils.parseJson(new String(content,"GBK")));
		} catch (IOException e) {
			logger.error("JsonItem read pb failed", e);
			MException ex = new MException(999996, "后台返回数据不完整: "+e.getMessage());
			throw ex;
		}
	}

	@Override
	public byte getBodyType() {
		return HeadItem.MsgBodyType.JSON;
	}
	@Override
	public byte[] getTargetBS() {
		return szTargetBS;
	}


	public static void main(String[] args) {
		System.out.println( "b".getBytes(StandardCharsets.UTF_8));
	}
	
}
