package app.net.mapper;

/**
 * A successful server envelope without data, reported as onSucceed(null)
 */
public class EmptyDataException extends Exception {
}
