package com.rendario.galabasesdk.galalog.netdiagnose;

import com.rendario.galabasesdk.utils.io.IoUtil;
import com.rendario.galabasesdk.utils.log.GalaLogManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Runs the system ping for the diagnosis tasks and returns what it prints.
 */
public class Utils {

    /**
     * Sends count pings 0.2 s apart, waiting at most 1 s for each reply, and returns the system
     * ping's output with its summary lines; "" if ping could not be run.
     */
    public static String fastPing(String host, int count) {
        return exec(Arrays.asList("ping", "-c", String.valueOf(count), "-i", "0.2", "-W", "1", host), null);
    }

    /**
     * Runs a command and returns its output, error output included. holder, when given, gets the
     * running process so another thread can destroy it.
     */
    static String exec(List<String> command, AtomicReference<Process> holder) {
        StringBuilder builder = new StringBuilder();
        Process process = null;
        BufferedReader reader = null;
        try {
            process = new ProcessBuilder(command).redirectErrorStream(true).start();
            if (holder != null) {
                holder.set(process);
            }
            reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line).append('\n');
            }
            process.waitFor();
        } catch (InterruptedException e) {
            // Keeps the interrupt for the caller's loop, which the wait would otherwise swallow.
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            GalaLogManager.e(e);
        } finally {
            IoUtil.closeQuietly(reader);
            if (process != null) {
                process.destroy();
            }
        }
        return builder.toString();
    }
}
