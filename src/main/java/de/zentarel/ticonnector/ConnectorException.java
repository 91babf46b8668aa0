package de.zentarel.ticonnector;

import org.jetbrains.annotations.NotNull;

/**
 * Unchecked failure of a connector related operation; the type tells the caller which setup failed.
 */
public class ConnectorException extends RuntimeException {

    public enum ExceptionType {
        ROUTE_SETUP_ERROR
    }

    private final ExceptionType exceptionType;

    public ConnectorException(String message, ExceptionType exceptionType) {
        super(message);
        this.exceptionType = exceptionType;
    }

    public ConnectorException(String message, ExceptionType exceptionType, Throwable cause) {
        super(message, cause);
        this.exceptionType = exceptionType;
    }

    @NotNull
    public ExceptionType getExceptionType() {
        return exceptionType;
    }
}
