/*
 * Sends one message as soon as the connection opens. If no ACK is configured, it closes
 * immediately; otherwise it collects the server's reply. channelRead appends each incoming chunk
 * to responseBuffer, and channelReadComplete drains it, logs the decoded text, and closes the
 * channel. Because responseBuffer is per instance and is released after the first drain, each
 * handler instance serves exactly one connection and one reply.
 */
package com.ai.ipu.collect.server.client.tcp;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.collect.server.config.CommonConfig;
import com.ai.ipu.collect.server.util.MessageUtil;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.util.ReferenceCountUtil;

import java.nio.charset.StandardCharsets;

/**
 * 客户端的数据处理服务
 *
 */
class TcpShortConnectHandler extends ChannelInboundHandlerAdapter {
    private static final ILogger LOGGER = IpuLoggerFactory.createLogger(TcpShortConnectHandler.class);
    private static final String ACK_MESSAGE = CommonConfig.getAckMessage();
    /**
     * Collects reply chunks across reads, so a reply split into several reads is joined before
     * decoding.
     */
    private final ByteBuf responseBuffer;
    private final String message;

    TcpShortConnectHandler(String message) {
        responseBuffer = Unpooled.buffer();
        this.message = message;
    }

    /**
     * 连接上后发送消息
     *
     * @param ctx 消息上下文
     */
    @Override
    public void channelActive(ChannelHandlerContext ctx) {
        // The outgoing buffer starts with capacity 4 and grows to fit the message's UTF-8 bytes.
        LOGGER.info("TCP客户端接入成功");
        // 发送消息
        ctx.writeAndFlush(Unpooled.buffer(4).writeBytes(message.getBytes(StandardCharsets.UTF_8)));
        // 如无需返回ACK
        if ("".equals(ACK_MESSAGE)) {
            // With an empty ACK setting, no reply is expected, so the channel is closed right
            // after the write is issued.
            ctx.close();
        }
    }

    /**
     * 接收服务端消息
     *
     * @param ctx 消息上下文
     * @param msg 消息
     */
    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) {
        // The chunk is consumed here: it is copied, released, and then appended to the
        // accumulator.
        ByteBuf byteBufTemp = (ByteBuf) msg;
        byte[] content = new byte[byteBufTemp.readableBytes()];
        byteBufTemp.readBytes(content);
        ReferenceCountUtil.release(byteBufTemp);
        responseBuffer.writeBytes(content);
    }

    @Override
    public void channelReadComplete(ChannelHandlerContext ctx) {
        // 接到服务器返回的消息
        byte[] content = new byte[responseBuffer.readableBytes()];
        responseBuffer.readBytes(content);
        // Releasing the accumulator means this instance can handle only a single read-complete.
        ReferenceCountUtil.release(responseBuffer);
        String strContentEncode = new String(content, StandardCharsets.UTF_8);
        // If no bytes were collected, decoding and logging are skipped, but the channel is still
        // closed.
        if (!"".equals(strContentEncode)) {
            // 获取的内容不为空时，解码
            String strContentDecode = MessageUtil.getDecodeContent(strContentEncode);
            LOGGER.debug("短连接TCP客户端收到的信息： " + strContentDecode);
        }
        // 断开连接
        ctx.close();
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        LOGGER.error("客户端捕获到异常。", cause);
        // Closes on any exception so the short connection does not stay open.
        ctx.close();
    }
}
