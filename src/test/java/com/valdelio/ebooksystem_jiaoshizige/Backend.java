/*
 * Copies the server's seed data into target/server/data and starts a BackendServer over it from a
 * JUnit run listener, before any test class runs. Before starting, it points the JVM's default TLS
 * trust store at the server's key store. Tests reach the running server through the shared SERVER
 * field and read the statistics queries it recorded with statisticsAfter.
 */
package com.valdelio.ebooksystem_jiaoshizige;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;

import stubs.server.BackendServer;

/**
 * Starts the backend stand-in once, before any test runs (surefire's listener), so that even what
 * the app sends while it starts reaches it. It serves a copy of its data folder, DATA, which tests
 * may add to; its state lives in files, which tests read through SERVER.
 */
public class Backend extends RunListener {
    public static final File DATA = new File("target/server/data");
    public static final BackendServer SERVER = new BackendServer(DATA, new File("target/server"));

    @Override
    public void testRunStarted(Description description) throws Exception {
        // The copy must come before start so the server serves the seeded files. REPLACE_EXISTING
        // lets a rerun overwrite files left in target, and nothing is deleted first, so files
        // added in an earlier run stay.
        copy(new File("stubs/server/data"), DATA);
        // the app trusts the stand-in's HTTPS certificate
        System.setProperty("javax.net.ssl.trustStore", SERVER.keyStore().getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", BackendServer.TLS_PASSWORD);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        SERVER.start();
    }

    private static void copy(File from, File to) throws IOException {
        if (from.isDirectory()) {
            to.mkdirs();
            for (String name : from.list()) {
                copy(new File(from, name), new File(to, name));
            }
        } else {
            Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** The statistics queries the server received after the given count of them. */
    public static List<String> statisticsAfter(int count) throws IOException {
        List<String> all = SERVER.statistics();
        // Math.min keeps the start index in range: with 3 recorded queries and count 5, the result
        // is an empty sublist instead of an exception. The result is a view over the list that
        // statistics() returned.
        return all.subList(Math.min(count, all.size()), all.size());
    }
}
