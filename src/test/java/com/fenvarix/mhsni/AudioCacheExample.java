package com.fenvarix.mhsni;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts AudioCacheService in its host, Robolectric, sends it the commands given in the system
 * property "commands" (ACTION or ACTION=VALUE, VALUE being a FILENAME for SAVE_CACHE and
 * LOAD_CACHE, else a FROM_URI) and prints each AudioCache broadcast with its extras. Not part of
 * the default test run:
 * mvn -B test -Dtest=AudioCacheExample -Dcommands="DOWNLOAD=http://127.0.0.1:8000/a.mp3"
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheExample {
    @Test
    public void run() {
        AndroidHost host = new AndroidHost();
        for (String command : System.getProperty("commands", "START").trim().split("\\s+")) {
            String[] parts = command.split("=", 2);
            Intent intent = AndroidHost.command(parts[0]);
            if (parts.length > 1) {
                intent.putExtra(parts[0].endsWith("_CACHE") ? "com.fenvarix.mhsni.extra.FILENAME"
                    : "com.fenvarix.mhsni.extra.FROM_URI", parts[1]);
            }
            System.out.println("> " + command);
            int seen = host.broadcasts.size();
            host.send(intent);
            for (Intent broadcast : host.broadcasts.subList(seen, host.broadcasts.size())) {
                StringBuilder line = new StringBuilder(broadcast.getAction()
                    .substring(AndroidHost.BROADCAST.length()));
                for (String key : broadcast.getExtras().keySet()) {
                    line.append(' ').append(key.substring(key.lastIndexOf('.') + 1))
                        .append('=').append(broadcast.getExtras().get(key));
                }
                System.out.println(line);
            }
        }
    }
}
