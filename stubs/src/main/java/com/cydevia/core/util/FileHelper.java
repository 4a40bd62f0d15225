package com.cydevia.core.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.apache.commons.io.FileUtils;
import org.jetbrains.annotations.NotNull;

/**
 * Stand-in for the platform's file helpers (UTF-8, through commons-io).
 */
public final class FileHelper {

    public interface ISafeSaver {
        void save(@NotNull File tmpFile) throws IOException;
    }

    private FileHelper() {
    }

    @NotNull
    public static String readToString(@NotNull File file) throws IOException {
        return FileUtils.readFileToString(file, StandardCharsets.UTF_8);
    }

    public static void copyStreamToFile(@NotNull InputStream in, @NotNull File file) throws IOException {
        FileUtils.copyInputStreamToFile(in, file);
    }

    /**
     * The saver writes a temporary file beside the target, which then replaces the target.
     */
    public static void safeSave(@NotNull File file, @NotNull ISafeSaver saver, boolean overwrite) throws IOException {
        File tmpFile = File.createTempFile(file.getName(), ".tmp", file.getAbsoluteFile().getParentFile());
        try {
            saver.save(tmpFile);
            if (overwrite) {
                Files.move(tmpFile.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } else {
                Files.move(tmpFile.toPath(), file.toPath());
            }
        } finally {
            Files.deleteIfExists(tmpFile.toPath());
        }
    }
}
