/*
 * Thread that keeps its owning service and four packet-buffer slots, but its run method only logs
 * that WSP is disabled and then returns.
 */
package com.talmelix.hs.client.wsp;

import app.util.TraceLog;

final class PacketThread extends Thread {
    private final WarmSocketProtocol owner;
    private final byte[][] packetBuffers = new byte[4][];
    private int bufferIndex = 0;

    PacketThread(WarmSocketProtocol owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        TraceLog.recordError("hs/wsp", "WSP is not enabled; Not running PacketThread.");
    }
}
