/*
 * Stand-in for the Android SDK's Ant task com.android.ant.MultiDexExecTask, which no registry
 * serves. It dexes all its inputs at once by handing on to dx with --multi-dex. The agent hooks
 * runDx, so its body holds no branch.
 */
package com.android.ant;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class MultiDexExecTask {

    /** The build's output directory. */
    final File output;

    public MultiDexExecTask(File output) {
        this.output = output;
    }

    protected void runDx(Collection<File> inputs, String dexOutput, boolean showInputs) {
        DexExecTask.dx(multiDexArguments(inputs, dexOutput));
    }

    private static String[] multiDexArguments(Collection<File> inputs, String dexOutput) {
        List<String> args = new ArrayList<String>();
        args.add("--dex");
        args.add("--multi-dex");
        args.add("--output=" + dexOutput);
        for (File input : inputs) {
            args.add(input.getPath());
        }
        return args.toArray(new String[0]);
    }
}
