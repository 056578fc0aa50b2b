/*
 * Shared contract for the head and body formats: pack an event to bytes, parse bytes back, and
 * supply head fields.
 */
package cms.tmx.uap.parser;

import cms.tmx.core.MEvent;
import cms.tmx.core.MException;

import java.io.DataInputStream;

/**
 *  数据转换的定义，来自定义头或protobuf或json 
 */
public interface IParseItem {	
	byte[] pack(MEvent event) throws MException;
	
	void parse(MEvent event, DataInputStream dis) throws MException;;
	
	byte getBodyType();
	
	byte[] getTargetBS();
}
