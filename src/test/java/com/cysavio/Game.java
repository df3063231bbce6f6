package com.cysavio;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

/** What reached the game through the Unity stand-in, and waiting for work on other threads. */
public class Game {
    /** Each line as "object.method text", oldest first. */
    public static List<String> lines() {
        return ShadowLog.getLogsForTag("Unity").stream().map(item -> item.msg).collect(Collectors.toList());
    }

    /** Waits up to ten seconds, running the main looper, for a line that starts with the prefix. */
    public static String await(String prefix) {
        String[] found = new String[1];
        until(() -> {
            found[0] = lines().stream().filter(line -> line.startsWith(prefix)).findFirst().orElse(null);
            return found[0] != null;
        });
        return found[0];
    }

    public static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out; the game saw " + lines());
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
