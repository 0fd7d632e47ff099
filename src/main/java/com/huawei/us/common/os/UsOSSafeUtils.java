package com.huawei.us.common.os;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UsOSSafeUtils {
    private static final Logger logger = LoggerFactory.getLogger(UsOSSafeUtils.class);

    /**
     * Runs a command without a shell and returns its standard output, trimmed. The first element
     * is the program with its options, split on spaces; each later element is passed as one
     * argument as given, so a path with spaces stays one argument.
     *
     * @param cmds for example {"stat -c %a", "/tmp"}
     * @return the trimmed standard output, or an empty string when the command cannot run
     */
    public static String runtimeTrimExec(String[] cmds) {
        List<String> command = new ArrayList<>(Arrays.asList(cmds[0].trim().split("\\s+")));
        command.addAll(Arrays.asList(cmds).subList(1, cmds.length));
        try {
            Process process = new ProcessBuilder(command).start();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = process.getInputStream()) {
                byte[] buf = new byte[512];
                int len;
                while ((len = in.read(buf)) != -1) {
                    out.write(buf, 0, len);
                }
            }
            process.waitFor();
            return new String(out.toByteArray(), Charset.defaultCharset()).trim();
        } catch (IOException e) {
            logger.error("run command failed: {}", e.getMessage());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            logger.error("run command interrupted: {}", e.getMessage());
        }
        return "";
    }
}
