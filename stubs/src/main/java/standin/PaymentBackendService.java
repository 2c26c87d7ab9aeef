/*
 * Stand-in for the payment endpoints of the app's backend, which the Stripe checkout calls: the e-mail
 * verification (api.example/email-verification-request, the code it mails is kept as data "mail EMAIL"),
 * the payment check (payments.example/check-stripe-payment), the payment sheet and the payment and
 * verification-date reports. No payment can be made here: the check answers 404 (no payment for that
 * e-mail), the payment sheet is refused and a payment report or verification date is not taken.
 */
package standin;

public final class PaymentBackendService implements StandInServer.Service {
    public static final String BACKEND = "api.example";
    public static final String PAYMENTS = "payments.example";

    private final StandInServer server;

    public PaymentBackendService(StandInServer server) {
        this.server = server;
    }

    @Override
    public StandInServer.Response handle(StandInServer.Exchange ex) {
        String email = ex.param("email");
        switch (ex.path) {
            case "/email-verification-request":
                String code = ex.param("code");
                if (email == null || email.isEmpty() || code == null || code.length() != 6) {
                    return StandInServer.json(400, "{\"error\":\"email and code required\"}");
                }
                server.put(BACKEND, "mail " + email, code);
                return StandInServer.json(200, "{\"sent\":true}");
            case "/check-stripe-payment":
                if (email == null || server.data(BACKEND, "mail " + email) == null) {
                    return StandInServer.json(409, "{\"error\":\"email not verified\"}");
                }
                return StandInServer.json(404, "{\"error\":\"no payment for this email\"}");
            case "/stripe-payment-sheet":
                return StandInServer.json(503, "{\"error\":\"payments are not available\"}");
            case "/stripe-payment-made":
            case "/update-email-verification-date":
                return StandInServer.json(404, "{\"error\":\"no payment for this email\"}");
            default:
                return StandInServer.json(404, "{\"error\":\"no such endpoint\"}");
        }
    }
}
