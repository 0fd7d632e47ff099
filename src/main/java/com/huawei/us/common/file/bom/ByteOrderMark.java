/*
 * Detects a file's encoding from its leading byte order mark. It returns UTF-32LE, UTF-16LE or
 * UTF-8, or null when no known mark is present or the file cannot be read. The first four bytes
 * are read once and compared against the fixed signature arrays.
 */
package com.huawei.us.common.file.bom;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ByteOrderMark {
    private static final Logger logger = LoggerFactory.getLogger(ByteOrderMark.class);

    private static final int[] UTF_8 = new int[] {0xef, 0xbb, 0xbf};

    private static final int[] UTF_16LE = new int[] {0xff, 0xfe};

    private static final int[] UTF_32LE = new int[] {0xff, 0xfe, 0x00, 0x00};

    public static Charset getBOMCharset(File file) {
        try (InputStream inputStream = Files.newInputStream(file.toPath())) {
            // Four slots cover the longest signature. read() yields -1 past end of file, so a
            // shorter file keeps -1 entries that match nothing; a two-byte file FF FE still
            // matches UTF-16LE.
            int[] bom = new int[4];
            for (int i = 0; i < bom.length; ++i) {
                bom[i] = inputStream.read();
            }

            // UTF-32LE must be tested before UTF-16LE, as both start with FF FE
            if (bom[0] == UTF_32LE[0] && bom[1] == UTF_32LE[1] && bom[2] == UTF_32LE[2]
                    && bom[3] == UTF_32LE[3]) {
                return Charset.forName("UTF-32LE");
            } else if (bom[0] == UTF_16LE[0] && bom[1] == UTF_16LE[1]) {
                return StandardCharsets.UTF_16LE;
            } else if (bom[0] == UTF_8[0] && bom[1] == UTF_8[1] && bom[2] == UTF_8[2]) {
                return StandardCharsets.UTF_8;
            }
            return null;
        } catch (IOException e) {
            logger.error("[US-FILE] Read file failed!", e);
        }
        return null;
    }
}
