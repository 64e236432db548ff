/*
 * Owns one server process shared by every test class in the JVM. start launches it and waits for
 * its ready line, stop ends it, and signal pauses or resumes it. confirm and signIn use it to give
 * a Page a session.
 */
package ru.bratalio.drive;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.file.Path;

import javax.net.ssl.HttpsURLConnection;

/**
 * Runs the community server stand-in (stubs/community) as its own process, and plays the user who
 * confirms a login in Telegram.
 */
final class Community {
    private static Process server;

    static synchronized void start() throws Exception {
        if (server != null && server.isAlive())
            return;
        // The hook is added only on the first start, and it reads the field at exit, so it ends
        // whichever process is current then, including one relaunched after stop.
        if (server == null)
            Runtime.getRuntime().addShutdownHook(new Thread(() -> server.destroy()));
        // Runs the server's source file with this JDK's own java launcher, using a path relative
        // to the working directory; stderr is merged so one reader sees all output.
        server = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
            "stubs/community/CommunityServer.java").redirectErrorStream(true).start();
        BufferedReader output = new BufferedReader(new InputStreamReader(server.getInputStream()));
        String line;
        // If the process exits before printing the ready line, the stream ends, and the null check
        // turns that into a failure.
        do {
            line = output.readLine();
            if (line == null)
                throw new IllegalStateException("the community server stand-in did not start");
        } while (!line.startsWith("community server ready"));
        // Keeps draining the output so the child never blocks on a full pipe.
        new Thread(() -> output.lines().forEach(rest -> {})).start();
    }

    static void stop() throws InterruptedException {
        server.destroy();
        server.waitFor();
    }

    /** STOP pauses the server's process, CONT resumes it. */
    static void signal(String name) throws Exception {
        new ProcessBuilder("kill", "-" + name, String.valueOf(server.pid())).start().waitFor();
    }

    static void confirm(String verification) throws Exception {
        HttpsURLConnection telegram = (HttpsURLConnection) new URL(CommunityRequestPolicy.ORIGIN + "/telegram/confirm?verification=" + verification).openConnection();
        telegram.setRequestMethod("POST");
        if (telegram.getResponseCode() != 200)
            throw new IllegalStateException("no pending login for " + verification);
    }

    /** Begins a sign-in, confirms it as the user does in Telegram, and polls until it is done. */
    static void signIn(Page page) throws Exception {
        // There is only one poll: the server marks the login confirmed before it answers confirm,
        // so that poll already finds it authenticated.
        confirm(page.request("begin").getJSObject("data").getString("verification"));
        if (!page.request("poll").getJSObject("data").getBoolean("authenticated"))
            throw new IllegalStateException("sign-in failed");
    }
}
