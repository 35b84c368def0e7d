/*
 * Implements the SharedPreferences interface over an authenticated on-disk store that takes the
 * place of a legacy plaintext preferences file. Reads come from an in-memory cache under a lock,
 * after a check that the guard directories at the legacy paths still exist. Edits update the cache
 * at once and are persisted on a single writer thread; under an exclusive file lock it recovers
 * the newest valid state, reapplies the edits and writes the next generation as a data file plus
 * an anchor file, both sealed with per-purpose tokens. A separate high-water record and a birth
 * marker let recovery refuse an older authenticated pair, and each small record goes through a
 * .next file that is read back, verified and atomically moved into place. Construction validates
 * the directories, derives the tokens and then runs a journaled migration that imports legacy and
 * quarantined plaintext and installs sealed guard directories at the legacy paths.
 */
package app.protect;

import android.content.SharedPreferences;

import com.garrilio.shield.SentinelRuntime;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermission;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Serves one store identified by a 64-char hex name; every persistent file is derived from that
 * name in one of three directories: the key directory, the high-water directory, or the legacy
 * file's own directory.
 */
public final class SecurePreferences implements SharedPreferences {

    /**
     * Each record kind starts with its own four-byte tag, checked by checkMagic both on the clear
     * record and again inside the opened sealed payload, so a record of one kind is not parsed as
     * another.
     */
    public static final byte[] dataMagic = {'I', 'H', 'P', 'D'};
    public static final byte[] headerMagic = {'I', 'H', 'P', 'H'};
    public static final byte[] anchorMagic = {'I', 'H', 'P', 'A'};
    public static final byte[] highWaterMagic = {'I', 'H', 'P', 'W'};
    public static final byte[] migrationMagic = {'I', 'H', 'P', 'J'};
    public static final byte[] birthMagic = {'I', 'H', 'P', 'B'};
    public static final byte[] guardMagic = {'I', 'H', 'P', 'G'};
    /**
     * Kind bytes are written into every data-file entry and select the sealing purpose, so stored
     * files depend on these exact values.
     */
    private static final byte kindString = 1;
    private static final byte kindStringSet = 2;
    private static final byte kindInt = 3;
    private static final byte kindLong = 4;
    private static final byte kindFloat = 5;
    private static final byte kindBoolean = 6;
    /**
     * maxEntries caps both the number of keys and the number of items in one string set;
     * maxKeyBytes caps a key's UTF-8 length.
     */
    private static final int maxEntries = 100_000;
    private static final int maxKeyBytes = 4096;
    /**
     * maxValueBytes bounds one text or one encoded string set, maxDataBytes bounds a whole data
     * file or quarantine XML, and maxMetadataBytes bounds each sealed container and each small
     * record file.
     */
    public static final int maxValueBytes = 4 * 1024 * 1024;
    public static final int maxDataBytes = 32 * 1024 * 1024;
    public static final int maxMetadataBytes = 16 * 1024 * 1024;
    /**
     * Identity sentinel for a removal in an edit map; mergeEdits compares it with ==, so only this
     * exact object means remove.
     */
    public static final Object removedMarker = new Object();
    /**
     * A single thread runs all persist and reload tasks one at a time in submission order, and as
     * a daemon it does not keep the process alive.
     */
    public static final ExecutorService writer = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "example-protected-preferences");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * In-memory edit counter, separate from the on-disk generation; apply, commit and reload bump
     * it under lock, and a finished background task only replaces the cache if the counter still
     * has the value it captured.
     */
    public long generation;
    /**
     * Once set, verifyGuards throws it on every later read or edit, so a single background failure
     * disables the instance.
     */
    public volatile Throwable asyncFailure;
    /**
     * Guards cache and generation; cache is replaced as a whole under this lock, never mutated in
     * place after publication.
     */
    public final Object lock = new Object();
    /**
     * Copy-on-write so listeners can be added or removed while a notification loop is iterating.
     */
    public final CopyOnWriteArraySet<OnSharedPreferenceChangeListener> listeners = new CopyOnWriteArraySet<>();
    public HashMap cache = new HashMap();
    /**
     * Canonical key directory; checkPathSafe accepts only files whose canonical parent is this or
     * highWaterDir.
     */
    public final File canonicalDir;
    public final File highWaterDir;
    public final String prefsName;
    /**
     * Seals and opens every record with the store name, a token, a purpose label and a generation;
     * a null result is treated as failure at each call site.
     */
    public final PreferenceMarker sealer;
    /**
     * Six tokens derived from the store name and distinct labels, each one keying a different
     * record kind.
     */
    public final String headerToken;
    public final String anchorToken;
    public final String highWaterToken;
    public final String migrationToken;
    public final String birthToken;
    public final String guardToken;
    /**
     * Current data/anchor pair; the .next pair receives a new or selected pair before promotion
     * and the .previous pair keeps the old current pair during promotion.
     */
    public final File dataFile;
    public final File anchorFile;
    public final File dataNextFile;
    public final File anchorNextFile;
    public final File dataPreviousFile;
    public final File anchorPreviousFile;
    public final File lockFile;
    /**
     * The high-water record and its .next file are the only protected files outside the key
     * directory.
     */
    public final File highWaterFile;
    public final File highWaterNextFile;
    public final File migrationFile;
    public final File migrationNextFile;
    public final File birthFile;
    public final File birthNextFile;
    /**
     * Canonical parent of the legacy file; every plaintext-side path must sit directly inside it.
     */
    public final File plaintextDir;
    public final File primaryDir;
    public final File backupDir;
    /**
     * Quarantine paths hold plaintext XML moved off the primary path until its values are
     * imported.
     */
    public final File quarantineFile;
    public final File quarantineBackupFile;
    public final File residualQuarantineFile;
    /**
     * Staging directories are built next to the legacy paths and then installed at them by the
     * native call.
     */
    public final File backupStagingDir;
    public final File backupStagingGuard;
    public final File primaryStagingDir;
    public final File primaryStagingGuard;
    /**
     * Guard files as they appear once the staging directories sit at the legacy paths.
     */
    public final File primaryGuard;
    public final File backupGuard;

    public SecurePreferences(
            File keyDir,
            File waterlineDir,
            String name,
            File legacyFile,
            SharedPreferences legacyPrefs,
            PreferenceMarker marker
    ) {
        // The name must itself be a 64-char lowercase hex token because it becomes the stem of
        // every file name, which keeps those names free of path separators.
        if (keyDir == null || waterlineDir == null || !isHexToken(name) || legacyFile == null || marker == null) {
            throw new SecurityException("protected preferences initialization is invalid");
        }
        try {
            // The symbolic link test runs on the path as given, since getCanonicalFile would
            // resolve the link away.
            if (Files.isSymbolicLink(keyDir.toPath())) {
                throw new SecurityException("protected preferences directory is a symbolic link");
            }
            canonicalDir = keyDir.getCanonicalFile();
            if (!canonicalDir.isDirectory()) {
                throw new SecurityException("protected preferences directory is invalid");
            }
            // Restricts the key directory to owner read, write and execute.
            restrictPermissions(canonicalDir, true);
            if (Files.isSymbolicLink(waterlineDir.toPath())) {
                throw new SecurityException("protected preferences high-water directory is a symbolic link");
            }
            highWaterDir = waterlineDir.getCanonicalFile();
            // Equal canonical paths are refused so the high-water record never shares a directory
            // with the data pair.
            if (!highWaterDir.isDirectory() || highWaterDir.equals(canonicalDir)) {
                throw new SecurityException("protected preferences high-water directory is invalid");
            }
            restrictPermissions(highWaterDir, true);
        } catch (IOException exception) {
            throw new SecurityException("protected preferences directory validation failed", exception);
        }
        prefsName = name;
        sealer = marker;
        // A marker returning anything but 64 lowercase hex chars for a label throws here, so later
        // code can use the tokens without rechecking.
        headerToken = requireHexToken(marker.nameToken(name, "header-v1"));
        anchorToken = requireHexToken(marker.nameToken(name, "anchor-v1"));
        highWaterToken = requireHexToken(marker.nameToken(name, "high-water-v1"));
        migrationToken = requireHexToken(marker.nameToken(name, "migration-v1"));
        birthToken = requireHexToken(marker.nameToken(name, "birth-v1"));
        guardToken = requireHexToken(marker.nameToken(name, "plaintext-guard-v1"));
        // All pair, journal and birth files live in the key directory; only the two high-water
        // files go to the other directory.
        dataFile = new File(canonicalDir, name + ".ihp");
        anchorFile = new File(canonicalDir, name + ".iha");
        dataNextFile = new File(canonicalDir, name + ".ihp.next");
        anchorNextFile = new File(canonicalDir, name + ".iha.next");
        dataPreviousFile = new File(canonicalDir, name + ".ihp.previous");
        anchorPreviousFile = new File(canonicalDir, name + ".iha.previous");
        lockFile = new File(canonicalDir, name + ".lock");
        highWaterFile = new File(highWaterDir, name + ".ihw");
        highWaterNextFile = new File(highWaterDir, name + ".ihw.next");
        migrationFile = new File(canonicalDir, name + ".ihm");
        migrationNextFile = new File(canonicalDir, name + ".ihm.next");
        birthFile = new File(canonicalDir, name + ".ihb");
        birthNextFile = new File(canonicalDir, name + ".ihb.next");
        try {
            File parent = legacyFile.getParentFile();
            // A legacy file given without a parent path yields null and is rejected by the check
            // below.
            plaintextDir = parent == null ? null : parent.getCanonicalFile();
            if (plaintextDir == null || !plaintextDir.isDirectory() || Files.isSymbolicLink(plaintextDir.toPath())) {
                throw new SecurityException("protected preferences plaintext directory is invalid");
            }
            // The legacy file path and its .bak sibling; migration turns each into a directory
            // holding a single sealed guard file.
            primaryDir = new File(plaintextDir, legacyFile.getName());
            backupDir = new File(plaintextDir, legacyFile.getName() + ".bak");
            quarantineFile = new File(plaintextDir, name + ".ihq.xml");
            quarantineBackupFile = new File(plaintextDir, name + ".ihq.xml.bak");
            residualQuarantineFile = new File(plaintextDir, name + ".ihr.xml");
            backupStagingDir = new File(plaintextDir, name + ".ihg");
            backupStagingGuard = new File(backupStagingDir, name + ".guard");
            primaryStagingDir = new File(plaintextDir, name + ".ihx");
            primaryStagingGuard = new File(primaryStagingDir, name + ".guard");
            primaryGuard = new File(primaryDir, name + ".guard");
            backupGuard = new File(backupDir, name + ".guard");
            // Each plaintext-side path must not be a link and must sit directly in plaintextDir;
            // recoverPlaintext repeats these checks at use time.
            checkPlaintextPath(primaryDir);
            checkPlaintextPath(backupDir);
            checkPlaintextPath(quarantineFile);
            checkPlaintextPath(quarantineBackupFile);
            checkPlaintextPath(residualQuarantineFile);
            checkPlaintextPath(backupStagingDir);
            checkPlaintextPath(primaryStagingDir);
        } catch (IOException exception) {
            throw new SecurityException("protected preferences plaintext path validation failed", exception);
        }
        // Migration runs last because it needs every final field; any failure leaves the
        // constructor with a SecurityException.
        migrateFromPlaintext(legacyPrefs);
    }

    /**
     * Sets owner-only access, rwx for directories and rw for files; a null or missing file is
     * skipped silently, so callers that need the file check for it themselves.
     */
    public static void restrictPermissions(File file, boolean directory) {
        if (file == null || !file.exists()) {
            return;
        }
        try {
            EnumSet<PosixFilePermission> permissions = directory
                    ? EnumSet.of(PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE, PosixFilePermission.OWNER_EXECUTE)
                    : EnumSet.of(PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE);
            Files.setPosixFilePermissions(file.toPath(), permissions);
        } catch (UnsupportedOperationException ignored) {
            // Use the portable fallback for filesystems without POSIX permissions.
            boolean ownerOnly = file.setReadable(false, false)
                    && file.setWritable(false, false)
                    && file.setExecutable(false, false)
                    && file.setReadable(true, true)
                    && file.setWritable(true, true);
            // On the fallback each setter runs in order and the && chain stops at the first false;
            // clearing everyone's access before granting the owner's leaves group and others
            // without access, and directories also need owner execute. Any false result throws.
            boolean okay = directory ? file.setExecutable(true, true) && ownerOnly : ownerOnly;
            if (!okay) {
                throw new SecurityException("protected preferences permissions failed");
            }
        } catch (IOException exception) {
            throw new SecurityException("protected preferences permissions failed", exception);
        }
    }

    /**
     * Accepts a path only if it is not a symbolic link and its canonical parent is exactly the key
     * or high-water directory; the file itself need not exist, and a parent reached through links
     * is compared by its real location.
     */
    public final void checkPathSafe(File file) {
        try {
            File parent = file == null || file.getParentFile() == null
                    ? null
                    : file.getParentFile().getCanonicalFile();
            if (file == null || Files.isSymbolicLink(file.toPath())
                    || (!canonicalDir.equals(parent) && !highWaterDir.equals(parent))) {
                throw new SecurityException("protected preferences path is unsafe");
            }
        } catch (IOException exception) {
            throw new SecurityException("protected preferences path validation failed", exception);
        }
    }

    /**
     * Accepts exactly 64 characters from 0-9 and a-f; uppercase hex, null and any other length
     * fail. Such a token is pure ASCII, so writeUTF stores it as 64 bytes after a 2-byte length.
     */
    public static boolean isHexToken(String token) {
        if (token == null || token.length() != 64) {
            return false;
        }
        for (int index = 0; index < token.length(); index++) {
            char character = token.charAt(index);
            if (!((character >= '0' && character <= '9') || (character >= 'a' && character <= 'f'))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Throwing form of isHexToken that returns its argument so it can wrap a call inline.
     */
    public static String requireHexToken(String token) {
        if (!isHexToken(token)) {
            throw new SecurityException("protected name token is invalid");
        }
        return token;
    }

    /**
     * Plaintext-side counterpart of checkPathSafe: not a link, and the canonical parent must equal
     * plaintextDir; used for files and directories, including ones not created yet.
     */
    public final void checkPlaintextPath(File file) {
        try {
            File parent = file == null || file.getParentFile() == null
                    ? null : file.getParentFile().getCanonicalFile();
            if (file == null || Files.isSymbolicLink(file.toPath()) || !plaintextDir.equals(parent)) {
                throw new SecurityException("protected preferences plaintext path is unsafe");
            }
        } catch (IOException exception) {
            throw new SecurityException("protected preferences plaintext path validation failed", exception);
        }
    }

    /**
     * Cheap gate run under lock at the start of every read and edit. A recorded background failure
     * is thrown first; the guard test only checks that both directories and guard files exist and
     * are not links, while their sealed contents are authenticated in verifyPlaintextGuard.
     */
    public final void verifyGuards() {
        if (asyncFailure != null) {
            throw wrapError("protected preferences asynchronous persistence failed", asyncFailure);
        }
        if (!primaryDir.isDirectory() || !backupDir.isDirectory()
                || !primaryGuard.isFile() || !backupGuard.isFile()
                || Files.isSymbolicLink(primaryDir.toPath())
                || Files.isSymbolicLink(backupDir.toPath())
                || Files.isSymbolicLink(primaryGuard.toPath())
                || Files.isSymbolicLink(backupGuard.toPath())) {
            throw new SecurityException("protected preferences plaintext guard was removed or replaced");
        }
    }

    /**
     * Requires the guard to sit directly in the given directory by canonical path, with neither
     * the directory nor the guard a symbolic link.
     */
    public static void checkGuardPath(File guard, File directory) {
        File canonicalDirectory = null;
        try {
            File guardParent = guard != null && guard.getParentFile() != null
                    ? guard.getParentFile().getCanonicalFile()
                    : null;
            if (directory != null) {
                canonicalDirectory = directory.getCanonicalFile();
            }
            if (guard == null || canonicalDirectory == null || Files.isSymbolicLink(directory.toPath())
                    || Files.isSymbolicLink(guard.toPath()) || !canonicalDirectory.equals(guardParent)) {
                throw new SecurityException("protected preferences plaintext guard path is unsafe");
            }
        } catch (IOException exception) {
            throw new SecurityException("protected preferences guard path validation failed", exception);
        }
    }

    /**
     * Authenticates a guard directory: it must contain exactly one entry, the guard file, within
     * the metadata bound. The clear header (magic, version 1, role) is checked before the sealed
     * container is opened with the guard token, a fixed purpose and generation 1, and the opened
     * plaintext must repeat magic, version and role with nothing after. The role string ties a
     * guard to its location, so a backup guard placed in the primary directory fails.
     */
    public final void verifyPlaintextGuard(File directory, File guardFile, String role) {
        try {
            if (!directory.isDirectory() || Files.isSymbolicLink(directory.toPath())) {
                throw new SecurityException("protected preferences plaintext guard directory is invalid");
            }
            // listFiles returns null on an I/O error; null and any count other than one fall
            // through to the throw at the end.
            File[] children = directory.listFiles();
            if (children != null && children.length == 1
                    && children[0].getCanonicalFile().equals(guardFile.getCanonicalFile())) {
                checkGuardPath(guardFile, directory);
                if (!guardFile.isFile() || guardFile.length() < 0L || guardFile.length() > maxMetadataBytes) {
                    throw new SecurityException("protected preferences guard bounds are invalid");
                }
                // The cast cannot overflow because the size was just capped at maxMetadataBytes.
                int length = (int) guardFile.length();
                byte[] bytes = new byte[length];
                try (FileInputStream input = new FileInputStream(guardFile)) {
                    int offset = 0;
                    while (offset < length) {
                        int read = input.read(bytes, offset, length - offset);
                        if (read < 0) {
                            throw new EOFException();
                        }
                        offset += read;
                    }
                    // A byte after the expected length means the file grew after length() was
                    // read, so the read is refused.
                    if (input.read() != -1) {
                        throw new SecurityException("protected guard grew while reading");
                    }
                }
                try {
                    DataInputStream input = new DataInputStream(new ByteArrayInputStream(bytes));
                    checkMagic(input, guardMagic);
                    if (input.readInt() != 1 || !role.equals(readText(input))) {
                        throw new SecurityException("bad plaintext guard identity");
                    }
                    byte[] encrypted = readContainer(input, maxMetadataBytes);
                    // available() on a byte-array stream is the exact count left, so any nonzero
                    // value is trailing data.
                    if (input.available() != 0) {
                        throw new SecurityException("trailing plaintext guard");
                    }
                    byte[] plain = sealer.openPreferences(
                            prefsName,
                            guardToken,
                            "prefs-plaintext-guard-v1",
                            1L,
                            encrypted
                    );
                    if (plain == null) {
                        throw new SecurityException("plaintext guard authentication failed");
                    }
                    try {
                        DataInputStream plainInput = new DataInputStream(new ByteArrayInputStream(plain));
                        checkMagic(plainInput, guardMagic);
                        if (plainInput.readInt() != 1 || !role.equals(readText(plainInput)) || plainInput.available() != 0) {
                            throw new SecurityException("plaintext guard binding mismatch");
                        }
                    } finally {
                        // The opened plaintext is wiped even when the binding check throws.
                        wipe(plain);
                    }
                    return;
                } finally {
                    wipe(bytes);
                }
            }
            throw new SecurityException("protected preferences plaintext guard directory contents are invalid");
        } catch (Throwable throwable) {
            throw rethrowUnchecked(throwable);
        }
    }

    /**
     * Returns false only when a guard directory is missing or is a link; when both exist each is
     * fully authenticated and an invalid guard throws, so false never means an invalid guard.
     */
    public final boolean hasPlaintextGuards() {
        if (!primaryDir.isDirectory() || !backupDir.isDirectory()
                || Files.isSymbolicLink(primaryDir.toPath()) || Files.isSymbolicLink(backupDir.toPath())) {
            return false;
        }
        verifyPlaintextGuard(primaryDir, primaryGuard, "primary");
        verifyPlaintextGuard(backupDir, backupGuard, "backup");
        return true;
    }

    /**
     * Creates a directory holding one sealed guard for the given role, or accepts an existing
     * directory that already verifies; recoverPlaintext calls it on the staging directories before
     * the native install moves them.
     */
    public final void installPlaintextGuard(File directory, File guardFile, String expectedRole) throws IOException {
        checkPlaintextPath(directory);
        if (directory.exists()) {
            try {
                verifyPlaintextGuard(directory, guardFile, expectedRole);
                return;
            } catch (Exception closedUncertainState) {
                // Recover only one migration-authenticated staging artifact.
                SealedRecord journal = loadMigrationJournal();
                // A directory that fails verification is removed only when the migration journal
                // is at phase 2 and the path is a real directory; otherwise the failure stops
                // migration.
                if (journal == null || journal.phase != 2
                        || !directory.isDirectory() || Files.isSymbolicLink(directory.toPath())) {
                    throw new SecurityException("protected preferences unsigned guard staging is forbidden");
                }
                File[] residual = directory.listFiles();
                // Cleanup is limited to an empty directory or one holding only a regular file at
                // the guard path; a second entry or a link counts as ambiguous and throws.
                if (residual == null || residual.length > 1 || residual.length == 1
                        && (!residual[0].getCanonicalFile().equals(guardFile.getCanonicalFile())
                        || !residual[0].isFile() || Files.isSymbolicLink(residual[0].toPath()))) {
                    throw new SecurityException("protected preferences guard staging contents are ambiguous");
                }
                if (residual.length == 1) {
                    // The guard file goes first because deleteIfExists cannot remove a non-empty
                    // directory.
                    Files.deleteIfExists(residual[0].toPath());
                }
                Files.deleteIfExists(directory.toPath());
            }
        }
        // mkdir fails if the path reappeared since the checks above or the parent is gone, and
        // that aborts rather than reusing the path.
        if (!directory.mkdir()) {
            throw new SecurityException("protected preferences plaintext guard directory failed");
        }
        if (!directory.isDirectory() || Files.isSymbolicLink(directory.toPath())) {
            throw new SecurityException("protected preferences plaintext guard directory is invalid");
        }
        checkGuardPath(guardFile, directory);
        // Sealed plaintext is guard magic, version 1 and the role text.
        ByteArrayOutputStream plainBytes = new ByteArrayOutputStream();
        DataOutputStream plain = new DataOutputStream(plainBytes);
        plain.write(guardMagic);
        plain.writeInt(1);
        writeText(plain, expectedRole);
        plain.flush();
        byte[] plainGuard = plainBytes.toByteArray();
        byte[] encrypted = sealer.sealPreferences(
                prefsName,
                guardToken,
                "prefs-plaintext-guard-v1",
                1L,
                plainGuard
        );
        if (encrypted == null) {
            throw new SecurityException("plaintext guard seal failed");
        }
        // The clear record repeats magic, version and role ahead of the sealed container so a
        // wrong role is rejected before anything is opened.
        ByteArrayOutputStream recordBytes = new ByteArrayOutputStream();
        DataOutputStream record = new DataOutputStream(recordBytes);
        record.write(guardMagic);
        record.writeInt(1);
        writeText(record, expectedRole);
        writeContainer(record, encrypted);
        record.flush();
        byte[] bytes = recordBytes.toByteArray();
        wipe(encrypted);
        try {
            checkGuardPath(guardFile, directory);
            // Written in place with truncation and then synced; the path check is repeated
            // afterwards in case the path changed during the write.
            try (FileOutputStream output = new FileOutputStream(guardFile, false)) {
                output.write(bytes);
                output.flush();
                output.getFD().sync();
            }
            restrictPermissions(guardFile, false);
            checkGuardPath(guardFile, directory);
        } finally {
            wipe(bytes);
        }
        // Reading the guard back through full authentication makes a seal that cannot be reopened
        // fail now, before the directory is tightened.
        verifyPlaintextGuard(directory, guardFile, expectedRole);
        restrictPermissions(directory, true);
    }

    /**
     * Reads exactly expected.length bytes; a short stream throws EOFException from readFully
     * before any comparison.
     */
    public static void checkMagic(DataInputStream input, byte[] expected) throws IOException {
        byte[] actual = new byte[expected.length];
        input.readFully(actual);
        if (!Arrays.equals(actual, expected)) {
            throw new SecurityException("bad protected magic");
        }
    }

    /**
     * Frames a value as a 4-byte big-endian length followed by the bytes, 4 + n in total; a 3-byte
     * value becomes 00 00 00 03 and its 3 bytes. Null and values over maxMetadataBytes throw.
     */
    public static void writeContainer(DataOutputStream output, byte[] value) throws IOException {
        if (value == null || value.length > SecurePreferences.maxMetadataBytes) {
            throw new SecurityException("protected container bounds are invalid");
        }
        output.writeInt(value.length);
        output.write(value);
    }

    /**
     * Negative lengths, lengths over the caller's limit and lengths beyond the bytes left are
     * refused before allocating, so a corrupt length cannot force a large buffer. Every caller in
     * this class reads from a byte-array stream, where available() is exact.
     */
    public static byte[] readContainer(DataInputStream input, int limit) throws IOException {
        int length = input.readInt();
        if (length < 0 || length > limit || length > input.available()) {
            throw new SecurityException("protected container length is invalid");
        }
        byte[] value = new byte[length];
        input.readFully(value);
        return value;
    }

    /**
     * Same framing as writeContainer for UTF-8 text, capped at maxValueBytes; the temporary
     * encoding is zeroed after writing, and null throws instead of being written.
     */
    public static void writeText(DataOutputStream output, String value) throws IOException {
        if (value == null) {
            throw new SecurityException("null text is unsupported");
        }
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        if (bytes.length > SecurePreferences.maxValueBytes) {
            throw new SecurityException("text is too large");
        }
        try {
            output.writeInt(bytes.length);
            output.write(bytes);
        } finally {
            Arrays.fill(bytes, (byte) 0);
        }
    }

    public static String readText(DataInputStream input) {
        try {
            int length = input.readInt();
            // Bounds are checked before the buffer is allocated.
            if (length < 0 || length > SecurePreferences.maxValueBytes || length > input.available()) {
                throw new SecurityException("text bounds are invalid");
            }
            byte[] bytes = new byte[length];
            input.readFully(bytes);
            try {
                if (length > SecurePreferences.maxValueBytes) {
                    throw new SecurityException("text is too large");
                }
                String value = new String(bytes, StandardCharsets.UTF_8);
                // Re-encoding must reproduce the input exactly; Java's decoder replaces malformed
                // input with U+FFFD, so bytes C0 80 decode to replacement characters whose
                // encoding differs and are rejected. Each string thus has one accepted encoding.
                if (!Arrays.equals(bytes, value.getBytes(StandardCharsets.UTF_8))) {
                    throw new SecurityException("text is not canonical UTF-8");
                }
                return value;
            } finally {
                Arrays.fill(bytes, (byte) 0);
            }
        } catch (Throwable throwable) {
            throw rethrowUnchecked(throwable);
        }
    }

    /**
     * Builds a fresh HashMap from an external map after checking the entry count, every key and
     * every value type, copying string sets so later changes to the source do not reach it. A null
     * source gives an empty map; a null value throws in typeOf and a non-String key throws on the
     * cast.
     */
    public static HashMap copyValidated(Map source) {
        HashMap copy = new HashMap();
        if (source == null) {
            return copy;
        }
        if (source.size() > maxEntries) {
            throw new SecurityException("protected preferences has too many entries");
        }
        for (Iterator iterator = source.entrySet().iterator(); iterator.hasNext(); ) {
            Map.Entry entry = (Map.Entry) iterator.next();
            checkKey((String) entry.getKey());
            Object value = entry.getValue();
            typeOf(value);
            copy.put((String) entry.getKey(), copyStringSet(value));
        }
        return copy;
    }

    /**
     * Keys must be non-null, non-empty and at most 4096 UTF-8 bytes; a key of 2000 three-byte
     * characters is 6000 bytes and fails despite its 2000 chars.
     */
    public static void checkKey(String value) {
        if (value == null || value.isEmpty() || value.getBytes(StandardCharsets.UTF_8).length > maxKeyBytes) {
            throw new SecurityException("protected preference key is invalid");
        }
    }

    /**
     * Non-set values come back unchanged; a set is copied into a new HashSet, and any element that
     * is not a String, null included, throws.
     */
    public static Object copyStringSet(Object value) {
        if (!(value instanceof Set)) {
            return value;
        }
        Set input = (Set) value;
        HashSet result = new HashSet();
        for (Iterator iterator = input.iterator(); iterator.hasNext(); ) {
            Object item = iterator.next();
            if (!(item instanceof String)) {
                throw new SecurityException("protected string set has an invalid item");
            }
            result.add((String) item);
        }
        return result;
    }

    /**
     * Maps a value to its kind byte, validating set items through copyStringSet as a side effect;
     * null and any other type, such as Double, throw.
     */
    public static byte typeOf(Object value) {
        if (value instanceof String) {
            return kindString;
        }
        if (value instanceof Set) {
            copyStringSet(value);
            return kindStringSet;
        }
        if (value instanceof Integer) {
            return kindInt;
        }
        if (value instanceof Long) {
            return kindLong;
        }
        if (value instanceof Float) {
            return kindFloat;
        }
        if (value instanceof Boolean) {
            return kindBoolean;
        }
        throw new SecurityException("unsupported protected preference value type");
    }

    public static byte[] encodeValue(byte kind, Object value) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(bytes);
        switch (kind) {
            case kindString:
                writeText(output, (String) value);
                break;
            case kindStringSet: {
                Set values = (Set) value;
                if (values.size() > maxEntries) {
                    throw new SecurityException("protected string set has too many items");
                }
                ArrayList items = new ArrayList(values);
                // Sorting makes the encoding independent of HashSet iteration order, which
                // digestMap relies on to give equal sets equal digests.
                Collections.sort(items);
                output.writeInt(items.size());
                // total mirrors the bytes written: 4 for the count plus 4 and the UTF-8 length per
                // item; {"a", "bc"} gives 4 + 5 + 6 = 15. The set is refused as soon as the
                // running total passes maxValueBytes.
                long total = Integer.BYTES;
                for (Iterator iterator = items.iterator(); iterator.hasNext(); ) {
                    String item = (String) iterator.next();
                    byte[] encoded = item.getBytes(StandardCharsets.UTF_8);
                    total += (long) Integer.BYTES + encoded.length;
                    Arrays.fill(encoded, (byte) 0);
                    if (total > maxValueBytes) {
                        throw new SecurityException("protected string set is too large");
                    }
                    writeText(output, item);
                }
                break;
            }
            case kindInt:
                output.writeInt((Integer) value);
                break;
            case kindLong:
                output.writeLong((Long) value);
                break;
            case kindFloat:
                // Raw bits keep the exact float, including -0.0 and NaN payloads, so decodeValue
                // returns the same bits.
                output.writeInt(Float.floatToRawIntBits((Float) value));
                break;
            case kindBoolean:
                output.writeByte(((Boolean) value) ? 1 : 0);
                break;
            default:
                throw new SecurityException("unknown protected preference type");
        }
        output.flush();
        return bytes.toByteArray();
    }

    /**
     * Inverse of encodeValue and stricter than reading needs: duplicate set items, a boolean byte
     * other than 0 or 1 and any trailing byte throw, so each value has one accepted encoding;
     * truncated input throws EOFException.
     */
    public static Serializable decodeValue(byte kind, byte[] bytes) throws IOException {
        DataInputStream input = new DataInputStream(new ByteArrayInputStream(bytes));
        Serializable value;
        switch (kind) {
            case kindString:
                value = readText(input);
                break;
            case kindStringSet: {
                int count = input.readInt();
                if (count < 0 || count > maxEntries) {
                    throw new SecurityException("bad set count");
                }
                HashSet values = new HashSet();
                for (int index = 0; index < count; index++) {
                    if (!values.add(readText(input))) {
                        throw new SecurityException("duplicate set item");
                    }
                }
                value = values;
                break;
            }
            case kindInt:
                value = input.readInt();
                break;
            case kindLong:
                value = input.readLong();
                break;
            case kindFloat:
                value = Float.intBitsToFloat(input.readInt());
                break;
            case kindBoolean: {
                int raw = input.readUnsignedByte();
                if (raw > 1) {
                    throw new SecurityException("bad boolean value");
                }
                value = raw == 1;
                break;
            }
            default:
                throw new SecurityException("unknown protected preference type");
        }
        if (input.available() != 0) {
            throw new SecurityException("trailing value bytes");
        }
        return value;
    }

    /**
     * SHA-256 over a canonical form: entry count, then for each key in sorted order its text, kind
     * byte and encoded value in a container. Equal maps give equal digests whatever their class or
     * order, which lets the migration journal and the bootstrap high-water record bind to legacy
     * values; invalid keys or values throw along the way.
     */
    public static byte[] digestMap(Map values) {
        try {
            ArrayList keys = new ArrayList(values.keySet());
            Collections.sort(keys);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(bytes);
            output.writeInt(keys.size());
            for (Iterator iterator = keys.iterator(); iterator.hasNext(); ) {
                String key = (String) iterator.next();
                checkKey(key);
                writeText(output, key);
                byte kind = typeOf(values.get(key));
                output.writeByte(kind);
                byte[] encoded = encodeValue(kind, values.get(key));
                try {
                    writeContainer(output, encoded);
                } finally {
                    Arrays.fill(encoded, (byte) 0);
                }
            }
            output.flush();
            byte[] payload = bytes.toByteArray();
            try {
                return MessageDigest.getInstance("SHA-256").digest(payload);
            } catch (NoSuchAlgorithmException cause) {
                throw new SecurityException("SHA-256 is unavailable", cause);
            } finally {
                Arrays.fill(payload, (byte) 0);
            }
        } catch (Throwable throwable) {
            throw rethrowUnchecked(throwable);
        }
    }

    /**
     * prepareState runs under the file lock and returns the recovered state with the migration
     * journal; the legacy source is then read again, and if non-empty it must still match the
     * phase-2 journal digest and be fully contained in the protected values.
     */
    public final void migrateFromPlaintext(SharedPreferences legacyPrefs) {
        try {
            Envelope envelope = (Envelope) withFileLock(() -> prepareState(legacyPrefs));
            ProtectedMetadata metadata = envelope.metadata;
            HashMap values = legacyPrefs == null ? new HashMap() : copyValidated(legacyPrefs.getAll());
            if (!values.isEmpty()) {
                byte[] digest = digestMap(values);
                boolean bound = envelope.journal != null
                        && envelope.journal.phase == 2
                        && MessageDigest.isEqual(envelope.journal.digest, digest);
                Arrays.fill(digest, (byte) 0);
                // A non-empty legacy source with no journal also fails here, since a finished
                // migration leaves no journal behind.
                if (envelope.journal == null || !bound || !containsAllEntries(values, metadata.values)) {
                    throw new SecurityException("protected preferences migration source changed concurrently");
                }
            }
            // A journal means migration is unfinished: recoverPlaintext installs guards and
            // imports quarantined plaintext, and only afterwards are the journal files removed, so
            // an interrupted run replays from the journal at the next start.
            SealedRecord header = envelope.journal;
            if (header != null) {
                metadata = recoverPlaintext(legacyPrefs, values, header, metadata);
                withFileLock(this::deleteJournals);
                Arrays.fill(envelope.journal.digest, (byte) 0);
            } else if (!values.isEmpty() || !hasPlaintextGuards() || quarantineFile.exists()
                    || quarantineBackupFile.exists() || residualQuarantineFile.exists()
                    || backupStagingDir.exists()) {
                // Reached only with no journal, i.e. after a finished migration; legacy values,
                // missing guards or any leftover quarantine or backup staging path then abort
                // start-up.
                throw new SecurityException("protected preferences plaintext reappeared after migration");
            }
            synchronized (lock) {
                // The cache is seeded from the verified protected values, never from the legacy
                // source.
                cache = copyValues(metadata.values);
            }
        } catch (Exception exception) {
            // SecurityExceptions keep their own message; any other failure is wrapped.
            throw wrapError("protected preferences initialization failed", exception);
        }
    }

    /**
     * Returns null only to fit IoSupplier as a method reference.
     */
    private Object deleteJournals() throws IOException {
        Files.deleteIfExists(migrationFile.toPath());
        Files.deleteIfExists(migrationNextFile.toPath());
        return null;
    }

    /**
     * Subset test: each legacy entry must be present with an equal value, while extra protected
     * keys are allowed; {a=1} against {a=1, b=2} is true, against {a=2} false.
     */
    public static boolean containsAllEntries(HashMap values, Map protectedValues) {
        for (Iterator iterator = values.entrySet().iterator(); iterator.hasNext(); ) {
            Map.Entry entry = (Map.Entry) iterator.next();
            if (!protectedValues.containsKey(entry.getKey())) {
                return false;
            }
            Object expected = entry.getValue();
            Object actual = protectedValues.get(entry.getKey());
            boolean matches = expected == null ? actual == null : expected.equals(actual);
            if (!matches) {
                return false;
            }
        }
        return true;
    }

    /**
     * Runs under the file lock and brings the protected side in line with the journal, returning
     * both. In order it accepts guard directories found without a birth marker, validates
     * whichever guard directories exist, then branches on recovered state and journal phase to
     * bootstrap a new store or check a resumed migration.
     */
    private Envelope prepareState(SharedPreferences legacyPrefs) {
        // True when either legacy path is already a directory, meaning a guard was installed
        // earlier.
        boolean legacyCompatible = primaryDir.isDirectory() || backupDir.isDirectory();
        if (legacyCompatible) {
            // Guards with no birth marker are accepted only when both authenticate, no
            // transitional file exists and the current pair matches the high-water record exactly;
            // birth tag 2 is then written so the check is not repeated.
            if (loadBirthMarker() == null) {
                if (!primaryDir.isDirectory() || !backupDir.isDirectory()
                        || Files.isSymbolicLink(primaryDir.toPath()) || Files.isSymbolicLink(backupDir.toPath())) {
                    throw new SecurityException("protected preferences unsigned public guard state is forbidden");
                }
                verifyPlaintextGuard(primaryDir, primaryGuard, "primary");
                verifyPlaintextGuard(backupDir, backupGuard, "backup");
                if (dataNextFile.exists() || anchorNextFile.exists() || dataPreviousFile.exists()
                        || anchorPreviousFile.exists() || migrationFile.exists() || migrationNextFile.exists()
                        || highWaterNextFile.exists() || quarantineFile.exists() || quarantineBackupFile.exists()
                        || residualQuarantineFile.exists() || backupStagingDir.exists() || primaryStagingDir.exists()) {
                    throw new SecurityException("protected preferences legacy guard state is not stable");
                }
                ProtectedMetadata metadata = loadVerifiedState(dataFile, anchorFile);
                DigestBinding highWater = loadHighWater();
                if (metadata.generation <= 0L || highWater == null || metadata.generation != highWater.version
                        || !MessageDigest.isEqual(metadata.digest, highWater.digest)) {
                    if (highWater != null) {
                        Arrays.fill(highWater.digest, (byte) 0);
                    }
                    Arrays.fill(metadata.digest, (byte) 0);
                    throw new SecurityException("protected preferences legacy guard state is not authenticated");
                }
                Arrays.fill(highWater.digest, (byte) 0);
                Arrays.fill(metadata.digest, (byte) 0);
                writeBirthMarker((byte) 2);
                ByteTag migratedBirth = loadBirthMarker();
                if (migratedBirth == null || migratedBirth.tag != 2) {
                    throw new SecurityException("protected preferences legacy guard migration failed");
                }
            }
            // The primary path may still be the legacy regular file, but any other non-directory
            // type throws; the backup path must be a directory or absent.
            if (primaryDir.isDirectory()) {
                verifyPlaintextGuard(primaryDir, primaryGuard, "primary");
            } else if (primaryDir.exists() && !primaryDir.isFile()) {
                throw new SecurityException("protected preferences primary path type is invalid");
            }
            if (backupDir.isDirectory()) {
                verifyPlaintextGuard(backupDir, backupGuard, "backup");
            } else if (backupDir.exists()) {
                throw new SecurityException("protected preferences backup path type is invalid");
            }
        }
        // Legacy values are read while the lock is held, so any digest bound below reflects this
        // moment.
        HashMap values = legacyPrefs == null ? new HashMap() : copyValidated(legacyPrefs.getAll());
        ProtectedMetadata metadata = recoverState();
        SealedRecord journal = loadMigrationJournal();
        // Bootstrap with no protected state, in this order: birth 1, high-water version 0 with the
        // legacy digest, journal phase 1 at 0, the generation-1 pair, journal phase 2 at 1, birth
        // 2. On a restart the checks below accept earlier records only when they carry the same
        // digest.
        if (metadata == null) {
            byte[] digest = digestMap(values);
            try {
                ByteTag birth = loadBirthMarker();
                DigestBinding highWater = loadHighWater();
                // Without a high-water record only a fresh start is allowed; a journal or a birth
                // tag other than 1 means earlier progress whose waterline is missing.
                if (highWater == null) {
                    if (journal != null) {
                        throw new SecurityException("protected preferences bootstrap waterline is missing");
                    }
                    if (birth == null) {
                        writeBirthMarker((byte) 1);
                    } else if (birth.tag != 1) {
                        throw new SecurityException("protected preferences established store cannot bootstrap");
                    }
                    writeHighWater(0L, digest);
                } else {
                    // An existing high-water record must be the bootstrap one: birth tag 1,
                    // version 0 and the digest of the current legacy values, so legacy values
                    // changed between attempts fail here.
                    boolean freshWaterline = birth != null
                            && birth.tag == 1
                            && highWater.version == 0L
                            && MessageDigest.isEqual(highWater.digest, digest);
                    Arrays.fill(highWater.digest, (byte) 0);
                    if (!freshWaterline) {
                        throw new SecurityException("protected preferences bootstrap state drifted");
                    }
                }
                if (journal == null) {
                    writeMigrationJournal((byte) 1, 0L, digest);
                } else if (!MessageDigest.isEqual(journal.digest, digest)) {
                    throw new SecurityException("protected preferences migration source drifted");
                }
                // writeAnchor promotes through recoverState, which needs the high-water and birth
                // records written above.
                writeAnchor(1L, values);
                writeMigrationJournal((byte) 2, 1L, digest);
                // Built in memory rather than reloaded; the digest is cloned because the local
                // array is zeroed in finally.
                journal = new SealedRecord((byte) 2, 1L, digest.clone());
                metadata = loadVerifiedState(dataFile, anchorFile);
                writeBirthMarker((byte) 2);
            } finally {
                Arrays.fill(digest, (byte) 0);
            }
        } else if (journal != null && journal.phase == 1) {
            // Phase 1 with state present means a stop after the generation-1 pair but before phase
            // 2; the pair must be exactly generation 1 and contain the legacy values, and the
            // journal is then advanced.
            byte[] digest = digestMap(values);
            if (journal.generation != 0L || metadata.generation != 1L
                    || !MessageDigest.isEqual(journal.digest, digest)
                    || !containsAllEntries(values, metadata.values)) {
                throw new SecurityException("protected preferences migration replay drifted");
            }
            writeMigrationJournal(
                    (byte) 2,
                    metadata.generation,
                    digest
            );
            journal = new SealedRecord((byte) 2, metadata.generation, digest.clone());
            Arrays.fill(digest, (byte) 0);
        } else if (journal != null) {
            // Phase 2 requires the stored values to be unchanged since migration wrote them,
            // checked by generation and digest.
            if (journal.phase == 2) {
                byte[] digest = digestMap(metadata.values);
                try {
                    if (journal.generation != metadata.generation || !MessageDigest.isEqual(journal.digest, digest)) {
                        throw new SecurityException("protected preferences migration generation drifted");
                    }
                } finally {
                    Arrays.fill(digest, (byte) 0);
                }
            } else {
                // Phase 3 records a quarantine import at journal generation g, so stored state may
                // be at g (import not written yet) or g + 1 (written). With g = 1, generation 1
                // passes directly and generation 2 also needs its values to hash to the journal
                // digest; the Long.MAX_VALUE test keeps g + 1 from overflowing.
                boolean quarantined = journal.phase == 3
                        && journal.generation != Long.MAX_VALUE
                        && metadata.generation >= journal.generation
                        && metadata.generation <= journal.generation + 1L;
                if (!quarantined) {
                    throw new SecurityException("protected preferences migration journal state is invalid");
                }
                if (metadata.generation == journal.generation + 1L) {
                    byte[] digest = digestMap(metadata.values);
                    try {
                        if (!MessageDigest.isEqual(journal.digest, digest)) {
                            throw new SecurityException("protected preferences migrated generation drifted");
                        }
                    } finally {
                        Arrays.fill(digest, (byte) 0);
                    }
                }
            }
        }
        return new Envelope(metadata, journal);
    }

    /**
     * Finishes migration outside the file lock: installs authenticated guard directories at both
     * legacy paths through staging directories and the native call, imports any plaintext found in
     * quarantine, writes it as the next generation when it differs from stored state, then removes
     * quarantine files and confirms both staging paths are gone. Steps whose result is already on
     * disk, such as a verified guard or a staged quarantine, accept it instead of redoing it.
     */
    public final ProtectedMetadata recoverPlaintext(
            SharedPreferences legacyPrefs,
            HashMap originalSource,
            SealedRecord journal,
            ProtectedMetadata metadata
    ) {
        try {
            // Paths are checked again here because they may have changed since construction.
            checkPlaintextPath(primaryDir);
            checkPlaintextPath(backupDir);
            checkPlaintextPath(quarantineFile);
            checkPlaintextPath(quarantineBackupFile);
            checkPlaintextPath(residualQuarantineFile);
            checkPlaintextPath(backupStagingDir);
            checkPlaintextPath(primaryStagingDir);
            // Ambiguous leftovers stop migration: a non-directory at the backup path or any
            // quarantine backup file.
            if (backupDir.exists() && !backupDir.isDirectory()) {
                throw new SecurityException("protected preferences plaintext backup state is ambiguous");
            }
            if (quarantineBackupFile.exists()) {
                throw new SecurityException("protected preferences quarantine backup state is ambiguous");
            }
            // The legacy source must equal what migrateFromPlaintext read and, if non-empty, still
            // be bound to the phase-2 journal and contained in stored values.
            if (legacyPrefs != null) {
                HashMap current = copyValidated(legacyPrefs.getAll());
                byte[] currentDigest = digestMap(current);
                boolean relationship;
                try {
                    relationship = journal.phase == 2
                            && journal.generation == metadata.generation
                            && MessageDigest.isEqual(journal.digest, currentDigest)
                            && containsAllEntries(current, metadata.values);
                } finally {
                    Arrays.fill(currentDigest, (byte) 0);
                }
                if (!current.equals(originalSource) || (!current.isEmpty() && !relationship)) {
                    throw new SecurityException("protected preferences migration source changed before guard install");
                }
            }
            if (backupDir.isDirectory()) {
                verifyPlaintextGuard(backupDir, backupGuard, "backup");
            } else {
                if (backupDir.exists()) {
                    throw new SecurityException("protected preferences plaintext backup blocks guard install");
                }
                // The backup guard is built in its staging directory and the native call installs
                // it at the backup path; only a result of 2 is accepted for the backup.
                installPlaintextGuard(backupStagingDir, backupStagingGuard, "backup");
                int installed = backupDir != null && backupStagingDir != null
                        ? SentinelRuntime.nativeInstallLocalDataGuard(
                        backupDir.getAbsolutePath(), backupStagingDir.getAbsolutePath())
                        : 0;
                if (installed != 2) {
                    throw new SecurityException("protected preferences backup guard atomic install failed");
                }
            }
            boolean primaryNativeQuarantined;
            if (primaryDir.isDirectory()) {
                verifyPlaintextGuard(primaryDir, primaryGuard, "primary");
                // With the primary guard already installed, a regular file at the primary staging
                // path is moved into quarantine and treated as plaintext to import.
                if (primaryStagingDir.isFile()) {
                    if (quarantineFile.exists()) {
                        throw new SecurityException("protected preferences duplicate quarantine state");
                    }
                    movePlaintextFile(primaryStagingDir, quarantineFile);
                    primaryNativeQuarantined = true;
                } else {
                    if (primaryStagingDir.exists()) {
                        throw new SecurityException("protected preferences unexpected primary staging state");
                    }
                    primaryNativeQuarantined = false;
                }
            } else {
                // The primary path is not yet a directory, so a primary guard is staged and
                // installed natively; results 1 and 2 are both accepted.
                installPlaintextGuard(primaryStagingDir, primaryStagingGuard, "primary");
                int installed = primaryDir != null && primaryStagingDir != null
                        ? SentinelRuntime.nativeInstallLocalDataGuard(
                        primaryDir.getAbsolutePath(), primaryStagingDir.getAbsolutePath())
                        : 0;
                if (installed != 1 && installed != 2) {
                    throw new SecurityException("protected preferences primary guard atomic install failed");
                }
                // 1 means the native install moved the plaintext file into quarantine.
                primaryNativeQuarantined = installed == 1;
            }
            if (!hasPlaintextGuards()) {
                throw new SecurityException("protected preferences plaintext guards are incomplete");
            }
            HashMap plaintext;
            // Import runs when this call quarantined the primary or when a quarantine file
            // survives from an earlier run.
            if (primaryNativeQuarantined || quarantineFile.isFile() || residualQuarantineFile.isFile()) {
                File quarantineSource = quarantineFile;
                // If both quarantine names exist and refer to the same file the canonical name is
                // read; otherwise the residual file is the source.
                if (residualQuarantineFile.exists()) {
                    if (!residualQuarantineFile.isFile()) {
                        throw new SecurityException("protected preferences residual quarantine is invalid");
                    }
                    boolean canonicalUsable = quarantineFile.exists()
                            && Files.isSameFile(quarantineFile.toPath(), residualQuarantineFile.toPath());
                    quarantineSource = canonicalUsable ? quarantineFile : residualQuarantineFile;
                }
                // The file is read, parsed and read again; differing bytes mean it changed during
                // parsing and the import is refused.
                byte[] quarantine = readQuarantine(quarantineSource);
                byte[] leftQuarantine = null;
                try {
                    plaintext = parseQuarantineXml(quarantine);
                    leftQuarantine = readQuarantine(quarantineSource);
                    if (!MessageDigest.isEqual(quarantine, leftQuarantine)) {
                        throw new SecurityException("protected preferences quarantine changed while reading");
                    }
                } finally {
                    wipe(quarantine);
                    wipe(leftQuarantine);
                }
                byte[] plaintextDigest = digestMap(plaintext);
                try {
                    // A fresh quarantine is bound by moving the journal to phase 3 with the
                    // plaintext digest; a resumed one must already match the journal digest, at
                    // phase 2 with the same generation or at phase 3 with stored generation g or g
                    // + 1.
                    if (primaryNativeQuarantined) {
                        finishQuarantine(journal, metadata, plaintextDigest);
                    } else {
                        boolean resumeBound = MessageDigest.isEqual(journal.digest, plaintextDigest)
                                && (journal.phase == 2
                                ? journal.generation == metadata.generation
                                : journal.phase == 3
                                && (metadata.generation == journal.generation
                                || metadata.generation == journal.generation + 1L));
                        if (!resumeBound) {
                            throw new SecurityException("protected preferences quarantine resume is not authenticated");
                        }
                    }
                } finally {
                    Arrays.fill(plaintextDigest, (byte) 0);
                }
            } else {
                plaintext = legacyPrefs != null ? copyValidated(legacyPrefs.getAll()) : originalSource;
            }
            // Example: stored generation 1 holds {a=1} and the quarantine holds {a=1, b=2}; the
            // whole plaintext map, not a merge, becomes generation 2. Equal maps skip the write.
            if (!plaintext.equals(metadata.values)) {
                Map plaintextCopy = copyValues(plaintext);
                metadata = (ProtectedMetadata) withFileLock(() -> {
                    ProtectedMetadata current = recoverState();
                    if (current == null) {
                        throw new SecurityException("protected preferences encrypted state disappeared during migration");
                    }
                    // The new generation comes from state recovered under the lock, not from the
                    // metadata passed in.
                    writeAnchor(current.generation + 1L, plaintextCopy);
                    return loadVerifiedState(dataFile, anchorFile);
                });
            }
            // Quarantine files are removed only after their values are persisted or found equal to
            // stored state.
            Files.deleteIfExists(quarantineFile.toPath());
            Files.deleteIfExists(quarantineBackupFile.toPath());
            Files.deleteIfExists(residualQuarantineFile.toPath());
            // Both staging paths must be gone by now; one still present aborts migration.
            if (backupStagingDir.exists()) {
                throw new SecurityException("protected preferences backup guard staging was not consumed");
            }
            if (primaryStagingDir.exists()) {
                throw new SecurityException("protected preferences primary guard staging was not consumed");
            }
            if (!hasPlaintextGuards()) {
                throw new SecurityException("protected preferences plaintext guards are incomplete");
            }
            return metadata;
        } catch (Throwable throwable) {
            throw rethrowUnchecked(throwable);
        }
    }

    /**
     * Layout: magic, version 1, generation above 0, sealed header container, body container. The
     * header, opened with the header token at this generation, holds magic, version, the same
     * generation, the entry count and the SHA-256 of the body. Returns the decoded map with an
     * empty digest; loadVerifiedState supplies the digest of the whole file.
     */
    public final ProtectedMetadata parseDataFile(byte[] bytes) {
        try {
            DataInputStream input = new DataInputStream(new ByteArrayInputStream(bytes));
            checkMagic(input, dataMagic);
            if (input.readInt() != 1) {
                throw new SecurityException("bad data version");
            }
            long generation = input.readLong();
            if (generation <= 0L) {
                throw new SecurityException("bad data generation");
            }
            byte[] encryptedHeader = readContainer(input, maxMetadataBytes);
            byte[] body = readContainer(input, maxDataBytes);
            if (input.available() != 0) {
                throw new SecurityException("trailing protected data");
            }
            byte[] headerBytes = sealer.openPreferences(
                    prefsName,
                    headerToken,
                    "prefs-header-v1",
                    generation,
                    encryptedHeader
            );
            if (headerBytes == null) {
                throw new SecurityException("header authentication failed");
            }
            int count;
            try {
                DataInputStream header = new DataInputStream(new ByteArrayInputStream(headerBytes));
                checkMagic(header, headerMagic);
                // The sealed header must repeat the clear generation.
                if (header.readInt() != 1 || header.readLong() != generation) {
                    throw new SecurityException("header identity mismatch");
                }
                count = header.readInt();
                byte[] expectedDigest = new byte[32];
                header.readFully(expectedDigest);
                byte[] actualDigest;
                try {
                    actualDigest = MessageDigest.getInstance("SHA-256").digest(body);
                } catch (NoSuchAlgorithmException exception) {
                    throw new SecurityException("SHA-256 is unavailable", exception);
                }
                boolean digestMatches = MessageDigest.isEqual(expectedDigest, actualDigest);
                Arrays.fill(expectedDigest, (byte) 0);
                Arrays.fill(actualDigest, (byte) 0);
                // Trailing header bytes, the count range and the body digest are tested together
                // after both digest buffers are zeroed.
                if (header.available() != 0 || count < 0 || count > maxEntries || !digestMatches) {
                    throw new SecurityException("entry digest mismatch");
                }
            } finally {
                wipe(headerBytes);
            }
            // Body: entry count, then per entry the token in modified UTF-8, sealed name, kind
            // byte and sealed value.
            DataInputStream entries = new DataInputStream(new ByteArrayInputStream(body));
            int decodedCount = entries.readInt();
            if (decodedCount != count) {
                throw new SecurityException("entry count mismatch");
            }
            HashMap values = new HashMap();
            String previousToken = null;
            for (int index = 0; index < decodedCount; index++) {
                String entryToken = requireHexToken(entries.readUTF());
                // Tokens must be strictly ascending, which rules out duplicates and allows exactly
                // one order; serializeData sorts the same way.
                if (previousToken != null && previousToken.compareTo(entryToken) >= 0) {
                    throw new SecurityException("entry order is invalid");
                }
                byte[] encryptedName = readContainer(entries, maxMetadataBytes);
                byte type = entries.readByte();
                byte[] encryptedValue = readContainer(entries, maxMetadataBytes);
                // Name and value are opened with the entry token, a purpose and this generation.
                byte[] nameBytes = sealer.openPreferences(
                        prefsName,
                        entryToken,
                        "key-name-v1",
                        generation,
                        encryptedName
                );
                String valuePurpose;
                // The clear kind byte selects the value purpose with the same table serializeData
                // uses; the two must stay in step.
                switch (type) {
                    case kindString:
                        valuePurpose = "prefs-string-v1";
                        break;
                    case kindStringSet:
                        valuePurpose = "prefs-string-set-v1";
                        break;
                    case kindInt:
                        valuePurpose = "prefs-int-v1";
                        break;
                    case kindLong:
                        valuePurpose = "prefs-long-v1";
                        break;
                    case kindFloat:
                        valuePurpose = "prefs-float-v1";
                        break;
                    case kindBoolean:
                        valuePurpose = "prefs-boolean-v1";
                        break;
                    default:
                        throw new SecurityException("unknown protected preference type");
                }
                byte[] valueBytes = sealer.openPreferences(
                        prefsName,
                        entryToken,
                        valuePurpose,
                        generation,
                        encryptedValue
                );
                if (nameBytes == null || valueBytes == null) {
                    wipe(nameBytes);
                    wipe(valueBytes);
                    throw new SecurityException("entry authentication failed");
                }
                try {
                    // The key bytes get the same size and canonical UTF-8 checks as readText.
                    if (nameBytes.length > SecurePreferences.maxValueBytes) {
                        throw new SecurityException("text is too large");
                    }
                    String key = new String(nameBytes, StandardCharsets.UTF_8);
                    if (!Arrays.equals(nameBytes, key.getBytes(StandardCharsets.UTF_8))) {
                        throw new SecurityException("text is not canonical UTF-8");
                    }
                    checkKey(key);
                    // The token recomputed from the decoded key with the same nameToken call
                    // serializeData makes must equal the stored token, and a key seen twice throws
                    // through the non-null put result.
                    if (!entryToken.equals(requireHexToken(sealer.nameToken(key, prefsName)))
                            || values.put(key, decodeValue(type, valueBytes)) != null) {
                        throw new SecurityException("entry token collision");
                    }
                } finally {
                    wipe(nameBytes);
                    wipe(valueBytes);
                }
                previousToken = entryToken;
            }
            if (entries.available() != 0) {
                throw new SecurityException("trailing entry data");
            }
            wipe(body);
            return new ProtectedMetadata(generation, values, new byte[0]);
        } catch (Throwable throwable) {
            throw rethrowUnchecked(throwable);
        }
    }

    /**
     * Zeroes with the native routine and then with Arrays.fill, so the bytes are zero even when
     * the native call reports failure, which then throws; null is ignored.
     */
    public final void wipe(byte[] bytes) {
        if (bytes == null) {
            return;
        }
        boolean wiped = SentinelRuntime.nativeWipeLocalData(bytes);
        Arrays.fill(bytes, (byte) 0);
        if (!wiped) {
            throw new SecurityException("protected preferences wipe failed");
        }
    }

    /**
     * Reads a protected file whole after the path check and size bound, tightening its permissions
     * first; a file that shrinks during the read throws EOFException and one that grows is refused
     * by the extra read.
     */
    public final byte[] readBoundedFile(File file, int limit) {
        try {
            checkPathSafe(file);
            if (!file.isFile() || file.length() < 0L || file.length() > limit) {
                throw new SecurityException("protected preferences file bounds are invalid");
            }
            restrictPermissions(file, false);
            int length = (int) file.length();
            byte[] bytes = new byte[length];
            try (FileInputStream input = new FileInputStream(file)) {
                int offset = 0;
                while (offset < length) {
                    int read = input.read(bytes, offset, length - offset);
                    if (read < 0) {
                        throw new EOFException();
                    }
                    offset += read;
                }
                if (input.read() != -1) {
                    throw new SecurityException("protected file grew while reading");
                }
            }
            return bytes;
        } catch (Throwable throwable) {
            throw rethrowUnchecked(throwable);
        }
    }

    /**
     * As readBoundedFile but for plaintext quarantine: an empty file is refused and permissions
     * are left unchanged.
     */
    public final byte[] readQuarantine(File file) {
        try {
            checkPlaintextPath(file);
            if (!file.isFile() || Files.isSymbolicLink(file.toPath()) || file.length() <= 0L
                    || file.length() > maxDataBytes) {
                throw new SecurityException("protected preferences quarantine bounds are invalid");
            }
            int length = (int) file.length();
            byte[] bytes = new byte[length];
            try (FileInputStream input = new FileInputStream(file)) {
                int offset = 0;
                while (offset < length) {
                    int read = input.read(bytes, offset, length - offset);
                    if (read < 0) {
                        throw new EOFException();
                    }
                    offset += read;
                }
                if (input.read() != -1) {
                    throw new SecurityException("protected preferences quarantine grew while reading");
                }
            }
            return bytes;
        } catch (Throwable throwable) {
            throw rethrowUnchecked(throwable);
        }
    }

    /**
     * Truncates and writes the whole array, syncs it to disk, then restricts permissions, with the
     * path checked before and after.
     */
    public final void writeFile(File file, byte[] bytes) throws IOException {
        checkPathSafe(file);
        try (FileOutputStream output = new FileOutputStream(file, false)) {
            output.write(bytes);
            output.flush();
            output.getFD().sync();
        }
        restrictPermissions(file, false);
        checkPathSafe(file);
    }

    /**
     * Atomic rename that replaces the target; without atomic move support it throws rather than
     * falling back to copy and delete.
     */
    public final void moveProtectedFile(File source, File target) throws IOException {
        checkPathSafe(source);
        checkPathSafe(target);
        try {
            Files.move(source.toPath(), target.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException exception) {
            throw new SecurityException("atomic protected preferences move is unsupported", exception);
        }
        restrictPermissions(target, false);
        checkPathSafe(target);
    }

    /**
     * Same atomic move inside plaintextDir, without any permission change.
     */
    public final void movePlaintextFile(File source, File target) throws IOException {
        checkPlaintextPath(source);
        checkPlaintextPath(target);
        try {
            Files.move(source.toPath(), target.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException exception) {
            throw new SecurityException("atomic plaintext quarantine is unsupported", exception);
        }
        checkPlaintextPath(target);
    }

    /**
     * Runs operation while holding an exclusive lock on the lock file, serialising every process
     * that uses it; the lock is released as the channel closes. An operation must not call
     * withFileLock again, since a second lock on the same file in the same JVM throws
     * OverlappingFileLockException.
     */
    public final Object withFileLock(IoSupplier operation) {
        try {
            checkPathSafe(lockFile);
            try (
                    RandomAccessFile file = new RandomAccessFile(lockFile, "rw");
                    FileChannel channel = file.getChannel();
                    FileLock fileLock = channel.lock()
            ) {
                restrictPermissions(lockFile, false);
                return operation.supply();
            }
        } catch (Throwable throwable) {
            throw rethrowUnchecked(throwable);
        }
    }

    /**
     * Turns plaintext preferences XML, a map root with string, set, int, long, float and boolean
     * children, into a validated map; any other shape throws.
     */
    public static HashMap parseQuarantineXml(byte[] xmlBytes)
            throws IOException, ParserConfigurationException, SAXException {
        String document = new String(xmlBytes, StandardCharsets.UTF_8);
        // Before parsing, the bytes must be canonical UTF-8 and contain no DOCTYPE or ENTITY text,
        // so no entity declaration reaches the parser.
        if (!Arrays.equals(xmlBytes, document.getBytes(StandardCharsets.UTF_8))
                || document.contains("<!DOCTYPE") || document.contains("<!ENTITY")) {
            throw new SecurityException("protected preferences quarantine XML declaration is unsafe");
        }
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(false);
        factory.setValidating(false);
        Element root = factory.newDocumentBuilder().parse(new ByteArrayInputStream(xmlBytes)).getDocumentElement();
        // The root must be an attribute-free map element.
        if (root == null || !"map".equals(root.getTagName()) || root.getAttributes().getLength() != 0) {
            throw new SecurityException("protected preferences quarantine root is invalid");
        }
        HashMap values = new HashMap();
        NodeList nodes = root.getChildNodes();
        for (int index = 0; index < nodes.getLength(); index++) {
            Node node = nodes.item(index);
            // Whitespace between entries is ignored.
            if (node.getNodeType() == Node.TEXT_NODE && node.getTextContent().trim().isEmpty()) {
                continue;
            }
            // Comments, processing instructions and non-blank text at map level all throw.
            if (!(node instanceof Element)) {
                throw new SecurityException("protected preferences quarantine node is invalid");
            }
            Element element = (Element) node;
            String tagName = element.getTagName();
            // string and set may carry only name; scalars get two slots for name and value,
            // checked exactly below.
            int allowedAttributes = "string".equals(tagName) || "set".equals(tagName) ? 1 : 2;
            if (!element.hasAttribute("name") || element.getAttributes().getLength() > allowedAttributes) {
                throw new SecurityException("protected preferences quarantine entry attributes are invalid");
            }
            String key = element.getAttribute("name");
            checkKey(key);
            Object value;
            if ("string".equals(tagName)) {
                NodeList children = element.getChildNodes();
                for (int childIndex = 0; childIndex < children.getLength(); childIndex++) {
                    if (children.item(childIndex) instanceof Element) {
                        throw new SecurityException("protected preferences quarantine nesting is invalid");
                    }
                }
                // getTextContent joins all text under the element; child elements were refused
                // above.
                value = element.getTextContent();
            } else if ("set".equals(tagName)) {
                HashSet items = new HashSet();
                NodeList children = element.getChildNodes();
                for (int childIndex = 0; childIndex < children.getLength(); childIndex++) {
                    Node child = children.item(childIndex);
                    if (child.getNodeType() == Node.TEXT_NODE && child.getTextContent().trim().isEmpty()) {
                        continue;
                    }
                    if (child instanceof Element) {
                        Element item = (Element) child;
                        if ("string".equals(item.getTagName()) && item.getAttributes().getLength() == 0) {
                            NodeList itemChildren = item.getChildNodes();
                            for (int itemIndex = 0; itemIndex < itemChildren.getLength(); itemIndex++) {
                                if (itemChildren.item(itemIndex) instanceof Element) {
                                    throw new SecurityException("protected preferences quarantine nesting is invalid");
                                }
                            }
                            // Items must be attribute-free string elements with no child elements;
                            // equal items collapse into one set entry.
                            items.add(child.getTextContent());
                            continue;
                        }
                    }
                    throw new SecurityException("protected preferences quarantine set is invalid");
                }
                value = items;
            } else {
                // Scalars need exactly name and value and a blank body; <int name="n" value="7"/>
                // yields Integer 7.
                if (!element.hasAttribute("value") || element.getAttributes().getLength() != 2) {
                    throw new SecurityException("protected preferences quarantine scalar is invalid");
                }
                NodeList children = element.getChildNodes();
                for (int childIndex = 0; childIndex < children.getLength(); childIndex++) {
                    Node child = children.item(childIndex);
                    if (child.getNodeType() != Node.TEXT_NODE || !child.getTextContent().trim().isEmpty()) {
                        throw new SecurityException("protected preferences quarantine scalar body is invalid");
                    }
                }
                String parsed = element.getAttribute("value");
                try {
                    if ("int".equals(tagName)) {
                        value = Integer.valueOf(parsed);
                    } else if ("long".equals(tagName)) {
                        value = Long.valueOf(parsed);
                    } else if ("float".equals(tagName)) {
                        value = Float.valueOf(parsed);
                    } else if ("boolean".equals(tagName) && ("true".equals(parsed) || "false".equals(parsed))) {
                        value = Boolean.valueOf(parsed);
                    } else {
                        throw new SecurityException("protected preferences quarantine type is unsupported");
                    }
                } catch (NumberFormatException exception) {
                    throw new SecurityException("protected preferences quarantine scalar format is invalid", exception);
                }
            }
            // A repeated name throws, and the entry limit is checked as each entry is added.
            if (values.put(key, value) != null) {
                throw new SecurityException("protected preferences quarantine contains duplicate keys");
            }
            if (values.size() > maxEntries) {
                throw new SecurityException("protected preferences quarantine has too many entries");
            }
        }
        // copyValidated checks keys, types and count once more and returns a fresh map.
        return copyValidated(values);
    }

    /**
     * Under the lock, confirms the journal and stored state are exactly what recoverPlaintext saw
     * (journal phase 2, same generation and digests), then moves the journal to phase 3 at the
     * stored generation with the quarantined plaintext's digest; any change in between throws.
     */
    public final void finishQuarantine(
            SealedRecord boundJournal,
            ProtectedMetadata boundState,
            byte[] payloadDigest
    ) {
        withFileLock(() -> {
            SealedRecord current = loadMigrationJournal();
            ProtectedMetadata appliedState = recoverState();
            boolean drifted = current == null
                    || appliedState == null
                    || boundJournal.phase != 2
                    || current.phase != boundJournal.phase
                    || current.generation != boundJournal.generation
                    || !MessageDigest.isEqual(current.digest, boundJournal.digest)
                    || appliedState.generation != boundState.generation
                    || !MessageDigest.isEqual(appliedState.digest, boundState.digest);
            if (drifted) {
                throw new SecurityException("protected preferences quarantine binding state drifted");
            }
            writeMigrationJournal((byte) 3, appliedState.generation, payloadDigest);
            return new SealedRecord((byte) 3, appliedState.generation, payloadDigest.clone());
        });
    }

    /**
     * Writes values as the given generation and promotes it: serializeData builds the data bytes
     * and the anchor seals their SHA-256 with the anchor token at that generation. Both go to the
     * .next files and are verified as a pair, then recoverState must land on exactly this pair.
     * Callers hold the file lock and pass a generation above the current one; reusing a generation
     * with different content makes recoverState throw.
     */
    public final void writeAnchor(long generation, Map values) {
        try {
            byte[] body = serializeData(generation, values);
            byte[] digest;
            try {
                digest = MessageDigest.getInstance("SHA-256").digest(body);
            } catch (NoSuchAlgorithmException exception) {
                throw new SecurityException("SHA-256 is unavailable", exception);
            }
            ByteArrayOutputStream plainOutput = new ByteArrayOutputStream();
            DataOutputStream payloadOutput = new DataOutputStream(plainOutput);
            payloadOutput.write(anchorMagic);
            payloadOutput.writeInt(1);
            payloadOutput.writeLong(generation);
            payloadOutput.write(digest);
            payloadOutput.flush();
            byte[] payload = plainOutput.toByteArray();
            byte[] encryptedPayload = sealer.sealPreferences(
                    prefsName,
                    anchorToken,
                    "prefs-anchor-v1",
                    generation,
                    payload
            );
            if (encryptedPayload == null) {
                throw new SecurityException("anchor seal failed");
            }
            ByteArrayOutputStream anchorOutput = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(anchorOutput);
            output.write(anchorMagic);
            output.writeInt(1);
            output.writeLong(generation);
            writeContainer(output, encryptedPayload);
            output.flush();
            byte[] anchorBytes = anchorOutput.toByteArray();
            wipe(encryptedPayload);
            wipe(digest);
            ProtectedMetadata matched;
            try {
                writeFile(dataNextFile, body);
                writeFile(anchorNextFile, anchorBytes);
                matched = loadVerifiedState(dataNextFile, anchorNextFile);
            } finally {
                wipe(body);
                wipe(anchorBytes);
            }
            // recoverState moves the pair into place, keeps the old current pair as .previous
            // while doing so, and advances the high-water record.
            ProtectedMetadata promoted = recoverState();
            if (promoted == null || promoted.generation != matched.generation
                    || !MessageDigest.isEqual(promoted.digest, matched.digest)) {
                throw new SecurityException("protected preferences promotion mismatch");
            }
        } catch (Throwable throwable) {
            throw rethrowUnchecked(throwable);
        }
    }

    public final byte[] serializeData(long generation, Map values) throws IOException {
        if (values.size() > SecurePreferences.maxEntries) {
            throw new SecurityException("protected preferences has too many entries");
        }
        ArrayList<SealParams> entries = new ArrayList<>();
        long encryptedBytes = Integer.BYTES;
        for (Iterator<Map.Entry> iterator = values.entrySet().iterator(); iterator.hasNext(); ) {
            Map.Entry entry = iterator.next();
            checkKey((String) entry.getKey());
            String key = (String) entry.getKey();
            // The entry token, derived from key and store name, orders the entries and binds the
            // sealed name and value.
            String entryToken = requireHexToken(
                    sealer.nameToken(key, prefsName)
            );
            byte kind = typeOf(entry.getValue());
            byte[] keyBytes = key.getBytes(StandardCharsets.UTF_8);
            byte[] encodedValue = encodeValue(kind, entry.getValue());
            byte[] sealedName = sealer.sealPreferences(
                    prefsName,
                    entryToken,
                    "key-name-v1",
                    generation,
                    keyBytes
            );
            String valuePurpose;
            switch (kind) {
                case kindString:
                    valuePurpose = "prefs-string-v1";
                    break;
                case kindStringSet:
                    valuePurpose = "prefs-string-set-v1";
                    break;
                case kindInt:
                    valuePurpose = "prefs-int-v1";
                    break;
                case kindLong:
                    valuePurpose = "prefs-long-v1";
                    break;
                case kindFloat:
                    valuePurpose = "prefs-float-v1";
                    break;
                case kindBoolean:
                    valuePurpose = "prefs-boolean-v1";
                    break;
                default:
                    throw new SecurityException("unknown protected preference type");
            }
            byte[] sealedValue = sealer.sealPreferences(
                    prefsName,
                    entryToken,
                    valuePurpose,
                    generation,
                    encodedValue
            );
            if (sealedName == null || sealedValue == null) {
                throw new SecurityException("protected preferences native seal failed");
            }
            // Running body size: 64 token bytes + 2 writeUTF length bytes + 4 + sealed name + 1
            // kind byte + 4 + sealed value, after 4 for the count. A 20-byte sealed name and
            // 30-byte sealed value add 64 + 2 + 4 + 20 + 1 + 4 + 30 = 125 bytes.
            encryptedBytes += entryToken.length() + 2L + Integer.BYTES + sealedName.length
                    + 1L + Integer.BYTES + sealedValue.length;
            if (encryptedBytes > maxDataBytes) {
                wipe(sealedName);
                wipe(sealedValue);
                throw new SecurityException("protected preferences file is too large");
            }
            entries.add(new SealParams(entryToken, kind, sealedName, sealedValue));
        }
        // Sorting by token is what lets parseDataFile's strict ascending check pass.
        Collections.sort(entries, Comparator.comparing(entry -> entry.token));
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream bodyOutput = new DataOutputStream(body);
        bodyOutput.writeInt(entries.size());
        for (SealParams entry : entries) {
            bodyOutput.writeUTF(entry.token);
            writeContainer(bodyOutput, entry.sealedName);
            bodyOutput.writeByte(entry.kind);
            writeContainer(bodyOutput, entry.sealedValue);
        }
        bodyOutput.flush();
        byte[] plainBody = body.toByteArray();
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        DataOutputStream headerOutput = new DataOutputStream(header);
        // Header plaintext: magic, version 1, generation, entry count, then the body's SHA-256.
        headerOutput.write(headerMagic);
        headerOutput.writeInt(1);
        headerOutput.writeLong(generation);
        headerOutput.writeInt(entries.size());
        byte[] digest;
        try {
            digest = MessageDigest.getInstance("SHA-256").digest(plainBody);
        } catch (NoSuchAlgorithmException exception) {
            throw new SecurityException("SHA-256 is unavailable", exception);
        }
        headerOutput.write(digest);
        headerOutput.flush();
        byte[] headerPlainText = header.toByteArray();
        byte[] headerCipherText = sealer.sealPreferences(
                prefsName,
                headerToken,
                "prefs-header-v1",
                generation,
                headerPlainText
        );
        if (headerCipherText == null) {
            wipe(plainBody);
            throw new SecurityException("protected preferences header seal failed");
        }
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(file);
        output.write(dataMagic);
        output.writeInt(1);
        output.writeLong(generation);
        writeContainer(output, headerCipherText);
        writeContainer(output, plainBody);
        output.flush();
        byte[] result = file.toByteArray();
        wipe(headerCipherText);
        wipe(plainBody);
        for (SealParams entry : entries) {
            wipe(entry.sealedName);
            wipe(entry.sealedValue);
        }
        // The whole file, header and framing included, must also fit maxDataBytes.
        if (result.length > maxDataBytes) {
            wipe(result);
            throw new SecurityException("protected preferences file is too large");
        }
        return result;
    }

    /**
     * Opens an anchor and returns its generation with the 32-byte digest it carries; the clear
     * generation, the sealed one and the generation used to open it must all agree.
     */
    public final DigestBinding parseAnchor(byte[] bytes) {
        try {
            DataInputStream input = new DataInputStream(new ByteArrayInputStream(bytes));
            checkMagic(input, anchorMagic);
            if (input.readInt() != 1) {
                throw new SecurityException("bad anchor version");
            }
            long generation = input.readLong();
            if (generation <= 0L) {
                throw new SecurityException("bad anchor generation");
            }
            byte[] encryptedPayload = readContainer(input, maxMetadataBytes);
            if (input.available() != 0) {
                throw new SecurityException("trailing anchor data");
            }
            byte[] payload = sealer.openPreferences(
                    prefsName,
                    anchorToken,
                    "prefs-anchor-v1",
                    generation,
                    encryptedPayload
            );
            if (payload == null) {
                throw new SecurityException("anchor authentication failed");
            }
            try {
                DataInputStream plainPayload = new DataInputStream(new ByteArrayInputStream(payload));
                checkMagic(plainPayload, anchorMagic);
                if (plainPayload.readInt() != 1 || plainPayload.readLong() != generation) {
                    throw new SecurityException("anchor identity mismatch");
                }
                byte[] digest = new byte[32];
                plainPayload.readFully(digest);
                if (plainPayload.available() != 0) {
                    Arrays.fill(digest, (byte) 0);
                    throw new SecurityException("trailing anchor plaintext");
                }
                return new DigestBinding(generation, digest);
            } finally {
                wipe(payload);
            }
        } catch (Throwable throwable) {
            throw rethrowUnchecked(throwable);
        }
    }

    /**
     * Accepts a data/anchor pair only if the anchor generation equals the data generation and the
     * anchor digest equals SHA-256 of the raw data file. The returned metadata carries that file
     * digest, which recoverState compares across pairs and stores in the high-water record.
     */
    public final ProtectedMetadata loadVerifiedState(File dataPath, File anchorPath) {
        byte[] rawData = readBoundedFile(dataPath, maxDataBytes);
        byte[] rawAnchor = readBoundedFile(anchorPath, maxMetadataBytes);
        try {
            byte[] digest;
            try {
                digest = MessageDigest.getInstance("SHA-256").digest(rawData);
            } catch (NoSuchAlgorithmException exception) {
                throw new SecurityException("SHA-256 is unavailable", exception);
            }
            ProtectedMetadata metadata = parseDataFile(rawData);
            DigestBinding anchor = parseAnchor(rawAnchor);
            if (metadata.generation != anchor.version || !MessageDigest.isEqual(digest, anchor.digest)) {
                throw new SecurityException("protected preferences rollback anchor mismatch");
            }
            wipe(anchor.digest);
            return new ProtectedMetadata(metadata.generation, metadata.values, digest);
        } finally {
            wipe(rawData);
            wipe(rawAnchor);
        }
    }

    /**
     * present is true if either file exists, letting recovery tell a never-written pair from a
     * written but unusable one; any verification failure gives null metadata instead of an
     * exception so one bad pair does not block the others.
     */
    public final StorageEntry loadCandidate(File data, File anchor) {
        checkPathSafe(data);
        checkPathSafe(anchor);
        boolean present = data.exists() || anchor.exists();
        if (!data.isFile() || !anchor.isFile()) {
            return new StorageEntry(data, anchor, present, null);
        }
        try {
            return new StorageEntry(data, anchor, true, loadVerifiedState(data, anchor));
        } catch (Exception ignored) {
            return new StorageEntry(data, anchor, true, null);
        }
    }

    /**
     * Picks the authoritative generation among the current, .next and .previous pairs and makes it
     * current; callers hold the file lock. Returns null only for a store never written: no pair
     * file at all, no birth tag 2, and a high-water record that is absent or the bootstrap one
     * (version 0 with birth tag 1).
     */
    public final ProtectedMetadata recoverState() {
        try {
            StorageEntry current = loadCandidate(dataFile, anchorFile);
            StorageEntry next = loadCandidate(dataNextFile, anchorNextFile);
            StorageEntry previous = loadCandidate(dataPreviousFile, anchorPreviousFile);
            DigestBinding highWater = loadHighWater();
            ByteTag birth = loadBirthMarker();
            ArrayList<StorageEntry> candidates = new ArrayList<>();
            if (current.metadata != null) candidates.add(current);
            if (next.metadata != null) candidates.add(next);
            if (previous.metadata != null) candidates.add(previous);
            if (candidates.isEmpty()) {
                if (current.present || next.present || previous.present) {
                    throw new SecurityException("protected preferences recovery has no valid pair");
                }
                if (birth != null && birth.tag == 2) {
                    throw new SecurityException("protected preferences established pair is missing");
                }
                if (highWater != null && (highWater.version != 0L || birth == null
                        || birth.tag != 1)) {
                    throw new SecurityException("protected preferences pair is missing below high-water");
                }
                return null;
            }
            // Two valid pairs at one generation must have equal file digests; otherwise the state
            // is refused rather than guessed.
            for (int left = 0; left < candidates.size(); left++) {
                for (int right = left + 1; right < candidates.size(); right++) {
                    ProtectedMetadata leftMetadata = candidates.get(left).metadata;
                    ProtectedMetadata rightMetadata = candidates.get(right).metadata;
                    if (leftMetadata.generation == rightMetadata.generation
                            && !MessageDigest.isEqual(leftMetadata.digest, rightMetadata.digest)) {
                        throw new SecurityException("protected preferences generation has conflicting states");
                    }
                }
            }
            // The highest valid generation wins.
            StorageEntry chosen = Collections.max(
                    candidates,
                    Comparator.comparingLong(entry -> entry.metadata.generation)
            );
            if (highWater == null || birth == null) {
                throw new SecurityException("protected preferences high-water state is missing");
            }
            // The winner must not be below the high-water version, and at the same version must
            // have the same digest. With high-water 5, a best pair at 4 throws and one at 6
            // passes, raising high-water to 6 below.
            if (chosen.metadata.generation < highWater.version
                    || (chosen.metadata.generation == highWater.version
                    && !MessageDigest.isEqual(chosen.metadata.digest, highWater.digest))) {
                throw new SecurityException("protected preferences authenticated rollback detected");
            }
            // chosen is compared by reference; when another pair wins, a valid current pair is
            // copied to .previous, the winner to .next, and .next is moved over the current data
            // file and then the anchor.
            if (chosen != current) {
                byte[] selectedData = readBoundedFile(chosen.dataFile, maxDataBytes);
                byte[] selectedAnchor = readBoundedFile(chosen.anchorFile, maxMetadataBytes);
                if (current.metadata != null) {
                    byte[] previousData = readBoundedFile(dataFile, maxDataBytes);
                    byte[] previousAnchor = readBoundedFile(anchorFile, maxMetadataBytes);
                    try {
                        writeFile(dataPreviousFile, previousData);
                        writeFile(anchorPreviousFile, previousAnchor);
                    } finally {
                        wipe(previousData);
                        wipe(previousAnchor);
                    }
                }
                writeFile(dataNextFile, selectedData);
                writeFile(anchorNextFile, selectedAnchor);
                wipe(selectedData);
                wipe(selectedAnchor);
                moveProtectedFile(dataNextFile, dataFile);
                moveProtectedFile(anchorNextFile, anchorFile);
            }
            ProtectedMetadata recovered = loadVerifiedState(dataFile, anchorFile);
            // High-water moves only forward and only after the promoted pair re-verifies; at equal
            // generation the digests must match.
            if (recovered.generation > highWater.version) {
                writeHighWater(recovered.generation, recovered.digest);
            } else if (!MessageDigest.isEqual(recovered.digest, highWater.digest)) {
                throw new SecurityException("protected preferences high-water digest mismatch");
            }
            // The first successful recovery turns birth tag 1 into 2, after which a missing pair
            // is an error.
            if (birth.tag == 1) {
                writeBirthMarker((byte) 2);
            } else if (birth.tag != 2) {
                throw new SecurityException("protected preferences birth state is invalid");
            }
            // Transitional files are removed only after every step above succeeded.
            Files.deleteIfExists(dataNextFile.toPath());
            Files.deleteIfExists(anchorNextFile.toPath());
            Files.deleteIfExists(dataPreviousFile.toPath());
            Files.deleteIfExists(anchorPreviousFile.toPath());
            Files.deleteIfExists(highWaterNextFile.toPath());
            return recovered;
        } catch (Throwable throwable) {
            throw rethrowUnchecked(throwable);
        }
    }

    /**
     * Records the highest accepted generation and a 32-byte digest; generation 0 is allowed and
     * used by bootstrap with the legacy values' digest, while later versions carry data-file
     * digests. Written to .next, parsed back and compared, then atomically moved into place.
     */
    public final void writeHighWater(long generation, byte[] payload) {
        try {
            byte[] expectedDigest = payload.clone();
            if (generation < 0L || expectedDigest.length != 32) {
                throw new SecurityException("bad high-water state");
            }
            ByteArrayOutputStream plainOutput = new ByteArrayOutputStream();
            DataOutputStream plain = new DataOutputStream(plainOutput);
            plain.write(highWaterMagic);
            plain.writeInt(1);
            plain.writeLong(generation);
            plain.write(expectedDigest);
            plain.flush();
            byte[] plainText = plainOutput.toByteArray();
            byte[] encrypted = sealer.sealPreferences(
                    prefsName,
                    highWaterToken,
                    "prefs-high-water-v1",
                    generation,
                    plainText
            );
            if (encrypted == null) {
                throw new SecurityException("high-water seal failed");
            }
            ByteArrayOutputStream recordOutput = new ByteArrayOutputStream();
            DataOutputStream record = new DataOutputStream(recordOutput);
            record.write(highWaterMagic);
            record.writeInt(1);
            record.writeLong(generation);
            writeContainer(record, encrypted);
            record.flush();
            byte[] bytes = recordOutput.toByteArray();
            wipe(encrypted);
            wipe(expectedDigest);
            try {
                writeFile(highWaterNextFile, bytes);
                // parseHighWater zeroes the array it receives, so the bytes from readBoundedFile
                // are not reused.
                DigestBinding state = parseHighWater(readBoundedFile(highWaterNextFile, maxMetadataBytes));
                if (state.version != generation || !MessageDigest.isEqual(state.digest, payload)) {
                    throw new SecurityException("protected preferences high-water verify failed");
                }
                Arrays.fill(state.digest, (byte) 0);
                moveProtectedFile(highWaterNextFile, highWaterFile);
            } finally {
                wipe(bytes);
            }
        } catch (Throwable throwable) {
            throw rethrowUnchecked(throwable);
        }
    }

    /**
     * Like parseAnchor but allows generation 0; it zeroes its input array in finally, so callers
     * must not use that array afterwards.
     */
    public final DigestBinding parseHighWater(byte[] bytes) {
        try {
            DataInputStream input = new DataInputStream(new ByteArrayInputStream(bytes));
            checkMagic(input, highWaterMagic);
            if (input.readInt() != 1) {
                throw new SecurityException("bad high-water version");
            }
            long generation = input.readLong();
            if (generation < 0L) {
                throw new SecurityException("bad high-water generation");
            }
            byte[] encrypted = readContainer(input, maxMetadataBytes);
            if (input.available() != 0) {
                throw new SecurityException("trailing high-water data");
            }
            byte[] plain = sealer.openPreferences(
                    prefsName,
                    highWaterToken,
                    "prefs-high-water-v1",
                    generation,
                    encrypted
            );
            if (plain == null) {
                throw new SecurityException("high-water authentication failed");
            }
            try {
                DataInputStream record = new DataInputStream(new ByteArrayInputStream(plain));
                checkMagic(record, highWaterMagic);
                if (record.readInt() != 1 || record.readLong() != generation) {
                    throw new SecurityException("high-water identity mismatch");
                }
                byte[] payload = new byte[32];
                record.readFully(payload);
                if (record.available() != 0) {
                    Arrays.fill(payload, (byte) 0);
                    throw new SecurityException("trailing high-water plaintext");
                }
                return new DigestBinding(generation, payload);
            } finally {
                wipe(plain);
            }
        } catch (Throwable throwable) {
            throw rethrowUnchecked(throwable);
        } finally {
            wipe(bytes);
        }
    }

    /**
     * Resolves a leftover .next: alone it is promoted; next to a current record it must not go
     * back or disagree at the same version, and is promoted if newer or deleted if identical.
     */
    public final DigestBinding loadHighWater() {
        try {
            checkPathSafe(highWaterFile);
            checkPathSafe(highWaterNextFile);
            if (!highWaterFile.exists()) {
                if (!highWaterNextFile.exists()) {
                    return null;
                }
                DigestBinding state = parseHighWater(readBoundedFile(highWaterNextFile, maxMetadataBytes));
                moveProtectedFile(highWaterNextFile, highWaterFile);
                return state;
            }
            DigestBinding current = parseHighWater(readBoundedFile(highWaterFile, maxMetadataBytes));
            if (highWaterNextFile.exists()) {
                DigestBinding pending = parseHighWater(readBoundedFile(highWaterNextFile, maxMetadataBytes));
                if (pending.version < current.version
                        || (pending.version == current.version
                        && !MessageDigest.isEqual(pending.digest, current.digest))) {
                    throw new SecurityException("protected preferences high-water rollback conflict");
                }
                if (pending.version > current.version) {
                    moveProtectedFile(highWaterNextFile, highWaterFile);
                    return pending;
                }
                Files.deleteIfExists(highWaterNextFile.toPath());
            }
            return current;
        } catch (Throwable throwable) {
            throw rethrowUnchecked(throwable);
        }
    }

    /**
     * Phases: 1 at sequence 0 binds the legacy digest before any pair exists, 2 at the generation
     * written from it, 3 at a generation whose quarantine import carries the given digest; any
     * other phase and sequence pair throws. The sequence doubles as the sealing generation, and
     * the record goes through .next with read-back verification.
     */
    public final void writeMigrationJournal(byte phase, long sequence, byte[] payload) {
        try {
            byte[] expectedDigest = payload.clone();
            boolean validHeader = (phase == 1 && sequence == 0L)
                    || (phase == 2 && sequence > 0L)
                    || (phase == 3 && sequence > 0L);
            if (!validHeader || sequence < 0L || expectedDigest.length != 32) {
                throw new SecurityException("protected preferences migration phase is invalid");
            }
            ByteArrayOutputStream plainOutput = new ByteArrayOutputStream();
            DataOutputStream plain = new DataOutputStream(plainOutput);
            plain.write(migrationMagic);
            plain.writeInt(1);
            plain.writeByte(phase);
            plain.writeLong(sequence);
            plain.write(expectedDigest);
            plain.flush();
            byte[] plainText = plainOutput.toByteArray();
            byte[] encrypted = sealer.sealPreferences(
                    prefsName,
                    migrationToken,
                    "prefs-migration-v1",
                    sequence,
                    plainText
            );
            if (encrypted == null) {
                throw new SecurityException("migration journal seal failed");
            }
            ByteArrayOutputStream recordOutput = new ByteArrayOutputStream();
            DataOutputStream record = new DataOutputStream(recordOutput);
            record.write(migrationMagic);
            record.writeInt(1);
            record.writeByte(phase);
            record.writeLong(sequence);
            writeContainer(record, encrypted);
            record.flush();
            byte[] bytes = recordOutput.toByteArray();
            wipe(encrypted);
            wipe(expectedDigest);
            try {
                writeFile(migrationNextFile, bytes);
                SealedRecord state = parseMigrationJournal(readBoundedFile(migrationNextFile, maxMetadataBytes));
                if (state.phase != phase || state.generation != sequence || !MessageDigest.isEqual(state.digest, payload)) {
                    throw new SecurityException("protected preferences migration journal verify failed");
                }
                Arrays.fill(state.digest, (byte) 0);
                moveProtectedFile(migrationNextFile, migrationFile);
            } finally {
                wipe(bytes);
            }
        } catch (Throwable throwable) {
            throw rethrowUnchecked(throwable);
        }
    }

    /**
     * Zeroes its input array in finally; phase and sequence must agree between the clear header
     * and the sealed plaintext.
     */
    public final SealedRecord parseMigrationJournal(byte[] bytes) {
        try {
            DataInputStream input = new DataInputStream(new ByteArrayInputStream(bytes));
            checkMagic(input, migrationMagic);
            if (input.readInt() != 1) {
                throw new SecurityException("bad migration journal version");
            }
            byte phase = input.readByte();
            long sequence = input.readLong();
            boolean validHeader = (phase == 1 && sequence == 0L)
                    || (phase == 2 && sequence > 0L)
                    || (phase == 3 && sequence > 0L);
            if (!validHeader || sequence < 0L) {
                throw new SecurityException("bad migration journal phase");
            }
            byte[] encrypted = readContainer(input, maxMetadataBytes);
            if (input.available() != 0) {
                throw new SecurityException("trailing migration journal");
            }
            byte[] plain = sealer.openPreferences(
                    prefsName,
                    migrationToken,
                    "prefs-migration-v1",
                    sequence,
                    encrypted
            );
            if (plain == null) {
                throw new SecurityException("migration journal authentication failed");
            }
            try {
                DataInputStream record = new DataInputStream(new ByteArrayInputStream(plain));
                checkMagic(record, migrationMagic);
                if (record.readInt() != 1 || record.readByte() != phase || record.readLong() != sequence) {
                    throw new SecurityException("migration journal identity mismatch");
                }
                byte[] payload = new byte[32];
                record.readFully(payload);
                if (record.available() != 0) {
                    Arrays.fill(payload, (byte) 0);
                    throw new SecurityException("trailing migration journal plaintext");
                }
                return new SealedRecord(phase, sequence, payload);
            } finally {
                wipe(plain);
            }
        } catch (Throwable throwable) {
            throw rethrowUnchecked(throwable);
        } finally {
            wipe(bytes);
        }
    }

    /**
     * Allowed .next over current: an identical record; phase 1 at 0 to phase 2 at 1 with the same
     * digest; phase 2 to phase 3 at the same generation, whose digest may differ because phase 3
     * carries the quarantine digest. A higher pending phase is promoted, an equal one deleted, and
     * any other pair throws.
     */
    public final SealedRecord loadMigrationJournal() {
        try {
            checkPathSafe(migrationFile);
            checkPathSafe(migrationNextFile);
            if (!migrationFile.exists()) {
                if (!migrationNextFile.exists()) {
                    return null;
                }
                SealedRecord state = parseMigrationJournal(readBoundedFile(migrationNextFile, maxMetadataBytes));
                moveProtectedFile(migrationNextFile, migrationFile);
                return state;
            }
            SealedRecord current = parseMigrationJournal(readBoundedFile(migrationFile, maxMetadataBytes));
            if (migrationNextFile.exists()) {
                SealedRecord pending = parseMigrationJournal(readBoundedFile(migrationNextFile, maxMetadataBytes));
                boolean sameHeader = pending.phase == current.phase
                        && pending.generation == current.generation
                        && MessageDigest.isEqual(current.digest, pending.digest);
                boolean headerToGeneration = current.phase == 1
                        && current.generation == 0L
                        && pending.phase == 2
                        && pending.generation == 1L
                        && MessageDigest.isEqual(current.digest, pending.digest);
                boolean generationToQuarantine = current.phase == 2
                        && pending.phase == 3
                        && current.generation == pending.generation;
                if (!sameHeader && !headerToGeneration && !generationToQuarantine) {
                    throw new SecurityException("protected preferences migration journal conflict");
                }
                if (pending.phase > current.phase) {
                    moveProtectedFile(migrationNextFile, migrationFile);
                    return pending;
                }
                Files.deleteIfExists(migrationNextFile.toPath());
            }
            return current;
        } catch (Throwable throwable) {
            throw rethrowUnchecked(throwable);
        }
    }

    /**
     * Tag 1 is written while a store is being created and 2 once it holds a pair; the tag is the
     * whole content and also the sealing generation, and the record goes through .next with
     * verification.
     */
    public final void writeBirthMarker(byte phase) {
        try {
            if (phase != 1 && phase != 2) {
                throw new SecurityException("protected preferences birth phase is invalid");
            }
            ByteArrayOutputStream plainOutput = new ByteArrayOutputStream();
            DataOutputStream plain = new DataOutputStream(plainOutput);
            plain.write(birthMagic);
            plain.writeInt(1);
            plain.writeByte(phase);
            plain.flush();
            byte[] plainText = plainOutput.toByteArray();
            byte[] encrypted = sealer.sealPreferences(
                    prefsName,
                    birthToken,
                    "prefs-birth-v1",
                    phase,
                    plainText
            );
            if (encrypted == null) {
                throw new SecurityException("birth marker seal failed");
            }
            ByteArrayOutputStream recordOutput = new ByteArrayOutputStream();
            DataOutputStream record = new DataOutputStream(recordOutput);
            record.write(birthMagic);
            record.writeInt(1);
            record.writeByte(phase);
            writeContainer(record, encrypted);
            record.flush();
            byte[] bytes = recordOutput.toByteArray();
            wipe(encrypted);
            try {
                writeFile(birthNextFile, bytes);
                ByteTag state = parseBirthMarker(readBoundedFile(birthNextFile, maxMetadataBytes));
                if (state.tag != phase) {
                    throw new SecurityException("protected preferences birth marker verify failed");
                }
                moveProtectedFile(birthNextFile, birthFile);
            } finally {
                wipe(bytes);
            }
        } catch (Throwable throwable) {
            throw rethrowUnchecked(throwable);
        }
    }

    /**
     * Zeroes its input array in finally; only tags 1 and 2 parse.
     */
    public final ByteTag parseBirthMarker(byte[] bytes) {
        try {
            DataInputStream input = new DataInputStream(new ByteArrayInputStream(bytes));
            checkMagic(input, birthMagic);
            if (input.readInt() != 1) {
                throw new SecurityException("bad birth marker version");
            }
            byte phase = input.readByte();
            if (phase != 1 && phase != 2) {
                throw new SecurityException("bad birth marker phase");
            }
            byte[] encrypted = readContainer(input, maxMetadataBytes);
            if (input.available() != 0) {
                throw new SecurityException("trailing birth marker");
            }
            byte[] plain = sealer.openPreferences(
                    prefsName,
                    birthToken,
                    "prefs-birth-v1",
                    phase,
                    encrypted
            );
            if (plain == null) {
                throw new SecurityException("birth marker authentication failed");
            }
            try {
                DataInputStream record = new DataInputStream(new ByteArrayInputStream(plain));
                checkMagic(record, birthMagic);
                if (record.readInt() != 1 || record.readByte() != phase || record.available() != 0) {
                    throw new SecurityException("birth marker identity mismatch");
                }
                return new ByteTag(phase);
            } finally {
                wipe(plain);
            }
        } catch (Throwable throwable) {
            throw rethrowUnchecked(throwable);
        } finally {
            wipe(bytes);
        }
    }

    /**
     * A pending tag lower than current throws, a higher one is promoted and an equal one deleted,
     * so the tag only moves from 1 to 2.
     */
    public final ByteTag loadBirthMarker() {
        try {
            checkPathSafe(birthFile);
            checkPathSafe(birthNextFile);
            if (!birthFile.exists()) {
                if (!birthNextFile.exists()) {
                    return null;
                }
                ByteTag state = parseBirthMarker(readBoundedFile(birthNextFile, maxMetadataBytes));
                moveProtectedFile(birthNextFile, birthFile);
                return state;
            }
            ByteTag current = parseBirthMarker(readBoundedFile(birthFile, maxMetadataBytes));
            if (birthNextFile.exists()) {
                ByteTag pending = parseBirthMarker(readBoundedFile(birthNextFile, maxMetadataBytes));
                if (pending.tag < current.tag) {
                    throw new SecurityException("protected preferences birth marker rollback conflict");
                }
                if (pending.tag > current.tag) {
                    moveProtectedFile(birthNextFile, birthFile);
                    return pending;
                }
                Files.deleteIfExists(birthNextFile.toPath());
            }
            return current;
        } catch (Throwable throwable) {
            throw rethrowUnchecked(throwable);
        }
    }

    @Override
    public final Map getAll() {
        synchronized (lock) {
            verifyGuards();
            return copyValues(cache);
        }
    }

    @Override
    public final String getString(String key, String defaultValue) {
        Object value = readValue(key);
        if (value == null) {
            return defaultValue;
        }
        if (!(value instanceof String)) {
            throw new ClassCastException();
        }
        return (String) value;
    }

    @Override
    public final Set getStringSet(String key, Set defaultValue) {
        Object value = readValue(key);
        if (value == null) {
            return defaultValue == null ? null : new HashSet(defaultValue);
        }
        if (!(value instanceof Set)) {
            throw new ClassCastException();
        }
        Set source = (Set) value;
        return new HashSet(source);
    }

    @Override
    public final int getInt(String key, int defaultValue) {
        Object value = readValue(key);
        if (value == null) {
            return defaultValue;
        }
        if (!(value instanceof Integer)) {
            throw new ClassCastException();
        }
        return (Integer) value;
    }

    @Override
    public final long getLong(String key, long defaultValue) {
        Object value = readValue(key);
        if (value == null) {
            return defaultValue;
        }
        if (!(value instanceof Long)) {
            throw new ClassCastException();
        }
        return (Long) value;
    }

    @Override
    public final float getFloat(String key, float defaultValue) {
        Object value = readValue(key);
        if (value == null) {
            return defaultValue;
        }
        if (!(value instanceof Float)) {
            throw new ClassCastException();
        }
        return (Float) value;
    }

    @Override
    public final boolean getBoolean(String key, boolean defaultValue) {
        Object value = readValue(key);
        if (value == null) {
            return defaultValue;
        }
        if (!(value instanceof Boolean)) {
            throw new ClassCastException();
        }
        return (Boolean) value;
    }

    @Override
    public final boolean contains(String key) {
        checkKey(key);
        synchronized (lock) {
            verifyGuards();
            return cache.containsKey(key);
        }
    }

    @Override
    public final Editor edit() {
        synchronized (lock) {
            verifyGuards();
        }
        return new ProtectedPrefsEditor(this);
    }

    @Override
    public final void registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    @Override
    public final void unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
        if (listener != null) {
            listeners.remove(listener);
        }
    }

    /**
     * Shared path for the typed getters: key check, guard check and a copy of any set, all under
     * the lock.
     */
    public final Object readValue(String key) {
        checkKey(key);
        synchronized (lock) {
            verifyGuards();
            Object value = cache.get(key);
            return value instanceof Set ? new HashSet((Set) value) : value;
        }
    }

    /**
     * Shallow copy that duplicates string sets; it does not validate keys or types.
     */
    public static HashMap copyValues(Map source) {
        HashMap copy = new HashMap();
        for (Iterator iterator = source.entrySet().iterator(); iterator.hasNext(); ) {
            Map.Entry entry = (Map.Entry) iterator.next();
            copy.put((String) entry.getKey(), copyStringSet(entry.getValue()));
        }
        return copy;
    }

    /**
     * Applies an editor's changes to values in place and returns the keys whose presence or value
     * changed. A clear runs first and marks every existing key; removedMarker deletes a present
     * key, and any other value is stored as a copy. With {a=1, b=2}, clear and changes {a=1}, the
     * result is {a=1} with dirty keys {a, b}.
     */
    public static HashSet mergeEdits(HashMap values, boolean clear, Map changes) {
        HashSet dirty = new HashSet();
        if (clear) {
            dirty.addAll(values.keySet());
            values.clear();
        }
        for (Iterator iterator = changes.entrySet().iterator(); iterator.hasNext(); ) {
            Map.Entry entry = (Map.Entry) iterator.next();
            String key = (String) entry.getKey();
            Object value = entry.getValue();
            Object previous = values.get(key);
            if (value == removedMarker) {
                if (values.containsKey(key)) {
                    values.remove(key);
                    dirty.add(key);
                }
                continue;
            }
            Object copy = copyStringSet(value);
            // A present key holding an equal value is skipped; both the equality and containsKey
            // are needed because an absent key also reads as null.
            if ((previous == null ? copy == null : previous.equals(copy)) && values.containsKey(key)) {
                continue;
            }
            values.put(key, copy);
            dirty.add(key);
        }
        return dirty;
    }

    /**
     * Updates the cache at once and queues persistence without waiting. The queued task reapplies
     * the same raw changes to on-disk state, not to the cache, and replaces the cache with the
     * persisted map only if no later apply, commit or reload has bumped generation.
     */
    public final void apply(boolean clearRequested, Map changes) {
        final Set changed;
        synchronized (lock) {
            verifyGuards();
            HashMap next = copyValues(cache);
            changed = mergeEdits(next, clearRequested, changes);
            cache = next;
            // addExact throws on overflow instead of wrapping, which could otherwise let a stale
            // completion match a newer generation.
            generation = Math.addExact(generation, 1L);
            VersionStamp stamp = new VersionStamp(generation, changed);
            try {
                writer.execute(() -> {
                    try {
                        EntryMap persisted = persistAsync(clearRequested, changes);
                        synchronized (lock) {
                            if (generation == stamp.generation) {
                                cache = copyValues(persisted.entries);
                            }
                        }
                    } catch (Throwable throwable) {
                        // A background failure has no caller to report to; recording it makes
                        // every later read or edit throw through verifyGuards.
                        asyncFailure = throwable;
                    }
                });
            } catch (Throwable throwable) {
                asyncFailure = throwable;
                throw wrapError("protected preferences apply scheduling failed", throwable);
            }
        }
        // Listeners run outside the lock, once per changed key in sorted order, before persistence
        // has finished.
        if (!changed.isEmpty()) {
            ArrayList<String> keys = new ArrayList<>(changed);
            Collections.sort(keys);
            for (String key : keys) {
                for (OnSharedPreferenceChangeListener listener : listeners) {
                    listener.onSharedPreferenceChanged(this, key);
                }
            }
        }
    }

    /**
     * Under the file lock: recover on-disk state, merge the edits into a copy, write the next
     * generation and return what re-verifies from disk. Because the merge starts from recovered
     * state, entries persisted by others first are kept.
     */
    public final EntryMap persistAsync(boolean clearRequested, Map changes) {
        return (EntryMap) withFileLock(() -> {
            ProtectedMetadata current = recoverState();
            if (current == null) {
                throw new SecurityException("protected preferences state disappeared");
            }
            HashMap next = copyValues(current.values);
            mergeEdits(next, clearRequested, changes);
            writeAnchor(Math.addExact(current.generation, 1L), next);
            ProtectedMetadata promoted = loadVerifiedState(dataFile, anchorFile);
            return new EntryMap(promoted.values, promoted.generation);
        });
    }

    /**
     * Like apply but waits for the persist and then refreshes the cache from the persisted map if
     * no newer edit intervened. Any failure, interruption included, is recorded in asyncFailure,
     * which disables the instance, and is rethrown as SecurityException.
     */
    public final void commit(boolean clearRequested, Map changes) {
        final long expectedGeneration;
        final Set changed;
        final Future<EntryMap> persisted;
        synchronized (lock) {
            verifyGuards();
            HashMap next = copyValues(cache);
            changed = mergeEdits(next, clearRequested, changes);
            cache = next;
            generation = Math.addExact(generation, 1L);
            expectedGeneration = generation;
            try {
                persisted = writer.submit(() -> persistAsync(clearRequested, changes));
            } catch (Throwable throwable) {
                asyncFailure = throwable;
                throw wrapError("protected preferences commit scheduling failed", throwable);
            }
        }
        EntryMap metadata;
        try {
            metadata = persisted.get();
        } catch (InterruptedException exception) {
            // Restores the interrupt flag that get() cleared.
            Thread.currentThread().interrupt();
            asyncFailure = exception;
            throw wrapError("protected preferences commit interrupted", exception);
        } catch (ExecutionException exception) {
            Throwable cause = exception.getCause() == null ? exception : exception.getCause();
            asyncFailure = cause;
            throw wrapError("protected preferences commit failed", cause);
        } catch (Exception exception) {
            asyncFailure = exception;
            throw wrapError("protected preferences commit failed", exception);
        }
        synchronized (lock) {
            verifyGuards();
            if (generation == expectedGeneration) {
                cache = copyValues(metadata.entries);
            }
        }
        // Listeners run only after the write has been persisted and the cache refreshed.
        if (!changed.isEmpty()) {
            ArrayList<String> keys = new ArrayList<>(changed);
            Collections.sort(keys);
            for (String key : keys) {
                for (OnSharedPreferenceChangeListener listener : listeners) {
                    listener.onSharedPreferenceChanged(this, key);
                }
            }
        }
    }

    /**
     * Bumping generation first makes queued apply and commit completions skip their cache update.
     * The reload task runs on the writer thread after writes already queued, recovers state under
     * the file lock and replaces the cache; the caller waits for it.
     */
    public final void reload() {
        Future<?> loaded;
        synchronized (lock) {
            verifyGuards();
            generation = Math.addExact(generation, 1L);
            long expectedGeneration = generation;
            try {
                loaded = writer.submit(() -> {
                    try {
                        ProtectedMetadata metadata = (ProtectedMetadata) withFileLock(() -> {
                            ProtectedMetadata current = recoverState();
                            if (current == null) {
                                throw new SecurityException("protected preferences state disappeared");
                            }
                            return current;
                        });
                        synchronized (lock) {
                            verifyGuards();
                            if (generation == expectedGeneration) {
                                cache = copyValues(metadata.values);
                            }
                        }
                    } catch (Throwable throwable) {
                        asyncFailure = throwable;
                        throw wrapError("protected preferences reload failed", throwable);
                    }
                });
            } catch (Throwable throwable) {
                asyncFailure = throwable;
                throw wrapError("protected preferences reload scheduling failed", throwable);
            }
        }
        try {
            loaded.get();
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
            asyncFailure = exception;
            throw wrapError("protected preferences reload interrupted", exception);
        } catch (ExecutionException exception) {
            Throwable cause = exception.getCause() == null ? exception : exception.getCause();
            asyncFailure = cause;
            throw wrapError("protected preferences reload failed", cause);
        }
    }

    /**
     * SecurityExceptions pass through as they are, keeping the message of the check that failed;
     * anything else is wrapped with the given message.
     */
    public static SecurityException wrapError(String message, Throwable th) {
        if (th instanceof SecurityException) {
            return (SecurityException) th;
        }
        return new SecurityException(message, th);
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // The cast to T is erased, so the original throwable, checked or not, is thrown with its
        // own type; the RuntimeException return type lets callers write throw
        // rethrowUnchecked(...) to end a branch.
        throw (T) thrown;
    }
}
