/*
 * Builds and parses the binary header of a UAP message: one-byte fields, one-byte lengths each
 * followed by a string of that many bytes, a short, two ints, an optional session id and an
 * optional trailing key/value list. Outgoing headers start from the int constructor and setters,
 * which keep each length field in step with its value, and are then serialized by encode. Incoming
 * headers come from the byte-array or ByteBuf constructors, which set byteLength before decode
 * runs, so decode reads fields only while it is still inside that length. KeyValList parses and
 * writes the trailing list in both directions, and getKVListValue reads entries out of it.
 */
package cms.tmx.uap.protocol;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.UUID;

public class UapHeader {
	/**
	 * Ten one-byte fields plus RecCount (2), RetCode (4) and BodyLen (4) add up to these 20 fixed
	 * bytes; the variable-length strings, session id and key/value list come on top.
	 */
	private static final int FIX_SIZE = 20;
	//字段名	长度	     描述	默认值    
	//Version	1	                0x45
	private int Version = 0x45;
	//CMD		1	                0
	private int CMD;
	
	//ServerType	1	        0
	private int ServerType;
	//RequestNoLen	1	        0
	private int RequestNoLen;
	//RequestNo		RequestNoLen	
	private String RequestNo;
	//RequestIDLen	1	        0
	private int RequestIDLen;
	//RequestID		RequestIDLen	该消息的唯一标识
	private String RequestID;
	//SessCare	    1	         0=没有SessionID；
                               //1=有SessionID
                               //uap发包时可不填写，默认为没有
	private int SessCare;
	//RecCount	    2	
	private int RecCount;
	//RetCode	    4	
	private int RetCode;
	//UserType	    1	
	private int UserType;
	//UserNoLen	    1	
	private int UserNoLen;
	//UserNo	    UserNoLen	
	private String UserNo;
	
	/**
	 * Kept in memory only: neither encode nor decode reads or writes it.
	 */
	private String name;
	
	//SessionIdLen	1
	private int SessionIdLen;
	//SessionId	    SessionIdLen
	private byte[] SessionId;
	//BodyType	    1	            
	private int BodyType;
	//BodyLen	    4	
	private int BodyLen;
	
	/**
	 * Optional; when null, encode appends nothing after BodyLen.
	 */
	private KeyValList keyValList;
	
	/**
	 * Total header size in bytes. The decoding constructors set it to the length they are given,
	 * and encode recomputes it; until then it stays FIX_SIZE.
	 */
	private int byteLength = FIX_SIZE;
		
	/**
	 * A RetCode of 0 means success; decode also forces BodyLen to 0 for any positive RetCode.
	 */
	public boolean isSuccess(){
		if(RetCode==0){
			return true;
		}
		return false;			
	}
		
	public byte[] getSessionId() {
		return SessionId;
	}

	/**
	 * sessionId must be non-null. Setting it also fixes the length byte and sets SessCare to 1,
	 * the "has session id" flag.
	 */
	public void setSessionId(byte[] sessionId) {
		this.SessionIdLen = sessionId.length;
		this.SessionId = sessionId;
		this.SessCare = 1;
	}
	
	public int getByteLength() {
		return byteLength;
	}

	public int getVersion() {
		return Version;
	}

	public int getCMD() {
		return CMD;
	}

	public void setCMD(int cMD) {
		CMD = cMD;
	}

	public int getServerType() {
		return ServerType;
	}

	public void setServerType(int serverType) {
		ServerType = serverType;
	}

	public String getRequestNo() {
		return RequestNo;
	}
	
	/**
	 * Throws NumberFormatException when RequestNo is null or not a decimal integer.
	 */
	public int getRequestNoAsInt() {
		return Integer.parseInt(RequestNo);
	}

	/**
	 * The length is the byte count in the platform default charset, not the character count,
	 * because writeString writes the same getBytes() output.
	 */
	public void setRequestNo(String requestNo) {
		this.RequestNoLen = (requestNo!=null)?requestNo.getBytes().length:0;
		this.RequestNo = requestNo;
	}
	/**
	 * Both the int constructor and encode call this, so every encoded header carries a request id;
	 * a UUID string is 36 bytes, giving RequestIDLen 36.
	 */
	public void genRequestIDIfNull(){
		if(this.RequestID==null){
			this.RequestID = UUID.randomUUID().toString();// 生成唯一的编号
			this.RequestIDLen = RequestID.getBytes().length;
		}
	}

	public String getRequestID() {
		return RequestID;
	}

	/**
	 * A null id sets the length to 0, and the next encode generates a fresh UUID in its place.
	 */
	public void setRequestID(String requestID) {
		this.RequestID = requestID;
		this.RequestIDLen = (requestID!=null)?RequestID.getBytes().length:0;
	}

	public int getSessCare() {
		return SessCare;
	}

	public void setSessCare(int sessCare) {
		SessCare = sessCare;
	}

	public int getRecCount() {
		return RecCount;
	}

	public void setRecCount(int recCount) {
		RecCount = recCount;
	}

	public int getRetCode() {
		return RetCode;
	}

	public void setRetCode(int retCode) {
		RetCode = retCode;
	}

	public int getUserType() {
		return UserType;
	}

	public void setUserType(int userType) {
		UserType = userType;
	}

	public String getUserNo() {
		return UserNo;
	}

	public void setUserNo(String userNo) {
		this.UserNoLen = (userNo!=null)?userNo.getBytes().length:0;
		this.UserNo = userNo;
	}

	public int getBodyType() {
		return BodyType;
	}

	public void setBodyType(int bodyType) {
		BodyType = bodyType;
	}

	public int getBodyLen() {
		return BodyLen;
	}

	public void setBodyLen(int bodyLen) {
		BodyLen = bodyLen;
	}

	public KeyValList getKeyValList() {
		return keyValList;
	}

	public void setKeyValList(KeyValList keyValList) {
		this.keyValList = keyValList;
	}
	
	public String getErrorMsg() {
		return getKVListValue("error_msg");
	}
	
	/**
	 * Returns "" rather than null when the key is empty, the list is absent or the key is not
	 * found. It returns the first STRING value of the entry, which can be null when the entry
	 * holds no string.
	 */
	public String getKVListValue(String key){
		String value = "";
		if(key==null || key.isEmpty()){
			return value;
		}
		KeyValList list = getKeyValList();
		if(list!=null){
			KeyVal kv = list.getKeyVal(key);
			if(kv!=null){
				value = kv.getValList().getValStr();
			}
		}
		
		return value;
	}
	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Header for sending. byteLength stays FIX_SIZE until encode computes the real size.
	 */
	public UapHeader(int CMD){		
		genRequestIDIfNull();
		this.CMD = CMD;
	}
	
	/**
	 * The whole array is taken as the header. The wrapper buffer is released once decode has read
	 * from it.
	 */
	public UapHeader(byte b[]){
		this.byteLength = b.length;
		ByteBuf buf = Unpooled.wrappedBuffer(b);
		buf.order(ByteOrder.BIG_ENDIAN);
		decode(buf);
		buf.release();
	}
	
	/**
	 * Decodes from the buffer's current reader index and leaves the index just past the header.
	 * The caller keeps ownership of buf, so it is not released here.
	 */
	public UapHeader(ByteBuf buf,int headerLength){
		this.byteLength = headerLength;
		buf.order(ByteOrder.BIG_ENDIAN);
		decode(buf);
	}
	  
	/**
	 * A length of zero or less yields null, not "", so an empty string decodes as null. Bytes are
	 * turned into text with the default charset, matching writeString.
	 */
	private String readString(ByteBuf buf,int length){
		if(length<=0){
			return null;
		}
		byte[] bytes=new byte[length];
		buf.readBytes(bytes);			
		return new String(bytes);
	}
		
	/**
	 * Each field after CMD is read only while fewer than byteLength bytes have been consumed since
	 * rindex; fields beyond that keep their defaults. For example, with byteLength 2 only Version
	 * and CMD are read. A Version other than 0x45 is rejected before anything else is read.
	 */
	private void decode(ByteBuf buf){
		int rindex = buf.readerIndex();
		int ver = buf.readUnsignedByte();
		if(ver != Version){			
			throw new IllegalArgumentException("Illegal Version:"+ver);
		}		
		CMD			 		= buf.readUnsignedByte();
		
		if(buf.readerIndex()-rindex<this.byteLength){
			ServerType			= buf.readUnsignedByte();
		}
		if(buf.readerIndex()-rindex<this.byteLength){
			RequestNoLen		= buf.readUnsignedByte();
		}
		if(buf.readerIndex()-rindex<this.byteLength){
			RequestNo			= readString(buf, RequestNoLen);
		}
		if(buf.readerIndex()-rindex<this.byteLength){
			RequestIDLen		= buf.readUnsignedByte();
		}
		if(buf.readerIndex()-rindex<this.byteLength){
			RequestID			= readString(buf, RequestIDLen);
		}
		if(buf.readerIndex()-rindex<this.byteLength){
			SessCare			= buf.readUnsignedByte();
		}
		if(buf.readerIndex()-rindex<this.byteLength){
			// readShort is signed, so a count above 32767 written by writeShort reads back as
			// negative.
			RecCount			= buf.readShort();
		}
		if(buf.readerIndex()-rindex<this.byteLength){
			RetCode				= buf.readInt();
		}
		if(buf.readerIndex()-rindex<this.byteLength){
			UserType			= buf.readUnsignedByte();
		}
		if(buf.readerIndex()-rindex<this.byteLength){
			UserNoLen			= buf.readUnsignedByte();
		}
		if(buf.readerIndex()-rindex<this.byteLength){
			UserNo				= readString(buf, UserNoLen);
		}
		if(buf.readerIndex()-rindex<this.byteLength){
			SessionIdLen		= buf.readUnsignedByte();
		}
		// The session id bytes are read only when the length is positive; otherwise SessionId
		// stays null.
		if(buf.readerIndex()-rindex<this.byteLength && SessionIdLen>0){
			SessionId			= new byte[SessionIdLen];
			buf.readBytes(SessionId);			
		}
		if(buf.readerIndex()-rindex<this.byteLength){
			BodyType			= buf.readUnsignedByte();
		}
		if(buf.readerIndex()-rindex<this.byteLength){
			BodyLen				= buf.readInt();
		}
		//如果是返回错误，则body长度为0
		if(RetCode>0){
			BodyLen = 0;
		}		
		// size is the header without its key/value list, so the remainder is the list including
		// its own prefix. Example: RequestIDLen 36 and the other lengths 0 give size 56; a
		// byteLength of 58 leaves 2.
		int size = FIX_SIZE + RequestNoLen + RequestIDLen + UserNoLen + SessionIdLen;
		int keyValListSize = byteLength-size;
		// Leftovers below 2 read nothing. Exactly 2 are skipped so the reader index still ends at
		// the header's end.
		if(keyValListSize==2){
			buf.skipBytes(2);//keyValListLen=0
		}else if(keyValListSize>2){
			if(keyValListSize>buf.readableBytes()){
				throw new IllegalArgumentException("Illegal header length:"+byteLength);
			}
			// The list bytes are copied into a buffer of exactly their size, so KeyValList cannot
			// read into the body that follows. The copy is released after parsing.
			ByteBuf buf2 = Unpooled.buffer(keyValListSize);
			buf.readBytes(buf2);
			keyValList = new KeyValList(buf2);
			buf2.release();
		}
		
	}
	 
	/**
	 * The key/value list is encoded first because its size is part of byteLength and the buffer
	 * capacity. The write order mirrors decode exactly, and the caller owns the returned buffer.
	 */
	public ByteBuf encode(){
		genRequestIDIfNull();
		
		ByteBuf keyValListBuf=null;
		if(keyValList!=null){
			keyValListBuf = keyValList.encode();
		}
		
		// The list buffer's capacity is counted as its encoded size.
		int keyValListSize = (keyValListBuf!=null)?keyValListBuf.capacity():0;
		// Example: a header with only a CMD and a 36-byte generated id has byteLength 20 + 36 =
		// 56.
		byteLength = FIX_SIZE + RequestNoLen + RequestIDLen + UserNoLen + SessionIdLen + keyValListSize;
		
		ByteBuf buf = Unpooled.buffer(byteLength);
		buf.writeByte(Version);	
		buf.writeByte(CMD);
		buf.writeByte(ServerType);
		buf.writeByte(RequestNoLen);
		writeString(buf,RequestNo);
		buf.writeByte(RequestIDLen);
		writeString(buf,RequestID);
		buf.writeByte(SessCare);
		buf.writeShort(RecCount);		
		buf.writeInt(RetCode);	
		buf.writeByte(UserType);	
		buf.writeByte(UserNoLen);		
		writeString(buf,UserNo);	
		buf.writeByte(SessionIdLen);
		// SessionIdLen was set together with SessionId in setSessionId, so the length byte matches
		// the bytes written.
		if(SessionId!=null){buf.writeBytes(SessionId);}
			
		buf.writeByte(BodyType);	
		buf.writeInt(BodyLen);		
		
		
		if(keyValListBuf!=null){
			buf.writeBytes(keyValListBuf);
			keyValListBuf.release();
		}		
		
		return buf;
	}
		
	/**
	 * A null or empty string writes nothing, matching the 0 length byte the setters store for it.
	 */
	private void writeString(ByteBuf buf,String str){
		if(str!=null && str.length()>0){
			byte[] bytes=str.getBytes();
			buf.writeBytes(bytes);
		}
	}
	
	@Override
	public String toString() {
		return new StringBuilder()
		.append("Header").append(" [Version=")
		.append(Version).append(", CMD=")
		.append(CMD).append(", ServerType=")
		.append(ServerType).append(", RequestNoLen=")
		.append(RequestNoLen).append(", RequestNo=")
		.append(RequestNo).append(", RequestIDLen=")
		.append(RequestIDLen).append(", RequestID=")
		.append(RequestID).append(", SessCare=")
		.append(SessCare).append(", RecCount=")
		.append(RecCount).append(", RetCode=")
		.append(RetCode).append(", UserType=")
		.append(UserType).append(", UserNoLen=")
		.append(UserNoLen).append(", UserNo=")
		.append(UserNo).append(", SessionIdLen=")
		.append(SessionIdLen).append(", SessionId=")
		.append(Arrays.toString(SessionId)).append(", BodyType=")
		.append(BodyType).append(", BodyLen=")
		.append(BodyLen + ", keyValList=")
		.append(keyValList).append(", byteLength=")
		.append(this.byteLength)
		.append("]")
		.toString();
	}

}
