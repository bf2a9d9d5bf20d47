/*
 * Starts an anonymous TCP server on a free port with two handlers in a LinkedHashMap. It checks
 * that bytes sent from a plain socket are echoed back. It then confirms that the accepted
 * channel's pipeline holds the handlers under their map keys in insertion order. The echo handler
 * passes its channel to the test through a future when the connection becomes active, and the test
 * closes the parent server channel at the end.
 */
package kr.co.belmerex.netty.lib.server;

import static org.junit.jupiter.api.Assertions.assertEquals;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class AbstractTcpServerTest {

    @Test
    void acceptedConnectionGetsHandlersInMapOrder() throws Exception {
        int port;
        // Binding a throwaway ServerSocket to port 0 finds a free port number; closing it before
        // init leaves that port for the server to bind.
        try(ServerSocket probe = new ServerSocket(0)) {
            port = probe.getLocalPort();
        }
        CompletableFuture<Channel> accepted = new CompletableFuture<>();
        new AbstractTcpServer() {
            @Override
            protected Map<String, ChannelHandler> getChannelHandlers() {
                Map<String, ChannelHandler> handlers = new LinkedHashMap<>();
                handlers.put("first", new ChannelInboundHandlerAdapter());
                handlers.put("echo", new ChannelInboundHandlerAdapter() {
                    @Override
                    public void channelActive(ChannelHandlerContext ctx) {
                        accepted.complete(ctx.channel());
                    }

                    @Override
                    public void channelRead(ChannelHandlerContext ctx, Object msg) {
                        ctx.writeAndFlush(msg);
                    }
                });
                return handlers;
            }
        }.init(port, 1, 1, 16, true);

        try(Socket socket = connect(port)) {
            socket.setSoTimeout(5000);
            socket.getOutputStream().write("hello".getBytes("US-ASCII"));
            byte[] reply = new byte[5];
            new DataInputStream(socket.getInputStream()).readFully(reply);
            assertEquals("hello", new String(reply, "US-ASCII"));

            // channelActive has already fired once the echo came back, so this future is normally
            // complete and the timeout only guards a failure.
            Channel channel = accepted.get(5, TimeUnit.SECONDS);
            // subList(0, 2) compares only the first two names, so entries after them do not affect
            // the check.
            assertEquals(Arrays.asList("first", "echo"), channel.pipeline().names().subList(0, 2));
            // parent() is the listening server channel; closing it and waiting up to five seconds
            // stops the server from accepting after the test.
            channel.parent().close().await(5, TimeUnit.SECONDS);
        }
    }

    /** Description : 서버는 자기 스레드에서 bind 하므로 제한된 시간 동안 연결을 다시 시도 */
    private static Socket connect(int port) throws Exception {
        long deadline = System.currentTimeMillis() + 5000;
        while(true) {
            try {
                return new Socket(InetAddress.getLoopbackAddress(), port);
            } catch (IOException e) {
                // Once 5000 ms have passed the last IOException is rethrown, so a server that
                // never binds fails the test instead of looping forever.
                if(System.currentTimeMillis() > deadline) {
                    throw e;
                }
                Thread.sleep(50);
            }
        }
    }
}
