// Stand-in for Asterisk's manager interface (AMI), since Asterisk can't be installed here.
// Run: java stubs/AsteriskManager.java [port] [user] [secret]   (defaults 5038 pelrabex pelrabex)
// It answers Challenge, Login, CoreSettings, Ping, Status, SIPnotify and Logoff, and turns lines on
// standard input into events for every logged-in client:
//   Newchannel <channel> | Hangup <channel> | ExtensionStatus <exten> <status>
//   QueueCallerJoin <queue> <channel> | QueueCallerLeave <queue> <channel> | Forget <channel>
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AsteriskManager {
    static String user;
    static String secret;
    static final Set<String> channels = ConcurrentHashMap.newKeySet();
    static final Map<String, List<String>> queueCallers = new ConcurrentHashMap<>();
    static final Set<PrintWriter> loggedIn = ConcurrentHashMap.newKeySet();

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 5038;
        user = args.length > 1 ? args[1] : "pelrabex";
        secret = args.length > 2 ? args[2] : "pelrabex";
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        System.out.println("Manager stand-in on port " + port);
        new Thread(AsteriskManager::readCommands).start();
        while (true) {
            Socket client = server.accept();
            new Thread(() -> serve(client)).start();
        }
    }

    static void readCommands() {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
            String line;
            while ((line = in.readLine()) != null) {
                String[] w = line.trim().split("\\s+");
                String c = w[0];
                if (c.equals("Newchannel") && w.length == 2) {
                    channels.add(w[1]);
                    // Events carry only these few headers; Asterisk's own Newchannel and Hangup
                    // events carry many more, such as caller ID and channel state.
                    event("Event: Newchannel\r\nChannel: " + w[1] + "\r\nUniqueid: " + System.nanoTime() + "\r\n");
                } else if (c.equals("Hangup") && w.length == 2) {
                    channels.remove(w[1]);
                    event("Event: Hangup\r\nChannel: " + w[1] + "\r\nCause: 16\r\n");
                } else if (c.equals("Forget") && w.length == 2) {
                    channels.remove(w[1]);
                } else if (c.equals("ExtensionStatus") && w.length == 3) {
                    event("Event: ExtensionStatus\r\nExten: " + w[1] + "\r\nContext: default\r\nStatus: " + w[2] + "\r\n");
                } else if ((c.equals("QueueCallerJoin") || c.equals("QueueCallerLeave")) && w.length == 3) {
                    List<String> callers = queueCallers.computeIfAbsent(w[1], q -> new ArrayList<>());
                    int count;
                    synchronized (callers) {
                        if (c.equals("QueueCallerJoin")) {
                            callers.add(w[2]);
                        } else {
                            callers.remove(w[2]);
                        }
                        count = callers.size();
                    }
                    event("Event: " + c + "\r\nQueue: " + w[1] + "\r\nChannel: " + w[2] + "\r\nCount: " + count + "\r\n");
                } else {
                    System.out.println("Unknown command: " + line);
                }
            }
        } catch (Exception e) {
            System.out.println("Standard input: " + e);
        }
    }

    static void event(String text) {
        // In this stub every logged-in client gets every event, while Asterisk filters events by
        // the user's read permissions and by the Events header sent at login, which this stub
        // ignores.
        for (PrintWriter out : loggedIn) {
            send(out, text);
        }
    }

    static void send(PrintWriter out, String text) {
        synchronized (out) {
            out.print(text + "\r\n");
            out.flush();
        }
    }

    static void serve(Socket client) {
        String challenge = null;
        PrintWriter out = null;
        try (client; BufferedReader in = new BufferedReader(
                new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8))) {
            out = new PrintWriter(client.getOutputStream(), false, StandardCharsets.UTF_8);
            synchronized (out) {
                out.print("Asterisk Call Manager/5.0.1\r\n");
                out.flush();
            }
            Map<String, String> action;
            while ((action = readPacket(in)) != null) {
                String name = action.getOrDefault("action", "").toLowerCase();
                String id = action.containsKey("actionid") ? "ActionID: " + action.get("actionid") + "\r\n" : "";
                boolean known = loggedIn.contains(out);
                if (name.equals("challenge")) {
                    challenge = Long.toString(System.nanoTime() % 1000000000L);
                    send(out, "Response: Success\r\n" + id + "Challenge: " + challenge + "\r\n");
                } else if (name.equals("login")) {
                    boolean ok = user.equals(action.get("username")) && (secret.equals(action.get("secret"))
                            || challenge != null && md5(challenge + secret).equals(action.get("key")));
                    if (ok) {
                        loggedIn.add(out);
                        send(out, "Response: Success\r\n" + id + "Message: Authentication accepted\r\n");
                    } else {
                        System.out.println("Refused login of " + action.get("username"));
                        send(out, "Response: Error\r\n" + id + "Message: Authentication failed\r\n");
                    }
                } else if (name.equals("logoff")) {
                    send(out, "Response: Goodbye\r\n" + id + "Message: Thanks for all the fish.\r\n");
                    break;
                } else if (!known) {
                    send(out, "Response: Error\r\n" + id + "Message: Permission denied\r\n");
                } else if (name.equals("coresettings")) {
                    // CoreSettings answers with fixed versions and only these two fields, while
                    // Asterisk reports many more settings.
                    send(out, "Response: Success\r\n" + id + "AMIversion: 5.0.1\r\nAsteriskVersion: 18.0.0\r\n");
                } else if (name.equals("ping")) {
                    send(out, "Response: Success\r\n" + id + "Ping: Pong\r\n");
                } else if (name.equals("status")) {
                    // In this stub any Channel header on Status is ignored, all known channels are
                    // listed, and each Status event holds only the channel name. Asterisk can
                    // limit the reply to one channel and adds state and caller fields.
                    List<String> names = new ArrayList<>(channels);
                    StringBuilder answer = new StringBuilder("Response: Success\r\n" + id
                            + "Message: Channel status will follow\r\n\r\n");
                    for (String channel : names) {
                        answer.append("Event: Status\r\n").append(id).append("Channel: ").append(channel).append("\r\n\r\n");
                    }
                    send(out, answer + "Event: StatusComplete\r\n" + id + "Items: " + names.size() + "\r\n");
                } else if (name.equals("sipnotify")) {
                    // SIPnotify only prints the action and reports success here, while Asterisk
                    // sends a SIP NOTIFY to the named peer.
                    System.out.println("SIPnotify " + action);
                    send(out, "Response: Success\r\n" + id + "Message: Notify Sent\r\n");
                } else {
                    send(out, "Response: Error\r\n" + id + "Message: Invalid/unknown command\r\n");
                }
            }
        } catch (Exception e) {
            System.out.println("Client: " + e);
        } finally {
            loggedIn.remove(out);
        }
    }

    /** One packet: "Key: Value" lines up to an empty line, keys in lower case; null at the end. */
    static Map<String, String> readPacket(BufferedReader in) throws Exception {
        Map<String, String> packet = new LinkedHashMap<>();
        String line;
        while ((line = in.readLine()) != null) {
            if (line.isEmpty()) {
                if (!packet.isEmpty()) {
                    return packet;
                }
                continue;
            }
            int colon = line.indexOf(':');
            if (colon > 0) {
                packet.merge(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim(),
                        (a, b) -> a + "," + b);
            }
        }
        return null;
    }

    static String md5(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        return String.format("%032x", new BigInteger(1, digest));
    }
}
