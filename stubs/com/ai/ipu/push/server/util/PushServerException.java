package com.ai.ipu.push.server.util;

/**
 * Stand-in for the push server's exception, which no registry serves.
 */
public class PushServerException extends RuntimeException {

    public PushServerException(String message) {
        super(message);
    }
}
