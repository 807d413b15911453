package com.evrovan.app.stats;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.List;
import java.util.function.Predicate;

import standin.StandInServer;

/** Waits for what the stand-in server receives. */
public final class Received {

    private Received() {
    }

    public static int count(String path) {
        return StandInServer.received(path).size();
    }

    /** The first request on path, after the first `from` ones, that matches; waits up to 20 s for it. */
    public static StandInServer.Request await(String path, int from, Predicate<StandInServer.Request> match)
            throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            List<StandInServer.Request> list = StandInServer.received(path);
            for (StandInServer.Request request : list.subList(from, list.size())) {
                if (match.test(request)) {
                    return request;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("nothing matching received on " + path);
    }

    /** A log upload's body (form-encoded, each line encoded again) as plain text. */
    public static String text(StandInServer.Request request) {
        try {
            return URLDecoder.decode(request.body, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new AssertionError(e);
        }
    }
}
