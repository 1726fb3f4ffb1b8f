// Stand-in for the host platform's API: a document that fails its JSON schema.
package com.valtarex.mtp.core.model.exception;

import com.fasterxml.jackson.databind.JsonNode;

import org.springframework.http.HttpStatus;

public class MtpJsonSchemaValidationRuntimeException extends MtpRuntimeException {

    private final JsonNode nodeSchemaErrors;

    public MtpJsonSchemaValidationRuntimeException(String programmaticErrorCode, JsonNode nodeSchemaErrors) {
        super(null, HttpStatus.BAD_REQUEST, programmaticErrorCode);
        this.nodeSchemaErrors = nodeSchemaErrors;
    }

    public JsonNode getNodeSchemaErrors() {
        return nodeSchemaErrors;
    }
}
