/*
 * Builds the pipeline of each new client socket channel from the UapClient's info. An optional
 * HTTP or SOCKS5 proxy handler comes first, chosen when PROXY_TYPE is "http" or "socket"; any
 * other type adds no proxy. After it come a length-prefix frame decoder, then an RSA encoder and
 * an RSA decoder bound to the client. Settings are read anew on every initChannel call, so edits
 * to the info take effect on the next connection.
 */
package cms.tmx.uap.internal;

import cms.tmx.uap.api.UapClientInfo;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;
import io.netty.handler.proxy.HttpProxyHandler;
import io.netty.handler.proxy.Socks5ProxyHandler;

import java.net.InetSocketAddress;
import java.nio.ByteOrder;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ClientChannelInitializer extends ChannelInitializer<SocketChannel>{
	private static final Logger logger = LogManager.getLogger(ClientChannelInitializer.class);
	private UapClient client;

    public ClientChannelInitializer(UapClient client) {
    	this.client = client;
    }
    
    /**
     * Logs the init failure, then defers to the default handling.
     */
    @Override
	public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception{
		logger.error("client channel init failed", cause);
		super.exceptionCaught(ctx, cause);		
	}

    @Override
    protected void initChannel(SocketChannel ch) throws Exception {
        UapClientInfo info = client.getInfo();
        String proxyType = info.getValue(UapClientInfo.PROXY_TYPE);
        String proxyIPAddress = info.getValue(UapClientInfo.PROXY_IP_ADDRESS);
		String proxyPort = info.getValue(UapClientInfo.PROXY_PORT);
		String proxyUserName = info.getValue(UapClientInfo.PROXY_USER_NAME);
		String proxyPassword = info.getValue(UapClientInfo.PROXY_PASSWD);
        // The password is masked in the log line; the other proxy settings are logged as stored.
        logger.info(String.format("ProxyType=%s, ProxyIPAddress=%s, ProxyPort=%s, ProxyUserName=%s, ProxyPassword=%s",
        							proxyType, proxyIPAddress, proxyPort, proxyUserName, "******"));

        // An empty proxy type means a direct connection with no proxy handler.
        if(!proxyType.isEmpty()){
			if(proxyType.equals("http")){
				// Without a user name, a proxy is added only when both address and port are
				// non-empty; otherwise the channel connects directly. The port string goes through
				// Integer.valueOf, so a non-numeric port throws and fails channel init.
				if(proxyUserName.isEmpty()){
					//Authentication information is empty
					if(!proxyIPAddress.isEmpty() && !proxyPort.isEmpty()){
						//HTTP Proxy without Authentication
						ch.pipeline().addLast(new HttpProxyHandler(new InetSocketAddress(proxyIPAddress, Integer.valueOf(proxyPort))));
					}
				}else{
					//HTTP Proxy with Authentication
					ch.pipeline().addLast(new HttpProxyHandler(new InetSocketAddress(proxyIPAddress, Integer.valueOf(proxyPort)),proxyUserName,proxyPassword));
				}
			}else if (proxyType.equals("socket")){
				// Same rules as the HTTP branch, using a SOCKS5 handler instead.
				if(proxyUserName.isEmpty()){
					//Authentication information is empty
					if(!proxyIPAddress.isEmpty() && !proxyPort.isEmpty()){
						//Socket5 Proxy without Authentication
						ch.pipeline().addLast(new Socks5ProxyHandler(new InetSocketAddress(proxyIPAddress, Integer.valueOf(proxyPort))));
					}
				}else {
					//Socket5 Proxy with Authentication
					ch.pipeline().addLast(new Socks5ProxyHandler(new InetSocketAddress(proxyIPAddress, Integer.valueOf(proxyPort)),proxyUserName,proxyPassword));
				}

			}
		}

        // 4-byte big-endian length prefix, stripped from the frame
        ch.pipeline().addLast("frameDecoder", 
        		new LengthFieldBasedFrameDecoder(ByteOrder.BIG_ENDIAN, 500000, 0, 4, 0, 4, true));
       
        // Inbound bytes pass frameDecoder before rsa.decoder, so the decoder sees one whole frame
        // with its 4-byte prefix already removed. A frame longer than 500000 bytes fails at once
        // with TooLongFrameException. The encoder gets the RSA key string's bytes in the platform
        // default charset.
        ch.pipeline().addLast("rsa.encoder", new UapRsaEncoder(client.info.getRsaKey().getBytes()));
        // The decoder gets the client itself so it can report connection events and responses back
        // to it.
        ch.pipeline().addLast("rsa.decoder", new UapRsaDecoder(client));
	}
}
