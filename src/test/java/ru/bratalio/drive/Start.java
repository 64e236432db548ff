/*
 * Runs JUnit on its own run method so MainActivity starts under Robolectric, then plays the page
 * from a calls file. A reader thread queues each non-blank line and an empty sentinel at the end.
 * The test thread sends the calls, runs the main looper, and prints answers until input has ended
 * and nothing is pending.
 */
package ru.bratalio.drive;

import com.getcapacitor.JSObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (not a test): launches MainActivity under Robolectric, on the device stand-ins of
 * stubs/device, and plays the web layer. It reads plug-in calls from the file named on the command
 * line, one JSON object a line, {"method": "request" or "cancel", "data": {...}}, until end of
 * file (a named pipe feeds it live), and prints each answer as it comes.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    /**
     * Blank lines are skipped when reading, so no real call can equal this empty sentinel.
     */
    private static final String END = "";

    public static void main(String[] args) {
        // JUnit passes no arguments to the test, so the path travels in a system property.
        System.setProperty("start.calls", args[0]);
        System.exit(JUnitCore.runClasses(Start.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Page page = new Page();
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        new Thread(() -> {
            try (BufferedReader in = Files.newBufferedReader(Path.of(System.getProperty("start.calls")))) {
                for (String line; (line = in.readLine()) != null; )
                    if (!line.isBlank())
                        lines.add(line);
            } catch (IOException error) {
                error.printStackTrace();
            }
            // Added even after a read error, so the loop below always learns that input has ended.
            lines.add(END);
        }).start();
        Map<AtomicReference<JSObject>, String> pending = new LinkedHashMap<>();
        boolean open = true;
        // Keeps running after the end of input until every sent call has its answer.
        while (open || !pending.isEmpty()) {
            String line = lines.poll(10, TimeUnit.MILLISECONDS);
            if (END.equals(line))
                open = false;
            else if (line != null) {
                JSObject call = new JSObject(line);
                pending.put(page.send(call.getString("method"), call.getJSObject("data", new JSObject())), call.getString("method"));
            }
            // Idling on every pass, even one with no new line, lets the plug-in's main-thread work
            // and its answers proceed.
            Page.idle();
            // LinkedHashMap keeps send order, so answers that arrive in the same pass print in the
            // order their calls were sent. An answer that has a code is printed as a rejection.
            pending.entrySet().removeIf(item -> {
                JSObject answer = item.getKey().get();
                if (answer == null)
                    return false;
                System.out.println(item.getValue() + (answer.has("code")
                    ? " rejected: " + answer.getString("message") + " (" + answer.getString("code") + ")"
                    : " resolved: " + answer));
                return true;
            });
        }
    }
}
