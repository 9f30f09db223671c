/*
 * Stand-in for a network printer (inkjet or large-format, as its model document says), a device that can't be
 * had here. It speaks BJNP on UDP and TCP port 8611 at the address it is given, taking broadcasts on its
 * network's broadcast address (discovery with its own MAC and that address, device ID, session start and end,
 * set-timeout, read, write, reset) and, inside the written stream, answers the commands in CLSSMakeCommand's
 * XML form from its model document (stubs/printer/*-model.xml: device ID, capability, configuration and status). The
 * data following each SendData is kept, one file per job, in the spool folder. Started by the tests and by the
 * start console inside build/netns.sh's namespace (see README).
 */
package printer;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

public class StandInPrinter implements Closeable {
    public static final int PORT = 8611;
    private static final Pattern ELEMENT = Pattern.compile("<(\\w+)>([^<]*)</\\1>");

    private final InetAddress address;
    private final byte[] mac;
    private final Element model;
    private final File spool;
    private final DatagramSocket udp;
    private final DatagramSocket broadcasts;
    private final ServerSocket tcp;
    private final AtomicInteger nextSession = new AtomicInteger(0x100);
    private final AtomicInteger nextJob = new AtomicInteger(16);
    private final List<File> jobs = Collections.synchronizedList(new ArrayList<>());
    private volatile boolean closed;

    public StandInPrinter(String address, File modelFile, File spool) throws Exception {
        this.address = InetAddress.getByName(address);
        NetworkInterface nic = NetworkInterface.getByInetAddress(this.address);
        this.mac = nic.getHardwareAddress();
        this.model = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(modelFile).getDocumentElement();
        dropBlanks(model);
        this.spool = spool;
        spool.mkdirs();
        udp = new DatagramSocket(new InetSocketAddress(this.address, PORT));
        broadcasts = new DatagramSocket(null);   // shared with other printers on the network
        broadcasts.setReuseAddress(true);
        broadcasts.bind(new InetSocketAddress(nic.getInterfaceAddresses().stream()
                .filter(a -> this.address.equals(a.getAddress())).findFirst().get().getBroadcast(), PORT));
        tcp = new ServerSocket();
        tcp.setReuseAddress(true);
        tcp.bind(new InetSocketAddress(this.address, PORT));
        daemon(() -> serveUdp(udp));
        daemon(() -> serveUdp(broadcasts));
        daemon(this::serveTcp);
    }

    /** Files of the jobs received so far, one a job, in order. */
    public List<File> jobFiles() {
        return new ArrayList<>(jobs);
    }

    @Override
    public void close() {
        closed = true;
        udp.close();
        broadcasts.close();
        try {
            tcp.close();
        } catch (IOException e) {
            // closing anyway
        }
    }

    private static void daemon(Runnable r) {
        Thread t = new Thread(r, "stand-in printer");
        t.setDaemon(true);
        t.start();
    }

    private static void dropBlanks(Node node) {
        for (Node c = node.getFirstChild(); c != null; ) {
            Node next = c.getNextSibling();
            if (c.getNodeType() == Node.TEXT_NODE && c.getTextContent().trim().isEmpty()) {
                node.removeChild(c);
            } else if (c.getNodeType() != Node.TEXT_NODE) {
                dropBlanks(c);
            }
            c = next;
        }
    }

    // ---- BJNP framing: "BJNP", type, code, status(2), packet id(2), session id(2), length(4), payload

    private static byte[] frame(int type, int code, int packetId, int session, byte[] payload) {
        byte[] f = new byte[16 + payload.length];
        f[0] = 'B'; f[1] = 'J'; f[2] = 'N'; f[3] = 'P';
        f[4] = (byte) type;
        f[5] = (byte) code;
        f[8] = (byte) (packetId >> 8); f[9] = (byte) packetId;
        f[10] = (byte) (session >> 8); f[11] = (byte) session;
        int n = payload.length;
        f[12] = (byte) (n >> 24); f[13] = (byte) (n >> 16); f[14] = (byte) (n >> 8); f[15] = (byte) n;
        System.arraycopy(payload, 0, f, 16, n);
        return f;
    }

    private static int u16(byte[] b, int i) {
        return ((b[i] & 0xff) << 8) | (b[i + 1] & 0xff);
    }

    /** Answers what arrives on socket (its own address, or the network's broadcast address) from its own address. */
    private void serveUdp(DatagramSocket socket) {
        byte[] buf = new byte[2048];
        while (!closed) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                socket.receive(p);
                if (p.getLength() < 16 || buf[0] != 'B' || buf[1] != 'J' || buf[2] != 'N' || buf[3] != 'P') {
                    continue;
                }
                int type = buf[4] & 0xff;
                int code = buf[5] & 0xff;
                byte[] payload = new byte[0];
                int session = u16(buf, 10);
                if (type == 0x01 && code == 0x01) {
                    payload = new byte[16];              // discovery: MAC at 6..11, IPv4 at 12..15
                    System.arraycopy(mac, 0, payload, 6, 6);
                    System.arraycopy(address.getAddress(), 0, payload, 12, 4);
                } else if (type == 0x01 && code == 0x30) {
                    byte[] id = deviceId().getBytes(StandardCharsets.US_ASCII);
                    payload = new byte[2 + id.length];   // length of the ID block first, then the ID
                    payload[0] = (byte) (payload.length >> 8);
                    payload[1] = (byte) payload.length;
                    System.arraycopy(id, 0, payload, 2, id.length);
                } else if ((type == 0x01 || type == 0x02) && code == 0x10) {
                    session = nextSession.incrementAndGet() & 0xffff;
                } else if (type == 0x00 && code == 0x00) {
                    payload = new byte[] {(byte) 0x86, 0x11, 1, 0, 0, 0, 0, 0};   // one print port, BCD 8611
                } else if (code == 0x31 || code == 0x11) {
                    // reset and session end: acknowledged
                } else {
                    continue;
                }
                byte[] reply = frame(type | 0x80, code, u16(buf, 8), session, payload);
                udp.send(new DatagramPacket(reply, reply.length, p.getSocketAddress()));
            } catch (IOException e) {
                if (closed) {
                    return;
                }
            }
        }
    }

    private void serveTcp() {
        while (!closed) {
            try {
                Socket s = tcp.accept();
                daemon(() -> new Connection(s).run());
            } catch (IOException e) {
                if (closed) {
                    return;
                }
            }
        }
    }

    /** One TCP session: BJNP frames in, the IVEC stream carried by the write frames, replies queued for reads. */
    private class Connection {
        private final Socket socket;
        private final ArrayDeque<String> replies = new ArrayDeque<>();
        private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
        private OutputStream jobData;
        private String dataJob;
        private long dataLeft;

        Connection(Socket socket) {
            this.socket = socket;
        }

        void run() {
            try (Socket s = socket) {
                DataInputStream in = new DataInputStream(s.getInputStream());
                OutputStream out = s.getOutputStream();
                byte[] head = new byte[16];
                while (!closed) {
                    in.readFully(head);
                    int len = (int) (((head[12] & 0xffL) << 24) | ((head[13] & 0xff) << 16)
                            | ((head[14] & 0xff) << 8) | (head[15] & 0xff));
                    byte[] payload = new byte[len];
                    in.readFully(payload);
                    int type = head[4] & 0xff;
                    int code = head[5] & 0xff;
                    byte[] answer = new byte[0];
                    if (code == 0x21) {
                        received(payload);
                        answer = new byte[] {(byte) (len >> 24), (byte) (len >> 16), (byte) (len >> 8), (byte) len};
                    } else if (code == 0x20) {
                        String reply = replies.poll();
                        if (reply == null && dataJob != null) {
                            reply = status(dataJob);       // a job is running: its status, as a printer pushes it
                        }
                        answer = reply == null ? answer : reply.getBytes(StandardCharsets.UTF_8);
                    }
                    out.write(frame(type | 0x80, code, u16(head, 8), u16(head, 10), answer));
                    out.flush();
                }
            } catch (IOException e) {
                // session closed by the client
            } finally {
                endData();
            }
        }

        /** The written stream: commands, and after a SendData its raw data. */
        private void received(byte[] data) throws IOException {
            int i = 0;
            while (i < data.length) {
                if (dataLeft > 0) {
                    int n = (int) Math.min(dataLeft, data.length - i);
                    jobData.write(data, i, n);
                    dataLeft -= n;
                    i += n;
                    if (dataLeft == 0) {
                        jobData.close();
                        replies.add(status(dataJob));
                    }
                    continue;
                }
                pending.write(data[i++]);
                String text = pending.toString(StandardCharsets.UTF_8);
                if (text.endsWith("</cmd>")) {
                    pending.reset();
                    command(text);
                } else if (!"<cmd>".startsWith(text.substring(0, Math.min(5, text.length())))) {
                    pending.reset();                 // not a command (BJL data): acknowledged after the write
                    if (i == data.length) {
                        replies.add("<cmd><response>1</response></cmd>");
                    }
                }
            }
        }

        private void command(String xml) throws IOException {
            Matcher m = ELEMENT.matcher(xml);
            Map<String, String> v = new HashMap<>();
            while (m.find()) {
                v.putIfAbsent(m.group(1), m.group(2));
            }
            int op = Integer.parseInt(v.getOrDefault("operationID", "0"));
            String service = v.getOrDefault("serviceType", "0");
            String job = v.get("jobID");
            String body = "";
            switch (op) {
                case 1:
                case 3:
                    replies.add(settingsReply(op, service));
                    return;
                case 7:
                    job = String.format(Locale.ENGLISH, "%08d", nextJob.incrementAndGet());
                    replies.add(reply(op + 1, service, true, job, ""));
                    replies.add(status(job));
                    return;
                case 9:
                    endData();
                    break;
                case 13:
                    replies.add(status(job));
                    return;
                case 15:
                    dataJob = job;
                    dataLeft = Long.parseLong(v.getOrDefault("dataSize", "0"));
                    File f = new File(spool, "job-" + job + ".dat");
                    jobs.add(f);
                    jobData = new FileOutputStream(f);
                    if (dataLeft == 0) {
                        jobData.close();
                    }
                    return;
                case 21:
                    body = "<ijoperationID>" + (Integer.parseInt(v.getOrDefault("ijoperationID", "0")) + 1)
                            + "</ijoperationID><ijresponse>1</ijresponse>";
                    break;
                default:
                    break;
            }
            replies.add(reply(op + 1, service, true, job, body));   // the rest (SetConfiguration, EndJob, ...) accepted
        }

        private void endData() {
            try {
                if (jobData != null) {
                    jobData.close();
                }
            } catch (IOException e) {
                // nothing more to keep
            }
            dataJob = null;
            dataLeft = 0;
        }

        /**
         * A status reply: 2 (processing) while a job's data is on its way or printed, 1 (idle) otherwise, with
         * what the model's status section holds (the loaded roll's input bin and width).
         */
        private String status(String job) {
            String state = (dataJob != null || (job != null && !job.equals("00000002"))) ? "2" : "1";
            Element loaded = section("status", "0");
            return reply(14, "0", true, job, "<status>" + state + "</status><statusDetail>65535</statusDetail>"
                    + (loaded == null ? "" : inner(loaded)));
        }
    }

    /** The reply to GetCapability (op 1) or GetConfiguration (op 3) of a service type. */
    public String settingsReply(int op, String service) {
        Element part = section(op == 1 ? "capability" : "configuration", service);
        return reply(op + 1, service, part != null, null, part != null ? inner(part) : "");
    }

    public String deviceId() {
        return text(model, "deviceID");
    }

    public byte[] macAddress() {
        return mac.clone();
    }

    private Element section(String name, String service) {
        for (Node c = model.getFirstChild(); c != null; c = c.getNextSibling()) {
            if (c instanceof Element && c.getNodeName().equals(name)
                    && service.equals(((Element) c).getAttribute("serviceType"))) {
                return (Element) c;
            }
        }
        return null;
    }

    private static String text(Element e, String name) {
        return e.getElementsByTagName(name).item(0).getTextContent().trim();
    }

    private static String inner(Element e) {
        try {
            StringWriter w = new StringWriter();
            Transformer t = TransformerFactory.newInstance().newTransformer();
            t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling()) {
                t.transform(new DOMSource(c), new StreamResult(w));
            }
            return w.toString();
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

    private static String reply(int op, String service, boolean ok, String job, String body) {
        return "<cmd><operationID>" + op + "</operationID><serviceType>" + service + "</serviceType><response>"
                + (ok ? 1 : 2) + "</response><responseDetail>0</responseDetail>"
                + (job == null ? "" : "<jobID>" + job + "</jobID>") + body + "</cmd>";
    }

    /** Runs the printer on its own: StandInPrinter address model.xml spool-folder */
    public static void main(String[] args) throws Exception {
        new StandInPrinter(args[0], new File(args[1]), new File(args[2]));
        Thread.currentThread().join();
    }
}
