/*
 * Encodes and decodes the fixed 40-byte big-endian message head that UapParser puts before each
 * body. UapParser fills one through its setters and calls pack, or calls parse to read the head
 * fields from the front of a received stream and then reads them back through the getters. pack
 * and parse walk the fields in the same order: four single bytes, seven ints, the four-byte target
 * field and a final int. The two stay byte-compatible only while both orders are changed together.
 */
package cms.tmx.uap.parser;

import cms.tmx.core.MEvent;
import cms.tmx.core.MException;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class HeadItem implements IParseItem {

	/**
	 * Body-type codes written into the fourth head byte; JsonItem, MiseJsonItem and PBItem report
	 * these through getBodyType.
	 */
	public class MsgBodyType {
		public static final byte UNKNOW = 0;
		public static final byte JSON = 3;
		public static final byte PROTOBUF = 5;
	}

	/**
	 * Message-type codes for the third head byte; a new head defaults to a request.
	 */
	public class MessageType {
		public static final byte M_UNKOWN = 0x00;
		public static final byte M_REQUEST = 0x01;
		public static final byte    M_RESPONSE = 0x02;
		public static final byte    M_NOTIFY = 0x03;
		public static final byte    M_ACK = 0x04;
		public static final byte    M_INTERNAL = 0x05;
	}
	
	/**
	 * Sum of the packed fields: 4 single bytes, 7 ints (28), 4 target bytes and 1 int (4) give 40,
	 * which holds only while szTargetBS has exactly four bytes.
	 */
	public final int HEAD_LEN = 40;
	
	private static final Logger logger = LogManager.getLogger(HeadItem.class);
	
	private byte byVersion = 0x02;
	private int uiMsgLen = 0;
	private int uiOffset = HEAD_LEN;
	private int uiSourceID = 5005;
	private int uiFuncNo = 0;
	private int uiMsgID = 0;
	private int uiRetCode = 0;
	private int uiReserved = 0;
	private int uiReferMsg = 0;
	private byte[] szTargetBS = new byte[4];	
	private byte byBodyType = MsgBodyType.PROTOBUF;
	private byte byMsgType = MessageType.M_REQUEST;
	private byte byFlag = (byte)0xAC;
	
	
	public void setFlag(byte Flag)
	{
		byFlag = Flag;
	}
	public void setVersion(byte Version)
	{
		byVersion = Version;
	}
	public void setMsgType(byte MsgType)
	{
		byMsgType = MsgType;
	}
	public void setBodyType(byte BodyType)
	{
		byBodyType = BodyType;
	}
	public void setMsgLen(int MsgLen)
	{
		uiMsgLen = MsgLen;
	}
	public void setOffset(int Offset)
	{
		uiOffset = Offset;
	}
	public void setSourceID(int SourceID)
	{
		uiSourceID = SourceID;
	}
	public void setFuncNo(int FuncNo)
	{
		uiFuncNo = FuncNo;
	}
	public void setMsgID(int MsgID)
	{
		uiMsgID = MsgID;
	}
	/**
	 * Stores the total message length, head included, so a 60-byte body gives 100.
	 */
	public void setBodyLen(int len)
	{
		uiMsgLen = HEAD_LEN + len;
	}
	public void setRetCode(int RetCode)
	{
		uiRetCode = RetCode;
	}
	public void setReserved(int Reserved)
	{
		uiReserved = Reserved;
	}
	/**
	 * Keeps the caller's array itself; pack writes all of its bytes, so a length other than four
	 * shifts every later field.
	 */
	public void setTargetBs(byte[] TargetBS)
	{
		szTargetBS = TargetBS;
	}
	public void setReferMsg(int ReferMsg)
	{
		uiReferMsg = ReferMsg;
	}

	public byte getFlag()
	{
		return byFlag;
	}
	public byte getVersion()
	{
		return byVersion;
	}
	public byte getMsgType()
	{
		return byMsgType;
	}
	public byte getBodyType()
	{
		return byBodyType;
	}
	public int getMsgLen()
	{
		return uiMsgLen;
	}
	public int getOffset()
	{
		return uiOffset;
	}
	public int getSourceID()
	{
		return uiSourceID;
	}
	
	public int getFuncNo()
	{
		return uiFuncNo;
	}
	
	public int getMsgID()
	{
		return uiMsgID;
	}
	

	public int getRetCode()
	{
		return uiRetCode;
	}
	public byte[] getTargetBS()
	{
		return szTargetBS;
	}
	public int getReferMsg()
	{
		return uiReferMsg;
	}
	

	
	@Override
	public byte[] pack(MEvent event) throws MException {
		ByteArrayOutputStream outputByteArray = new ByteArrayOutputStream();
	    DataOutputStream doutput = new DataOutputStream(outputByteArray);
		
		try {
			doutput.writeByte(byFlag);
			doutput.writeByte(byVersion);
			doutput.writeByte(byMsgType);
			doutput.writeByte(byBodyType);
			
			doutput.writeInt(uiMsgLen);
			doutput.writeInt(uiOffset);
			doutput.writeInt(uiSourceID);
			// The message ID goes before the function number on the wire, the reverse of the field
			// declarations; parse reads them in this same order.
			doutput.writeInt(uiMsgID);
			doutput.writeInt(uiFuncNo);
			doutput.writeInt(uiRetCode);
			doutput.writeInt(uiReserved);
			

			doutput.write(szTargetBS);
			
			doutput.writeInt(uiReferMsg);

		} catch (Exception e) {
			logger.error(e);
		}
		
		byte[] outputBuf = outputByteArray.toByteArray();		
		return outputBuf;
	}

	@Override
	public void parse(MEvent event, DataInputStream dis)
			throws MException {
		try {
			byFlag = dis.readByte();
			byVersion = dis.readByte();
			byMsgType = dis.readByte();
			byBodyType = dis.readByte();
			uiMsgLen = dis.readInt();
			uiOffset = dis.readInt();
			uiSourceID = dis.readInt();
			uiMsgID = dis.readInt();
			uiFuncNo = dis.readInt();
			uiRetCode = dis.readInt();
			uiReserved = dis.readInt();
			// Reads into the existing four-byte array, so the target field takes up to four bytes
			// of the stream.
			dis.read(szTargetBS);
			uiReferMsg = dis.readInt();
		} catch (Exception e) {
			logger.error(e,e);
			throw new MException(999996, e.getMessage()==null?"配置文件错误而引起的解析IO异常":e.getMessage());
		}
	}

}
