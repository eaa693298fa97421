package com.brivelor.cloud.server;

/**
 * A refused request: a handler throws it and the stand-in answers its status with a short JSON
 * body holding the message.
 */
final class Fail extends Exception {

    final int status;

    Fail(int status, String message) {
        super(message);
        this.status = status;
    }

    /** 404 for a method and path the stand-in has no route for. */
    static Fail noRoute(Call call) {
        return new Fail(404, "no route for " + call);
    }
}
