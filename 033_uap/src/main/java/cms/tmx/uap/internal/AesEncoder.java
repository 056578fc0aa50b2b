/*
 * Netty outbound encoder that serialises each Pack, encrypts the bytes with AES and writes a
 * 4-byte length prefix followed by the ciphertext. The receiving side can then split the stream on
 * that prefix. genAESKey creates a fresh random key, and main encrypts a sample string and
 * decrypts it again to show the round trip with Aes.
 */
package cms.tmx.uap.internal;

import cms.tmx.uap.protocol.Aes;
import cms.tmx.uap.protocol.Pack;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AesEncoder extends MessageToByteEncoder<Pack> {
    private static final Logger logger = LogManager.getLogger(AesEncoder.class);
    private Aes aes;
     
    public AesEncoder(byte[] byteKey) throws Exception {
        aes = new Aes(byteKey);
    }
    @Override
    protected void encode(ChannelHandlerContext ctx, Pack msg, ByteBuf out) throws Exception {
        // encode hands back a buffer that this method owns; it is released after its bytes have
        // been copied out.
        ByteBuf buf = msg.encode();  
        //Write the encoded output to "out" ByteBuf,note that this buffer is already allocated
        byte[] encoded = new byte[buf.capacity()];
        buf.readBytes(encoded);
        encoded = aes.encrypt(encoded);
        // The prefix counts only the ciphertext; for example, a 32-byte ciphertext goes out as 36
        // bytes, the int 32 followed by the 32 bytes.
        out.writeInt(encoded.length);
        out.writeBytes(encoded);
        // Releases the pooled buffer from msg.encode, which would otherwise leak on every write.
        buf.release();
    }
    
	@Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception{
    	logger.error(cause);
    	logStackTrace();
	}
	
	
	/**
	 * A 256-bit key, so the returned array is 32 bytes long.
	 */
	public static byte[] genAESKey() throws Exception {
        KeyGenerator gen = KeyGenerator.getInstance("AES");
        gen.init(256);
        SecretKey skey = gen.generateKey();
        return skey.getEncoded();
	}
	
	/**
	 * Generates a throwaway key, prints the ciphertext bytes and then the decrypted text.
	 */
	public static void main(String[] args) throws Exception{
        
	       KeyGenerator gen = KeyGenerator.getInstance("AES");
	        gen.init(256);
	        SecretKey skey = gen.generateKey();
	        
	        byte[] content = "888888".getBytes();//需要加密的内容
	        
	        Aes aes = new Aes(skey.getEncoded());
	        
	        byte[] encoded = aes.encrypt(content);
	        for (byte b : encoded) {
	        	System.out.print(b + " ");
			}System.out.println();
	        byte[] decoded = aes.decrypt(encoded);
	        System.out.print(new String(decoded));
	
	}
	
	private void logStackTrace(){
		StackTraceElement[] stackElements = Thread.currentThread().getStackTrace();
		if (stackElements != null) {
		    for (int i = 0; i < stackElements.length; i++) {
		        logger.error(stackElements[i].getClassName()+"/t");
		        logger.error(stackElements[i].getFileName()+"/t");
		        logger.error(stackElements[i].getLineNumber()+"/t");
		        logger.error(stackElements[i].getMethodName());
		        logger.error("-----------------------------------");
		    }
		}
	}
}
