/*
 * Carries a JSON body as plain text without interpreting it: pack turns a String event object into
 * bytes, and parse turns the rest of the stream into a String that it sets as the event's object.
 */
package cms.tmx.uap.parser;

import cms.tmx.core.MEvent;
import cms.tmx.core.MException;
import cms.tmx.utils.ByteOpUtils;

import java.io.DataInputStream;
import java.io.IOException;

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
public class JsonItem implements IParseItem {
	
	private static final Logger logger = LogManager.getLogger(JsonItem.class);
	private byte[] szTargetBS = new byte[4];
	
	@Override
	public byte[] pack(MEvent event) throws MException {
		String text = "";
		Object obj = event.takeObj();
		if(null != obj && obj instanceof String)
		{
			text = String.class.cast(obj);
		}
		// A missing or non-String object packs to an empty body; both directions use the platform
		// default charset.
		return text.getBytes();
	}

	@Override
	public void parse(MEvent event, DataInputStream dis)
			throws MException {
		try {
			// UapParser reads the head first from an in-memory stream, so available() here counts
			// just the body bytes.
			int len = dis.available();
			byte[] content = ByteOpUtils.createByteArray(len);
			dis.read(content);
			event.setObj(new String(content));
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
	
}
