/*
 * Creates, checks and opens files and directories after validating the path text and walking every
 * directory prefix for ownership and, on POSIX, for group or others write permission. Path strings
 * pass through newFile and getSafeFilePath for NFC normalisation and name checks. isSecureDir then
 * picks a POSIX or ACL walk over each prefix of the absolute path. createCanonicalFile and
 * createCanonicalDir create missing entries with creation attributes prepared once in the static
 * initialiser. The stream getters resolve the canonical path, check its parent, then open the
 * target if it is a regular file.
 */
package com.huawei.us.common.file;

import com.huawei.us.common.os.UsOSSafeUtils;
import com.huawei.us.common.resource.SystemConfigUtil;
import com.huawei.us.common.string.UsStringUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.AclEntry;
import java.nio.file.attribute.AclEntryPermission;
import java.nio.file.attribute.AclEntryType;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileAttribute;
import java.nio.file.attribute.PosixFileAttributes;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.nio.file.attribute.UserPrincipal;
import java.nio.file.attribute.UserPrincipalLookupService;
import java.text.MessageFormat;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * File Safe Operation Util
 * Com.huawei.us.common.file.UsFileSafeUtils
 */
public abstract class UsFileSafeUtils {
    private static final Logger LOGGER = LoggerFactory.getLogger(UsFileSafeUtils.class);

    /**
     * Limit on nested symbolic link hops while checking a directory; each hop lowers the depth by
     * one and a check reaching zero fails. Starting from 5, a fourth nested link is still
     * followed, but a fifth makes the call at depth 0 return false.
     */
    private static final int DEFAULT_SYMLINK_DEPTH = 5;

    /**
     * Accepted values of the thousands digit of the mode printed by STAT_CMD; a writable directory
     * passes only if that digit is 1, 2 or 3.
     */
    private static final List<Integer> SPECIAL_PERMISSIONS = Collections
            .unmodifiableList(Arrays.asList(1, 2, 3));

    /**
     * Prints the file mode as octal digits, for example 1777, which isSpecialPermissionDirectory
     * parses.
     */
    private static final String STAT_CMD = "stat -c %a";

    /**
     * Open options for reading; getWrapAcl turns these arrays into the option set used when
     * opening a stream.
     */
    private static final StandardOpenOption[] DEFAULT_INPUT_OPTIONS = {StandardOpenOption.READ};

    /**
     * Write options that replace any existing content, used when append is false.
     */
    private static final StandardOpenOption[] DEFAULT_OUTPUT_OPTIONS = {StandardOpenOption.CREATE,
            StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING};

    /**
     * Write options that keep existing content and write at the end, used when append is true.
     */
    private static final StandardOpenOption[] DEFAULT_APPENDABLE_OUTPUT_OPTIONS = {StandardOpenOption.CREATE,
            StandardOpenOption.WRITE, StandardOpenOption.APPEND};

    /**
     * Captured once from the default file system; isPosix and isAcl read it to choose between the
     * POSIX and ACL code paths.
     */
    private static final Set<String> SUPPORTED_FILE_ATTRIBUTE_VIEWS = Collections.unmodifiableSet(FileSystems
            .getDefault().supportedFileAttributeViews());

    private static final UserPrincipalLookupService LOOKUP_SERVICE = FileSystems.getDefault()
            .getUserPrincipalLookupService();

    /**
     * Name of the account running the JVM, looked up as the accepted non-administrative owner on
     * both POSIX and ACL systems.
     */
    private static final String CURRENT_USER_NAME = System.getProperty("user.name");

    /**
     * The principals and attributes below are filled in by the static initialiser. If a lookup
     * fails they stay null, and the directory checks then return false.
     */
    private static UserPrincipal posixRoot;

    private static UserPrincipal posixUser;

    private static UserPrincipal aclSystem;

    private static UserPrincipal aclAdministrators;

    private static UserPrincipal aclUser;

    private static FileAttribute<?> posixFilePermissionsAttribute;

    private static FileAttribute<?> posixDirectoryPermissionsAttribute;

    private static FileAttribute<?> aclFilePermissionsAttribute;

    static {
        // This block comes after the static fields it reads, so SUPPORTED_FILE_ATTRIBUTE_VIEWS,
        // LOOKUP_SERVICE and CURRENT_USER_NAME are already set when it runs; moving it above them
        // would make the init methods see nulls.
        if (isPosix()) {
            initPosixCommonAttributes();
        }
        if (isAcl()) {
            initAclCommonAttributes();
        }
    }

    /**
     * Acl Wrap
     */
    private static class WrapAcl {
        /**
         * Holds a path with the open options and creation attribute chosen by getWrapAcl. Stream
         * openers use the options; createFile and createDirectory use the attribute.
         */
        private Path path;
        private Set<OpenOption> options;
        private FileAttribute<?> attr;

        private WrapAcl(Path path, Set<OpenOption> options, FileAttribute<?> attr) {
            this.path = path;
            this.options = options;
            this.attr = attr;
        }

        private Path getPath() {
            return path;
        }

        private Set<OpenOption> getOptions() {
            return options;
        }

        private FileAttribute<?> getAttr() {
            return attr;
        }
    }

    /**
     * New Input Stream With Safe Path
     *
     * @param file File
     * @return InputStream
     * @throws IOException Error Occurred
     */
    public static InputStream getSafeInputStream(File file) throws IOException {
        // The canonical path resolves symbolic links and relative parts before any check, so the
        // parent checked is the real directory that will be read from.
        Objects.requireNonNull(file, "Input file is null!");
        File safeFile = UsFileSafeUtils.newFile(file.getCanonicalPath());
        if (!isInSecureDir(safeFile)) {
            throw new IllegalArgumentException("File is not in secure directory!");
        }
        WrapAcl wrapAcl = getWrapAcl(safeFile.toPath(), false, DEFAULT_INPUT_OPTIONS);
        Path inputPath = wrapAcl.getPath();
        // Uses NOFOLLOW_LINKS, so a missing file raises an IOException from readAttributes, while
        // a directory or device yields the IllegalArgumentException below.
        if (isRegularFile(inputPath)) {
            return Files.newInputStream(inputPath, wrapAcl.getOptions().toArray(new OpenOption[0]));
        } else {
            throw new IllegalArgumentException("Can't read from a not regular file " + file.getName());
        }
    }

    /**
     * Get Output Stream With Safe Path
     *
     * @param file   File
     * @param append Append
     * @return OutputStream
     * @throws IOException Error Occurred
     */
    public static OutputStream getSafeOutputStream(File file, boolean append) throws IOException {
        // A missing file is created first with owner-only permissions. An existing file keeps its
        // owner and permissions. Either way it must be in a secure directory, as for reading.
        createCanonicalFile(file, append);
        File safeFile = UsFileSafeUtils.newFile(file.getCanonicalPath());
        if (!isInSecureDir(safeFile)) {
            throw new IllegalArgumentException("File is not in secure directory!");
        }
        WrapAcl wrapAcl = getWrapAcl(safeFile.toPath(), false, append ? DEFAULT_APPENDABLE_OUTPUT_OPTIONS :
            DEFAULT_OUTPUT_OPTIONS);

        Path safePath = wrapAcl.getPath();
        if (isRegularFile(safePath)) {
            return Files.newOutputStream(safePath, wrapAcl.getOptions().toArray(new OpenOption[0]));
        } else {
            throw new IllegalArgumentException("Can't output in not regular file " + file.getName());
        }
    }

    /**
     * Create File with Security Null Check
     *
     * @param filePath File path
     * @param mores    File Path
     * @return File
     */
    public static File newFile(String filePath, String... mores) {
        // Each part is normalised to NFC before joining, so composed and decomposed forms of the
        // same name give the same string. For example, ("/tmp", "a", null, "b") joins the non-null
        // parts into "/tmp/a/b". The result is then validated by getSafeFilePath.
        Objects.requireNonNull(filePath, "Input filePath is null!");
        String finalPath = Normalizer.normalize(filePath, Normalizer.Form.NFC);
        String childPath = Stream.of(mores)
                .filter(Objects::nonNull)
                .map(path -> Normalizer.normalize(path, Normalizer.Form.NFC))
                .collect(Collectors.joining(File.separator));
        // With no extra parts, or only null ones, childPath is empty and filePath is used alone,
        // with no trailing separator.
        if (StringUtils.isNotEmpty(childPath)) {
            finalPath = finalPath.concat(File.separator).concat(childPath);
        }
        return Paths.get(getSafeFilePath(finalPath)).toFile();
    }

    /**
     * Get Safe File Path String
     *
     * @param filePath File Path String
     * @return File Path String
     */
    public static String getSafeFilePath(String filePath) {
        Objects.requireNonNull(filePath, "Input filePath is null!");
        // Rejects a path that fails the name rule of UsFileLiteUtils or that contains a NUL
        // character; indexOf(0) searches for character code 0.
        if (!UsFileLiteUtils.isSecurityFileName(filePath) || filePath.indexOf(0) >= 0) {
            throw new IllegalArgumentException("Not safe file path of " + filePath);
        }
        return filePath;
    }

    /**
     * Create Canonical File Path
     *
     * @param filePath File Path
     * @return File
     */
    public static File createCanonicalFile(String filePath) {
        // The string goes through newFile first, so a path that fails validation throws before
        // anything is created; the same File is returned whether it was just created or already
        // existed.
        File createFile = newFile(filePath);
        createCanonicalFile(createFile, false);
        return createFile;
    }

    /**
     * Create Canonical File
     *
     * @param file File
     */
    public static void createCanonicalFile(File file) {
        Objects.requireNonNull(file, "Input file is null!");
        createCanonicalFile(newFile(file.getPath()), false);
    }

    /**
     * Create Canonical File from File
     *
     * @param file   File
     * @param append Append
     */
    public static void createCanonicalFile(File file, boolean append) {
        Objects.requireNonNull(file, "Input file is null!");
        createCanonicalFile(newFile(file.getPath()).toPath(), append);
    }

    /**
     * Create Canonical File
     *
     * @param path  Path
     * @param append ignore
     */
    public static void createCanonicalFile(Path path, boolean append) {
        // An existing path is left untouched, keeping its owner and permissions; a null path is
        // ignored.
        if (path == null || Files.exists(path)) {
            return;
        }

        Path parentPath = path.getParent();
        // An existing parent must pass isSecureDir before a file is created in it; a missing
        // parent is created instead by createCanonicalDir.
        if (parentPath != null && Files.exists(parentPath) && !isSecureDir(parentPath)) {
            LOGGER.error("File {} is in not secure directory {}!", path.getFileName(), parentPath.getFileName());
            throw new IllegalArgumentException("File is in not secure directory!");
        }
        if (parentPath != null && !Files.exists(parentPath)) {
            createCanonicalDir(parentPath);
        }
        try {
            // Only the creation attribute matters here, because Files.createFile takes no open
            // options. Creation fails with an IOException if the file appeared in the meantime,
            // and that exception is wrapped.
            WrapAcl wrapAcl = getWrapAcl(path, false, append ? DEFAULT_OUTPUT_OPTIONS :
                DEFAULT_APPENDABLE_OUTPUT_OPTIONS);
            Files.createFile(wrapAcl.getPath(), wrapAcl.getAttr());
        } catch (IOException e) {
            throw wrapper("Failed to create canonical file!", e);
        }
    }

    /**
     * Create Canonical Directory from String
     *
     * @param directory String
     * @return File
     */
    public static File createCanonicalDir(String directory) {
        File createFile = UsFileSafeUtils.newFile(directory);
        createCanonicalDir(createFile);
        return createFile;
    }

    /**
     * Create Canonical Directory from File
     *
     * @param directory File
     */
    public static void createCanonicalDir(File directory) {
        Objects.requireNonNull(directory, "Input directory is null!");
        UsFileSafeUtils.createCanonicalDir(UsFileSafeUtils.newFile(directory.getPath()).toPath());
    }

    /**
     * Create Canonical Directory from Path
     *
     * @param path Path
     */
    public static void createCanonicalDir(Path path) {
        // Relative paths are resolved against the working directory so that the prefix walk starts
        // at a root.
        path = path.toAbsolutePath();
        Path rootPath = path.getRoot();
        if (rootPath == null) {
            return;
        }
        // Create parent directory if needed
        for (int index = 1; index <= path.getNameCount(); ++index) {
            // Builds growing prefixes: for /a/b/c the loop visits /a, then /a/b, then /a/b/c.
            Path subPath = path.subpath(0, index);
            Path partialPath = Paths.get(rootPath.toString(), subPath.toString());
            Path parentPath = partialPath.getParent();
            // A missing level is created only if its parent exists and passes isSecureDir. If a
            // level is skipped, the deeper levels also have a missing parent and are skipped, and
            // no exception is thrown.
            if (!Files.exists(partialPath) && isSecureParent(parentPath)) {
                createDirectory(partialPath);
            }
        }
    }

    private static void createDirectory(Path partialPath) {
        try {
            // The directory flag picks the POSIX attribute that includes owner execute, needed to
            // enter the directory; on ACL systems the same attribute serves files and directories.
            WrapAcl wrapAcl = getWrapAcl(partialPath, true, DEFAULT_OUTPUT_OPTIONS);
            Files.createDirectory(partialPath, wrapAcl.getAttr());
        } catch (IOException ex) {
            throw wrapper("Failed to create directory " + partialPath.getFileName(), ex);
        }
    }

    private static boolean isSecureParent(Path parentPath) {
        // A null parent counts as acceptable; otherwise the parent must exist and pass
        // isSecureDir.
        return parentPath == null || Files.exists(parentPath) && isSecureDir(parentPath);
    }

    /**
     * Security Check File is RegularFile
     *
     * @param file filePath
     * @return RegularFile:true
     * @throws IOException Error Occurred
     */
    public static boolean isRegularFile(File file) throws IOException {
        if (file != null) {
            // Canonicalises and validates the path before the NOFOLLOW_LINKS check, so a link is
            // judged by its final target.
            String filePath = file.getCanonicalPath();
            String safeFilePath = getSafeFilePath(filePath);
            return isRegularFile(Paths.get(safeFilePath));
        }
        return false;
    }

    /**
     * Security Check File is RegularFile
     *
     * @param path Path
     * @return RegularFile:true
     * @throws IOException Error Occurred
     */
    public static boolean isRegularFile(Path path) throws IOException {
        if (path != null) {
            // NOFOLLOW_LINKS makes a symbolic link report as a link, not a regular file, so a link
            // passed in directly returns false.
            BasicFileAttributes attr = Files.readAttributes(path, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
            return attr.isRegularFile();
        }
        return false;
    }

    /**
     * Posix System
     *
     * @return if posix
     */
    public static boolean isPosix() {
        return SUPPORTED_FILE_ATTRIBUTE_VIEWS.contains("posix");
    }

    /**
     * Acl System
     *
     * @return if acl
     */
    public static boolean isAcl() {
        return SUPPORTED_FILE_ATTRIBUTE_VIEWS.contains("acl");
    }

    /**
     * Security Check File is Parent Directory is Secure
     *
     * @param filePath File Path
     * @return is in secure directory
     */
    public static boolean isInSecureDir(String filePath) {
        return isInSecureDir(newFile(filePath));
    }

    /**
     * Security Check File is Parent Directory is Secure
     *
     * @param file File Path
     * @return is in secure directory
     */
    public static boolean isInSecureDir(File file) {
        if (file != null) {
            try {
                // Only the parent of the canonical path is checked, not the file itself. A path
                // with no parent, such as a root, returns true.
                Path path = Paths.get(file.getCanonicalPath());
                Path parent = path.getParent();
                return parent == null || UsFileSafeUtils.isSecureDir(parent, null);
            } catch (IOException ex) {
                throw wrapper("Failed to get canonical path!", ex);
            }
        }
        return false;
    }

    /**
     * Security Check File is Secure Directory
     *
     * @param directory directory
     * @return secure directory
     */
    public static boolean isSecureDir(String directory) {
        return isSecureDir(newFile(directory));
    }

    /**
     * Security Check File is Secure Directory
     *
     * @param directory directory
     * @return secure directory
     */
    public static boolean isSecureDir(File directory) {
        if (directory != null) {
            try {
                Path path = Paths.get(directory.getCanonicalPath());
                // A path that is not an existing directory returns false without running the
                // ownership walk.
                return Files.isDirectory(path) && UsFileSafeUtils.isSecureDir(path);
            } catch (IOException ex) {
                throw wrapper("Failed to get canonical path!", ex);
            }
        }
        return false;
    }

    /**
     * Check File is Secure Directory
     *
     * @param path PathNo
     * @return is Secure Directory
     */
    public static boolean isSecureDir(Path path) {
        return isSecureDir(path, null);
    }

    /**
     * Check File is Secure Directory
     *
     * @param path PathNo
     * @param user User
     * @return is Secure Directory
     */
    public static boolean isSecureDir(Path path, UserPrincipal user) {
        return UsFileSafeUtils.isSecureDir(path, user, DEFAULT_SYMLINK_DEPTH);
    }

    private static boolean isSecureDir(Path path, UserPrincipal user, int symlinkDepth) {
        boolean isSecureDir = true;
        Path absolutePath = path.toAbsolutePath();
        // A directory under a configured prefix skips all checks and returns true.
        if (isInWhiteList(path)) {
            LOGGER.info("Directory {} or parent directory is in {}!", absolutePath, "file.permission.check.white.list");
            return true;
        }
        // POSIX takes priority when both views exist. When neither view exists, no walk runs and
        // the result stays true.
        if (UsFileSafeUtils.isPosix()) {
            isSecureDir = isSecureDirForUnix(absolutePath, user, symlinkDepth);
        } else if (UsFileSafeUtils.isAcl()) {
            isSecureDir = isSecureDirForWindows(absolutePath, user);
        }
        if (!isSecureDir) {
            LOGGER.error("Directory {} is not secure!", absolutePath);
        }
        return isSecureDir;
    }

    private static boolean isInWhiteList(Path path) {
        String whiteList = SystemConfigUtil.getStringValueByName("file.permission.check.white.list", "");
        if (StringUtils.isNotEmpty(whiteList)) {
            String[] whitePathList = UsStringUtils.strToArray(whiteList);
            // A separator is added to both sides, so the prefix /data/app matches /data/app and
            // /data/app/x but not /data/application.
            return StringUtils.startsWithAny(path.toString() + File.separator,
                Arrays.stream(whitePathList).map(whitePath -> whitePath + File.separator).toArray(String[]::new));
        }
        return false;
    }

    private static boolean isSecureDirForWindows(Path path, UserPrincipal user) {
        // The root itself is never checked; ownership is checked from the first name element down
        // to the full path.
        Path rootPath = path.getRoot();
        if (rootPath == null) {
            return true;
        }
        if (user == null) {
            user = aclUser;
        }
        if (aclAdministrators == null || aclSystem == null || user == null) {
            LOGGER.error("administrators is null or system is null or user is null!");
            return false;
        }
        for (int i = 1; i <= path.getNameCount(); ++i) {
            Path subPath = path.subpath(0, i);
            Path partialPath = Paths.get(rootPath.toString(), subPath.toString());
            try {
                UserPrincipal owner = Files.getOwner(partialPath);
                // Each prefix must be owned by the given user, by administrators or by system; the
                // first mismatch or any IOException fails the whole check.
                if (!user.equals(owner) && !owner.equals(aclAdministrators) && !owner.equals(aclSystem)) {
                    LOGGER.error("Owner {} is not administrator {} or system {} or user {}!", owner.getName(),
                            aclAdministrators.getName(), aclSystem.getName(), user.getName());
                    return false;
                    }
            } catch (IOException ex) {
                LOGGER.error("Failed to check user principal cause by {}!", ExceptionUtils.getRootCauseMessage(ex));
                return false;
            }
        }
        return true;
    }

    private static boolean isSecureDirForUnix(Path path, UserPrincipal user, int symlinkDepth) {
        // Reached after too many nested symbolic link hops; see DEFAULT_SYMLINK_DEPTH.
        if (symlinkDepth <= 0) {
            LOGGER.error("symlinkDepth <= 0 ");
            return false;
        } else {
            Path rootPath = path.getRoot();
            if (rootPath == null) {
                return true;
            }
            if (user == null) {
                user = posixUser;
            }
            // A null user argument falls back to the process user; if lookup failed at class load,
            // every check returns false.
            if (posixRoot == null || user == null) {
                LOGGER.error("root is null or user is null!");
                return false;
            }
            for (int index = 1; index <= path.getNameCount(); ++index) {
                Path subPath = path.subpath(0, index);
                Path partialPath = Paths.get(rootPath.toString(), subPath.toString());
                try {
                    if (!isPartialPathSecure(partialPath, posixRoot, user, symlinkDepth)) {
                        return false;
                    }
                } catch (IOException ex) {
                    LOGGER.error("Failed to check user principal cause by {}!", ExceptionUtils.getRootCauseMessage(ex));
                    return false;
                }
            }
            return true;
        }
    }

    private static boolean isPartialPathSecure(Path partialPath, UserPrincipal root, UserPrincipal user, int symlinkDepth)
            throws IOException {
        // A link is not judged by its own owner. Its target, resolved relative to the link's
        // directory or used as is when absolute, is checked from its own root with one less depth.
        if (Files.isSymbolicLink(partialPath)) {
            return isSecureDirForUnix(partialPath.resolveSibling(Files.readSymbolicLink(partialPath)), user,
                symlinkDepth - 1);
        }
        UserPrincipal owner = Files.getOwner(partialPath);
        // The owner must be the given user or root.
        if (!user.equals(owner) && !root.equals(owner)) {
            LOGGER.error("Owner {} is not root {} or user {}!", owner.getName(), root.getName(),
                    user.getName());
            return false;
        }
        PosixFileAttributes attr = Files.readAttributes(partialPath, PosixFileAttributes.class);
        Set<PosixFilePermission> perms = attr.permissions();
        // Without group write or others write, the prefix passes. With either one, it passes only
        // as a special-permission directory, for example a shared directory with mode 1777.
        if (!perms.contains(PosixFilePermission.GROUP_WRITE) && !perms.contains(PosixFilePermission.OTHERS_WRITE)) {
            return true;
        } else if (isSpecialPermissionDirectory(partialPath)) {
            return true;
        }
        LOGGER.error("Permission contains group write or others write!");
        return false;
    }

    private static boolean isSpecialPermissionDirectory(Path path) throws IOException {
        String canonicalPath = Normalizer.normalize(path.toFile().getCanonicalPath(), Normalizer.Form.NFC);
        // Runs the stat command on the canonical path. Output that is not all digits, such as an
        // error message, makes the method return false.
        String perm = UsOSSafeUtils.runtimeTrimExec(new String[]{STAT_CMD, canonicalPath});
        if (perm.matches("\\d+")) {
            // Treats the octal text as a decimal number and drops the last three digits to get the
            // leading digit. For example, "1777" gives 1, which is accepted, while "777" gives 0
            // and "4777" gives 4, which are rejected.
            int specialPermission = Integer.parseInt(perm) / 1000;
            Path fileName = path.getFileName();
            // Uses the text "null" when the path has no file name, such as a root, so the log line
            // still has a value.
            String dirName = Normalizer.normalize(Objects.toString(fileName, "null"), Normalizer.Form.NFC);
            String normalizePerm = Normalizer.normalize(perm, Normalizer.Form.NFC);
            if (SPECIAL_PERMISSIONS.contains(specialPermission)) {
                LOGGER.info("Detected valid special directory [{}] with permission {}!", dirName, normalizePerm);
                return true;
            } else {
                LOGGER.error("Detected invalid special directory [{}] with permission {}!", dirName, normalizePerm);
            }
        }
        return false;
    }

    private static WrapAcl getWrapAcl(Path path, boolean isDirectory, StandardOpenOption... standardOpenOptions) {
        // The same options appear in the stream calls, but createFile and createDirectory use only
        // the attribute.
        Set<OpenOption> options = Stream.of(standardOpenOptions).collect(Collectors.toSet());
        if (isPosix()) {
            // On POSIX, files get owner read and write, and directories also get owner execute.
            // The attribute is null if the principal lookup failed in the static initialiser.
            return new WrapAcl(path, options,
                    isDirectory ? posixDirectoryPermissionsAttribute : posixFilePermissionsAttribute);
        } else if (isAcl()) {
            return new WrapAcl(path, options, aclFilePermissionsAttribute);
        } else {
            LOGGER.error("Failed to get warp acl!");
            // Reached only on file systems with neither the POSIX nor the ACL view, so nothing can
            // be created or opened there.
            throw new IllegalArgumentException("Failed to get warp acl for file " + path.getFileName());
        }
    }

    /**
     * Logs the root cause of the given exception, then returns, without throwing, an
     * IllegalArgumentException that carries only the message. Callers write throw wrapper(...),
     * and the cause is not attached.
     */
    private static <E extends Exception> IllegalArgumentException wrapper(String message, E e)
            throws IllegalArgumentException {
        if (e != null) {
            String exceptionMsg = ExceptionUtils.getRootCauseMessage(e);
            String msg = MessageFormat.format("Wrapper Exception: {0} -> Cause By {1}", message,
                exceptionMsg);
            LOGGER.error(msg);
        }
        LOGGER.error(message);
        return new IllegalArgumentException(message);
    }

    private static void initPosixCommonAttributes() {
        try {
            // Root and the process user are the two owners accepted by isPartialPathSecure. A
            // failed lookup leaves the later fields unset as well.
            posixRoot = LOOKUP_SERVICE.lookupPrincipalByName("root");
            posixUser = LOOKUP_SERVICE.lookupPrincipalByName(CURRENT_USER_NAME);
            // New POSIX files get owner read and write only, that is mode 600, and new directories
            // add owner execute, that is mode 700.
            posixFilePermissionsAttribute = PosixFilePermissions.asFileAttribute(
                    new HashSet<>(Arrays.asList(PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE)));
            posixDirectoryPermissionsAttribute = PosixFilePermissions.asFileAttribute(
                    new HashSet<>(Arrays.asList(PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE,
                            PosixFilePermission.OWNER_EXECUTE)));
        } catch (IOException ex) {
            LOGGER.error("Failed to lookup principal for root or user {} cause by {}!", CURRENT_USER_NAME,
                    ex.getMessage());
        }
    }

    private static void initAclCommonAttributes() {
        try {
            aclUser = LOOKUP_SERVICE.lookupPrincipalByName(CURRENT_USER_NAME);
            aclAdministrators = LOOKUP_SERVICE.lookupPrincipalByGroupName("administrators");
            aclSystem = LOOKUP_SERVICE.lookupPrincipalByGroupName("system");
            // Three ALLOW entries, each granting every ACL permission: the process user,
            // administrators and system, the same principals accepted as owners by
            // isSecureDirForWindows.
            AclEntry entry = AclEntry.newBuilder()
                    .setType(AclEntryType.ALLOW)
                    .setPrincipal(aclUser)
                    .setPermissions(EnumSet.allOf(AclEntryPermission.class))
                    .build();
            AclEntry entryAdmin = AclEntry.newBuilder()
                    .setType(AclEntryType.ALLOW)
                    .setPrincipal(aclAdministrators)
                    .setPermissions(EnumSet.allOf(AclEntryPermission.class))
                    .build();
            AclEntry entrySystem = AclEntry.newBuilder()
                    .setType(AclEntryType.ALLOW)
                    .setPrincipal(aclSystem)
                    .setPermissions(EnumSet.allOf(AclEntryPermission.class))
                    .build();
            // The attribute is named acl:acl so the file system applies it as the initial ACL on
            // creation. value builds a new list on each call from the three entries captured
            // above.
            aclFilePermissionsAttribute = new FileAttribute<List<AclEntry>>() {
                @Override
                public String name() {
                    return "acl:acl";
                }

                @Override
                public List<AclEntry> value() {
                    List<AclEntry> list = new ArrayList<>();
                    list.add(entry);
                    list.add(entryAdmin);
                    list.add(entrySystem);
                    return list;
                }
            };
        } catch (IOException ex) {
            LOGGER.error("Failed to lookup principal for administrators or system or user {} cause by {}!",
                    CURRENT_USER_NAME, ex.getMessage());
        }
    }
}
