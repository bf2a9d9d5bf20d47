/*
 * Drives the TCP and UDP client base classes against plain JDK loopback sockets acting as the
 * remote side, and after each exchange checks that the threads the client started have ended. Each
 * test snapshots live threads before init. The client's handler completes a future with the reply
 * and closes its channel. The JDK side checks the request bytes, answers, and waits up to five
 * seconds for that future.
 */
package kr.co.belmerex.netty.lib.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.socket.DatagramPacket;
import io.netty.util.CharsetUtil;
import io.netty.util.ReferenceCountUtil;

import java.io.DataInputStream;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class ClientTest {

    @Test
    void tcpClientTalksAndItsThreadsEnd() throws Exception {
        // Port 0 picks a free port, a backlog of 1 is enough for the single client, and loopback
        // binding keeps traffic local.
        try(ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            server.setSoTimeout(5000);
            // Taken before init so that assertThreadsEnd checks only threads created afterward.
            Set<Thread> before = Thread.getAllStackTraces().keySet();
            CompletableFuture<String> reply = new CompletableFuture<>();
            new AbstractTcpClient() {
                @Override
                protected Map<String, ChannelHandler> getChannelHandlers() {
                    return Collections.singletonMap("client", new ChannelInboundHandlerAdapter() {
                        @Override
                        public void channelActive(ChannelHandlerContext ctx) {
                            ctx.writeAndFlush(Unpooled.copiedBuffer("ping", CharsetUtil.US_ASCII));
                        }

                        @Override
                        public void channelRead(ChannelHandlerContext ctx, Object msg) {
                            // Completing the future hands the reply to the test thread;
                            // ChannelInboundHandlerAdapter does not release inbound buffers, so
                            // this handler releases it, and the close ends the exchange.
                            reply.complete(((ByteBuf) msg).toString(CharsetUtil.US_ASCII));
                            ReferenceCountUtil.release(msg);
                            ctx.close();
                        }
                    });
                }
            }.init("127.0.0.1", server.getLocalPort());

            try(Socket socket = server.accept()) {
                socket.setSoTimeout(5000);
                byte[] request = new byte[4];
                // readFully waits for all four bytes even if they arrive split, and the 5000 ms
                // socket timeout bounds that wait.
                new DataInputStream(socket.getInputStream()).readFully(request);
                assertEquals("ping", new String(request, CharsetUtil.US_ASCII));
                socket.getOutputStream().write("pong".getBytes(CharsetUtil.US_ASCII));
                assertEquals("pong", reply.get(5, TimeUnit.SECONDS));
            }
            assertThreadsEnd(before);
        }
    }

    @Test
    void udpClientSendsCommandAndItsThreadsEnd() throws Exception {
        try(DatagramSocket device = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            device.setSoTimeout(5000);
            Set<Thread> before = Thread.getAllStackTraces().keySet();
            CompletableFuture<String> reply = new CompletableFuture<>();
            new AbstractUdpClient() {
                @Override
                protected Map<String, ChannelHandler> getChannelHandlers() {
                    // SimpleChannelInboundHandler releases the packet after channelRead0 returns,
                    // so unlike the TCP handler no explicit release is needed.
                    return Collections.singletonMap("client", new SimpleChannelInboundHandler<DatagramPacket>() {
                        @Override
                        protected void channelRead0(ChannelHandlerContext ctx, DatagramPacket packet) {
                            reply.complete(packet.content().toString(CharsetUtil.US_ASCII));
                            ctx.close();
                        }
                    });
                }
            }.init("127.0.0.1", device.getLocalPort(), "status");

            java.net.DatagramPacket packet = new java.net.DatagramPacket(new byte[64], 64);
            device.receive(packet);
            // getLength limits decoding to the bytes actually received, so only the six bytes of
            // "status" are compared, not the whole 64-byte buffer.
            assertEquals("status", new String(packet.getData(), 0, packet.getLength(), CharsetUtil.US_ASCII));
            // Sending to packet.getSocketAddress returns the 2 bytes to whatever local port the
            // client's channel used.
            device.send(new java.net.DatagramPacket("ok".getBytes(CharsetUtil.US_ASCII), 2, packet.getSocketAddress()));
            assertEquals("ok", reply.get(5, TimeUnit.SECONDS));
            assertThreadsEnd(before);
        }
    }

    /** Description : 클라이언트가 시작한 스레드가 제한된 시간 안에 모두 끝나는지 확인 */
    private static void assertThreadsEnd(Set<Thread> before) throws InterruptedException {
        Set<Thread> started = new HashSet<>(Thread.getAllStackTraces().keySet());
        started.removeAll(before);
        long deadline = System.currentTimeMillis() + 5000;
        // Dead threads are dropped once, then polled every 50 ms until none remain or 5000 ms
        // pass, so a slow shutdown still passes while a thread that never ends fails with its name
        // listed.
        started.removeIf(thread -> !thread.isAlive());
        while(!started.isEmpty() && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
            started.removeIf(thread -> !thread.isAlive());
        }
        assertTrue(started.isEmpty(), "threads still alive: " + started);
    }
}
