package com.welvilio.compile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.file.Files;

import static com.welvilio.compile.Classes.bytes;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class MyMainTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void commandLineWritesRewrittenClassesBesideTheOriginals() throws Exception {
        File dir = tmp.newFolder("classes");
        File activity = new File(dir, "fixture/MainActivity.class");
        activity.getParentFile().mkdirs();
        Files.write(activity.toPath(), bytes("fixture/MainActivity"));
        Files.write(new File(dir, "fixture/R.class").toPath(), bytes("fixture/Plain"));

        MyMain.main(new String[] {dir.getPath()});

        assertTrue(Classes.instrumented(Files.readAllBytes(new File(dir, "fixture/MainActivity.class_new.class").toPath())));
        assertArrayEquals(bytes("fixture/MainActivity"), Files.readAllBytes(activity.toPath()));
        assertFalse(new File(dir, "fixture/R.class_new.class").exists());
    }
}
