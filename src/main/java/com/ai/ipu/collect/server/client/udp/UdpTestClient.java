/*
 * Sends one UTF-8 message as a single UDP datagram to a given host and port from a free local
 * port, and optionally waits for a reply. The configured ack message decides the mode. When it is
 * non-empty, a UdpClientHandler is installed and test blocks until that handler closes the channel
 * after reading a reply. When it is empty, no handler is added and test returns once the send
 * completes. The event loop group is shut down on every path out of test.
 */
package com.ai.ipu.collect.server.client.udp;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.collect.server.config.CommonConfig;
import com.ai.ipu.collect.server.message.MessageGenerationManager;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.DatagramPacket;
import io.netty.channel.socket.nio.NioDatagramChannel;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

class UdpTestClient {

    private static final ILogger LOGGER = IpuLoggerFactory.createLogger(UdpTestClient.class);

    /**
     * Read once when the class loads; both the handler setup and the wait below test this same
     * value, so they stay in step.
     */
    private static final String ACK_MESSAGE = CommonConfig.getAckMessage();

    private final String host;
    private final int port;
    private final String message;

    UdpTestClient(String host, int port,String message) {
        this.host = host;
        this.port = port;
        this.message=message;
    }

    public void test() throws InterruptedException {
        EventLoopGroup eventLoopGroup = new NioEventLoopGroup();
        try {
            Bootstrap bootstrap = new Bootstrap();
            bootstrap
                    .group(eventLoopGroup)
                    .channel(NioDatagramChannel.class)
                    // UDP广播消息
                    .option(ChannelOption.SO_BROADCAST, true)
                    .handler(new ChannelInitializer<NioDatagramChannel>() {
                        @Override
                        protected void initChannel(NioDatagramChannel ch) throws Exception {
                            addHandler(ch);
                        }

                        protected void addHandler(NioDatagramChannel ch) {
                            // Without the handler no reply is read, so nothing would ever close
                            // the channel; that is why the wait at the send step uses the same
                            // check.
                            if (!"".equals(ACK_MESSAGE)) {
                                // 接收来自服务端的数据回调
                                ch.pipeline().addLast("handler", new UdpClientHandler());
                            }
                        }
                    });
            // bind任意端口
            ChannelFuture channelFuture = bootstrap.bind(0).sync();
            // 发送一段信息至服务器
            channelFuture.channel()
                    .writeAndFlush(new DatagramPacket(Unpooled.copiedBuffer(message.getBytes(StandardCharsets.UTF_8)), new InetSocketAddress(host, port)))
                    .sync();
            // No timeout is set here, so the call returns only once the handler has closed the
            // channel.
            if (!"".equals(ACK_MESSAGE)) {
                //客户端等待直到服务器应答关闭服务连接
                channelFuture.channel().closeFuture().sync();
            }
            // channelFuture is the bind future, which sync has already completed, so reaching this
            // line means the bind and the send both finished without throwing.
            if (channelFuture.isSuccess()) {
                LOGGER.info("UDP服务测试成功");
            }
        } finally {
            // Runs even when a sync call throws or is interrupted, so the event loop threads do
            // not outlive test.
            eventLoopGroup.shutdownGracefully();
        }
    }

    /**
     * 启动参数：host port
     */
    public static void main(String[] args) throws InterruptedException {
        // Expects args[0] as host and args[1] as port; a missing argument throws
        // ArrayIndexOutOfBoundsException and a non-numeric port throws NumberFormatException.
        new UdpTestClient(args[0], Integer.parseInt(args[1]), MessageGenerationManager.getMessage()).test();
    }
}
