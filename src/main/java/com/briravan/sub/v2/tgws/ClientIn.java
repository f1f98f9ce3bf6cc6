/*
 * Wraps a client socket so it can be checked for closure without losing data. isGone does a
 * one-millisecond read and keeps whatever arrives in pending. read drains pending before reading
 * the socket again, so bytes taken while checking still reach the caller in order.
 */
package com.briravan.sub.v2.tgws;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Arrays;

import kotlin.collections.ArraysKt;

public final class ClientIn {
    private boolean gone;
    private final Socket sock;
    private byte[] pending = new byte[0];

    public ClientIn(Socket sock) {
        this.sock = sock;
    }

    // Polls the socket briefly to detect closure, buffering any bytes read meanwhile.
    public final boolean isGone() {
        if (this.gone) {
            return true;
        }
        // Once 64 KiB are buffered, checking stops and reports not gone, which caps how large
        // pending can grow.
        if (this.pending.length >= 65536) {
            return false;
        }
        try {
            try {
                this.sock.setSoTimeout(1);
                byte[] buffer = new byte[4096];
                int count = this.sock.getInputStream().read(buffer);
                if (count < 0) {
                    // End of stream counts as gone only when pending is empty; otherwise the
                    // socket is checked again on the next call.
                    this.gone = this.pending.length == 0;
                } else if (count > 0) {
                    this.pending = ArraysKt.plus(this.pending, Arrays.copyOf(buffer, count));
                }
            } catch (SocketTimeoutException ignored) {
            } catch (IOException ignored) {
                this.gone = true;
            }
        } catch (Throwable e) {
            try {
                this.sock.setSoTimeout(0);
            } catch (Throwable ignored) {
            }
            throw e;
        }
        try {
            // The timeout goes back to 0, meaning blocking, on every path, so later read calls
            // block normally instead of timing out.
            this.sock.setSoTimeout(0);
        } catch (Throwable ignored) {
        }
        return this.gone;
    }

    public final int read(byte[] buf) throws IOException {
        if (this.pending.length != 0) {
            // For example, with 10 pending bytes and a 4-byte buf, this returns 4 and leaves 6
            // pending.
            int count = Math.min(buf.length, this.pending.length);
            ArraysKt.copyInto(this.pending, buf, 0, 0, count);
            this.pending = ArraysKt.copyOfRange(this.pending, count, this.pending.length);
            return count;
        }
        return this.sock.getInputStream().read(buf);
    }
}
