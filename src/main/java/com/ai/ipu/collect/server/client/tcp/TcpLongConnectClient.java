/*
 * Opens a long-lived TCP connection with Netty, sends a heartbeat every second, and sends the
 * generated message five times with growing pauses before disconnecting. Frames use the configured
 * delimiter in both directions. Outgoing strings get it appended, and incoming bytes are split on
 * it by DelimiterBasedFrameDecoder before TcpLongConnectHandler sees them. test() builds the
 * bootstrap and must run before connect(). The handler also calls connect() to reconnect after the
 * channel goes inactive, and each call replaces channel and channelFuture.
 */
package com.ai.ipu.collect.server.client.tcp;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.collect.server.config.CommonConfig;
import com.ai.ipu.collect.server.message.MessageGenerationManager;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.DelimiterBasedFrameDecoder;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * TCP的客户端模拟类
 */
class TcpLongConnectClient {

    private static final ILogger LOGGER = IpuLoggerFactory.createLogger(TcpLongConnectClient.class);
    /**
     * Heartbeat period, in seconds.
     */
    private static final int PERIOD = 1;
    private static final long SEND_INTERVAL_MILLIS = 500L;
    private static final String TCP_HEART_BEAT = CommonConfig.getTcpHeartBeat();
    private static final String TCP_DELIMITER = CommonConfig.getTcpDelimiter();
    /**
     * Number of times the message is sent.
     */
    private static final int SEND_COUNT = 5;

    private final String host;
    private final int port;
    private final String message;
    /**
     * The heartbeat lambda reads this field each time it runs. Writes therefore go to whichever
     * channel the latest connect() produced, including one made by a reconnect.
     */
    private Channel channel;
    private ChannelFuture channelFuture;
    private Bootstrap bootstrap;

    TcpLongConnectClient(String host, int port, String message) {
        this.host = host;
        this.port = port;
        this.message = message;
    }

    /**
     * Requires bootstrap to have been set by test(). sync() blocks until the connect finishes and
     * rethrows its failure, in which case channel keeps its previous value (null on the first
     * attempt).
     */
    void connect() throws InterruptedException {
        channelFuture = bootstrap.connect(host, port).sync();
        channel = channelFuture.channel();
    }

    public void test() throws InterruptedException {
        EventLoopGroup eventLoopGroup = new NioEventLoopGroup();
        bootstrap = new Bootstrap();
        bootstrap.group(eventLoopGroup);
        bootstrap.channel(NioSocketChannel.class);
        bootstrap.option(ChannelOption.SO_REUSEADDR, true);// 地址复用 在非正常关闭连接后可以立即启用该地址
        bootstrap.handler(new ChannelInitializer<SocketChannel>() {
            @Override
            protected void initChannel(SocketChannel socketChannel) {
                // By default the decoder strips the delimiter from each frame. It raises
                // TooLongFrameException when no delimiter appears within the configured maximum
                // length.
                socketChannel.pipeline().addLast(
                        // 以配置的分隔符为结尾分割，最大长度为设定值
                        new DelimiterBasedFrameDecoder(CommonConfig.getMaxFrameLength(),
                                Unpooled.copiedBuffer(TCP_DELIMITER.getBytes(StandardCharsets.UTF_8))));
                // The handler receives this client so it can call connect() again after a
                // disconnect.
                socketChannel.pipeline().addLast(new TcpLongConnectHandler(TcpLongConnectClient.this));
            }
        });
        try {
            connect();
            // A separate one-thread group runs the heartbeats, independent of the send loop on the
            // calling thread.
            ScheduledExecutorService scheduledExecutorService = new NioEventLoopGroup(1);
            if (channelFuture.isSuccess()) {
                // The initial delay of 0 sends the first heartbeat immediately, then one every
                // PERIOD second.
                scheduledExecutorService.scheduleAtFixedRate(
                        // 每1秒发送一个心跳
                        () -> channel.writeAndFlush(Unpooled.copiedBuffer((TCP_HEART_BEAT + TCP_DELIMITER)
                                .getBytes(StandardCharsets.UTF_8))), 0, PERIOD, TimeUnit.SECONDS);
                int count = 0;
                while (count < SEND_COUNT) {
                    // The sleeps are 0, 500, 1000, 1500 and 2000 ms, 5000 ms in total.
                    int num = count++;
                    TimeUnit.MILLISECONDS.sleep(num * SEND_INTERVAL_MILLIS);
                    // The delimiter is appended so the server can split out this message.
                    String sendMessage = message + TCP_DELIMITER;
                    LOGGER.debug("Send Message: " + sendMessage);
                    channel.writeAndFlush(Unpooled.copiedBuffer(sendMessage.getBytes(StandardCharsets.UTF_8)));
                }
            }
        } finally {
            try {
                if (null != channel) {
                    // Disconnecting fires channelInactive in TcpLongConnectHandler, which
                    // schedules a reconnect 10 seconds later. The event loop group is not shut
                    // down on this path, so the process keeps running.
                    channel.disconnect();
                } else {
                    // 首次连接失败时关闭线程组，进程才能结束
                    eventLoopGroup.shutdownGracefully();
                }
            } catch (Exception e) {
                LOGGER.error(e.getMessage(), e);
            }
        }
        // Reached only when neither connect() nor a sleep threw, since exceptions propagate past
        // the finally block.
        LOGGER.info("测试成功");
    }

    /**
     * 启动参数：host port，持续发送心跳直到停止
     */
    public static void main(String[] args) throws InterruptedException {
        // Arguments are host and port. A non-numeric port throws NumberFormatException.
        new TcpLongConnectClient(args[0], Integer.parseInt(args[1]), MessageGenerationManager.getMessage()).test();
    }
}
