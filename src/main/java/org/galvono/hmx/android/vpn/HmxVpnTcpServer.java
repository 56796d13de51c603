/*
 * Accepts TCP connections that the packet router has redirected to a local listener. It relays
 * each one to its original destination through the loopback HMX proxy, using an HTTP CONNECT
 * handshake. The accept thread hands each socket to a worker. The worker recovers the destination
 * from the NAT table by the peer's mapped port and address, opens a VPN-protected socket to the
 * proxy, completes the handshake and then copies bytes both ways. A shared socket set lets close()
 * tear down every open client and proxy socket, and start() must run once after construction.
 */
package org.galvono.hmx.android.vpn;

import android.net.VpnService;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.Semaphore;

import org.galvono.hmx.core.HttpConnectHandshake;

/** Transparent TCP exit through the loopback HMX proxy, using a VPN-protected proxy socket. */
public final class HmxVpnTcpServer implements Closeable {
    private final VpnService vpn;
    private final NatTable nat;
    private final int hmxProxyPort;
    private final ServerSocket listener;
    private final Thread acceptThread;
    /**
     * Each served client occupies one thread for serve and one for its downlink pipe, so 64
     * permits times 2 fills all 128 threads.
     */
    private final ExecutorService workers = Executors.newFixedThreadPool(128);
    /**
     * Connections beyond 64 concurrent clients are closed at once rather than queued.
     */
    private final Semaphore clients = new Semaphore(64);
    /**
     * Holds every open client and proxy socket so close() can close them and unblock threads
     * waiting in socket reads.
     */
    private final Set<Socket> sockets = Collections.newSetFromMap(new ConcurrentHashMap<>());
    private volatile boolean running;

    public HmxVpnTcpServer(VpnService vpn, NatTable nat, String bindAddress, int hmxProxyPort)
            throws IOException {
        this.vpn = vpn;
        this.nat = nat;
        this.hmxProxyPort = hmxProxyPort;
        // Port 0 picks a free port, read back through port(), with a backlog of 32 pending
        // connections.
        listener = new ServerSocket(0, 32, InetAddress.getByName(bindAddress));
        acceptThread = new Thread(this::acceptLoop, "hmx-vpn-accept");
    }

    public int port() { return listener.getLocalPort(); }

    public void start() {
        running = true;
        acceptThread.start();
    }

    private void acceptLoop() {
        while (running) {
            final Socket socket;
            try {
                socket = listener.accept();
            } catch (IOException ignored) {
                return;
            }
            if (!clients.tryAcquire()) { closeQuietly(socket); continue; }
            sockets.add(socket);
            try {
                workers.execute(() -> {
                    try { serve(socket); } finally {
                        sockets.remove(socket);
                        closeQuietly(socket);
                        clients.release();
                    }
                });
            } catch (RuntimeException ignored) {
                sockets.remove(socket);
                closeQuietly(socket);
                clients.release();
            }
        }
    }

    private void serve(Socket socket) {
        // The router rewrote packets so the peer appears as the remote IPv4 address on the mapped
        // port, and these two values select the NAT entry.
        if (!(socket.getInetAddress() instanceof Inet4Address)) return;
        NatTable.Entry entry = nat.acquire(socket.getPort(),
                ByteBuffer.wrap(socket.getInetAddress().getAddress()).getInt());
        // Without a matching idle entry, returning lets the task's finally close the client
        // socket.
        if (entry == null) return;
        Socket proxy = new Socket();
        // Registered before any blocking call so close() can end the connect or handshake.
        sockets.add(proxy);
        try {
            proxy.bind(null);
            // protect keeps the proxy connection out of the VPN, and it must happen before
            // connect.
            if (!vpn.protect(proxy)) throw new IOException("VPN protect failed");
            proxy.connect(new InetSocketAddress("127.0.0.1", hmxProxyPort), 5000);
            // The 10 s read limit applies only during the handshake and is lifted afterwards,
            // because relayed streams may stay idle.
            proxy.setSoTimeout(10000);
            proxy.getOutputStream().write(HttpConnectHandshake.request(
                    CommonMethods.ipIntToString(entry.remoteIp), entry.remotePort));
            byte[] buffer = new byte[2048];
            HttpConnectHandshake handshake = new HttpConnectHandshake();
            while (!handshake.isComplete()) {
                int count = proxy.getInputStream().read(buffer);
                if (count < 0) throw new IOException("Local CONNECT ended early");
                ByteBuffer input = ByteBuffer.wrap(buffer, 0, count);
                handshake.consume(input);
                // Bytes that arrived after the CONNECT response belong to the client stream.
                if (handshake.isComplete() && input.hasRemaining())
                    socket.getOutputStream().write(buffer, input.position(), input.remaining());
            }
            proxy.setSoTimeout(0);
            // The downlink runs on a second worker while the uplink runs on this thread, and
            // waiting on it keeps the NAT entry active until both directions end.
            Future<?> downlink = workers.submit(() -> pipe(proxy, socket));
            pipe(socket, proxy);
            try { downlink.get(); }
            catch (Exception ignored) { closeQuietly(proxy); }
        } catch (Exception ignored) {
            // One failed client connection must not disturb the VPN or other clients.
        } finally {
            // Releasing marks the entry idle so NatTable can evict it once its timeout passes.
            nat.release(entry);
            sockets.remove(proxy);
            closeQuietly(proxy);
        }
    }

    /**
     * Copies until end of stream, then half-closes the target so the opposite direction keeps
     * running. Any I/O error closes both sockets, which also ends the other pipe's blocking read.
     */
    private static void pipe(Socket source, Socket target) {
        byte[] buffer = new byte[16384];
        try {
            InputStream input = source.getInputStream();
            OutputStream output = target.getOutputStream();
            int count;
            while ((count = input.read(buffer)) >= 0) output.write(buffer, 0, count);
            target.shutdownOutput();
        } catch (IOException ignored) {
            closeQuietly(source);
            closeQuietly(target);
        }
    }

    @Override
    public void close() {
        running = false;
        try { listener.close(); } catch (IOException ignored) { }
        for (Socket socket : sockets) closeQuietly(socket);
        // Sockets are closed before the pool stops because blocking socket reads do not respond to
        // thread interrupts.
        workers.shutdownNow();
        acceptThread.interrupt();
    }

    private static void closeQuietly(Socket socket) { try { socket.close(); } catch (IOException ignored) { } }
}
