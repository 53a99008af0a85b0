package app.net.mapper;

/**
 * A failed server envelope, carrying the message that the callback's onFailed receives
 */
public class ApiException extends Exception {

    public ApiException(String message) {
        super(message);
    }
}
