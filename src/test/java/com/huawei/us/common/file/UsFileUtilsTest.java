package com.huawei.us.common.file;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UsFileUtilsTest {
    @TempDir
    Path dir;

    private String write(String name, String content) throws Exception {
        return Files.write(dir.resolve(name), content.getBytes(StandardCharsets.UTF_8)).toString();
    }

    @Test
    void checkFilePassesPlainFileAndRefusesTraversalName() throws Exception {
        String path = write("a.txt", "hello\n");
        assertEquals("0", UsFileUtils.checkFile(path, "txt", 1000));
        Files.createDirectory(dir.resolve("sub"));
        assertEquals("1", UsFileUtils.checkFile(dir + File.separator + "sub/../a.txt", "txt", 1000));
    }
}
