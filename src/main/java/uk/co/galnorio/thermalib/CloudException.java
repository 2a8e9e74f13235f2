/*
 * Checked exception carrying an integer code with either a cause or a message; getCode returns it.
 */
package uk.co.galnorio.thermalib;

class CloudException extends Exception {
    private final int code;

    CloudException(int code, Throwable cause) {
        super(cause);
        this.code = code;
    }

    CloudException(int code, String msg) {
        super(msg);
        this.code = code;
    }

    int getCode() {
        return code;
    }
}
