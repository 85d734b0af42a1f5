/*
 * Example of a Gradle-style dx run: dx started out of process through ProcessBuilder, as the
 * Android Gradle plugin starts it, which is what the agent's ProcessBuilder hook watches for.
 * Usage: GradleDexLaunch <sdk>/lib/dx.jar <output> <input>...
 */
package com.welvilio.stubs;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class GradleDexLaunch {

    public static void main(String[] args) throws Exception {
        List<String> command = new ArrayList<String>(Arrays.asList(
                new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", args[0],
                "com.android.dx.command.Main", "--dex", "--output", args[1]));
        command.addAll(Arrays.asList(args).subList(2, args.length));
        System.exit(new ProcessBuilder(command).inheritIO().start().waitFor());
    }
}
