/*
 * Serves one command-socket client on its own thread. It reads UTF-8 lines until the client closes
 * and hands each trimmed, non-blank line to a CommandHandler built for this connection; the
 * handler writes its output back through writeToOutput. When reading ends, whether by close or by
 * an I/O error, the socket is closed and the connection removes itself from its SocketListener.
 */
package pelrabex.server;

import pelrabex.server.commands.CommandHandler;
import pelrabex.util.LOGGER;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/** One client of the command socket: each line is a command, answered by its output and "OK" or "Error <code>". */
public class SocketConnection extends Thread {
    private final SocketListener listener;
    private final Socket socket;
    private final PrintWriter out;

    public SocketConnection(SocketListener listener, Socket socket) throws IOException {
        this.listener = listener;
        this.socket = socket;
        // Autoflush is on, so each println reaches the client at once, and a command's output
        // lines and its status line arrive in the order written.
        this.out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8), true);
        this.setName("SocketConnection-" + socket.getRemoteSocketAddress());
    }

    @Override
    public void run() {
        CommandHandler handler = new CommandHandler(this);
        try (BufferedReader in = new BufferedReader(
                new InputStreamReader(this.socket.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                // A blank line gets no status line at all, so a client must not wait for an answer
                // after sending an empty line.
                if (line.isBlank()) {
                    continue;
                }
                int code = handler.handle(line.trim());
                this.writeToOutput(code == 0 ? "OK" : "Error " + code);
            }
        } catch (IOException e) {
            LOGGER.out(3, e.toString(), this);
        } finally {
            try {
                this.socket.close();
            } catch (IOException e) {
                LOGGER.out(3, e.toString(), this);
            }
            // Removal runs in finally, so getConnectionsSize on the listener drops for every ended
            // client, even after a read error.
            this.listener.remove(this);
        }
    }

    public String getTabs() {
        return "\t";
    }

    public void writeToOutput(String line) {
        this.out.println(line);
    }

    public SocketListener getSocketListener() {
        return this.listener;
    }
}
