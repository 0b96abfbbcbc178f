/*
 * Replays calls one at a time: each is posted and awaited for up to three seconds before the next
 * line is read. A missing answer is printed, not failed, so one silent call does not stop the
 * rest.
 */
package dev.zalsazo.app;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (README): starts MainActivity and posts each call of the JSON-lines file named
 * by -Dcalls, printing each message that the bridge sends back to the page, a line each.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void run() throws Exception {
        WebLayer web = new WebLayer();
        // Routing the bridge's outgoing messages to standard output is what produces one printed
        // line per message.
        web.log = System.out::println;
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            if (line.isBlank()) continue;
            JSONObject call = new JSONObject(line);
            String name = call.getString("pluginId") + "." + call.getString("methodName");
            // A line without options is posted with an empty object.
            JSONObject options = call.optJSONObject("options");
            if (web.await(web.post(call.getString("pluginId"), call.getString("methodName"), options == null ? new JSONObject() : options), 3000) == null) {
                System.out.println("no answer to " + name);
            }
        }
    }
}
