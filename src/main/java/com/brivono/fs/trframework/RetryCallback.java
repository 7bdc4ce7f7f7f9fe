/*
 * Continues a command after each status. A failure fails the whole command, and a success sends
 * the command again with the status count increased by one.
 */
package com.brivono.fs.trframework;

public final class RetryCallback implements StatusCallback {
    public final BrokerSession session;

    public final ResultCallback command;

    public final int id;

    public final int statusCount;

    public final byte[] status;

    public RetryCallback(BrokerSession session, ResultCallback command, int id, int statusCount, byte[] status) {
        this.session = session;
        this.command = command;
        this.id = id;
        this.statusCount = statusCount;
        this.status = status;
    }

    @Override
    public final void onStatus(int result) {
        BrokerSession session = this.session;
        ResultCallback command = this.command;
        if (result != 0) {
            session.getClass();
            BrokerSession.failCommand(command);
        } else {
            // For example, statusCount 2 resends with 3, using the same id, status bytes and
            // command.
            int nextCount = this.statusCount + 1;
            session.sendCommand(this.id, nextCount, this.status, command);
        }

    }
}
