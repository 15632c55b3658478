/*
 * Accepts clients on one host and port and starts a SocketConnection thread for each. Live
 * connections are kept in a Vector, which is synchronized, because accept adds them on this thread
 * while each connection removes itself from its own thread.
 */
package pelrabex.server;

import pelrabex.Pelrabex;
import pelrabex.util.LOGGER;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Vector;

/** The command socket: one SocketConnection for each client. */
public class SocketListener extends Thread {
    private final Pelrabex pelrabex;
    private final ServerSocket server;
    private final Vector<SocketConnection> connections = new Vector<SocketConnection>();

    public SocketListener(Pelrabex pelrabex, String host, int port) throws IOException {
        this.pelrabex = pelrabex;
        // The host is resolved by name, so an unknown host fails here with an IOException; 50 is
        // the backlog of waiting connections.
        this.server = new ServerSocket(port, 50, InetAddress.getByName(host));
        this.setName("SocketListener-" + host + ":" + port);
    }

    @Override
    public void run() {
        // The loop ends only once the server socket is closed; an accept failure on an open socket
        // is logged and accept is tried again.
        while (!this.server.isClosed()) {
            try {
                SocketConnection connection = new SocketConnection(this, this.server.accept());
                this.connections.add(connection);
                connection.start();
            } catch (IOException e) {
                LOGGER.out(3, e.toString(), this);
            }
        }
    }

    public int getConnectionsSize() {
        return this.connections.size();
    }

    public Pelrabex getPelrabex() {
        return this.pelrabex;
    }

    void remove(SocketConnection connection) {
        this.connections.remove(connection);
    }
}
