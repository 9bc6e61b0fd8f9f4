/*
 * Reads each datagram that reaches the test client's UDP channel, logs where it came from and,
 * when it is not empty, logs its text after passing it through MessageUtil.getDecodeContent. Netty
 * calls channelRead0 once per packet, which hands off to readMessage, and that method closes the
 * channel at the end, which releases a caller waiting on the channel's close future.
 */
package com.ai.ipu.collect.server.client.udp;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.collect.server.util.MessageUtil;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.socket.DatagramPacket;

import java.nio.charset.StandardCharsets;

class UdpClientHandler extends SimpleChannelInboundHandler<DatagramPacket> {

    private static final ILogger LOGGER = IpuLoggerFactory.createLogger(UdpClientHandler.class);

    /**
     * 启动
     */
    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        LOGGER.info("UDP客户端接入成功");
        super.channelActive(ctx);
    }

    /**
     * 接收消息
     */
    protected void readMessage(ChannelHandlerContext ctx, DatagramPacket msg) {
        ByteBuf byteBuf = msg.content();
        // The array is sized to readableBytes so the whole payload is copied out before
        // SimpleChannelInboundHandler releases the packet once channelRead0 returns.
        byte[] content = new byte[byteBuf.readableBytes()];
        byteBuf.readBytes(content);
        String strContentEncode = new String(content, StandardCharsets.UTF_8);
        LOGGER.debug("消息来源：" + msg.sender().getHostString() + "，端口：" + msg.sender().getPort());
        // An empty payload skips decoding, but the channel is still closed below.
        if(!"".equals(strContentEncode)) {
            String strContentDecode = MessageUtil.getDecodeContent(strContentEncode);
            LOGGER.debug("消息内容：" + strContentDecode);
        }
        // Closing after the first packet means only one reply is handled per channel.
        ctx.close();
    }

    @Override
    protected void channelRead0(ChannelHandlerContext context, DatagramPacket packet) throws Exception {
        readMessage(context, packet);
    }

}
