/*
 * Stand-in for the app's log inbox (backend.example/log-message/), where the send-log action's MessageWorker
 * submits a log: the subject, the installation id and the verification key in the query, the log text as
 * the body. A log with all of them is taken (201) and kept under "log <subject>"; others are refused (400).
 */
package standin;

public final class LogMessageService implements StandInServer.Service {
    private final StandInServer server;

    public LogMessageService(StandInServer server) {
        this.server = server;
    }

    @Override
    public StandInServer.Response handle(StandInServer.Exchange ex) {
        String subject = ex.param("subject");
        if (!ex.method.equals("POST") || subject == null || ex.param("id") == null || ex.param("key") == null) {
            return StandInServer.json(400, "{\"error\":\"subject, id and key required\"}");
        }
        server.put(ex.host, "log " + subject, ex.text());
        return StandInServer.json(201, "{\"stored\":true}");
    }
}
