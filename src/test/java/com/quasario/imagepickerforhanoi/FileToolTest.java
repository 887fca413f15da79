/*
 * Checks two FileTool helpers under Robolectric: getCacheDir must return and create a "files"
 * folder in the external cache, or in the internal cache when the context has no external one, and
 * CopyFile must leave the target holding exactly the source's bytes.
 */
package com.quasario.imagepickerforhanoi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class FileToolTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void getCacheDirMakesFilesFolderInExternalCacheElseInCache() {
        File external = new File(app.getExternalCacheDir(), "files");
        assertEquals(external.getAbsolutePath(), FileTool.getCacheDir(app));
        assertTrue(external.isDirectory());

        // Making getExternalCacheDir return null models a device with no external storage, so
        // getCacheDir has to fall back to the internal cache.
        Context noExternal = new ContextWrapper(app) {
            @Override
            public File getExternalCacheDir() {
                return null;
            }
        };
        File internal = new File(app.getCacheDir(), "files");
        assertEquals(internal.getAbsolutePath(), FileTool.getCacheDir(noExternal));
        assertTrue(internal.isDirectory());
    }

    @Test
    public void copyFileOverwritesTargetByteForByte() throws Exception {
        byte[] data = new byte[5000];
        // Seed 1 makes the 5000 random bytes the same on every run.
        new Random(1).nextBytes(data);
        File from = new File(app.getCacheDir(), "from");
        File to = new File(app.getCacheDir(), "to");
        Files.write(from.toPath(), data);
        // The target starts longer than the source (9000 zero bytes against 5000), so the array
        // comparison fails if CopyFile leaves old bytes past the copied ones.
        Files.write(to.toPath(), new byte[9000]);

        FileTool.CopyFile(from.getPath(), to.getPath());
        assertArrayEquals(data, Files.readAllBytes(to.toPath()));
    }
}
