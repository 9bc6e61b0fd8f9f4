/*
 * Sends one message over a new TCP connection and blocks until that connection closes. test()
 * builds a Netty client whose only handler is TcpShortConnectHandler, which is given the message.
 * The calling thread waits on the channel's close future, so how long test() takes depends
 * entirely on when the handler closes the channel. main takes host and port from its arguments and
 * the message from MessageGenerationManager.
 */
package com.ai.ipu.collect.server.client.tcp;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.collect.server.message.MessageGenerationManager;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;

/**
 * TCP短连接的客户端模拟类
 */
class TcpShortConnectClient {

    private static final ILogger LOGGER = IpuLoggerFactory.createLogger(TcpShortConnectClient.class);

    private final String host;
    private final int port;
    private final String message;

    TcpShortConnectClient(String host, int port, String message) {
        this.host = host;
        this.port = port;
        this.message = message;
    }

    public void test() throws InterruptedException {
        // Created per call and shut down in finally, so a failed connect still releases the
        // group's threads.
        EventLoopGroup eventLoopGroup = new NioEventLoopGroup();
        try {
            Bootstrap bootstrap = new Bootstrap();
            bootstrap
                    .group(eventLoopGroup)
                    .channel(NioSocketChannel.class)
                    .handler(new ChannelInitializer<SocketChannel>() {
                        @Override
                        protected void initChannel(SocketChannel socketChannel) {
                            socketChannel.pipeline().addLast(new TcpShortConnectHandler(message));
                        }
                    });
            // TcpShortConnectHandler在收到ACK后（无需ACK时在发送后）关闭连接
            bootstrap.connect(host, port).sync().channel().closeFuture().sync();
            // Logged only once the channel has closed; a failed connect throws from sync() instead
            // of reaching this line.
            LOGGER.info("测试成功");
        } finally {
            eventLoopGroup.shutdownGracefully();
        }
    }

    /**
     * 启动参数：host port
     */
    public static void main(String[] args) throws InterruptedException {
        new TcpShortConnectClient(args[0], Integer.parseInt(args[1]), MessageGenerationManager.getMessage()).test();
    }
}
