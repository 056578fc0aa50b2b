/*
 * Outbound Netty encoder that serializes each Pack, encrypts the bytes with RSA and writes them as
 * a 4-byte length followed by the ciphertext. The key can be replaced while running through
 * changeKey, which the handshake decoder calls when the server's key arrives.
 */
package cms.tmx.uap.internal;

import cms.tmx.uap.protocol.Pack;
import cms.tmx.uap.protocol.Rsa;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class UapRsaEncoder extends MessageToByteEncoder<Pack> {
	private static final Logger logger=LogManager.getLogger(UapRsaEncoder.class);
	private Rsa rsa;
	public UapRsaEncoder(byte [] byteKey) throws NoSuchAlgorithmException, InvalidKeySpecException  {
			rsa = new Rsa(byteKey);
	}
	
    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        // Only logs; unlike the decoder, it does not close the channel.
        logger. error(cause);
    }
    
	@Override
	protected void encode(ChannelHandlerContext ctx, Pack msg, ByteBuf out) throws Exception {
		ByteBuf buf=msg.encode();
		byte [] encoded	= new byte[buf.capacity()];
		buf.readBytes(encoded);
		
		encoded = rsa.encrypt(encoded);
		out.writeInt(encoded.length);  // length prefix of the encrypted data
		out.writeBytes(encoded);
		// The serialized buffer is released here after its bytes have been copied.
		buf.release();
	}
	
	/**
	 * A key that fails to load is only logged, and the previous key stays in use.
	 */
	public void changeKey(byte [] key) {
		try {
			rsa = new Rsa(key);
		} catch (Exception e) {
			logger.error(e);
		}
	}
	
}
