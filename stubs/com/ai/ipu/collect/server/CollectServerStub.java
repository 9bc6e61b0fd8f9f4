package com.ai.ipu.collect.server;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.collect.server.config.CommonConfig;
import com.ai.ipu.collect.server.util.MessageUtil;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.regex.Pattern;

/**
 * Stand-in for the collect server that the test clients talk to, which is not part of this code.
 * It listens on 127.0.0.1 for HTTP /ipu/protocol, the TCP short connection, the TCP long connection
 * (frames split on the configured delimiter) and UDP, logs each message it receives decoded, and
 * answers the encoded ack; a heartbeat on the long connection is answered with the heartbeat.
 */
public class CollectServerStub {

    private static final ILogger LOGGER = IpuLoggerFactory.createLogger(CollectServerStub.class);
    private static final String HOST = "127.0.0.1";
    private static final String TCP_HEART_BEAT = CommonConfig.getTcpHeartBeat();
    private static final String TCP_DELIMITER = CommonConfig.getTcpDelimiter();
    private static final String ACK = MessageUtil.getEncodeContent(CommonConfig.getAckMessage());

    /**
     * Every message as it was received, heartbeats included, in the order of arrival.
     */
    public final BlockingQueue<String> received = new LinkedBlockingQueue<>();

    /**
     * 启动参数：HTTP端口 TCP短连接端口 TCP长连接端口 UDP端口
     */
    public static void main(String[] args) throws IOException {
        new CollectServerStub().start(Integer.parseInt(args[0]), Integer.parseInt(args[1]),
                Integer.parseInt(args[2]), Integer.parseInt(args[3]));
    }

    public void start(int httpPort, int tcpShortPort, int tcpLongPort, int udpPort) throws IOException {
        HttpServer httpServer = HttpServer.create(new InetSocketAddress(HOST, httpPort), 0);
        httpServer.createContext("/ipu/protocol", this::serveHttp);
        httpServer.start();
        ServerSocket tcpShortServer = new ServerSocket(tcpShortPort, 0, InetAddress.getByName(HOST));
        ServerSocket tcpLongServer = new ServerSocket(tcpLongPort, 0, InetAddress.getByName(HOST));
        DatagramSocket udpSocket = new DatagramSocket(new InetSocketAddress(HOST, udpPort));
        startThread(() -> accept(tcpShortServer, false));
        startThread(() -> accept(tcpLongServer, true));
        startThread(() -> serveUdp(udpSocket));
        LOGGER.info("采集服务替身启动，HTTP：" + httpPort + "，TCP短连接：" + tcpShortPort
                + "，TCP长连接：" + tcpLongPort + "，UDP：" + udpPort);
    }

    private interface Task {
        void run() throws IOException;
    }

    private static void startThread(Task task) {
        new Thread(() -> {
            try {
                task.run();
            } catch (IOException e) {
                LOGGER.error("采集服务替身异常", e);
            }
        }).start();
    }

    private void receive(String protocol, String message) {
        received.add(message);
        String content = TCP_HEART_BEAT.equals(message) ? message : MessageUtil.getDecodeContent(message);
        LOGGER.info(protocol + "收到的信息：" + content);
    }

    /**
     * GET的消息在参数data上，POST的消息在JSON的data上
     */
    private void serveHttp(HttpExchange exchange) throws IOException {
        String data;
        if ("POST".equals(exchange.getRequestMethod())) {
            String body = new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A").next();
            data = JSONObject.parseObject(body).getString("data");
        } else {
            String query = exchange.getRequestURI().getRawQuery();
            data = URLDecoder.decode(query.substring(query.indexOf('=') + 1), "UTF-8");
        }
        receive("HTTP", data);
        byte[] ack = ACK.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, ack.length);
        exchange.getResponseBody().write(ack);
        exchange.close();
    }

    private void accept(ServerSocket serverSocket, boolean longConnect) throws IOException {
        while (true) {
            Socket socket = serverSocket.accept();
            startThread(() -> {
                try (Socket s = socket) {
                    if (longConnect) {
                        serveTcpLong(s);
                    } else {
                        serveTcpShort(s);
                    }
                }
            });
        }
    }

    /**
     * 短连接：读取一次发送的内容，返回ACK
     */
    private void serveTcpShort(Socket socket) throws IOException {
        byte[] buffer = new byte[CommonConfig.getMaxFrameLength()];
        int length = socket.getInputStream().read(buffer);
        if (length > 0) {
            receive("TCP短连接", new String(buffer, 0, length, StandardCharsets.UTF_8));
            socket.getOutputStream().write(ACK.getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * 长连接：按分隔符拆分，心跳返回心跳，其他消息返回ACK，均以分隔符结尾
     */
    private void serveTcpLong(Socket socket) throws IOException {
        Scanner scanner = new Scanner(socket.getInputStream(), "UTF-8").useDelimiter(Pattern.quote(TCP_DELIMITER));
        OutputStream out = socket.getOutputStream();
        while (scanner.hasNext()) {
            String frame = scanner.next();
            receive("TCP长连接", frame);
            String answer = TCP_HEART_BEAT.equals(frame) ? TCP_HEART_BEAT : ACK;
            out.write((answer + TCP_DELIMITER).getBytes(StandardCharsets.UTF_8));
        }
    }

    private void serveUdp(DatagramSocket socket) throws IOException {
        byte[] buffer = new byte[CommonConfig.getMaxFrameLength()];
        while (true) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            socket.receive(packet);
            receive("UDP", new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8));
            byte[] ack = ACK.getBytes(StandardCharsets.UTF_8);
            socket.send(new DatagramPacket(ack, ack.length, packet.getSocketAddress()));
        }
    }
}
