/*
 * Each argument fills the next "{}" in turn; a Throwable, or any argument left after the
 * placeholders run out, is added after a space instead.
 */
package kd.bos.logging;

import java.time.LocalTime;

/** Stand-in of the host platform (kd.bos):  a logger that writes to standard output, filling "{}" placeholders. */
public class Log {

    private final String name;

    Log(String name) {
        this.name = name;
    }

    public void info(String message, Object... args) {
        write("INFO", message, args);
    }

    public void warn(String message, Object... args) {
        write("WARN", message, args);
    }

    public void warn(Throwable throwable) {
        write("WARN", String.valueOf(throwable));
    }

    public void error(String message, Object... args) {
        write("ERROR", message, args);
    }

    public void error(Throwable throwable) {
        write("ERROR", String.valueOf(throwable));
    }

    private void write(String level, String message, Object... args) {
        StringBuilder sb = new StringBuilder(String.valueOf(message));
        for (Object arg : args) {
            int pos = sb.indexOf("{}");
            if (arg instanceof Throwable || pos < 0) {
                sb.append(' ').append(arg);
            } else {
                sb.replace(pos, pos + 2, String.valueOf(arg));
            }
        }
        System.out.printf("%s %-5s [%s] %s: %s%n", LocalTime.now(), level, Thread.currentThread().getName(), name, sb);
    }
}
