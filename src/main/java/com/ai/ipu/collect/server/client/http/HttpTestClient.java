/*
 * Sends one message to an HTTP server and blocks until the connection closes. The constructor only
 * stores host, port, method and message; test() builds a Netty client whose pipeline encodes
 * requests, assembles each response of up to 64 KiB into one full response and hands it to
 * HttpClientHandler, which receives the method and message. main reads host, port and method from
 * its arguments and takes the message from MessageGenerationManager.
 */
package com.ai.ipu.collect.server.client.http;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.collect.server.message.MessageGenerationManager;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.http.HttpClientCodec;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpObjectAggregator;

/**
 * HTTP的客户端模拟类
 */
class HttpTestClient {

    private static final ILogger LOGGER = IpuLoggerFactory.createLogger(HttpTestClient.class);
    /**
     * 65536 bytes: the largest response body the aggregator will assemble into a FullHttpResponse.
     */
    private static final int MAX_CONTENT_LENGTH = 64 * 1024;

    private final String host;
    private final int port;
    private final HttpMethod method;
    private final String message;

    HttpTestClient(String host, int port, HttpMethod method, String message) {
        this.host = host;
        this.port = port;
        this.method = method;
        this.message = message;
    }

    public void test() throws InterruptedException {
        // A new event loop group is made on each call, and the finally block shuts it down even
        // when connect fails, so repeated test() calls do not leave threads running.
        EventLoopGroup eventLoopGroup = new NioEventLoopGroup();
        try {
            Bootstrap bootstrap = new Bootstrap();
            bootstrap
                    .group(eventLoopGroup)
                    .channel(NioSocketChannel.class)
                    .handler(new ChannelInitializer<SocketChannel>() {
                        @Override
                        protected void initChannel(SocketChannel socketChannel) {
                            // 聚合为FullHttpResponse后交给HttpClientHandler
                            socketChannel.pipeline().addLast(new HttpClientCodec(),
                                    new HttpObjectAggregator(MAX_CONTENT_LENGTH), new HttpClientHandler(method, message));
                        }
                    });
            // 客户端等待直到收到应答后关闭连接
            bootstrap.connect(host, port).sync().channel().closeFuture().sync();
            // Reached only after the channel has closed; a failed connect throws out of sync() and
            // skips this log line.
            LOGGER.info("HTTP服务测试成功");
        } finally {
            eventLoopGroup.shutdownGracefully();
        }
    }

    /**
     * 启动参数：host port GET|POST
     */
    public static void main(String[] args) throws InterruptedException {
        // Too few arguments throw ArrayIndexOutOfBoundsException, and a non-numeric port throws
        // NumberFormatException, before any connection is attempted.
        new HttpTestClient(args[0], Integer.parseInt(args[1]), HttpMethod.valueOf(args[2]),
                MessageGenerationManager.getMessage()).test();
    }
}
