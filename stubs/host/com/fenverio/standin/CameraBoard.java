/*
 * Stand-in for the Wi-Fi endoscope camera board (a device that cannot be had here), on one address
 * of this machine (127.0.0.1 unless given). It announces a camera on the discovery port every
 * second and serves the board's ports, printing everything it receives:
 *   8855  shell commands framed by DataInterity; answers each with "channel=N" (a channel command
 *         changes N)
 *   8877  raw CameraBroadMessage: a GPIO read starts the key notification, answered only when
 *         the key is pressed: sendGpio() sends a key press (GPIO14)
 *   8888  raw EncryptControlMessage
 *   8080  HTTP: /?action=command&width=W&height=H&fps=25&format=mjpeg|yuv changes the picture it
 *         announces; /?action=stream serves the picture as an MJPEG stream
 *   8866  the GPIO key channel, "gpio:N;" framed by DataInterity
 *   8844  the firmware upload of libupgradejni: a decimal size line, the file, answered "OK";
 *         the board then stays silent for a few seconds, as a rebooting board would
 * Run alone: java ... com.fenverio.standin.CameraBoard [ip]; type "press" to press GPIO14.
 */
package com.fenverio.standin;

import com.fenverio.message.CameraBroadMessageProtos.CameraBroadMessage;
import com.fenverio.message.EncryptControlProtos.EncryptControlMessage;
import com.fenverio.message.MediaDeviceMessageProtos.MediaDeviceMessage;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.TextFormat;
import com.google.protobuf.WireFormat;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class CameraBoard {
    public static final int DISCOVERY_PORT = 8899;
    public static final int SHELL_PORT = 8855;
    public static final int CONTROL_PORT = 8877;
    public static final int ENCRYPT_PORT = 8888;
    public static final int HTTP_PORT = 8080;
    public static final int GPIO_PORT = 8866;
    public static final int UPGRADE_PORT = 8844;
    public static final long SILENT_AFTER_UPGRADE_MS = 8000;

    private final String ip;
    /** Everything the board received, in order, as printed. */
    public final List<String> heard = new CopyOnWriteArrayList<String>();
    private final List<ServerSocket> servers = new ArrayList<ServerSocket>();
    private final List<Socket> controlClients = new CopyOnWriteArrayList<Socket>();
    private final List<Socket> clients = new CopyOnWriteArrayList<Socket>();
    private HttpServer http;
    private DatagramSocket announcer;
    private volatile boolean running;
    private volatile long silentUntil;

    public volatile String apSSID = "WIFICamera_board";
    public volatile MediaDeviceMessage.BroadCode broadCode = MediaDeviceMessage.BroadCode.BROAD_CODE_RT;
    public volatile String customId = "FTR";
    public volatile int versionCode = 4200;
    public volatile String versionName = "4.2.0";
    public volatile int wifiChannel = 6;
    public volatile int width = 640;
    public volatile int height = 480;
    public volatile int format = 1;

    public CameraBoard(String ip) {
        this.ip = ip;
    }

    public static void main(String[] args) throws Exception {
        CameraBoard board = new CameraBoard(args.length > 0 ? args[0] : "127.0.0.1");
        board.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            if (line.trim().equals("press")) {
                board.sendGpio("GPIO14", 1);
            }
        }
        board.stop();
    }

    public void start() throws IOException {
        running = true;
        InetAddress address = InetAddress.getByName(ip);
        serve(address, SHELL_PORT, new Handler() {
            public void handle(Socket socket) throws IOException {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                String command;
                while ((command = readFrame(in)) != null) {
                    hear("shell: " + command);
                    Matcher m = Pattern.compile("channel=(\\d+)").matcher(command);
                    if (m.find()) {
                        wifiChannel = Integer.parseInt(m.group(1));
                    }
                    socket.getOutputStream().write(frame("channel=" + wifiChannel + "\n"));
                }
            }
        });
        serve(address, CONTROL_PORT, new Handler() {
            public void handle(Socket socket) throws IOException {
                controlClients.add(socket);
                byte[] buffer = new byte[1024];
                InputStream in = socket.getInputStream();
                int n;
                while ((n = in.read(buffer)) > 0) {
                    for (byte[] data : split(Arrays.copyOf(buffer, n))) {
                        CameraBroadMessage msg = CameraBroadMessage.parseFrom(data);
                        hear("control: " + TextFormat.shortDebugString(msg));
                    }
                }
            }
        });
        serve(address, ENCRYPT_PORT, new Handler() {
            public void handle(Socket socket) throws IOException {
                byte[] buffer = new byte[1024];
                InputStream in = socket.getInputStream();
                int n;
                while ((n = in.read(buffer)) > 0) {
                    for (byte[] data : split(Arrays.copyOf(buffer, n))) {
                        hear("encrypt: " + TextFormat.shortDebugString(EncryptControlMessage.parseFrom(data)));
                    }
                }
            }
        });
        serve(address, GPIO_PORT, new Handler() {
            public void handle(Socket socket) throws IOException {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                String command;
                while ((command = readFrame(in)) != null) {
                    hear("gpio: " + command);
                }
            }
        });
        serve(address, UPGRADE_PORT, new Handler() {
            public void handle(Socket socket) throws IOException {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                long size = Long.parseLong(readLine(in));
                byte[] buffer = new byte[8192];
                long got = 0;
                while (got < size) {
                    int n = in.read(buffer, 0, (int) Math.min(buffer.length, size - got));
                    if (n < 0) {
                        break;
                    }
                    got += n;
                }
                hear("upload: " + got + " of " + size + " bytes");
                if (got == size) {
                    socket.getOutputStream().write("OK\n".getBytes(StandardCharsets.US_ASCII));
                    silentUntil = System.currentTimeMillis() + SILENT_AFTER_UPGRADE_MS;
                }
            }
        });
        http = HttpServer.create(new InetSocketAddress(address, HTTP_PORT), 0);
        http.createContext("/", this::handleHttp);
        http.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        http.start();

        announcer = new DatagramSocket();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                announce();
            }
        }, "board-announce");
        thread.setDaemon(true);
        thread.start();
        System.out.println("board: up on " + ip);
    }

    public void stop() {
        running = false;
        for (ServerSocket server : servers) {
            close(server);
        }
        for (Socket client : clients) {
            close(client);
        }
        if (http != null) {
            http.stop(0);
        }
        if (announcer != null) {
            announcer.close();
        }
    }

    /** Sends a GPIO reply to every client of the control port; GPIO14 is the photo key. */
    public void sendGpio(String name, int val) throws IOException {
        for (Socket socket : controlClients) {
            send(socket, gpio(name, val));
        }
    }

    /** How many of the received lines contain text. */
    public int count(String text) {
        int n = 0;
        for (String line : heard) {
            if (line.contains(text)) {
                n++;
            }
        }
        return n;
    }

    public MediaDeviceMessage announcement() {
        MediaDeviceMessage.Source.Builder source = MediaDeviceMessage.Source.newBuilder().setIndex(1);
        int[][] sizes = {{640, 480}, {1280, 720}};
        for (int f = 1; f <= 2; f++) {
            MediaDeviceMessage.Format.Builder fmt = MediaDeviceMessage.Format.newBuilder().setFormat(f);
            for (int[] size : sizes) {
                fmt.addResolution(MediaDeviceMessage.Resolution.newBuilder()
                        .setWidth(size[0]).setHeight(size[1]).setFps(25));
            }
            source.addFormat(fmt);
        }
        return MediaDeviceMessage.newBuilder()
                .setProto(MediaDeviceMessage.Protocol.PROTO_TCP)
                .setIp(MediaDeviceMessage.IpAddress.newBuilder().setData(ip))
                .setParam(MediaDeviceMessage.ServiceParam.newBuilder().setPort(HTTP_PORT)
                        .setWifichannel(wifiChannel).setSproto(MediaDeviceMessage.ServiceProtocol.SER_PROTO_HTTP)
                        .setApSSID(apSSID))
                .setCameraStatus(MediaDeviceMessage.CameraStatus.CAMERA_STATUS_OPENED)
                .setBroadCode(broadCode).setBroadVersionCode(versionCode).setBroadVersionName(versionName)
                .setCustomId(customId).setInterlace(0)
                .setCurWidth(width).setCurHeight(height).setCurFormat(format)
                .addSource(source)
                .build();
    }

    private void announce() {
        while (running) {
            if (System.currentTimeMillis() >= silentUntil) {
                byte[] data = announcement().toByteArray();
                try {
                    announcer.send(new DatagramPacket(data, data.length, InetAddress.getByName("127.0.0.1"),
                            DISCOVERY_PORT));
                } catch (IOException e) {
                    if (running) {
                        System.out.println("board: announce failed: " + e);
                    }
                }
            }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private void handleHttp(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        hear("http: " + exchange.getRequestURI());
        Map<String, String> params = new HashMap<String, String>();
        if (query != null) {
            for (String pair : query.split("&")) {
                String[] kv = pair.split("=", 2);
                params.put(kv[0], kv.length > 1 ? kv[1] : "");
            }
        }
        if ("command".equals(params.get("action"))) {
            width = Integer.parseInt(params.get("width"));
            height = Integer.parseInt(params.get("height"));
            format = "yuv".equals(params.get("format")) ? 2 : 1;
            byte[] ok = "OK".getBytes(StandardCharsets.US_ASCII);
            exchange.sendResponseHeaders(200, ok.length);
            exchange.getResponseBody().write(ok);
            exchange.close();
        } else if ("stream".equals(params.get("action"))) {
            stream(exchange);
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        }
    }

    /** Five frames a second of a plain picture at the current size, until the client goes. */
    private void stream(HttpExchange exchange) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "multipart/x-mixed-replace;boundary=frame");
        exchange.sendResponseHeaders(200, 0);
        OutputStream out = exchange.getResponseBody();
        try {
            int frame = 0;
            while (running && System.currentTimeMillis() >= silentUntil) {
                byte[] jpeg = jpeg(width, height, frame++);
                out.write(("--frame\r\nContent-Type: image/jpeg\r\nContent-Length: " + jpeg.length
                        + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                out.write(jpeg);
                out.write("\r\n".getBytes(StandardCharsets.US_ASCII));
                out.flush();
                Thread.sleep(200);
            }
        } catch (IOException | InterruptedException e) {
            // the client went away
        } finally {
            exchange.close();
        }
    }

    /**
     * Paints a synthetic picture, where a camera board would send frames from its camera: a dark
     * red field with a light disc that moves 4 pixels right each frame and starts over after every
     * tenth. For example, at 640x480 the disc has a radius of 120, and by frame 9 its left edge is
     * at 356.
     */
    private static byte[] jpeg(int width, int height, int frame) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0x80, 0x30, 0x30));
        g.fillRect(0, 0, width, height);
        g.setColor(new Color(0xF0, 0xC0, 0xA0));
        int r = Math.min(width, height) / 4;
        g.fillOval(width / 2 - r + (frame % 10) * 4, height / 2 - r, 2 * r, 2 * r);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    private interface Handler {
        void handle(Socket socket) throws IOException;
    }

    private void serve(InetAddress address, final int port, final Handler handler) throws IOException {
        final ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(address, port));
        servers.add(server);
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (running) {
                    final Socket socket;
                    try {
                        socket = server.accept();
                    } catch (IOException e) {
                        return;
                    }
                    clients.add(socket);
                    Thread client = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                handler.handle(socket);
                            } catch (IOException | RuntimeException e) {
                                if (running) {
                                    System.out.println("board: port " + port + ": " + e);
                                }
                            } finally {
                                controlClients.remove(socket);
                                close(socket);
                            }
                        }
                    }, "board-" + port);
                    client.setDaemon(true);
                    client.start();
                }
            }
        }, "board-accept-" + port);
        thread.setDaemon(true);
        thread.start();
    }

    private void hear(String line) {
        heard.add(line);
        System.out.println("board: " + line);
    }

    private static CameraBroadMessage gpio(String name, int val) {
        return CameraBroadMessage.newBuilder()
                .setType(CameraBroadMessage.MsgType.MSG_TYPE_READ_GPIO_PARAM)
                .setGpioctrl(CameraBroadMessage.GPIOCtrl.newBuilder().addParam(
                        CameraBroadMessage.GPIOParam.newBuilder().setName(name).setDirect(0).setVal(val)))
                .build();
    }

    private static synchronized void send(Socket socket, CameraBroadMessage msg) throws IOException {
        socket.getOutputStream().write(msg.toByteArray());
        socket.getOutputStream().flush();
    }

    /**
     * Raw messages have no framing, and a read may hold several. Each message begins with its
     * type, field 1, as protobuf writes fields in number order: a second field 1 starts the next.
     */
    private static List<byte[]> split(byte[] data) throws IOException {
        List<byte[]> messages = new ArrayList<byte[]>();
        CodedInputStream in = CodedInputStream.newInstance(data);
        int start = 0;
        boolean typed = false;
        while (!in.isAtEnd()) {
            int pos = in.getTotalBytesRead();
            int tag = in.readTag();
            if (WireFormat.getTagFieldNumber(tag) == 1) {
                if (typed) {
                    messages.add(Arrays.copyOfRange(data, start, pos));
                    start = pos;
                }
                typed = true;
            }
            in.skipField(tag);
        }
        messages.add(Arrays.copyOfRange(data, start, data.length));
        return messages;
    }

    /** A DataInterity frame: AAAA, the length in 4 bytes low first, GGGG, payload, EEEE. */
    private static byte[] frame(String payload) {
        byte[] data = payload.getBytes(StandardCharsets.ISO_8859_1);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write('A'); out.write('A'); out.write('A'); out.write('A');
        for (int i = 0; i < 4; i++) {
            out.write((data.length >> (8 * i)) & 0xff);
        }
        out.write('G'); out.write('G'); out.write('G'); out.write('G');
        out.write(data, 0, data.length);
        out.write('E'); out.write('E'); out.write('E'); out.write('E');
        return out.toByteArray();
    }

    private static String readFrame(DataInputStream in) throws IOException {
        byte[] head = new byte[12];
        try {
            in.readFully(head);
        } catch (java.io.EOFException e) {
            return null;
        }
        String tags = new String(head, 0, 4, StandardCharsets.ISO_8859_1) + new String(head, 8, 4, StandardCharsets.ISO_8859_1);
        if (!tags.equals("AAAAGGGG")) {
            throw new IOException("not a frame: " + tags);
        }
        int length = (head[4] & 0xff) | ((head[5] & 0xff) << 8) | ((head[6] & 0xff) << 16) | ((head[7] & 0xff) << 24);
        byte[] payload = new byte[length + 4];
        in.readFully(payload);
        return new String(payload, 0, length, StandardCharsets.ISO_8859_1);
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            sb.append((char) c);
        }
        return sb.toString().trim();
    }

    private static void close(java.io.Closeable closeable) {
        try {
            closeable.close();
        } catch (IOException e) {
            // already closed
        }
    }
}
