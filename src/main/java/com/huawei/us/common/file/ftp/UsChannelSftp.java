package com.huawei.us.common.file.ftp;

import com.huawei.us.common.file.UsFileLiteUtils;
import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpATTRS;
import com.jcraft.jsch.SftpException;
import com.jcraft.jsch.SftpProgressMonitor;
import com.jcraft.jsch.SftpStatVFS;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 安全的upsftp channel实现
 *
 */
@Deprecated
public class UsChannelSftp extends ChannelSftp {
    /**
     * 日志打印
     */
    private static final Logger logger = LoggerFactory.getLogger(UsChannelSftp.class);

    /**
     * 设置jsch的session到channel
     *
     * @param session session
     */
    public void setSession(Session session) {
        // A null session is silently ignored: nothing is bound, logged or thrown.
        if (session != null) {
            try {
                // addChannel and applyConfigChannel are non-public on Session, so reflection is
                // the only way to register this subclass with the session as JSch registers the
                // channels it creates itself. addChannel runs first; if it throws, the config step
                // never runs.
                Method sessionMethod = Session.class.getDeclaredMethod("addChannel", Channel.class);
                sessionMethod.setAccessible(true);
                sessionMethod.invoke(session, this);
                // getDeclaredMethod needs the exact parameter type, and ChannelSession is not
                // public, so it is looked up by name. This instance is accepted because
                // ChannelSftp extends ChannelSession.
                sessionMethod = Session.class.getDeclaredMethod("applyConfigChannel",
                        Class.forName("com.jcraft.jsch.ChannelSession"));
                sessionMethod.setAccessible(true);
                sessionMethod.invoke(session, this);
            } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException
            | ClassNotFoundException e) {
                // Every reflective failure ends here. The caller gets no exception, the cause is
                // not logged, and if only the second lookup failed the channel stays added to the
                // session without its config applied.
                logger.error("bind sftp channel to session failed.");
            }
        }
    }

    /**
     * ChangeDirectory to the path on the remote host.
     *
     * @param dir The pathname to the directory to change to.
     * @throws SftpException if there is a problem with the cd comand.
     */
    @Override
    public void cd(String dir) throws SftpException {
        // Every path-taking override follows this pattern. The name goes through
        // isSecurityFileName before anything is sent to the server, and a rejected name throws
        // SSH_FX_FAILURE. That is the same id a server-side failure carries, so callers can only
        // tell the two apart by the message.
        if (UsFileLiteUtils.isSecurityFileName(dir)) {
            super.cd(dir);
        } else {
            logger.error("illegal pathname found: {}", dir);
            throw new SftpException(SSH_FX_FAILURE, "invalid character in command params");
        }


    }

    /**
     * 验证参数check
     *
     * @param dst  dst
     * @param src  src
     * @param monitor monitor
     * @param mode mode
     * @throws SftpException sftp异常
     */
    @Override
    public void _put(InputStream src, String dst, SftpProgressMonitor monitor, int mode)
            throws SftpException {
        // Only the remote destination is checked. The source is a stream and has no name to check.
        if (UsFileLiteUtils.isSecurityFileName(dst)) {
            super._put(src, dst, monitor, mode);
        } else {
            logger.error("illegal destination filename found: {}", dst);
            throw new SftpException(SSH_FX_FAILURE, "invalid character in command params");
        }
    }

    /**
     * Open an OutputStream to the remote file.
     *
     * @param dst dst
     * @param monitor monitor
     * @param mode mode
     * @param startPos startPos
     * @throws SftpException sftp异常
     * @return output
     */
    @Override
    public OutputStream put(String dst, final SftpProgressMonitor monitor, final int mode,
            long startPos)
            throws SftpException {
        // startPos and mode pass through as given; only the remote name decides whether the stream
        // is opened.
        if (UsFileLiteUtils.isSecurityFileName(dst)) {
            return super.put(dst, monitor, mode, startPos);
        } else {
            logger.error("illegal destination filename found: {}", dst);
            throw new SftpException(SSH_FX_FAILURE, "invalid character in command params");
        }
    }

    /**
     * Retrieve the target file and store locally at the destination path.
     *
     * @param src Remote file pathname.
     * @param dst Local file pathname.
     * @throws SftpException if there is a problem with the get comand.
     */
    @Override
    public void get(String src, String dst, SftpProgressMonitor monitor, int mode)
            throws SftpException {
        // Only the remote source is checked; dst here is a local path and passes through
        // unchecked.
        if (UsFileLiteUtils.isSecurityFileName(src)) {
            super.get(src, dst, monitor, mode);
        } else {
            logger.error("illegal source filename found: {}", src);
            throw new SftpException(SSH_FX_FAILURE, "invalid character in command params");
        }
    }

    /**
     * Retrieve the remote file and write it to the given OutputStream.
     *
     * @param src Remote file pathname.
     * @param dst OutputStream.
     * @throws SftpException if there is a problem with the get comand.
     */
    @Override
    public void get(String src, OutputStream dst, SftpProgressMonitor monitor, int mode,
            long skip)
            throws SftpException {
        // skip and mode are forwarded untouched; only the remote name is validated.
        if (UsFileLiteUtils.isSecurityFileName(src)) {
            super.get(src, dst, monitor, mode, skip);
        } else {
            logger.error("illegal source filename found: {}", src);
            throw new SftpException(SSH_FX_FAILURE, "invalid character in command params");
        }
    }


    /**
     * Retrieve the target file and return it as an InputStream.
     *
     * @param src Remote file pathname.
     * @throws SftpException if there is a problem with the get comand.
     */
    @Override
    public InputStream get(String src, SftpProgressMonitor monitor, long skip)
            throws SftpException {
        // No stream is opened for a rejected name, so there is nothing for the caller to close on
        // failure.
        if (UsFileLiteUtils.isSecurityFileName(src)) {
            return super.get(src, monitor, skip);
        } else {
            logger.error("illegal source filename found: {}", src);
            throw new SftpException(SSH_FX_FAILURE, "invalid character in command params");
        }
    }

    /**
     * List entries on the remote server.
     *
     * @param path     the remote pathname.
     * @param selector the LsEntrySelector.
     * @throws SftpException if a problem occurs with the session or connection.
     */
    @Override
    public void ls(String path, LsEntrySelector selector) throws SftpException {
        if (UsFileLiteUtils.isSecurityFileName(path)) {
            super.ls(path, selector);
        } else {
            logger.error("illegal pathname found: {}", path);
            throw new SftpException(SSH_FX_FAILURE, "invalid character in command params");
        }
    }


    /**
     * Returns the link target path of a symbolic link.
     *
     * @param path the remote pathname.
     * @return the link target path.
     * @throws SftpException if an error occurs.
     */
    @Override
    public String readlink(String path) throws SftpException {
        if (UsFileLiteUtils.isSecurityFileName(path)) {
            return super.readlink(path);
        } else {
            logger.error("illegal pathname found: {}", path);
            throw new SftpException(SSH_FX_FAILURE, "invalid character in command params");
        }
    }

    /**
     * symlnk
     *
     * @param oldpath old
     * @param newpath new
     * @throws SftpException sftp异常
     */
    @Override
    public void symlink(String oldpath, String newpath) throws SftpException {
        // Both paths must pass. The log line prints both values and does not say which one was
        // rejected.
        if (UsFileLiteUtils.isSecurityFileName(oldpath) &&
                UsFileLiteUtils.isSecurityFileName(newpath)) {
            super.symlink(oldpath, newpath);
        } else {
            logger.error("illegal pathname in oldpath or newpath found: {}|{}", oldpath, newpath);
            throw new SftpException(SSH_FX_FAILURE, "invalid character in command params");
        }
    }


    /**
     * hardlink
     *
     * @param oldpath old
     * @param newpath new
     * @throws SftpException sftp异常
     */
    @Override
    public void hardlink(String oldpath, String newpath) throws SftpException {
        // Same rule as symlink: a rejected name on either side fails the whole call before
        // anything is sent.
        if (UsFileLiteUtils.isSecurityFileName(oldpath) &&
                UsFileLiteUtils.isSecurityFileName(newpath)) {
            super.hardlink(oldpath, newpath);
        } else {
            logger.error("illegal pathname in oldpath or newpath found: {}|{}", oldpath, newpath);
            throw new SftpException(SSH_FX_FAILURE, "invalid character in command params");
        }
    }


    /**
     * Rename the old filename to the new filename.
     *
     * @param oldpath Remote file path to rename.
     * @param newpath New name for the remote file.
     * @throws SftpException if there is a problem with the rename comand.
     */
    @Override
    public void rename(String oldpath, String newpath) throws SftpException {
        // Both the old and the new name must pass, so a file cannot be renamed to or from a
        // rejected name.
        if (UsFileLiteUtils.isSecurityFileName(oldpath) &&
                UsFileLiteUtils.isSecurityFileName(newpath)) {
            super.rename(oldpath, newpath);
        } else {
            logger.error("illegal pathname in oldpath or newpath found: {}|{}", oldpath, newpath);
            throw new SftpException(SSH_FX_FAILURE, "invalid character in command params");
        }
    }


    /**
     * Remove the target file.
     *
     * @param path The pathname to the file to remove.
     * @throws SftpException if there is a problem with the rm command.
     */
    @Override
    public void rm(String path) throws SftpException {
        if (UsFileLiteUtils.isSecurityFileName(path)) {
            super.rm(path);
        } else {
            logger.error("illegal pathname found: {}", path);
            throw new SftpException(SSH_FX_FAILURE, "invalid character in command params");
        }
    }


    /**
     * chgrp
     *
     * @param gid gid
     * @param path 路径
     * @throws SftpException sftp异常
     */
    @Override
    public void chgrp(int gid, String path) throws SftpException {
        // Only the path is checked; gid is forwarded unvalidated.
        if (UsFileLiteUtils.isSecurityFileName(path)) {
            super.chgrp(gid, path);
        } else {
            logger.error("illegal pathname found: {}", path);
            throw new SftpException(SSH_FX_FAILURE, "invalid character in command params");
        }
    }

    /**
     * chown
     *
     * @param uid uid
     * @param path 路径
     * @throws SftpException sftp异常
     */
    @Override
    public void chown(int uid, String path) throws SftpException {
        // Only the path is checked; uid is forwarded unvalidated.
        if (UsFileLiteUtils.isSecurityFileName(path)) {
            super.chown(uid, path);
        } else {
            logger.error("illegal pathname found: {}", path);
            throw new SftpException(SSH_FX_FAILURE, "invalid character in command params");
        }
    }


    /**
     * chmod
     *
     * @param permissions 权限
     * @param path        路径
     * @throws SftpException Sftp异常
     */
    @Override
    public void chmod(int permissions, String path) throws SftpException {
        // Only the path is checked; the permission bits are forwarded unvalidated.
        if (UsFileLiteUtils.isSecurityFileName(path)) {
            super.chmod(permissions, path);
        } else {
            logger.error("illegal pathname found: {}", path);
            throw new SftpException(SSH_FX_FAILURE, "invalid character in command params");
        }
    }


    /**
     * set mtime
     *
     * @param path  路径
     * @param mtime mtime
     * @throws SftpException Sftp异常
     */
    @Override
    public void setMtime(String path, int mtime) throws SftpException {
        // mtime is forwarded as given; only the path is validated.
        if (UsFileLiteUtils.isSecurityFileName(path)) {
            super.setMtime(path, mtime);
        } else {
            logger.error("illegal pathname found: {}", path);
            throw new SftpException(SSH_FX_FAILURE, "invalid character in command params");
        }
    }


    /**
     * Remove the target directory.
     *
     * @param path The pathname to remove.
     * @throws SftpException if there is a problem with the rmdir command.
     */
    @Override
    public void rmdir(String path) throws SftpException {
        if (UsFileLiteUtils.isSecurityFileName(path)) {
            super.rmdir(path);
        } else {
            logger.error("illegal pathname found: {}", path);
            throw new SftpException(SSH_FX_FAILURE, "invalid character in command params");
        }
    }

    /**
     * Make the target directory.
     *
     * @param path The pathname for the target directory.
     * @throws SftpException if there is a problem with the mkdir command.
     */
    @Override
    public void mkdir(String path) throws SftpException {
        if (UsFileLiteUtils.isSecurityFileName(path)) {
            super.mkdir(path);
        } else {
            logger.error("illegal pathname found: {}", path);
            throw new SftpException(SSH_FX_FAILURE, "invalid character in command params");
        }
    }


    /**
     * stat
     *
     * @param path 路径
     * @throws SftpException sftp异常
     * @return  attr
     */
    @Override
    public SftpATTRS stat(String path) throws SftpException {
        // Read-only queries are gated too, so a rejected name cannot even be inspected.
        if (UsFileLiteUtils.isSecurityFileName(path)) {
            return super.stat(path);
        } else {
            logger.error("illegal pathname found: {}", path);
            throw new SftpException(SSH_FX_FAILURE, "invalid character in command params");
        }
    }


    /**
     * 获取状态
     *
     * @param path 路径
     * @throws SftpException sftp异常
     * @return status
     */
    @Override
    public SftpStatVFS statVFS(String path) throws SftpException {
        if (UsFileLiteUtils.isSecurityFileName(path)) {
            return super.statVFS(path);
        } else {
            logger.error("illegal pathname found: {}", path);
            throw new SftpException(SSH_FX_FAILURE, "invalid character in command params");
        }
    }

    /**
     * lstat
     *
     * @param path 路径
     * @throws SftpException sftp异常
     * @return  lstat
     */
    @Override
    public SftpATTRS lstat(String path) throws SftpException {
        if (UsFileLiteUtils.isSecurityFileName(path)) {
            return super.lstat(path);
        } else {
            logger.error("illegal pathname found: {}", path);
            throw new SftpException(SSH_FX_FAILURE, "invalid character in command params");
        }
    }


    /**
     * setstat
     *
     * @param path 路径
     * @param attr attr
     * @throws SftpException sftp异常
     */
    @Override
    public void setStat(String path, SftpATTRS attr) throws SftpException {
        if (UsFileLiteUtils.isSecurityFileName(path)) {
            // attr is forwarded as given; only the path is validated.
            super.setStat(path, attr);
        } else {
            logger.error("illegal pathname found: {}", path);
            throw new SftpException(SSH_FX_FAILURE, "invalid character in command params");
        }
    }


    /**
     * realpath
     *
     * @param path 路径
     * @throws SftpException sftp异常
     * @return  real
     */
    @Override
    public String realpath(String path) throws SftpException {
        // A rejected name is never resolved, so the server's canonical form of it is never seen
        // here.
        if (UsFileLiteUtils.isSecurityFileName(path)) {
            return super.realpath(path);
        } else {
            logger.error("illegal pathname found: {}", path);
            throw new SftpException(SSH_FX_FAILURE, "invalid character in command params");
        }
    }
}
