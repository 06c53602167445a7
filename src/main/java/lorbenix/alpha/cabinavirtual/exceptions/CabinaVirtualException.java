package lorbenix.alpha.cabinavirtual.exceptions;

/**
 * Class that represents the Exception for the app
 */
public class CabinaVirtualException extends Exception {

    /**
     * These shadow Throwable's own fields and are set only by the constructors that take a
     * Throwable. getMessage() and getCause() still read what super(...) stored.
     */
    private String message;
    private Throwable cause;

    /**
     * Constructs a new <code>Exception</code> with the current stack trace.
     */
    public CabinaVirtualException() {
    }

    /**
     * Constructs a new <code>Exception</code> with the current stack trace and the
     * specified detail message.
     *
     * @param detailMessage the detail message for this <code>Exception</code>.
     */
    public CabinaVirtualException(String detailMessage) {
        // The local message field stays null here. Only the superclass holds the text.
        super(detailMessage);
    }

    /**
     * Constructs a new <code>Exception</code> with the current stack trace and the specified detail
     * message and cause.
     *
     * @param detailMessage the detail message for this <code>Exception</code>.
     * @param throwable the cause of this <code>Exception</code>.
     */
    public CabinaVirtualException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
        this.message = detailMessage;
        this.cause = throwable;
    }

    /**
     * Constructs a new <code>Exception</code> with the current stack trace and the specified cause.
     *
     * @param throwable the cause of this <code>Exception</code>.
     */
    public CabinaVirtualException(Throwable throwable) {
        super(throwable);
        this.cause = throwable;
    }


}
