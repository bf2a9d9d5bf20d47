/*
 * Command-line entry point showing how to extend the library's TCP server, TCP client and UDP
 * client: the first argument picks which subclass to build, and each subclass calls init from its
 * constructor while getChannelHandlers supplies its handlers. The echo server writes every inbound
 * message back. The TCP client sends its message once connected and prints the first reply before
 * closing. The UDP client sends a command and prints the first datagram answer before closing.
 */
package kr.co.belmerex.netty.lib.example;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.socket.DatagramPacket;
import io.netty.util.CharsetUtil;
import io.netty.util.ReferenceCountUtil;

import java.util.LinkedHashMap;
import java.util.Map;

import kr.co.belmerex.netty.lib.client.AbstractTcpClient;
import kr.co.belmerex.netty.lib.client.AbstractUdpClient;
import kr.co.belmerex.netty.lib.server.AbstractTcpServer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * - 라이브러리 사용 예제: server PORT | tcp HOST PORT MESSAGE | udp HOST PORT COMMAND
 */
public class Example {
    private static final Logger logger = LoggerFactory.getLogger(Example.class);

    public static void main(String[] args) {
        // Both the mode word and the argument count must match, so for example "tcp host 9000"
        // with no message falls through to the usage line; a non-numeric port makes parseInt throw
        // NumberFormatException.
        if(args.length == 2 && args[0].equals("server")) {
            new EchoServer(Integer.parseInt(args[1]));
        } else if(args.length == 4 && args[0].equals("tcp")) {
            new MessageClient(args[1], Integer.parseInt(args[2]), args[3]);
        } else if(args.length == 4 && args[0].equals("udp")) {
            new CommandClient(args[1], Integer.parseInt(args[2]), args[3]);
        } else {
            logger.error("usage: server PORT | tcp HOST PORT MESSAGE | udp HOST PORT COMMAND");
        }
    }

    /**
     * Description : 받은 내용을 그대로 돌려주는 TCP 서버
     */
    static class EchoServer extends AbstractTcpServer {
        EchoServer(int port) {
            init(port, 1, 4, 128, true);
        }

        @Override
        protected Map<String, ChannelHandler> getChannelHandlers() {
            Map<String, ChannelHandler> handlers = new LinkedHashMap<>();
            handlers.put("echo", new ChannelInboundHandlerAdapter() {
                @Override
                public void channelRead(ChannelHandlerContext ctx, Object msg) {
                    // Writing msg back hands its buffer to the outbound path, which releases it
                    // once written, so it is not released here.
                    ctx.writeAndFlush(msg);
                }
            });
            return handlers;
        }
    }

    /**
     * Description : 메시지를 보내고 응답을 출력한 뒤 연결을 닫는 TCP 클라이언트
     */
    static class MessageClient extends AbstractTcpClient {
        private final String message;

        MessageClient(String host, int port, String message) {
            // Assigned before init so the field is already set when channelActive reads it after
            // the connection comes up.
            this.message = message;
            init(host, port);
        }

        @Override
        protected Map<String, ChannelHandler> getChannelHandlers() {
            Map<String, ChannelHandler> handlers = new LinkedHashMap<>();
            handlers.put("message", new ChannelInboundHandlerAdapter() {
                @Override
                public void channelActive(ChannelHandlerContext ctx) {
                    // UTF-8 sends non-ASCII messages as multi-byte sequences, matching the UTF-8
                    // decode in channelRead.
                    ctx.writeAndFlush(Unpooled.copiedBuffer(message, CharsetUtil.UTF_8));
                }

                @Override
                public void channelRead(ChannelHandlerContext ctx, Object msg) {
                    System.out.println(((ByteBuf) msg).toString(CharsetUtil.UTF_8));
                    // Released explicitly because ChannelInboundHandlerAdapter leaves inbound
                    // buffers to the handler; closing after the first read means a reply split
                    // across reads prints only its first part.
                    ReferenceCountUtil.release(msg);
                    ctx.close();
                }
            });
            return handlers;
        }
    }

    /**
     * Description : 명령을 보내고 첫 응답을 출력한 뒤 채널을 닫는 UDP 클라이언트
     */
    static class CommandClient extends AbstractUdpClient {
        CommandClient(String host, int port, String command) {
            init(host, port, command);
        }

        @Override
        protected Map<String, ChannelHandler> getChannelHandlers() {
            Map<String, ChannelHandler> handlers = new LinkedHashMap<>();
            handlers.put("reply", new SimpleChannelInboundHandler<DatagramPacket>() {
                @Override
                protected void channelRead0(ChannelHandlerContext ctx, DatagramPacket packet) {
                    System.out.println(packet.content().toString(CharsetUtil.UTF_8));
                    // Closing after the first datagram means any later replies are not read.
                    ctx.close();
                }
            });
            return handlers;
        }
    }
}
