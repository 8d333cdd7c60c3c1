/*
 * Connects with host, port and credentials from the arguments and runs one sequence of calls on
 * that single connection: it creates file EXAMPLE, writes and reads two records, lists their keys
 * through a select, calls GET.FIELD and executes COUNT, printing each result. The connection is
 * closed in finally whichever step fails.
 */
package com.belrevan.jremote.examples;

import com.belrevan.jremote.DefaultJConnectionFactory;
import com.belrevan.jremote.JConnection;
import com.belrevan.jremote.JExecuteResults;
import com.belrevan.jremote.JFile;
import com.belrevan.jremote.JSelectList;
import com.belrevan.jremote.JSubroutineParameters;

/**
 * The client library's example: connects, makes a file, writes and reads two records, selects
 * them, calls a routine and executes a command.
 *
 * Arguments: [host] [port] [user] [password]; defaults 127.0.0.1 20002 alice secret.
 */
public class ClientExample {

    public static void main(String[] args) throws Exception {
        DefaultJConnectionFactory factory = new DefaultJConnectionFactory();
        factory.setHost(args.length > 0 ? args[0] : "127.0.0.1");
        // Without a port argument, DEFAULT_PORT (20002) is used; a non-numeric one throws
        // NumberFormatException.
        factory.setPort(args.length > 1 ? Integer.parseInt(args[1]) : DefaultJConnectionFactory.DEFAULT_PORT);
        // All option settings stay at their defaults, so getConnectionProperties returns null and
        // no extra properties are sent.
        JConnection connection = factory.getConnection(args.length > 2 ? args[2] : "alice",
                args.length > 3 ? args[3] : "secret");
        try {
            connection.execute("CREATE-FILE EXAMPLE");
            JFile file = connection.open("EXAMPLE");
            file.write("1", connection.newJDynArray("Ada Lovelace\uF8FELondon"));
            file.write("2", connection.newJDynArray("Alan Turing\uF8FEManchester"));
            System.out.println("Record 1: " + file.read("1"));
            System.out.println("Record 2: " + file.read("2"));

            JSelectList list = file.select();
            StringBuilder keys = new StringBuilder();
            // The select list is iterated directly, yielding each record key as a String.
            for (String key : list) {
                keys.append(key).append(' ');
            }
            System.out.println("Selected keys: " + keys.toString().trim());

            JSubroutineParameters params = new JSubroutineParameters();
            for (String value : new String[] {"EXAMPLE", "2", "2", ""}) {
                params.add(connection.newJDynArray(value));
            }
            // The routine gets file EXAMPLE, key "2", "2" and an empty value; the printed value is
            // field 1 of index 3 of what call returns.
            System.out.println("GET.FIELD returned: " + connection.call("GET.FIELD", params).get(3).get(1));

            JExecuteResults results = connection.execute("COUNT EXAMPLE");
            // Field 1 of both the capturing and the setting variable from the execute results is
            // printed.
            System.out.println("COUNT captured: " + results.getCapturingVar().get(1)
                    + ", setting: " + results.getSettingVar().get(1));
        } finally {
            connection.close();
        }
    }
}
