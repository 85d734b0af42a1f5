/*
 * Stand-in for the Android SDK's Ant task com.android.ant.DexExecTask, which no registry serves.
 * It does the task's dex work by handing on to dx. The agent hooks preDexLibraries and runDx and
 * leaves its hook's result on the operand stack there, so their bodies hold no branch.
 */
package com.android.ant;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DexExecTask {

    /** The build's output directory; pre-dexed libraries go to its dexedLibs folder. */
    final File output;

    public DexExecTask(File output) {
        this.output = output;
    }

    /**
     * Plays Ant's part: {@code DexExecTask [--multi-dex] <output dir> <input>...}. Without
     * --multi-dex the jar inputs are pre-dexed; with it MultiDexExecTask dexes all inputs at once.
     */
    public static void main(String[] args) {
        boolean multiDex = args[0].equals("--multi-dex");
        int first = multiDex ? 1 : 0;
        File output = new File(args[first]);
        output.mkdirs();
        List<File> inputs = new ArrayList<File>();
        for (int i = first + 1; i < args.length; i++) {
            inputs.add(new File(args[i]));
        }
        if (multiDex) {
            new MultiDexExecTask(output).runDx(inputs, output.getPath(), false);
        } else {
            new DexExecTask(output).preDexLibraries(inputs);
        }
    }

    protected void preDexLibraries(List<File> libraries) {
        dexLibraries(libraries);
    }

    private void dexLibraries(List<File> libraries) {
        File dexedLibs = new File(output, "dexedLibs");
        dexedLibs.mkdirs();
        for (File library : libraries) {
            if (library.getName().endsWith(".jar")) {
                runDx(library, new File(dexedLibs, library.getName()).getPath(), false);
            }
        }
    }

    protected void runDx(File input, String dexedOutput, boolean showInputs) {
        dx(new String[] {"--dex", "--output=" + dexedOutput, input.getPath()});
    }

    static void dx(String[] args) {
        com.android.dx.command.Main.main(args);
    }
}
