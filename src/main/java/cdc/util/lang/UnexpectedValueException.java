package cdc.util.lang;

/**
 * Exception thrown when a value is not one that the code expects, for example in the default
 * branch of a switch.
 *
 */
public class UnexpectedValueException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public UnexpectedValueException(Object value) {
        super("Unexpected value: " + value);
    }
}
