package com.huawei.us.common.file.ftp;

import com.huawei.us.common.file.UsFileLiteUtils;

import java.io.IOException;

import org.apache.commons.net.ftp.FTPSClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ftps客户端
 *
 */
public class UsFtpsClient extends FTPSClient {
    /**
     * 日志打印
     */
    private static final Logger logger = LoggerFactory.getLogger(UsFtpsClient.class);

    /**
     * Send a command over the control connection to the server.
     *
     * @param command The command to send.
     * @param args A prepared command argument that indicates the file,
     *             directory, etc. that the command is to operate on.
     * @throws IOException if an I/O error occurs while either sending the
     *                     command or receiving the server reply.
     * @return The integer value of the reply code of the reply received from the
     *         server.
     */
    @Override
    public int sendCommand(String command, String args) throws IOException {
        // Every command argument is checked, not only file names, so USER, PASS and similar
        // commands are refused too when their argument fails. Nothing reaches the server then.
        if (UsFileLiteUtils.isSecurityFileName(args)) {
            return super.sendCommand(command, args);
        } else {
            // the password must not end up in the log
            String loggedArgs = "PASS".equalsIgnoreCase(command) ? "******" : args;
            logger.error("illegal ftps command parameter found: {} {}", command, loggedArgs);
            // Using IOException lets the refusal reach callers the same way a connection error
            // does.
            throw new IOException("invalid character in command params");
        }
    }
}
