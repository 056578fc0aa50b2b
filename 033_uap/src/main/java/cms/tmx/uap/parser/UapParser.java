/*
 * Frames events for transport and unframes received streams, choosing the body format from the
 * event's parse.type. pack encodes the body first, builds a HeadItem from the method code and the
 * body's length, type and target bytes, and stores head then body under EVENT_STREAM. parse and
 * parsePush take that stream off the event, read the head and hand the rest to the chosen format.
 * parsePush also copies the head's function number into METHOD_CODE.
 */
package cms.tmx.uap.parser;

import cms.tmx.core.MEvent;
import cms.tmx.core.MException;
import cms.tmx.define.MxDict;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@Singleton
public class UapParser {
	private static final Logger logger = LogManager.getLogger(UapParser.class);
	
	@Inject
	private PBItem itemPb;
	@Inject
	private JsonItem itemJson;
	@Inject
	private MiseJsonItem  MiseItemJson;	

	/**
	 * Only the exact strings json and mise.json pick a JSON format; any other value falls back to
	 * protobuf.
	 */
	private IParseItem getItem(String type) {
		if(type.equals("json"))
			return itemJson;
		else if(type.equals("mise.json")) 
			return MiseItemJson;
		else
			return itemPb;
	}
	
	public void pack(MEvent event) throws MException {
		IParseItem item = getItem(event.getStr("parse.type"));
		
		int method = event.getInt(MxDict.METHOD_CODE);
		// A zero or negative method code is rejected before any bytes are built.
		if(method <= 0) {
			throw new MException(999997, "no method code");
		}
		
		if(logger.isDebugEnabled()) {
			logger.debug(String.format("[pack][%s]", 
					(event.getObj().getClass().getSimpleName()+":"+method+":"+event)));
		}
		
		// The body is packed first because the head needs its length: a 60-byte body gives a
		// message length of 100 and a 100-byte stream.
		byte[] body = item.pack(event);
		HeadItem head = new HeadItem();
		head.setFuncNo(method);
		head.setBodyLen(body.length);
		head.setBodyType(item.getBodyType());
		head.setTargetBs(item.getTargetBS());
		byte[] bsHead = head.pack(event);
		byte[] stream = new byte[bsHead.length + body.length];
		System.arraycopy(bsHead, 0, stream, 0, bsHead.length);
		System.arraycopy(body, 0, stream, bsHead.length, body.length);
		event.put(MxDict.EVENT_STREAM, stream);
	}
	
	public void parse(MEvent event) throws MException {
		IParseItem item = getItem(event.getStr("parse.type"));
		
		byte[] stream = event.getBytes(MxDict.EVENT_STREAM);
		event.remove(MxDict.EVENT_STREAM);
		ByteArrayInputStream in = new ByteArrayInputStream(stream);
		DataInputStream dis = new DataInputStream(in);
		HeadItem head = new HeadItem();
		// The head must be read first so that the body format, which sizes its read with
		// available(), sees only the body bytes.
		head.parse(event, dis);
		item.parse(event, dis);
		
		if(logger.isDebugEnabled()) {
			logger.debug(String.format("[parse][%s]: %s", (event.getObj().getClass().getSimpleName()+":"+head.getFuncNo()), event));
		}
	}
	
	//解析推送的消息
	public void parsePush(MEvent event) throws MException {
		IParseItem item = getItem(event.getStr("parse.type"));
		
		byte[] stream = event.getBytes(MxDict.EVENT_STREAM);
		
		event.remove(MxDict.EVENT_STREAM);
		ByteArrayInputStream in = new ByteArrayInputStream(stream);
		DataInputStream dis = new DataInputStream(in);
		HeadItem head = new HeadItem();
		head.parse(event, dis);
		
		int method = head.getFuncNo();
		event.put(MxDict.METHOD_CODE, method); 
		
		item.parse(event, dis);
	}
	
}
