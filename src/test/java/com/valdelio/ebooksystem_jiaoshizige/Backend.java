package com.valdelio.ebooksystem_jiaoshizige;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

import java.io.File;
import java.io.IOException;
import java.util.List;

import stubs.server.BackendServer;

/**
 * Starts the backend stand-in once, before any test runs (surefire's listener), so that even what
 * the app sends while it starts reaches it. Its state lives in files, which tests read through SERVER.
 */
public class Backend extends RunListener {
    public static final BackendServer SERVER = new BackendServer(new File("stubs/server/data"), new File("target/server"));

    @Override
    public void testRunStarted(Description description) throws Exception {
        SERVER.start();
    }

    /** The statistics queries the server received after the given count of them. */
    public static List<String> statisticsAfter(int count) throws IOException {
        List<String> all = SERVER.statistics();
        return all.subList(Math.min(count, all.size()), all.size());
    }
}
