package com.bm.xchange.toolkit.cli.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The command line split into options and arguments. An option starts with '-' and carries its
 * value after '=' (--port=8080, -p=8080); a flag such as -f has the empty value. Anything else is
 * an argument.
 */
public class ProgramInput {
    private final Map<String, String> options = new LinkedHashMap<>();
    private final List<String> arguments = new ArrayList<>();

    public ProgramInput(String... args) {
        for (String arg : args) {
            if (arg.startsWith("-")) {
                int eq = arg.indexOf('=');
                options.put(eq < 0 ? arg : arg.substring(0, eq), eq < 0 ? "" : arg.substring(eq + 1));
            } else {
                arguments.add(arg);
            }
        }
    }

    public Map<String, String> getOptions() {
        return options;
    }

    public boolean isOptionEnabled(String... names) {
        for (String name : names) {
            if (options.containsKey(name)) {
                return true;
            }
        }
        return false;
    }

    public int getNumArguments() {
        return arguments.size();
    }

    public String getArgument(int index) {
        return arguments.get(index);
    }
}
