/*
 * Prints each log message on its own line to standard output.
 */
package fr.garraria.net.udp.exam2122.ex1;

public class Logger {
    public void info(String msg) {
        System.out.println(msg);
    }
}
