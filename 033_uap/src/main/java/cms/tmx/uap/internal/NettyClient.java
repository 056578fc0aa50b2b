/*
 * Thin wrapper around Netty's Bootstrap that connects an NIO socket channel to a fixed host and
 * port through the supplied initializer. start builds the event loop group and bootstrap and
 * begins connecting; close shuts down that group, so close must only be called after start.
 */
package cms.tmx.uap.internal;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.PooledByteBufAllocator;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;

public class NettyClient {
	private String host;
	private int port;
    private ChannelInitializer<SocketChannel> initializer;
    public Bootstrap bootstrap;
    
    public NettyClient(String host, int port, ChannelInitializer<SocketChannel> initializer) {
    	this.host = host;
    	this.port = port;
        this.initializer = initializer;
    }
    
    /**
     * i sets the number of event loop threads. The connect future is returned without waiting, so
     * callers must sync on it or add a listener to learn the outcome.
     */
    public ChannelFuture start(int i) throws InterruptedException {
    	EventLoopGroup loop = new NioEventLoopGroup(i);
    	bootstrap = new Bootstrap();
    	bootstrap.group(loop);
    	bootstrap.channel(NioSocketChannel.class);
    	bootstrap.option(ChannelOption.SO_KEEPALIVE, true);
    	bootstrap.option(ChannelOption.SO_TIMEOUT, 15000);
    	// A connection attempt that is still pending after 15 seconds fails the returned future.
    	bootstrap.option(ChannelOption.CONNECT_TIMEOUT_MILLIS, 15000);
    	// With AUTO_CLOSE off, a failed write does not close the channel on its own.
    	bootstrap.option(ChannelOption.AUTO_CLOSE, false);
    	bootstrap.option(ChannelOption.ALLOCATOR, PooledByteBufAllocator.DEFAULT);
    	
    	bootstrap.handler(initializer);
    	bootstrap.remoteAddress(host, port);
        
        return bootstrap.connect();
    }
    
    public void close(){
    	// Graceful shutdown of the group also closes the channels it runs.
    	bootstrap.group().shutdownGracefully();
    }
}
