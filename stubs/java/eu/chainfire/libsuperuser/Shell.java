// Stands in for libsuperuser's Shell (runs commands in a shell process and collects stdout).
package eu.chainfire.libsuperuser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class Shell {

    /** Runs the commands in one shell process; returns its stdout lines, or null on failure. */
    static List<String> run(String shell, String[] commands) {
        Process process;
        try {
            process = new ProcessBuilder(shell).start();
        } catch (IOException e) {
            return null;
        }
        Thread errDrain = drain(process.getErrorStream());
        Thread writer = new Thread(() -> {
            try (OutputStream in = process.getOutputStream()) {
                StringBuilder script = new StringBuilder();
                for (String command : commands) {
                    script.append(command).append('\n');
                }
                script.append("exit\n");
                in.write(script.toString().getBytes(StandardCharsets.UTF_8));
                in.flush();
            } catch (IOException ignored) {
                // The shell quit before reading everything; its output is still collected.
            }
        });
        writer.start();
        List<String> lines = new ArrayList<>();
        try (BufferedReader out = new BufferedReader(
                new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = out.readLine()) != null) {
                lines.add(line);
            }
            process.waitFor();
            writer.join();
            errDrain.join();
        } catch (IOException e) {
            process.destroy();
            return null;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            process.destroy();
            return null;
        }
        return lines;
    }

    private static Thread drain(InputStream stream) {
        Thread thread = new Thread(() -> {
            byte[] buffer = new byte[4096];
            try (InputStream in = stream) {
                while (in.read(buffer) != -1) {
                    // discard stderr so the shell never blocks on a full pipe
                }
            } catch (IOException ignored) {
                // stream closed
            }
        });
        thread.start();
        return thread;
    }

    public static class SH {

        public static List<String> run(String[] commands) {
            return Shell.run("sh", commands);
        }
    }
}
