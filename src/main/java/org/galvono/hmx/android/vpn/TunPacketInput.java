/*
 * Wraps the TUN descriptor in a read that wakes every 500 ms to check a running flag, the thread's
 * interrupt status and the descriptor's validity. A call returns a packet's byte count, or -1 once
 * any of these says to stop or poll reports an error or hang-up.
 */
package org.galvono.hmx.android.vpn;

import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;
import android.system.StructPollfd;

import java.io.Closeable;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.function.BooleanSupplier;

/** Polls the TUN descriptor so reads stop once running turns false or the descriptor closes. */
public final class TunPacketInput implements Closeable {
    private final FileDescriptor descriptor;
    private final FileInputStream input;
    private final BooleanSupplier running;
    private final StructPollfd[] poll;

    public TunPacketInput(FileDescriptor descriptor, BooleanSupplier running) {
        this.descriptor = descriptor;
        input = new FileInputStream(descriptor);
        this.running = running;
        StructPollfd pollFd = new StructPollfd();
        pollFd.fd = descriptor;
        pollFd.events = (short) OsConstants.POLLIN;
        poll = new StructPollfd[] { pollFd };
    }

    public int read(byte[] buffer) throws IOException {
        while (running.getAsBoolean() && !Thread.currentThread().isInterrupted()) {
            if (!descriptor.valid()) return -1;
            final int ready;
            // The 500 ms timeout bounds how long a stop request can go unnoticed.
            try { ready = Os.poll(poll, 500); }
            catch (ErrnoException error) {
                if (!running.getAsBoolean()) return -1;
                // EINTR only means a signal interrupted the wait, so polling resumes.
                if (error.errno == OsConstants.EINTR) continue;
                throw new IOException("TUN readiness failed", error);
            }
            if (!running.getAsBoolean() || !descriptor.valid()) return -1;
            if (ready == 0) continue;
            short events = poll[0].revents;
            if ((events & OsConstants.POLLIN) != 0) {
                int count = input.read(buffer);
                // A zero-length read yields no packet, so it is retried rather than returned.
                if (count != 0) return count;
                continue;
            }
            // Checked after POLLIN so readable data is consumed before an error or hang-up ends
            // reading.
            if ((events & (OsConstants.POLLERR | OsConstants.POLLHUP | OsConstants.POLLNVAL)) != 0)
                return -1;
        }
        return -1;
    }

    @Override
    public void close() throws IOException { input.close(); }
}
