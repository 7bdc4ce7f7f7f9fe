/*
 * Reports the running count of audit log entries read; the helper ignores a null listener and
 * swallows its exceptions.
 */
package com.brivono.fs.trframework;

public interface AuditLogListener {
    static void notifyTotalAuditLogRead(AuditLogListener auditLogListener, int total) {
        if (auditLogListener != null) {
            try {
                auditLogListener.onTotalAuditLogReadChanged(total);
            } catch (Exception ignored) {
            }
        }
    }

    void onTotalAuditLogReadChanged(int total);
}
