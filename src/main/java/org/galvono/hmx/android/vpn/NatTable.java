/*
 * Maps each client connection, keyed by client port, remote address and remote port, to a mapped
 * port in 32768–65535 and back, using two hash maps kept in step. The router calls remember for
 * outgoing packets and lookup for replies. The TCP server claims an entry with acquire for the
 * life of a relayed connection and returns it with release. Apart from clear, entries are removed
 * only when the table is full and they have been idle past the timeout.
 */
package org.galvono.hmx.android.vpn;

import java.util.HashMap;

/** Bounded mapping between client TCP tuples and local mapped ports. */
public final class NatTable {
    public static final class Entry {
        public final int clientPort;
        public final int mappedPort;
        public final int remoteIp;
        public final int remotePort;
        /**
         * Set while a relayed connection owns the entry, and active entries are never evicted.
         */
        boolean active;
        long lastSeenNs;

        Entry(int clientPort, int mappedPort, int remoteIp, int remotePort) {
            this.clientPort = clientPort;
            this.mappedPort = mappedPort;
            this.remoteIp = remoteIp;
            this.remotePort = remotePort;
            lastSeenNs = System.nanoTime();
        }
    }

    /**
     * An idle entry may be evicted after 120 seconds without traffic.
     */
    private static final long TIMEOUT_NS = 120_000_000_000L;
    private static final int MAX_ENTRIES = 512;
    private static final int MIN_PORT = 32768;
    private static final int MAX_PORT = 65535;
    private final HashMap<Long, Entry> byTuple = new HashMap<>();
    private final HashMap<Integer, Entry> byMappedPort = new HashMap<>();
    private int nextPort = MIN_PORT;

    public synchronized Entry remember(int clientPort, int remoteIp, int remotePort, int localExitPort) {
        long key = key(clientPort, remoteIp, remotePort);
        Entry existing = byTuple.get(key);
        if (existing != null) { existing.lastSeenNs = System.nanoTime(); return existing; }
        // Eviction runs only at the 512-entry limit, and if nothing is stale, null makes the
        // router reject the packet.
        if (byTuple.size() >= MAX_ENTRIES) {
            long now = System.nanoTime();
            byMappedPort.values().removeIf(entry -> {
                if (!entry.active && now - entry.lastSeenNs > TIMEOUT_NS) {
                    byTuple.remove(key(entry.clientPort, entry.remoteIp, entry.remotePort));
                    return true;
                }
                return false;
            });
            if (byTuple.size() >= MAX_ENTRIES) return null;
        }
        // Round-robin search over all 32768 ports that skips the exit port and ports in use,
        // returning null if none is free.
        for (int attempt = 0; attempt <= MAX_PORT - MIN_PORT; attempt++) {
            int candidate = nextPort++;
            if (nextPort > MAX_PORT) nextPort = MIN_PORT;
            if (candidate == localExitPort || byMappedPort.containsKey(candidate)) continue;
            Entry entry = new Entry(clientPort, candidate, remoteIp, remotePort);
            byTuple.put(key, entry);
            byMappedPort.put(candidate, entry);
            return entry;
        }
        return null;
    }

    public synchronized Entry lookup(int mappedPort) {
        Entry entry = byMappedPort.get(mappedPort);
        if (entry != null) entry.lastSeenNs = System.nanoTime();
        return entry;
    }

    /** Claims an idle mapped port whose remote address matches the given one. */
    public Entry acquire(int mappedPort, int remoteIp) {
        synchronized (this) {
            Entry entry = byMappedPort.get(mappedPort);
            // The peer address must match the stored remote address, and an entry already in use
            // is refused, so a mapped port serves one connection at a time.
            if (entry == null || entry.remoteIp != remoteIp || entry.active) return null;
            entry.active = true;
            entry.lastSeenNs = System.nanoTime();
            return entry;
        }
    }

    public synchronized void release(Entry entry) {
        // Ignores entries no longer in the table, for example after clear().
        if (byMappedPort.get(entry.mappedPort) != entry) return;
        entry.active = false;
        entry.lastSeenNs = System.nanoTime();
    }
    public synchronized void clear() { byTuple.clear(); byMappedPort.clear(); }

    private static long key(int clientPort, int remoteIp, int remotePort) {
        // Packs the tuple into 64 bits: client port in bits 48–63, address in 16–47 and remote
        // port in 0–15. For example, 0x1234, 0x0A000001 and 443 give 0x12340A00000101BB, so both
        // ports must fit in 16 bits.
        return ((long) clientPort << 48) | ((long) remoteIp & 0xffffffffL) << 16 | remotePort;
    }
}
