package io.github.sydenia.libsvm;

/**
 * Thrown for a missing or invalid parameter, problem, input or model.
 */
public class IllegalParameterException extends IllegalArgumentException {

    private static final long serialVersionUID = 1L;

    public IllegalParameterException(String message) {
        super(message);
    }

    public IllegalParameterException(String format, Object... args) {
        super(String.format(format, args));
    }
}
