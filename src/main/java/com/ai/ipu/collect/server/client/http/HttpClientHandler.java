/*
 * Sends one HTTP request when the channel becomes active, logs the decoded reply when it arrives,
 * and then closes the channel. The method given at construction decides where the payload goes.
 * POST puts it in a JSON body under "data"; any other method puts it URL-encoded in the query
 * string. channelActive builds and writes the request, and channelRead consumes the reply. Because
 * channelRead casts to FullHttpResponse, the pipeline ahead of this handler must already aggregate
 * responses into full messages.
 */
package com.ai.ipu.collect.server.client.http;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.collect.server.config.CommonConfig;
import com.ai.ipu.collect.server.util.MessageUtil;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.codec.http.DefaultFullHttpRequest;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaderValues;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpVersion;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * http客户端的消息服务
 *
 */
class HttpClientHandler extends ChannelInboundHandlerAdapter {
    private static final ILogger LOGGER = IpuLoggerFactory.createLogger(HttpClientHandler.class);
    private static final String PROTOCOL_PATH = "/ipu/protocol";
    private static final String DATA_KEY = "data";
    /**
     * Resolves to "/ipu/protocol?data=". The GET branch appends the URL-encoded message to it.
     */
    private static final String PROTOCOL_PATH_WITH_DATA = PROTOCOL_PATH + "?" + DATA_KEY + "=";
    private final HttpMethod method;
    /**
     * Without the Base64 flag, this text is put into the POST body unquoted, so it must already be
     * a valid JSON value.
     */
    private final String message;

    HttpClientHandler(HttpMethod method, String message) {
        this.method = method;
        this.message = message;
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) {
        FullHttpResponse response = (FullHttpResponse) msg;
        ByteBuf byteBuf = response.content();
        // Copies the readable bytes so they can be turned into a UTF-8 string. The read advances
        // the buffer's reader index.
        byte[] content = new byte[byteBuf.readableBytes()];
        byteBuf.readBytes(content);
        String strContentEncode = new String(content, StandardCharsets.UTF_8);
        String strContentDecode = MessageUtil.getDecodeContent(strContentEncode);
        HttpHeaders headers = response.headers();
        LOGGER.debug("headers:" + headers.entries().toString());
        // An empty decoded result is not logged.
        if (!"".equals(strContentDecode)) {
            // 解码后的内容不为空时输出
            LOGGER.debug("content:" + strContentDecode);
        }
        // The response is consumed here and not passed on, so this handler releases it. Closing
        // then ends the one-request exchange.
        response.release();
        ctx.close();
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        LOGGER.info("HTTP客户端接入成功");
        FullHttpRequest request;
        // Every method other than POST takes the GET branch.
        if (HttpMethod.POST.equals(method)) {
            URI uri = new URI(PROTOCOL_PATH);
            // For example, message {"a":1} gives {"data": {"a":1}}. With the Base64 flag, the
            // message is quoted as a JSON string instead, because Base64 text is not a JSON value
            // by itself.
            String sendMessage = "{\"data\": " + message + "}";
            if (CommonConfig.hasBase64Flag()) {
                // 使用base64编码时的payload
                sendMessage = "{\"data\": \"" + message + "\"}";
            }
            request = new DefaultFullHttpRequest(HttpVersion.HTTP_1_1, HttpMethod.POST,
                    uri.toASCIIString(), Unpooled.wrappedBuffer(sendMessage.getBytes(StandardCharsets.UTF_8)));
        } else {
            // 使用GET方式时Payload在URL上
            URI uri = new URI(PROTOCOL_PATH_WITH_DATA + URLEncoder.encode(message, "UTF-8"));
            // This GET request has no body, so the Content-Length set below is 0.
            request = new DefaultFullHttpRequest(HttpVersion.HTTP_1_1, HttpMethod.GET,
                    uri.toASCIIString());
        }
        // Content-Length is the body's readable byte count: the UTF-8 length of the JSON for POST,
        // and 0 for GET. Keep-alive is requested, but channelRead closes the channel after the
        // first reply.
        request.headers().set(HttpHeaderNames.CONTENT_TYPE, "text/plain;charset=UTF-8")
                .set(HttpHeaderNames.CONNECTION, HttpHeaderValues.KEEP_ALIVE)
                .set(HttpHeaderNames.CONTENT_LENGTH, request.content().readableBytes());
        // 发送消息
        ctx.writeAndFlush(request);
    }
}
