/*
 * Runs the client side of a key-exchange handshake as a Netty inbound decoder, decrypting each
 * received frame with RSA before parsing it as a UapPack. When the channel becomes active it sends
 * auth data with a licence digest and the local MAC. The server's success reply triggers a request
 * for its RSA key, which may arrive in parts that are collected until the part with n equal to 1.
 * That key is then installed in both RSA handlers, an ack is sent and a freshly generated AES key
 * follows. The server's REPLY_ACK makes it add AES handlers, remove both RSA handlers and fire
 * channelActive onward.
 */
package cms.tmx.uap.internal;

import cms.tmx.uap.api.UapUtils;
import cms.tmx.uap.protocol.KeyVal;
import cms.tmx.uap.protocol.KeyValList;
import cms.tmx.uap.protocol.Rsa;
import cms.tmx.uap.protocol.UapCmd;
import cms.tmx.uap.protocol.UapHeader;
import cms.tmx.uap.protocol.UapPack;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPipeline;
import io.netty.handler.codec.ByteToMessageDecoder;

import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.List;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class UapRsaDecoder extends ByteToMessageDecoder {
	private UapClient client;
	private Rsa rsa;
	/**
	 * Collects the RSA key parts across decode calls.
	 */
	private ByteBuf bb;
	/**
	 * AES key generated once the RSA key is complete; switchToAes gives it to both AES handlers.
	 */
	private  byte[] keyAES;
    /**
     * One random id per class load, shared by every instance and used only to tag log lines.
     */
    private static final String uuid = UUID.randomUUID().toString();
    private int step =0;
	private static final Logger logger=LogManager.getLogger(UapRsaDecoder.class);

	public UapRsaDecoder(UapClient client) throws NoSuchAlgorithmException, InvalidKeySpecException {
			this.client = client;
			// The first key comes from the RSA key string in the client's info.
			rsa = new Rsa(client.info.getRsaKey().getBytes());
	}
	
	public void channelActive(ChannelHandlerContext ctx) throws Exception {  
		UapPack pack= UapCmd.sendAuthData(0);
		String mac= UapUtils.getMAC();
		String md5 = client.info.getMD5();
		KeyValList list = new KeyValList(new KeyVal("licence",md5),
				new KeyVal("client_uuid",mac));
		pack.getHeader().setKeyValList(list);
		ctx.writeAndFlush(pack);
	}
	
	public void changeKey(byte[] key) {
		try {
			this.rsa = new Rsa(key);
		} catch (Exception e) {
			logger.error(e);
		}
	}
	
    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        logger. error(cause);
        ctx.close();
    }    
	
	@Override
	protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) throws Exception {
		// A zero-capacity buffer is treated as a closed socket; the thrown exception reaches
		// exceptionCaught, which closes the channel.
		if(in.capacity() == 0) {
            throw new Exception("RsaDecoder receive 0 byte, socket closed");
		}
		logger.info("uuid:"+uuid+",step:"+ (++step));
		
		// The whole buffer is read and decrypted as one frame.
		byte [] decoded = new byte[in.capacity()];
		in.readBytes(decoded);
		
		decoded = rsa.decrypt(decoded);
		UapPack pack = new UapPack(decoded);
		UapHeader head = pack.getHeader();
		// Any unsuccessful reply aborts the handshake by throwing.
		if(head.isSuccess() == false ) {
			throw new Exception(String.format("Receive cmd %d failed, RetCode = %d", head.getCMD(), head.getRetCode()));
		}
		if(head.getCMD() == UapCmd.AUTH_DATA) {
			// auth data accepted: request the server's RSA key
			UapPack packGet = UapCmd.get_rsa_key(0);
			logger.info("REPLY_OK, and send " + packGet.getRequestID());
			ctx.writeAndFlush(packGet);
			
		}else if(head.getCMD() == UapCmd.GET_RSA_KEY) {  // RSA key, possibly sent in several parts
			
			KeyValList list = head.getKeyValList();
			KeyVal key = list.getKeyVal("key");
			byte [] value = key.getValList().getValBytes();
			
			// The first part is wrapped; each later part is copied together with what has been
			// collected so far.
			if( bb == null ) {
				bb = Unpooled.wrappedBuffer(value);
			}else {
				bb = Unpooled.copiedBuffer(bb, Unpooled.wrappedBuffer(value));
			}
			
			KeyVal number = list.getKeyVal("n");
			int i = number.getValList().getValInt();
			
			// The key is complete when n is 1; for example, parts arriving with n = 2 and then n =
			// 1 are joined and used after the second.
			if( i == 1) {
				// Keys are switched before the ack and the AES key are written, so both go out
				// encrypted with the server's key.
				switchRSAKey(ctx,bb.array());
				
				UapPack ack =UapCmd.reply_ack(0);
				logger.info("GET_RSA_KEY,  reply ack:" + ack.getRequestID());
				ctx.writeAndFlush(ack);
				
				UapPack packAesKey = UapCmd.sendAESKey(0);
				keyAES = AesEncoder.genAESKey();
				list = new KeyValList(new KeyVal("crypto_key",keyAES));
				packAesKey.getHeader().setKeyValList(list);
				
				logger.info("GET_RSA_KEY, and send aesKey :" + packAesKey.getRequestID());
				ctx.writeAndFlush(packAesKey);
			}
		}else if(head.getCMD() == UapCmd.REPLY_ACK) {
			logger.info("REPLY_ACK OK switch to aes");
			switchToAes(ctx);
		}
	}
	// switch both RSA handlers to the key received from the server
	private void switchRSAKey(ChannelHandlerContext ctx,byte [] rsaKey) throws Exception {
		// Finds both RSA handlers by their pipeline names.
		ChannelPipeline p = ctx.pipeline();
		UapRsaEncoder encoder =  (UapRsaEncoder) p.get("rsa.encoder");
		encoder.changeKey(rsaKey);
		
		UapRsaDecoder decoder = (UapRsaDecoder) p.get("rsa.decoder");
		decoder.changeKey(rsaKey);
	}
	
	// replace the RSA handlers with AES ones
	private void switchToAes(ChannelHandlerContext ctx) throws Exception {
		ChannelPipeline p = ctx.pipeline();
		p.addLast("aes.encoder", new AesEncoder(keyAES));
		p.addLast("aes.decoder", new AesDecoder(client,keyAES));
		p.remove(UapRsaEncoder.class);
		p.remove(this);
		// Passes channelActive to the handlers after this one, now that the channel uses AES.
		ctx.fireChannelActive();
	}
	
}
