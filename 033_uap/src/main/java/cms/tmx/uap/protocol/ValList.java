/*
 * Holds up to four Vals behind one 4-byte size that excludes itself. The typed getters search the
 * slots in order and return the first Val of the requested type, or a default when none matches.
 * decode reads Vals one by one, subtracting each byteLength until the declared size is used up,
 * and rejects any mismatch. encode concatenates the encoded Vals behind their total size.
 */
package cms.tmx.uap.protocol;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.nio.ByteOrder;

public class ValList {

	 private Val val1;
	 private Val val2;
	 private Val val3;
	 private Val val4;	 
	 /**
	  * 4 + the size of all values, set by decode or encode; 0 for lists built from Vals until
	  * encode runs.
	  */
	 private int byteLength;
	 
	 public int getByteLength() {
		return byteLength;
	}

	public Val getVal1() {
		 return val1;
	 }	 
	 
	 public Val getVal2() {
		 return val2;
	 }
	 
	 public Val getVal3() {
		return val3;
	}

	public Val getVal4() {
		return val4;
	}

	/**
	 * The first match wins: if val1 and val3 are both STRING, val1 is returned.
	 */
	private Val getVal(int type){
	  if(val1!=null && val1.getType()==type){
	   return val1;
	  }
	  if(val2!=null && val2.getType()==type){
	   return val2;
	  }
	  if(val3!=null && val3.getType()==type){
		   return val3;
	  }
	  if(val4!=null && val4.getType()==type){
		   return val4;
	  }
	  return null;
	 }
	 
	 public String getValStr(){
	  Val val = getVal(Val.STRING);
	  return val!=null?val.getValStr():null;
	 }
	 
	 public long getValLong(){
	  Val val = getVal(Val.INT);
	  // Returns 0 when no INT value exists, which cannot be told apart from a stored 0.
	  return val!=null?val.getValLong():0;
	 }
	 
	 public int getValInt(){
	  Val val = getVal(Val.INT);
	  return val!=null?val.getValInt():0;
	 }
	 
	 public float getValFloat(){
	  Val val = getVal(Val.FLOAT);
	  return val!=null?val.getValFloat():0f;
	 }
	 
	 public byte[] getValBytes(){
	  Val val = getVal(Val.BYTES);
	  return val!=null?val.getValBytes():null;
	 }
	 
	 public String getValBytesAsStr(){
		  Val val = getVal(Val.BYTES);
		  return val!=null?val.getValBytesAsStr():null;
		 }
	 
	 public ValList(byte[] bytes){
		ByteBuf buf = Unpooled.wrappedBuffer(bytes);
		buf.order(ByteOrder.BIG_ENDIAN);
		decode(buf);
		buf.release();
	 }
	 
	 public ValList(ByteBuf buf){
		 buf.order(ByteOrder.BIG_ENDIAN);
		 decode(buf);
	 }
	 
	 /**
	  * At least one Val is required, since val[0] is read unconditionally; any beyond the fourth
	  * are ignored.
	  */
	 public ValList(Val... val){
		 val1 = val[0];
		 if(val.length>1){
		 val2 = val[1];
		 }
		 if(val.length>2){
			 val3 = val[2];
		 }
		 if(val.length>3){
			 val4 = val[3];
		 }
	 }
	 
	 /**
	  * Example: a size of 14 holding "abc" as STRING (8 bytes) leaves 6, exactly one 1-byte INT. A
	  * size of 0 still reads one Val, then fails the final check.
	  */
	 private void decode(ByteBuf buf){
		 int size = buf.readInt();
		 byteLength = 4 + size;
		 
		 val1 = new Val(buf);
		 size = size - val1.getByteLength();
		 if(size>0){
			 val2 = new Val(buf);
			 size = size - val2.getByteLength();
			 if(size>0){
				 val3 = new Val(buf);
				 size = size - val3.getByteLength();
				 if(size>0){
					 val4 = new Val(buf);
					 size = size - val4.getByteLength();
				 }
			 }
		 }
		 // A positive remainder after four Vals or a negative overshoot means the declared size
		 // does not match the values.
		 if(size!=0){
			 throw new IllegalArgumentException("Illegal ValList size:" + size);
		 }
	 }
	 
	 /**
	  * val1 must be set. Each value buffer is released once copied, and the written size excludes
	  * the 4-byte prefix while byteLength includes it.
	  */
	 public ByteBuf encode(){
		ByteBuf buf1 = val1.encode();
		ByteBuf buf2 = (val2!=null)?val2.encode():null;
		ByteBuf buf3 = (val3!=null)?val3.encode():null;
		ByteBuf buf4 = (val4!=null)?val4.encode():null;
		
		int size = buf1.capacity() + (buf2!=null?buf2.capacity():0) + (buf3!=null?buf3.capacity():0) + (buf4!=null?buf4.capacity():0);
		ByteBuf buf = Unpooled.buffer(4+size);
		buf.writeInt(size);
		buf.writeBytes(buf1);
		buf1.release();
		if(buf2!=null){
			buf.writeBytes(buf2);
			buf2.release();
		}
		if(buf3!=null){
			buf.writeBytes(buf3);
			buf3.release();
		}
		if(buf4!=null){
			buf.writeBytes(buf4);
			buf4.release();
		}
		byteLength = buf.capacity();
		return buf;
	 }
	 
	@Override
	public String toString() {
		return new StringBuilder()
		.append("ValList").append(" [val1=")
		.append(val1).append(", val2=")
		.append(val2).append(", val3=")
		.append(val3).append(", val4=")
		.append(val4).append(", byteLength=")
		.append(byteLength)
		.append("]")
		.toString();
	}

}
