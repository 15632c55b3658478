package pelrabex.server;

import pelrabex.util.LOGGER;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

/**
 * UDP-Socketserver.
 * 
 */
public class UDPSocketServer extends Thread{
    /**
     * Socket which is listning
     */
    private DatagramSocket socket;
    /**
     * Contains info if the server is running or not.
     */
    private volatile boolean running = true;
    /**
     * Portnumber where this socket is listning on.
     */
    private int port;
    /**
     * 65507 is the largest payload an IPv4 UDP datagram can carry (65535 minus 8 header bytes and
     * 20 IP header bytes). A longer incoming packet would be truncated.
     */
    private byte[] buffer = new byte[65507];
    
    /**
     * Creates a new UDP-Socket
     * @param port	Port
     * @param host	Address to bind to
     */
    public UDPSocketServer(int port, String host) throws SocketException, UnknownHostException{
        // Resolving the host can throw UnknownHostException, which reaches the caller before any
        // socket exists.
        socket = new DatagramSocket(port, InetAddress.getByName(host));
        this.port = port;
        this.setName("UdpSocketServer-" + host + ":"+port);        
    }
	
    /**
     * New Thread for Socket.
     */
    @Override
    public void run(){
        // The loop ends when close() in stopIt makes receive throw, and that exception is logged.
        while (running){
            // Every packet reuses the same buffer, so received data is overwritten by the next
            // receive.
            DatagramPacket dp = new DatagramPacket (buffer, buffer.length);
            try {
                socket.receive(dp);
            } catch (Exception e) {
                // A failed receive is logged, and the loop goes on while running is still true.
                LOGGER.out(3, e.toString(), this);
            }
        }
        LOGGER.out(1, "Stopped UDP-Socket. \n", this);
    }
    
    /**
     * Clears the flag first so that the run loop exits once close() interrupts the blocking
     * receive.
     */
    public synchronized void stopIt(){
        this.running = false;
        // disconnect is called only on a connected socket.
        if (socket.isConnected()){
            socket.disconnect();
        }
        socket.close();
    }
    
    /**
     * Returns true once send returns. UDP gives no delivery confirmation, so true only means the
     * packet was handed to the socket. A send to a port where nothing listens still gives true.
     */
    public boolean sendUDP(String host, int port, String message){
        // Port 0 and negative ports are rejected, as are a null host or message. In these cases
        // nothing is sent.
        if (host == null || message == null || port <= 0){
            return false;
        }
        try {
            // The host is resolved on every call. A name that doesn't resolve ends in the catch
            // and gives false.
            InetAddress remote = InetAddress.getByName(host);
            // This uses the platform default charset. A message longer than the UDP limit fails in
            // send and returns false.
            byte[] out = message.getBytes();
            // The packet goes out through the server's own socket, so its source port is the bound
            // port.
            DatagramPacket dp = new DatagramPacket(out, out.length, remote, port);
            socket.send(dp);
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

}
