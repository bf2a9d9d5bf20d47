/*
 * Base for a UDP client that sends one text command to a target address and then keeps its socket
 * open for replies. A call to init stores the target and builds a fresh group and bootstrap; the
 * work then runs on its own thread. That thread binds a local socket, sends the command as one
 * datagram and waits until the channel closes. Replies go to the handlers the subclass supplies.
 * On return or interrupt, it closes the channel and shuts the group down.
 */
package kr.co.belmerex.netty.lib.client;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.DatagramPacket;
import io.netty.channel.socket.nio.NioDatagramChannel;

import java.net.InetSocketAddress;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * -  UDP 클라이언트 추상화 클래스 
 */
public abstract class AbstractUdpClient {
    private Logger logger = LoggerFactory.getLogger(getClass());

    //	 서버 정보
    private String targetIp;
    private int targetPort;

    // 네티 변수
    private Bootstrap bootstrap;
    private EventLoopGroup group;
    /**
     * Set only on the worker thread once binding succeeds; kill checks it for null because binding
     * may never complete.
     */
    private Channel channel;

    protected void init(String targetIp, int targetPort, String command) {
        this.targetIp = targetIp;
        this.targetPort = targetPort;
        start(command);
    }

    private void start(String command) {
        bootstrap = new Bootstrap();
        // A new group on each start, so each init gets its own event loop, released in kill.
        group = new NioEventLoopGroup();

        bootstrap.group(group)
                .channel(NioDatagramChannel.class)
                .option(ChannelOption.SO_BROADCAST, true)
                .handler(channelInitializer());
        new Thread(new UdpRunnable(command)).start();
    }

    /**
     * Description : 채널 초기화
     */
    private ChannelInitializer<NioDatagramChannel> channelInitializer() {
        return new ChannelInitializer<NioDatagramChannel>() {
            @Override
            protected void initChannel(NioDatagramChannel datagramChannel) throws Exception {
                Map<String, ChannelHandler> handlers = getChannelHandlers();
                for(Map.Entry<String, ChannelHandler> entry: handlers.entrySet()) {
                    datagramChannel.pipeline().addLast(entry.getKey(), entry.getValue());
                }
            }
        };
    }
    protected abstract Map<String, ChannelHandler> getChannelHandlers();


    /**
     * Description : UDPRunnable Class
     */
    private class UdpRunnable implements Runnable {
        private String command;

        public UdpRunnable(String command) {
            this.command = command;
        }


        @Override
        public void run() {
            try {
                createAndListen(command);
            } catch (InterruptedException e) {
                e.printStackTrace();
                logger.warn("Netty Interrupted");
            } finally {
                kill();
            }
        }

        private void createAndListen(String command) throws InterruptedException {
            // Port 0 lets the system pick a free local port, which is where replies arrive.
            channel = bootstrap.bind(0).sync().channel();
            InetSocketAddress targetAddress = new InetSocketAddress(targetIp, targetPort);
            ByteBuf buf = Unpooled.buffer();
            // getBytes with no charset uses the platform default encoding, so non-ASCII commands
            // may encode differently across machines.
            buf.writeBytes(command.getBytes());
            DatagramPacket packet = new DatagramPacket(buf, targetAddress);
            // Blocks until the datagram is written, so a send failure is rethrown before waiting
            // for replies.
            channel.writeAndFlush(packet).sync();
            // await waits for closing without rethrowing a failure cause; only an interrupt leaves
            // early.
            channel.closeFuture().await();
        }

        private void kill() {
            logger.debug("channel and group close");
            if(channel != null) {
                channel.close();
            }

            if(group != null) {
                group.shutdownGracefully();
            }
        }
    }
}
