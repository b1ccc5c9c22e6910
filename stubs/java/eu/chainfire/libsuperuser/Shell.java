// Stands in for libsuperuser's Shell (runs commands in a shell process and collects stdout).
package eu.chainfire.libsuperuser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class Shell {

    public static class SH {

        /** Runs the commands in one sh process; returns its stdout lines, or null on failure. */
        public static List<String> run(String[] commands) {
            try {
                Process process = new ProcessBuilder("sh").redirectError(ProcessBuilder.Redirect.DISCARD).start();
                // Fed on standard input, as a shell session, so the commands are not in its command line.
                try (OutputStream in = process.getOutputStream()) {
                    in.write((String.join("\n", commands) + "\nexit\n").getBytes(StandardCharsets.UTF_8));
                }
                List<String> lines = new ArrayList<>();
                try (BufferedReader out = new BufferedReader(
                        new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = out.readLine()) != null) {
                        lines.add(line);
                    }
                }
                process.waitFor();
                return lines;
            } catch (IOException e) {
                return null;
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return null;
            }
        }
    }
}
