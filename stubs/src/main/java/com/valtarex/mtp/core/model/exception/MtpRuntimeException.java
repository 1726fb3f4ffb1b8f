// Stand-in for the host platform's API: an error with an HTTP status and a programmatic code.
package com.valtarex.mtp.core.model.exception;

import org.springframework.http.HttpStatus;

public class MtpRuntimeException extends RuntimeException {

    private final HttpStatus status;

    private final String programmaticErrorCode;

    public MtpRuntimeException(Throwable cause, HttpStatus status, String programmaticErrorCode,
            Object... arguments) {
        super(programmaticErrorCode, cause);
        this.status = status;
        this.programmaticErrorCode = programmaticErrorCode;
    }

    public HttpStatus getStatus() {
        return status;
    }

    public String getProgrammaticErrorCode() {
        return programmaticErrorCode;
    }
}
