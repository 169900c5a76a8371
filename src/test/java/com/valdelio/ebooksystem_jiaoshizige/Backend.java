package com.valdelio.ebooksystem_jiaoshizige;

import java.io.File;
import java.io.IOException;
import java.net.BindException;
import java.util.List;

import stubs.server.BackendServer;

/**
 * The backend stand-in, started once for all tests of the JVM; its state lives in files.
 */
public class Backend {
    public static final BackendServer SERVER = new BackendServer(new File("stubs/server/data"), new File("target/server"));

    static {
        try {
            SERVER.start();
        } catch (BindException alreadyStartedByAnotherSandbox) {
            // Robolectric loads this class once per sandbox; the first one serves them all.
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /** The statistics queries the server received after the given count of them. */
    public static List<String> statisticsAfter(int count) throws IOException {
        List<String> all = SERVER.statistics();
        return all.subList(Math.min(count, all.size()), all.size());
    }
}
