/*
 * Throwable carrying a message, details and a code. getMessage returns the stored message, because
 * nothing is passed to the Throwable superclass.
 */
package app.webview;

public final class WebBridgeException extends Throwable {
    private final String message;
    private final String details;
    private final String code;

    public WebBridgeException(String message, String details, String code) {
        this.message = message;
        this.details = details;
        this.code = code;
    }

    @Override
    public String getMessage() {
        return message;
    }
}
