/*
 * Netty inbound handler that decrypts each received buffer with AES, parses the bytes as a UapPack
 * and passes the result to the UapClient. When the channel becomes active, it writes a register
 * command and waits for that write to complete. A successful REGISTER reply yields the client ip
 * and port as reported by the server, stores the context in the client and reports the connection.
 * Every other pack goes to client.OnResponse. When the channel goes inactive, the client is told
 * it is disconnected.
 */
package cms.tmx.uap.internal;

import cms.tmx.uap.protocol.Aes;
import cms.tmx.uap.protocol.KeyVal;
import cms.tmx.uap.protocol.KeyValList;
import cms.tmx.uap.protocol.UapCmd;
import cms.tmx.uap.protocol.UapHeader;
import cms.tmx.uap.protocol.UapPack;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AesDecoder extends ByteToMessageDecoder {
    private static final Logger logger = LogManager.getLogger(AesDecoder.class);
    private Aes aes;
    private UapClient client;
     
    public AesDecoder(UapClient client, byte[] byteKey) throws Exception {
        this.client = client;
        aes = new Aes(byteKey);
    }
    
    @Override
	public void channelActive(ChannelHandlerContext ctx) throws Exception{
    	logger.info("aesDecoder channel active");
        UapPack pack = UapCmd.register();
        logger.info("aesDecoder channel register: requestId:" + pack.getRequestID());
        ChannelFuture f = ctx.writeAndFlush(pack);
        // Waits until the register pack is written; if the write fails, the failure is rethrown
        // out of channelActive.
        f.sync();
        logger.info("aesDecoder channel active done");
	}
    
    @Override
	public void channelInactive(ChannelHandlerContext ctx) throws Exception{
    	logger.error("inactive thread : ");
    	logStackTrace();
		logger.error("channel inactive");
		// Only logs the mismatch; the disconnect is reported to the client either way.
		if(ctx.channel()!=null && ctx.channel().isActive()){
			logger.error("channel isactive, but hit channelInActives");
		}
		// A disconnect carries an empty ip and port 0, because no peer data applies.
		client.OnConnected(false,"",0);	
	}
	
	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception{
		logger.error(cause);
	}
  
    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) throws Exception {
    	// A zero-capacity buffer is treated as a closed socket and raised as an exception into the
    	// pipeline.
    	if(in.capacity() == 0){
    		logger.error("AesDecoder receive 0 byte, socket closed");
    		throw new Exception("AesDecoder receive 0 byte, socket closed");
    	}
    	// The buffer's whole capacity is read as one ciphertext, so each call handles one
    	// encrypted pack.
    	byte[] decoded = new byte[in.capacity()];
        in.readBytes(decoded);
        decoded = aes.decrypt(decoded);
        
        UapPack pack = new UapPack(decoded);
        UapHeader header = pack.getHeader();
        // 9: register response
        if(header.getCMD() == UapCmd.REGISTER){
        	logger.info("Received register response");
        	if(pack.getHeader().isSuccess()){
        		logger.info("Received register response, OK");
            	KeyValList kvList = header.getKeyValList();
            	// A reply missing cli_ip leaves ip as "", and one missing cli_port leaves port 0.
            	KeyVal kv = kvList.getKeyVal("cli_ip");
            	String ip = "";
            	if(kv != null){
            		ip = kv.getValList().getValStr();
            	}
            	KeyVal pv = kvList.getKeyVal("cli_port");
            	int port = 0;
            	if(pv != null){
            		port = pv.getValList().getValInt();
            	}

            	// The context is stored first, so it is already in place when OnConnected(true,
            	// ...) runs.
            	client.SetContext(ctx);
            	logger.info("client on connected true");
            	client.OnConnected(true,ip,port);
        	}else{
        		logger.error("AesDecoder register failed, code =" + header.getRetCode());
        		// A failed register closes the channel, which reports the disconnect, and throws
        		// into the pipeline, where exceptionCaught logs it.
        		ctx.close();
        		throw new Exception("AesDecoder register failed, code =" + header.getRetCode());
        	}
        	// Register replies are consumed here and never reach client.OnResponse.
        	return;
        }
        
        client.OnResponse(pack);
    }
    
    /**
     * Logs every frame of the current thread's stack as class, file, line and method, each
     * followed by a separator line.
     */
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
