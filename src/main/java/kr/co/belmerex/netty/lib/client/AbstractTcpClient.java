/*
 * Base for a TCP client that connects once to a fixed host and port and lets a subclass supply the
 * channel handlers. A call to init stores the address and builds a bootstrap on the group created
 * with the instance. The connect then runs on its own thread. That thread blocks until the
 * connection closes and then closes the channel and shuts the group down.
 */
package kr.co.belmerex.netty.lib.client;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;

import java.net.InetSocketAddress;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
* -  TCP 클라이언트 추상화 클래스 
 */
public abstract class AbstractTcpClient {
    private Logger logger = LoggerFactory.getLogger(getClass());

    // 서버 정보
    private String host;
    private int port;

    // 네티 변수
    private Bootstrap bootstrap;
    /**
     * Built when the instance is built and shut down when the connection ends, so each instance
     * serves one connection run.
     */
    private EventLoopGroup group = new NioEventLoopGroup();

    protected void init(String host, int port) {
        this.host = host;
        this.port = port;
        start();
    }

    private void start() {
        bootstrap = new Bootstrap();

        bootstrap.group(group)
                .channel(NioSocketChannel.class)
                .option(ChannelOption.TCP_NODELAY, true)
                .option(ChannelOption.SO_KEEPALIVE, true)
                .remoteAddress(new InetSocketAddress(host, port))
                .handler(channelInitializer());
        // The connect happens on this thread, so init returns before the connection exists;
        // connect failures surface there, not to the caller.
        new Thread(new TcpRunnable()).start();
    }

    /**
     * Description : 채널 초기화
     */
    private ChannelInitializer<NioSocketChannel> channelInitializer() {
        return new ChannelInitializer<NioSocketChannel>() {
            @Override
            protected void initChannel(NioSocketChannel socketChannel) throws Exception {
                // Called for each new channel; handlers join the pipeline in the map's iteration
                // order, so the map type sets the order inbound data passes through them.
                Map<String, ChannelHandler> handlers = getChannelHandlers();
                for(Map.Entry<String, ChannelHandler> entry: handlers.entrySet()) {
                    socketChannel.pipeline().addLast(entry.getKey(), entry.getValue());
                }
            }
        };
    }
    protected abstract Map<String, ChannelHandler> getChannelHandlers();


    /**
     * Description : TCPRunnable Class
    */
    private class TcpRunnable implements Runnable {

        @Override
        public void run() {
            Channel channel = null;
            try {
                // sync blocks until connected and rethrows a failed connect; that exception leaves
                // run uncaught, but the finally block still releases resources.
                ChannelFuture cf = bootstrap.connect().sync();
                channel = cf.channel();
                // Holds this thread until the channel closes, whether the pipeline or the peer
                // closes it.
                channel.closeFuture().sync();
            } catch (InterruptedException e) {
                e.printStackTrace();
                logger.warn("Netty Interrupted");
            } finally {
                channelKill(channel);
                kill();
            }
        }

        private void channelKill(Channel channel) {
            logger.debug("channel close");
            if(channel != null) {
                channel.close();
            }
        }

        private void kill() {
            logger.debug("group close");
            if(group != null) {
                group.shutdownGracefully();
            }
        }
    }
}
