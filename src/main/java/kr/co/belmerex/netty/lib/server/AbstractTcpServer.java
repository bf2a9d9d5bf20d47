/*
 * Base for a TCP server that listens on one port and lets a subclass supply each connection's
 * handlers. A call to init stores the port, thread counts and socket options, then builds a
 * bootstrap with a boss group that accepts connections and a worker group that serves them.
 * Listening runs on its own thread, so init returns at once. That thread blocks until the
 * listening channel closes and then shuts down both groups.
 */
package kr.co.belmerex.netty.lib.server;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
* - TCP 서버 구성을 위한 추상화 클래스 
 */

public abstract class AbstractTcpServer {
    private Logger logger = LoggerFactory.getLogger(getClass());

    // 서버 정보
    private int serverPort;
    private int bossGroupThreads;
    /**
     * A count of zero lets Netty choose its default thread count for the group.
     */
    private int workerGroupThreads;
    private int soBackLog;
    private boolean soKeepAlive;

    // 네티 변수
    private ServerBootstrap serverBootstrap;
    private EventLoopGroup bossGroup;
    private EventLoopGroup workerGroup;
    /**
     * Assigned only after the listening channel has closed, so it stays null while the server
     * runs.
     */
    private Channel serverChannel;

    protected void init(int serverPort, int bossGroupThreads, int workerGroupThreads, int soBackLog, boolean soKeepAlive) {
        this.serverPort = serverPort;
        this.bossGroupThreads = bossGroupThreads;
        this.workerGroupThreads = workerGroupThreads;
        this.soBackLog = soBackLog;
        this.soKeepAlive = soKeepAlive;
        start();
    }

    private void start() {
        // 서버 설정
        serverBootstrap = new ServerBootstrap();
        bossGroup = new NioEventLoopGroup(bossGroupThreads);
        workerGroup = new NioEventLoopGroup(workerGroupThreads);
        // option applies to the listening socket (backlog of pending accepts); childOption applies
        // to each accepted connection (keep-alive).
        serverBootstrap.group(bossGroup, workerGroup)
                .channel(NioServerSocketChannel.class)
                .childHandler(channelInitializer())
                .option(ChannelOption.SO_BACKLOG, soBackLog) // Connection Queue 크기
                .childOption(ChannelOption.SO_KEEPALIVE, soKeepAlive);

        // 서버 스레드 시작
        new TcpServerThread().start();
    }

    /**
     * Description : 채널 초기화
     */
    private ChannelInitializer<SocketChannel> channelInitializer() {
        return new ChannelInitializer<SocketChannel>() {
            @Override
            protected void initChannel(SocketChannel socketChannel) throws Exception {
                // Runs once per accepted connection; returning the same handler instance to
                // several connections requires that handler to be marked sharable in Netty.
                Map<String, ChannelHandler> handlers = getChannelHandlers();
                for(Map.Entry<String, ChannelHandler> entry: handlers.entrySet()) {
                    socketChannel.pipeline().addLast(entry.getKey(), entry.getValue());
                }
            }
        };
    }

    /*
     * Netty 의 ChannelInitializer 에 핸들러 등록을 위한 Abstract Method
     */
    protected abstract Map<String, ChannelHandler> getChannelHandlers();

    /**
     * Description : TcpServerThread 스레드 Class
     */
    private class TcpServerThread extends Thread {

        @Override
        public void run() {
            try {
                createAndListen();
            } catch (InterruptedException e) {
                e.printStackTrace();
                logger.warn("Netty Interrupted");
            } finally {
                kill();
            }
        }

        /**
         * Blocks first until the port is bound, rethrowing a bind failure, then until the
         * listening channel closes.
         */
        private void createAndListen() throws InterruptedException {
            // 서버 스레드 Listen
            serverChannel = serverBootstrap.bind(serverPort)
                    .sync().channel().closeFuture().sync().channel();
        }

        /**
         * Closes the listening channel before shutting down the boss and worker groups, so nothing
         * new is accepted during shutdown.
         */
        private void kill() {

            if(serverChannel != null) {
                serverChannel.close();
            }

            if(bossGroup != null) {
                bossGroup.shutdownGracefully();
            }

            if(workerGroup != null) {
                workerGroup.shutdownGracefully();
            }
        }
    }
}
