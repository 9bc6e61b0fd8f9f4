/*
 * Last handler in the long-connection client's pipeline. It logs each delimited frame either as a
 * heartbeat or as a decoded message. When the channel becomes inactive, it schedules a reconnect
 * through the owning client 10 seconds later. Frames arrive already split on the configured
 * delimiter. Errors and failed reconnects are only logged; nothing is rethrown or closed here.
 */
package com.ai.ipu.collect.server.client.tcp;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.collect.server.config.CommonConfig;
import com.ai.ipu.collect.server.util.MessageUtil;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.timeout.IdleStateEvent;
import io.netty.util.concurrent.GlobalEventExecutor;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

/**
 * 客户端的数据处理服务
 */
class TcpLongConnectHandler extends ChannelInboundHandlerAdapter {
    private static final ILogger LOGGER = IpuLoggerFactory.createLogger(TcpLongConnectHandler.class);
    private static final String TCP_HEART_BEAT = CommonConfig.getTcpHeartBeat();
    private static final String TCP_DELIMITER = CommonConfig.getTcpDelimiter();
    /**
     * 10 seconds, matching the delay announced in the log message.
     */
    private static final long RECONNECT_WAIT_MILLIS = 10 * 1000;
    /**
     * Owning client. Its connect() replaces the client's channel field, which its heartbeat task
     * also uses.
     */
    private final TcpLongConnectClient client;

    TcpLongConnectHandler(TcpLongConnectClient tcpLongConnectClient) {
        this.client = tcpLongConnectClient;
    }

    /**
     * 连接上后输出日志
     *
     * @param ctx 消息上下文
     */
    @Override
    public void channelActive(ChannelHandlerContext ctx) {
        LOGGER.info("TCP长连接客户端接入成功");
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) {
        LOGGER.debug("连接断开，10s之后尝试重新连接服务器。");
        // The wait and the reconnect run on Netty's global executor, so the I/O thread is not blocked.
        GlobalEventExecutor.INSTANCE.schedule(() -> {
            try {
                // A successful connect builds a new pipeline from the client's initializer, with a
                // new handler. If that connection later drops, the new handler schedules the next
                // attempt. A connect that fails produces no active channel, so no further attempt
                // follows.
                client.connect();
            } catch (InterruptedException e) {
                LOGGER.error("ChannelInactive InterruptedException：", e);
                // 重新设置中断状态
                Thread.currentThread().interrupt();
            }
        }, RECONNECT_WAIT_MILLIS, TimeUnit.MILLISECONDS).addListener(future -> {
            // A failed reconnect is logged as the handler logs other exceptions.
            if (!future.isSuccess()) {
                // The scheduled future fails when connect() throws, for example when sync()
                // rethrows a refused connection.
                LOGGER.error("客户端捕获到异常。", future.cause());
            }
        });
    }

    /**
     * 接收服务端消息
     *
     * @param ctx 消息上下文
     * @param msg 消息
     */
    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) {
        // 接到服务器返回的消息
        ByteBuf byteBuf = (ByteBuf) msg;
        byte[] content = new byte[byteBuf.readableBytes()];
        byteBuf.readBytes(content);
        // Released right after copying, because this handler consumes the frame and does not pass
        // it on.
        byteBuf.release();
        String strContentEncode = new String(content, StandardCharsets.UTF_8);
        // The exact comparison works because the decoder has already removed the delimiter from
        // the frame.
        if (strContentEncode.equals(TCP_HEART_BEAT)) {
            LOGGER.debug("收到心跳包: " + strContentEncode);
        } else {
            // 非心跳消息时解码
            String strContentDecode = MessageUtil.getDecodeContent(strContentEncode);
            LOGGER.debug("长连接TCP客户端收到的信息: " + strContentDecode);
        }
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        // Only logs. The channel stays open, and the exception is not passed further.
        LOGGER.error("客户端捕获到异常。", cause);
    }

    /**
     * 长连接发送心跳包事件
     */
    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) {
        // Only IdleStateEvents trigger a heartbeat. Other user events are ignored and not
        // forwarded.
        if (evt instanceof IdleStateEvent) {
            ctx.writeAndFlush((TCP_HEART_BEAT + TCP_DELIMITER).getBytes(StandardCharsets.UTF_8));
        }
    }
}
