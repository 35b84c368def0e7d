/*
 * Keeps one encrypted container file per store name in a canonical directory, with sealed birth,
 * high-water and migration journal records beside it in a secondary directory. Each record is
 * written to a .next file, fsynced, read back and verified, then atomically renamed over the live
 * name. recover() promotes any leftover .next file after checking it against the live one.
 * recover() ties the container's generation and whole-file SHA-256 to the high-water record to
 * refuse rollback, and rolls forward only a single step left behind by an interrupted commit.
 * Readers and writers take a per-path thread lock and then an OS file lock before recovering;
 * beginWrite hands that lock to a session that commit() finalizes.
 */
package app.protect;

import com.garrilio.shield.SentinelRuntime;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 보호구역의 단일 암호화 파일과 별도 폴더의 High-Water Mark를 관리합니다.
 */
public final class SealedFileStore {

    /**
     * Four-byte tags that open each record kind; each is written both in the cleartext frame and
     * inside the sealed plaintext, and the two copies are compared on read.
     */
    public static final byte[] CONTAINER_MAGIC = {'I', 'H', 'F', 'F'};
    public static final byte[] HIGH_WATER_MAGIC = {'I', 'H', 'F', 'W'};
    public static final byte[] BIRTH_MAGIC = {'I', 'H', 'F', 'B'};
    public static final byte[] MIGRATION_MAGIC = {'I', 'H', 'F', 'M'};
    public static final byte[] GUARD_MAGIC = {'I', 'H', 'F', 'G'};
    /**
     * Format version stored in every frame and every sealed payload; any other value is rejected
     * on read.
     */
    static final int FORMAT_VERSION = 1;
    /**
     * Upper bound on any sealed blob and on the whole size of a birth, high-water, migration or
     * guard file: 69632 bytes, one full 64 KiB chunk plus 4096 more.
     */
    private static final int MAX_SEALED_BLOB_BYTES = 65536 + 4096;
    /**
     * Plaintext bytes per container chunk; the value is also written into the header and checked
     * on open.
     */
    static final int DATA_CHUNK_BYTES = 64 * 1024;
    /**
     * Cap of 16384 chunks; at 64 KiB each that is 1 GiB, the same plaintext cap that openContainer
     * enforces.
     */
    private static final int MAX_DATA_CHUNKS = 16 * 1024;

    /**
     * Static so that every instance over the same canonical lock path uses one thread lock; a
     * FileChannel lock belongs to the whole JVM, so threads must be serialized before taking one.
     */
    public static final ConcurrentHashMap<String, ReentrantLock> LOCK_REGISTRY =
            new ConcurrentHashMap<>();

    /**
     * Holds the container, its staging file and the lock file, while the other records live in
     * secondaryDir; both are canonical paths, which the parent comparisons in checkManagedPath
     * rely on.
     */
    public final File canonicalDir;
    public final File secondaryDir;
    public final File containerFile;
    public final File containerNextFile;
    public final File lockFile;
    public final File highWaterFile;
    public final File highWaterNextFile;
    public final File birthFile;
    public final File birthNextFile;
    public final File migrationFile;
    public final File migrationNextFile;
    public final String storeName;
    /**
     * Seals and opens every record under the store name, a label and a number, and wipes plaintext
     * buffers.
     */
    public final Sealer sealer;
    /**
     * Fair lock taken from LOCK_REGISTRY; acquireLock holds it for as long as the returned handle
     * is open.
     */
    public final ReentrantLock threadLock;

    /** 격리 파일이 있으면 원본과 함께 검증해 격리 파일을, 없으면 원본을 반환합니다. */
    public static File chooseQuarantined(File primary, File quarantine) throws IOException {
        // A present quarantine copy wins, but only as a regular non-link file and only while the
        // primary is also still a regular file; any other combination is refused.
        if (quarantine.exists()) {
            if (!quarantine.isFile() || java.nio.file.Files.isSymbolicLink(quarantine.toPath())
                    || !primary.isFile()) {
                throw new SecurityException("residual file quarantine is invalid");
            }
            // If both paths resolve to the same file, for example through a hard link, the primary
            // path is returned instead of the quarantine.
            return java.nio.file.Files.isSameFile(primary.toPath(), quarantine.toPath())
                    ? primary
                    : quarantine;
        }
        // Neither file exists: null means there is nothing to use, not an error.
        if (!primary.exists()) return null;
        if (!primary.isFile() || java.nio.file.Files.isSymbolicLink(primary.toPath())) {
            throw new SecurityException("file quarantine is invalid");
        }
        return primary;
    }

    /** 외부 파일이 조작되어도 종료되는 암호문 envelope만 순차 파싱합니다. */
    public static long readFooterOffset(File file) throws IOException {
        // Walks the container's cleartext framing without decrypting anything to find where the
        // footer record starts; openContainer hashes the bytes before that offset and compares
        // them with the digest sealed in the footer.
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            // Skips magic (4), version (4), generation (8) and chunk size (4) to reach the sealed
            // header length at offset 20.
            raf.seek(4 + 4 + 8 + 4);
            int headerLength = raf.readInt();
            if (headerLength <= 0 || headerLength > MAX_SEALED_BLOB_BYTES
                    || raf.getFilePointer() + headerLength > raf.length()) {
                throw new SecurityException("bad sealed length");
            }
            skipBytes(raf, headerLength);
            // Each chunk record is a type byte of 1, a nonce (8), a plaintext length (4), an
            // encrypted length (4) and the encrypted bytes, so a record spans 17 bytes plus its
            // ciphertext. Example: a 60-byte sealed header ends at 84; a chunk with 1040 encrypted
            // bytes then ends at 1141, and a type byte of 2 there returns 1141.
            while (true) {
                long record = raf.getFilePointer();
                int type = raf.read();
                if (type == 2) return record;
                // Any other type byte, including -1 at end of file, ends the walk with an error,
                // so a truncated file cannot loop forever.
                if (type != 1) throw new SecurityException("bad footer offset");
                raf.readLong(); // nonce
                raf.readInt(); // plaintext length
                int chunkLength = raf.readInt();
                if (chunkLength <= 0 || chunkLength > MAX_SEALED_BLOB_BYTES
                        || raf.getFilePointer() + chunkLength > raf.length()) {
                    throw new SecurityException("bad sealed length");
                }
                skipBytes(raf, chunkLength);
            }
        }
    }

    /**
     * Takes the thread lock first, then an exclusive OS lock on the lock file; the handle releases
     * both. On any failure, whatever was acquired is closed in reverse order and the thread lock
     * is released, so a failed call leaves no lock held.
     */
    public FileLockHandle acquireLock() throws IOException {
        threadLock.lock();
        RandomAccessFile raf = null;
        java.nio.channels.FileChannel channel = null;
        java.nio.channels.FileLock lock = null;
        try {
            checkManagedPath(lockFile);
            raf = new RandomAccessFile(lockFile, "rw");
            channel = raf.getChannel();
            // Blocks until no other process holds the lock; a second lock from this JVM on the
            // same file would fail, which the thread lock taken above prevents between threads.
            lock = channel.lock();
            return new FileLockHandle(threadLock, raf, channel, lock);
        } catch (Throwable t) {
            if (lock != null) lock.close();
            if (channel != null) channel.close();
            if (raf != null) raf.close();
            threadLock.unlock();
            // Failures other than IOException, such as runtime exceptions from the channel, are
            // wrapped so that callers only ever see IOException.
            if (t instanceof IOException) throw (IOException) t;
            throw new IOException("protected file lock failed", t);
        }
    }

    /**
     * Birth file layout is magic, version, phase, sealed length and sealed bytes, with nothing
     * after them; the phase may only be 1 or 2.
     */
    public OrdinalRef readBirth(File file) throws IOException {
        checkManagedPath(file);
        if (!file.isFile() || java.nio.file.Files.isSymbolicLink(file.toPath())
                || file.length() <= 0 || file.length() > MAX_SEALED_BLOB_BYTES) {
            throw new SecurityException("protected file birth path is invalid");
        }
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            expectMagic(in, BIRTH_MAGIC);
            if (in.readInt() != FORMAT_VERSION) {
                throw new SecurityException("bad birth version");
            }
            int phase = in.readInt();
            if (phase != 1 && phase != 2) {
                throw new SecurityException("bad birth phase");
            }
            int n = in.readInt();
            if (n <= 0 || n > MAX_SEALED_BLOB_BYTES) {
                throw new SecurityException("bad sealed length");
            }
            byte[] sealed = new byte[n];
            in.readFully(sealed);
            // Any trailing byte rejects the file, so the frame must match its declared length
            // exactly.
            if (in.read() != -1) {
                throw new SecurityException("bad birth framing");
            }
            // Opened with the same label and phase that writeBirth sealed it with; a null result
            // means the sealed bytes did not authenticate.
            byte[] plain = sealer.openFile(storeName, "file-birth-v1", phase, sealed);
            if (plain == null) {
                throw new SecurityException("birth authentication failed");
            }
            try {
                DataInputStream p = new DataInputStream(new ByteArrayInputStream(plain));
                expectMagic(p, BIRTH_MAGIC);
                // The sealed copy of magic, version and phase must match the cleartext frame and
                // end exactly there, so a change to the cleartext phase is caught.
                if (p.readInt() != FORMAT_VERSION
                        || p.readInt() != phase
                        || p.available() != 0) {
                    throw new SecurityException("birth binding failed");
                }
                return new OrdinalRef(phase);
            } finally {
                // The plaintext is wiped whether the check passes or throws.
                sealer.wipeFile(plain);
            }
        }
    }

    /**
     * High-water layout is magic, version, sequence, a 32-byte digest in clear, then the sealed
     * copy; the sequence must be positive.
     */
    public DigestBinding readHighWater(File file) throws IOException {
        checkManagedPath(file);
        if (!file.isFile() || java.nio.file.Files.isSymbolicLink(file.toPath())
                || file.length() <= 0 || file.length() > MAX_SEALED_BLOB_BYTES) {
            throw new SecurityException("protected file high-water path is invalid");
        }
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            expectMagic(in, HIGH_WATER_MAGIC);
            if (in.readInt() != FORMAT_VERSION) {
                throw new SecurityException("bad high-water version");
            }
            long seq = in.readLong();
            byte[] digest = new byte[32];
            in.readFully(digest);
            int n = in.readInt();
            if (n <= 0 || n > MAX_SEALED_BLOB_BYTES) {
                throw new SecurityException("bad sealed length");
            }
            byte[] sealed = new byte[n];
            in.readFully(sealed);
            if (in.read() != -1 || seq <= 0) {
                throw new SecurityException("bad high-water framing");
            }
            // The sequence is used as the sealing number, so a blob sealed for one generation does
            // not open under another.
            byte[] plain = sealer.openFile(storeName, "file-high-water-v1", seq, sealed);
            if (plain == null) {
                throw new SecurityException("high-water authentication failed");
            }
            try {
                DataInputStream p = new DataInputStream(new ByteArrayInputStream(plain));
                expectMagic(p, HIGH_WATER_MAGIC);
                // Results are folded into ok rather than thrown one by one, so the bound copy is
                // read and zeroed before the decision.
                boolean ok = p.readInt() == FORMAT_VERSION && p.readLong() == seq;
                byte[] bound = new byte[32];
                p.readFully(bound);
                // Constant-time comparison of the cleartext digest with the sealed one; both must
                // agree and the payload must end right after them.
                ok &= p.available() == 0 && MessageDigest.isEqual(digest, bound);
                java.util.Arrays.fill(bound, (byte) 0);
                if (!ok) {
                    throw new SecurityException("high-water binding failed");
                }
                return new DigestBinding(seq, digest);
            } finally {
                sealer.wipeFile(plain);
            }
        }
    }

    /**
     * Migration journal layout adds a state of 1 to 3 and a sequence that must always be 1, next
     * to the 32-byte digest.
     */
    public JournalRecord readMigration(File file) throws IOException {
        checkManagedPath(file);
        if (!file.isFile() || java.nio.file.Files.isSymbolicLink(file.toPath())
                || file.length() <= 0 || file.length() > MAX_SEALED_BLOB_BYTES) {
            throw new SecurityException("file migration journal path is invalid");
        }
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            expectMagic(in, MIGRATION_MAGIC);
            if (in.readInt() != FORMAT_VERSION) {
                throw new SecurityException("bad migration version");
            }
            int phase = in.readInt();
            long seq = in.readLong();
            byte[] digest = new byte[32];
            in.readFully(digest);
            int n = in.readInt();
            if (n <= 0 || n > MAX_SEALED_BLOB_BYTES) {
                throw new SecurityException("bad sealed length");
            }
            byte[] sealed = new byte[n];
            in.readFully(sealed);
            // A state outside 1 to 3, a sequence other than 1, or any trailing byte rejects the
            // file before it is opened.
            if ((phase != 1 && phase != 2 && phase != 3)
                    || seq != 1
                    || in.read() != -1) {
                throw new SecurityException("bad migration framing");
            }
            // Sealed with the state as its number, so a record sealed for state 2 does not open as
            // state 3.
            byte[] plain = sealer.openFile(storeName, "file-migration-v1", phase, sealed);
            if (plain == null) {
                throw new SecurityException("migration authentication failed");
            }
            try {
                DataInputStream p = new DataInputStream(new ByteArrayInputStream(plain));
                expectMagic(p, MIGRATION_MAGIC);
                boolean ok = p.readInt() == FORMAT_VERSION
                        && p.readInt() == phase
                        && p.readLong() == seq;
                byte[] bound = new byte[32];
                p.readFully(bound);
                ok &= p.available() == 0 && MessageDigest.isEqual(digest, bound);
                java.util.Arrays.fill(bound, (byte) 0);
                if (!ok) {
                    throw new SecurityException("migration binding failed");
                }
                // The returned record keeps this digest array; readMigrationJournal zeroes it once
                // it is done with it.
                return new JournalRecord(digest, phase);
            } finally {
                sealer.wipeFile(plain);
            }
        }
    }

    /** staging 컨테이너를 검증한 뒤 현재 컨테이너로 옮기고 새 High-Water Mark를 기록합니다. */
    public void commit(MigrationSession session) throws IOException {
        // The session must come from this store and still hold its open lock handle, so commit
        // runs inside the lock that beginWrite took.
        if (session.store != this || !session.lock.open) {
            throw new SecurityException("protected file output authority is invalid");
        }
        // Reopens the staged file with full header, chunk and footer checks against the session's
        // generation; no digest is expected because none has been recorded for it yet.
        ProtectedFileState staged = openContainer(containerNextFile, session.generation, null, false);
        byte[] digest;
        try {
            // The staged plaintext length and chunk count must equal the byte offset and chunk
            // count the session recorded while writing.
            if (staged.plainLength != session.offset
                    || staged.chunks.size() != session.chunkCount) {
                throw new SecurityException("protected file output verification failed");
            }
            // Keeps a copy of the staged file's whole-file SHA-256 for the high-water record.
            digest = staged.digest.clone();
            staged.close();
        } catch (Throwable t) {
            staged.close();
            throw t;
        }
        // The container is replaced before the high-water record is written; a crash between the
        // two leaves a container one generation ahead, which recover() rolls forward.
        atomicMove(containerNextFile, containerFile);
        // 이동된 컨테이너 내용을 디스크에 동기화합니다.
        try (FileOutputStream out = new FileOutputStream(containerFile, true)) {
            out.getFD().sync();
        }
        // Records the new generation and digest, then recover() reruns every check on the live
        // files to confirm the commit.
        writeHighWater(session.generation, digest);
        DigestBinding binding = recover();
        if (binding == null || binding.version != session.generation
                || !MessageDigest.isEqual(binding.digest, digest)) {
            throw new SecurityException("protected file commit verification failed");
        }
        java.util.Arrays.fill(digest, (byte) 0);
    }

    /**
     * The lock covers only recovery and opening; the returned stream reads from the kept-open
     * container handle after the lock is released.
     */
    public ProtectedFileInputStream openRead() throws IOException {
        FileLockHandle locked = acquireLock();
        ProtectedFileState state;
        try {
            DigestBinding binding = recover();
            if (binding == null) {
                throw new FileNotFoundException("protected file does not exist");
            }
            // Opened against the recovered generation and digest, so the container must still
            // match the high-water record.
            state = openContainer(containerFile, binding.version, binding.digest, true);
        } finally {
            locked.close();
        }
        return new ProtectedFileInputStream(state);
    }

    /** @return 검증된 현재 세대와 digest, 컨테이너가 없으면 null */
    public DigestBinding recover() throws IOException {
        // Path checks run first, so no link or entry in a foreign directory is read or renamed.
        validatePaths();
        // A leftover birth .next file is promoted unless it would lower the phase: pending 1 over
        // current 2 is refused, while 2 over 1 or an equal phase goes through.
        if (birthNextFile.exists()) {
            OrdinalRef pending = readBirth(birthNextFile);
            OrdinalRef current = birthFile.exists() ? readBirth(birthFile) : null;
            if (current != null && pending.value < current.value) {
                throw new SecurityException("protected file birth conflict");
            }
            atomicMove(birthNextFile, birthFile);
        }
        OrdinalRef birth = birthFile.exists() ? readBirth(birthFile) : null;
        if (highWaterNextFile.exists()) {
            DigestBinding pending = readHighWater(highWaterNextFile);
            DigestBinding current = highWaterFile.exists() ? readHighWater(highWaterFile) : null;
            // A pending high-water record may raise the sequence, or repeat the current one with
            // the same digest; for example, with current 4, pending 5 is promoted and pending 3 is
            // refused.
            boolean coherent = current == null || pending.version > current.version
                    || pending.version == current.version
                    && MessageDigest.isEqual(pending.digest, current.digest);
            if (!coherent) {
                throw new SecurityException("protected file high-water conflict");
            }
            atomicMove(highWaterNextFile, highWaterFile);
        }
        DigestBinding highWater = highWaterFile.exists() ? readHighWater(highWaterFile) : null;
        // A missing container is valid only for a store with no data yet: a high-water record or
        // birth phase 2 means data existed, so its absence is an error, while birth phase 1 alone
        // means a first write never committed.
        if (!containerFile.exists()) {
            if (highWater != null || birth != null && birth.value == 2) {
                throw new SecurityException("protected file data disappeared");
            }
            return null;
        }
        // An existing container without a birth record is refused.
        if (birth == null) {
            throw new SecurityException("protected file birth marker is missing");
        }
        // Containers are capped at 1 GiB of file bytes.
        if (!containerFile.isFile()
                || java.nio.file.Files.isSymbolicLink(containerFile.toPath())
                || containerFile.length() <= 0
                || containerFile.length() > 1024 * 1024 * 1024L) {
            throw new SecurityException("protected file data path is invalid");
        }
        // Opened without an expected generation or digest, so that its own values can be compared
        // with the high-water record below.
        ProtectedFileState data = openContainer(containerFile, -1L, null, false);
        try {
            if (highWater == null) {
                // A missing high-water record is allowed only while birth is still 1, which
                // beginWrite sets before the first commit.
                if (birth.value != 1) {
                    throw new SecurityException("protected file high-water is missing");
                }
                // 첫 커밋 도중 High-Water Mark 기록 전에 중단된 경우, 무결성 검증된
                // 현재 바이트를 최초 기준으로 봉인합니다.
                writeHighWater(data.sequence, data.digest);
            } else if (data.sequence != highWater.version
                    || !MessageDigest.isEqual(data.digest, highWater.digest)) {
                // On a mismatch, only a container exactly one generation past the record is
                // accepted. With a record at 4, a container at 5 rewrites the record to 5, while a
                // container at 4 with another digest, or at 3 or 6, is refused. Long.MAX_VALUE is
                // excluded so the +1 cannot overflow.
                boolean recoveredHighWater = highWater.version != Long.MAX_VALUE
                        && data.sequence == highWater.version + 1;
                if (recoveredHighWater) {
                    // 컨테이너 교체 후 새 HWM을 쓰기 전에 중단된 경우입니다. 검증된
                    // 바로 다음 generation을 가리킬 때만 복구합니다.
                    writeHighWater(data.sequence, data.digest);
                } else {
                    throw new SecurityException("protected file rollback detected");
                }
            }
            // Once a container has passed these checks, birth moves to phase 2, so a later absence
            // of the container reads as data loss.
            if (birth.value != 2) {
                writeBirth(2);
            }
            // Returns a copy of the digest; the finally block zeroes the high-water record's
            // digest.
            return new DigestBinding(
                    data.sequence,
                    data.digest.clone());
        } finally {
            data.close();
            if (highWater != null) {
                java.util.Arrays.fill(highWater.digest, (byte) 0);
            }
        }
    }

    /**
     * Runs checkManagedPath on all nine managed paths; the constructor and recover() call it
     * before touching any file.
     */
    public void validatePaths() throws IOException {
        checkManagedPath(containerFile);
        checkManagedPath(containerNextFile);
        checkManagedPath(highWaterFile);
        checkManagedPath(highWaterNextFile);
        checkManagedPath(birthFile);
        checkManagedPath(birthNextFile);
        checkManagedPath(migrationFile);
        checkManagedPath(migrationNextFile);
        checkManagedPath(lockFile);
    }

    /** 가드 디렉터리에 이 저장소에 묶인 봉인 가드 파일 하나만 있는지 검증합니다. */
    public void verifyGuard(File guardDir, File guardFile) throws IOException {
        // The directory must be a real directory holding exactly one entry, and that entry must be
        // the guard file itself.
        if (!guardDir.isDirectory() || java.nio.file.Files.isSymbolicLink(guardDir.toPath())) {
            throw new SecurityException("file guard directory is invalid");
        }
        File[] entries = guardDir.listFiles();
        if (entries == null || entries.length != 1
                || !entries[0].getCanonicalFile().equals(guardFile.getCanonicalFile())
                || !guardFile.isFile()
                || java.nio.file.Files.isSymbolicLink(guardFile.toPath())
                || guardFile.length() <= 0 || guardFile.length() > MAX_SEALED_BLOB_BYTES) {
            throw new SecurityException("file guard contents are invalid");
        }
        try (DataInputStream in = new DataInputStream(new FileInputStream(guardFile))) {
            expectMagic(in, GUARD_MAGIC);
            if (in.readInt() != FORMAT_VERSION) {
                throw new SecurityException("bad file guard version");
            }
            int n = in.readInt();
            if (n <= 0 || n > MAX_SEALED_BLOB_BYTES) {
                throw new SecurityException("bad sealed length");
            }
            byte[] sealed = new byte[n];
            in.readFully(sealed);
            if (in.read() != -1) {
                throw new SecurityException("bad file guard framing");
            }
            // The guard is sealed under the fixed number 1.
            byte[] plain = sealer.openFile(storeName, "file-guard-v1", 1, sealed);
            if (plain == null) {
                throw new SecurityException("file guard authentication failed");
            }
            try {
                DataInputStream p = new DataInputStream(new ByteArrayInputStream(plain));
                expectMagic(p, GUARD_MAGIC);
                if (p.readInt() != FORMAT_VERSION) {
                    throw new SecurityException("bad file guard");
                }
                // storeName is always 64 lowercase hex characters, as the constructor requires, so
                // its UTF-8 form is exactly 64 bytes; the sealed payload must carry that name and
                // end there.
                byte[] bound = new byte[64];
                p.readFully(bound);
                boolean ok = storeName.equals(new String(bound, StandardCharsets.UTF_8))
                        && p.available() == 0;
                java.util.Arrays.fill(bound, (byte) 0);
                if (!ok) {
                    throw new SecurityException("file guard binding failed");
                }
            } finally {
                sealer.wipeFile(plain);
            }
        }
    }

    /** 대기 중인 이관 저널을 현재 저널과 교차 검증한 뒤 반영합니다. */
    public JournalRecord readMigrationJournal() throws IOException {
        // A pending journal is promoted only when it is a step the states allow: the same state
        // and digest again, state 1 to 2, or state 2 to 3 with the same digest.
        if (migrationNextFile.exists()) {
            JournalRecord pending = readMigration(migrationNextFile);
            JournalRecord current = migrationFile.exists() ? readMigration(migrationFile) : null;
            // Because && binds tighter than ||, the 1-to-2 case compares no digests, while the
            // 2-to-3 and same-state cases require equal digests; any other pair, such as 3 to 1,
            // is a conflict.
            boolean adjacent = current == null
                    || current.state == pending.state
                    && MessageDigest.isEqual(current.digest, pending.digest)
                    || current.state == 1 && pending.state == 2
                    || current.state == 2 && pending.state == 3
                    && MessageDigest.isEqual(current.digest, pending.digest);
            // The current record's digest is zeroed in both outcomes; the pending one is returned
            // to the caller unless it is rejected.
            if (current != null) java.util.Arrays.fill(current.digest, (byte) 0);
            if (!adjacent) {
                java.util.Arrays.fill(pending.digest, (byte) 0);
                throw new SecurityException("file migration journal conflict");
            }
            atomicMove(migrationNextFile, migrationFile);
            return pending;
        }
        // Without a pending file the live journal is read as it is, or null is returned if there
        // is none.
        return migrationFile.exists() ? readMigration(migrationFile) : null;
    }

    /**
     * Accepts exactly 64 lowercase hex characters, so a store name can never carry path separators
     * or dots; uppercase letters are rejected.
     */
    public static boolean isHexDigest(String value) {
        if (value == null || value.length() != 64) return false;
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if ((c < '0' || c > '9') && (c < 'a' || c > 'f')) return false;
        }
        return true;
    }

    /**
     * The candidate's canonical parent must equal parent by File.equals, so parent should be given
     * in canonical form; the candidate may be absent, a regular file or a directory, but not a
     * link or any other kind of entry.
     */
    public static void checkMigrationPath(File candidate, File parent) throws IOException {
        if (!parent.equals(candidate.getCanonicalFile().getParentFile())
                || java.nio.file.Files.isSymbolicLink(candidate.toPath())
                || candidate.exists() && !candidate.isFile() && !candidate.isDirectory()) {
            throw new SecurityException("file migration path is invalid");
        }
    }

    /** 파일 앞부분 length 바이트의 SHA-256을 계산합니다. */
    public static byte[] sha256Prefix(File file, long length) throws IOException {
        // Hashes exactly length bytes from the start of the file; a file shorter than that throws
        // EOFException, and a length of 0 yields the hash of empty input.
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("SHA-256");
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new AssertionError(e);
        }
        try (FileInputStream in = new FileInputStream(file)) {
            byte[] buf = new byte[64 * 1024];
            long remaining = length;
            while (remaining > 0) {
                // Reads at most the buffer size or what is left, so hashing stops exactly at
                // length even when the file is longer.
                int n = in.read(buf, 0, (int) Math.min(buf.length, remaining));
                if (n < 0) throw new EOFException();
                md.update(buf, 0, n);
                remaining -= n;
            }
            java.util.Arrays.fill(buf, (byte) 0);
        }
        return md.digest();
    }

    /** 검증된 현재 컨테이너의 평문을 청크 단위로 복호화해 SHA-256 digest를 얻습니다. */
    public byte[] digestChunks(DigestBinding binding) throws IOException {
        // Unlike the whole-file digest from openContainer, this hashes the decrypted plaintext,
        // chunk by chunk in index order, after the container is verified against the binding.
        ProtectedFileState state = openContainer(containerFile, binding.version, binding.digest, true);
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("SHA-256");
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new AssertionError(e);
        }
        try {
            for (int index = 0; index < state.chunks.size(); index++) {
                // Opened under the generation's context with the chunk index as the counter, and
                // checked against the length recorded for the chunk.
                byte[] plain = state.readChunk(index);
                md.update(plain);
                // Each decrypted chunk is wiped right after it is hashed.
                sealer.wipeFile(plain);
            }
            return md.digest();
        } finally {
            state.close();
        }
    }

    /** @return 가드가 이미 설치되어 있으면 0, 아니면 네이티브 설치 결과(1 또는 2) */
    public int installGuard(File guardDir, File stagingDir, File stagingGuardFile, File guardFile)
            throws IOException {
        // An already installed guard directory is only verified, and 0 is returned.
        if (guardDir.isDirectory()) {
            verifyGuard(guardDir, guardFile);
        } else {
            // A staging directory left by an earlier interrupted run is verified and reused rather
            // than rewritten.
            if (stagingDir.exists()) {
                verifyGuard(stagingDir, stagingGuardFile);
            } else {
                // mkdir must create the directory now; a failure or a link at that path stops the
                // install.
                if (!stagingDir.mkdir() || !stagingDir.isDirectory()
                        || java.nio.file.Files.isSymbolicLink(stagingDir.toPath())) {
                    throw new SecurityException("file guard staging failed");
                }
                // The sealed payload is magic, version and the 64-byte store name, which is what
                // verifyGuard expects to find.
                ByteArrayOutputStream plainOut = new ByteArrayOutputStream();
                DataOutputStream p = new DataOutputStream(plainOut);
                p.write(GUARD_MAGIC);
                p.writeInt(FORMAT_VERSION);
                p.write(storeName.getBytes(StandardCharsets.UTF_8));
                p.flush();
                byte[] plain = plainOut.toByteArray();
                byte[] sealed = sealer.sealFile(storeName, "file-guard-v1", 1, plain);
                if (sealed == null) {
                    throw new SecurityException("file guard seal failed");
                }
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                DataOutputStream dataOut = new DataOutputStream(out);
                dataOut.write(GUARD_MAGIC);
                dataOut.writeInt(FORMAT_VERSION);
                writeSealed(dataOut, sealed);
                dataOut.flush();
                sealer.wipeFile(sealed);
                byte[] framed = out.toByteArray();
                // Written and fsynced before verifyGuard reads it back from staging.
                try (FileOutputStream fileOut = new FileOutputStream(stagingGuardFile)) {
                    fileOut.write(framed);
                    fileOut.flush();
                    fileOut.getFD().sync();
                } finally {
                    sealer.wipeFile(framed);
                }
                verifyGuard(stagingDir, stagingGuardFile);
            }
            // The native installer takes the final and staging directory paths; only 1 or 2 counts
            // as success, and the guard is then verified at its final location.
            int installed = SentinelRuntime.nativeInstallLocalDataGuard(
                    guardDir.getAbsolutePath(),
                    stagingDir.getAbsolutePath());
            if (installed != 1 && installed != 2) {
                throw new SecurityException("file guard installation failed");
            }
            verifyGuard(guardDir, guardFile);
            return installed;
        }
        return 0;
    }

    public SealedFileStore(File canonicalDir, File secondaryDir, String storeName, Sealer sealer)
            throws IOException {
        // The store name must be 64 lowercase hex characters; it forms every file name, with the
        // container and lock under canonicalDir and the other records under secondaryDir.
        if (canonicalDir == null || secondaryDir == null || sealer == null || !isHexDigest(storeName)) {
            throw new SecurityException("protected file store arguments are invalid");
        }
        this.canonicalDir = ensureDirectory(canonicalDir);
        this.secondaryDir = ensureDirectory(secondaryDir);
        this.storeName = storeName;
        this.sealer = sealer;
        // resolveChild rejects any name that would resolve outside its directory.
        this.containerFile = resolveChild(this.canonicalDir, storeName + ".ihf");
        this.containerNextFile = resolveChild(this.canonicalDir, storeName + ".ihf.next");
        this.lockFile = resolveChild(this.canonicalDir, storeName + ".ifl");
        this.highWaterFile = resolveChild(this.secondaryDir, storeName + ".ifw");
        this.highWaterNextFile = resolveChild(this.secondaryDir, storeName + ".ifw.next");
        this.birthFile = resolveChild(this.secondaryDir, storeName + ".ifb");
        this.birthNextFile = resolveChild(this.secondaryDir, storeName + ".ifb.next");
        this.migrationFile = resolveChild(this.secondaryDir, storeName + ".ifm");
        this.migrationNextFile = resolveChild(this.secondaryDir, storeName + ".ifm.next");
        // All instances sharing this canonical lock path share one fair thread lock.
        this.threadLock = LOCK_REGISTRY.computeIfAbsent(
                lockFile.getCanonicalPath(),
                ignored -> new ReentrantLock(true));
        // Any existing entry at a managed path must already be a regular file in the right
        // directory.
        validatePaths();
    }

    /**
     * Creates the directory if it is missing, rejects a link, and returns the canonical form used
     * for later parent comparisons.
     */
    public static File ensureDirectory(File dir) throws IOException {
        if ((!dir.isDirectory() && !dir.mkdirs())
                || java.nio.file.Files.isSymbolicLink(dir.toPath())) {
            throw new SecurityException("protected file directory is invalid");
        }
        return dir.getCanonicalFile();
    }

    /**
     * The child's canonical parent must equal parent exactly, so a name that resolves through '..'
     * or a link somewhere else is rejected; parent is expected in canonical form.
     */
    public static File resolveChild(File parent, String name) throws IOException {
        File child = new File(parent, name);
        if (!parent.equals(child.getCanonicalFile().getParentFile())) {
            throw new SecurityException("protected file path escapes private storage");
        }
        return child;
    }

    public void checkManagedPath(File file) throws IOException {
        // Picks the expected directory from the suffix: .ifw, .ifb, .ifm and their .next forms
        // belong in secondaryDir, and everything else belongs in canonicalDir.
        File parent = (file.getName().endsWith(".ifw")
                || file.getName().endsWith(".ifw.next")
                || file.getName().endsWith(".ifb")
                || file.getName().endsWith(".ifb.next")
                || file.getName().endsWith(".ifm")
                || file.getName().endsWith(".ifm.next"))
                ? secondaryDir
                : canonicalDir;
        // Also refuses a link or an existing entry that is not a regular file; an absent file
        // passes.
        if (!parent.equals(file.getCanonicalFile().getParentFile())
                || java.nio.file.Files.isSymbolicLink(file.toPath())
                || file.exists() && !file.isFile()) {
            throw new SecurityException("protected file managed path is invalid");
        }
    }

    /**
     * Seals magic, version and phase, frames them with the same fields in clear, writes and fsyncs
     * the .next file, reads it back through readBirth, and only then renames it over the live
     * birth file.
     */
    public void writeBirth(int phase) throws IOException {
        if ((phase != 1 && phase != 2)) {
            throw new SecurityException("protected file birth phase is invalid");
        }
        ByteArrayOutputStream plainOut = new ByteArrayOutputStream();
        DataOutputStream plain = new DataOutputStream(plainOut);
        plain.write(BIRTH_MAGIC);
        plain.writeInt(FORMAT_VERSION);
        plain.writeInt(phase);
        plain.flush();
        byte[] plainBytes = plainOut.toByteArray();
        byte[] sealed = sealer.sealFile(storeName, "file-birth-v1", phase, plainBytes);
        if (sealed == null) {
            throw new SecurityException("protected file birth seal failed");
        }
        try (FileOutputStream out = new FileOutputStream(birthNextFile);
             DataOutputStream data = new DataOutputStream(out)) {
            data.write(BIRTH_MAGIC);
            data.writeInt(FORMAT_VERSION);
            data.writeInt(phase);
            writeSealed(data, sealed);
            data.flush();
            out.getFD().sync();
        } finally {
            sealer.wipeFile(sealed);
        }
        // The read-back runs every framing and authentication check before the rename, so a bad
        // write never replaces the live record.
        if (readBirth(birthNextFile).value != phase) {
            throw new SecurityException("protected file birth verify failed");
        }
        atomicMove(birthNextFile, birthFile);
    }

    /**
     * Follows the same write, verify and rename sequence as writeBirth; the sequence is both the
     * sealing number and a sealed field, and the 32 digest bytes appear in clear and sealed.
     * Callers in this file pass the SHA-256 of the container file's bytes.
     */
    public void writeHighWater(long seq, byte[] plaintextDigest) throws IOException {
        ByteArrayOutputStream plainOut = new ByteArrayOutputStream();
        DataOutputStream plain = new DataOutputStream(plainOut);
        plain.write(HIGH_WATER_MAGIC);
        plain.writeInt(FORMAT_VERSION);
        plain.writeLong(seq);
        plain.write(plaintextDigest);
        plain.flush();
        byte[] plainBytes = plainOut.toByteArray();
        byte[] sealed = sealer.sealFile(storeName, "file-high-water-v1", seq, plainBytes);
        if (sealed == null) {
            throw new SecurityException("protected file high-water seal failed");
        }
        try (FileOutputStream out = new FileOutputStream(highWaterNextFile);
             DataOutputStream data = new DataOutputStream(out)) {
            data.write(HIGH_WATER_MAGIC);
            data.writeInt(FORMAT_VERSION);
            data.writeLong(seq);
            data.write(plaintextDigest);
            writeSealed(data, sealed);
            data.flush();
            out.getFD().sync();
        } finally {
            sealer.wipeFile(sealed);
        }
        DigestBinding readBack = readHighWater(highWaterNextFile);
        boolean ok = readBack.version == seq
                && MessageDigest.isEqual(readBack.digest, plaintextDigest);
        java.util.Arrays.fill(readBack.digest, (byte) 0);
        if (!ok) {
            throw new SecurityException("protected file high-water verify failed");
        }
        atomicMove(highWaterNextFile, highWaterFile);
    }

    public void writeMigration(byte[] digest, int state) throws IOException {
        // Accepts only states 1 to 3 and a 32-byte digest; the sequence is fixed at 1, as
        // readMigration requires.
        if ((state != 1 && state != 2 && state != 3) || digest == null || digest.length != 32) {
            throw new SecurityException("protected file migration phase is invalid");
        }
        ByteArrayOutputStream plainOut = new ByteArrayOutputStream();
        DataOutputStream plain = new DataOutputStream(plainOut);
        plain.write(MIGRATION_MAGIC);
        plain.writeInt(FORMAT_VERSION);
        plain.writeInt(state);
        plain.writeLong(1);
        plain.write(digest);
        plain.flush();
        byte[] plainBytes = plainOut.toByteArray();
        byte[] sealed = sealer.sealFile(storeName, "file-migration-v1", state, plainBytes);
        if (sealed == null) {
            throw new SecurityException("file migration journal seal failed");
        }
        try (FileOutputStream out = new FileOutputStream(migrationNextFile);
             DataOutputStream data = new DataOutputStream(out)) {
            data.write(MIGRATION_MAGIC);
            data.writeInt(FORMAT_VERSION);
            data.writeInt(state);
            data.writeLong(1);
            data.write(digest);
            writeSealed(data, sealed);
            data.flush();
            out.getFD().sync();
        } finally {
            sealer.wipeFile(sealed);
        }
        JournalRecord readBack = readMigration(migrationNextFile);
        boolean ok = readBack.state == state
                && MessageDigest.isEqual(readBack.digest, digest);
        java.util.Arrays.fill(readBack.digest, (byte) 0);
        if (!ok) {
            throw new SecurityException("file migration journal verify failed");
        }
        atomicMove(migrationNextFile, migrationFile);
    }

    /**
     * Length-prefixes the blob; empty or oversized blobs are refused, so every written frame
     * passes the readers' length checks.
     */
    public static void writeSealed(DataOutputStream out, byte[] sealed) throws IOException {
        if (sealed.length <= 0 || sealed.length > MAX_SEALED_BLOB_BYTES) {
            throw new SecurityException("protected file sealed value is invalid");
        }
        out.writeInt(sealed.length);
        out.write(sealed);
    }

    /**
     * A missing file is fine; a link is refused rather than removed, and a failed delete raises
     * IOException.
     */
    public static void removeFile(File file) throws IOException {
        if (java.nio.file.Files.isSymbolicLink(file.toPath())) {
            throw new SecurityException("protected file symlink is forbidden");
        }
        if (file.exists() && !file.delete()) {
            throw new IOException("protected file cleanup failed");
        }
    }

    /**
     * Renames with ATOMIC_MOVE so that a reader sees either the old file or the new one; where the
     * file system cannot do that, the call fails with SecurityException instead of falling back to
     * a copy.
     */
    public static void atomicMove(File source, File target) throws IOException {
        try {
            java.nio.file.Files.move(
                    source.toPath(),
                    target.toPath(),
                    java.nio.file.StandardCopyOption.ATOMIC_MOVE,
                    java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        } catch (java.nio.file.AtomicMoveNotSupportedException e) {
            throw new SecurityException("protected file atomic move is unavailable", e);
        }
    }

    /**
     * A short stream ends in EOFException from readFully, and a wrong tag ends in
     * SecurityException.
     */
    public static void expectMagic(DataInputStream in, byte[] expected) throws IOException {
        byte[] actual = new byte[expected.length];
        in.readFully(actual);
        if (!java.util.Arrays.equals(actual, expected)) {
            throw new SecurityException("bad protected file magic");
        }
    }

    /** 컨테이너의 헤더, 청크 경계, 푸터와 digest를 검증해 엽니다. */
    public ProtectedFileState openContainer(
            File source,
            long expectedSequence,
            byte[] expectedDigest,
            boolean keepOpen) throws IOException {
        // File layout is magic, version, generation, chunk size, sealed header, then chunk
        // records, then a type-2 footer with plaintext length, chunk count and a sealed footer
        // that must end at end of file. An expectedSequence below 0 or a null expectedDigest skips
        // that check.
        checkManagedPath(source);
        if (!source.isFile() || java.nio.file.Files.isSymbolicLink(source.toPath())
                || source.length() <= 0 || source.length() > 1024 * 1024 * 1024L) {
            throw new SecurityException("protected file container bounds are invalid");
        }
        RandomAccessFile raf = new RandomAccessFile(source, "r");
        boolean closeOnFailure = true;
        try {
            byte[] magic = new byte[4];
            raf.readFully(magic);
            if (!java.util.Arrays.equals(magic, CONTAINER_MAGIC)) {
                throw new SecurityException("bad protected file magic");
            }
            if (raf.readInt() != FORMAT_VERSION) {
                throw new SecurityException("bad protected file version");
            }
            long generation = raf.readLong();
            // The generation must be positive and, when one is expected, equal to it; the chunk
            // size must be 65536.
            if (generation <= 0
                    || expectedSequence >= 0 && generation != expectedSequence
                    || raf.readInt() != DATA_CHUNK_BYTES) {
                throw new SecurityException("bad protected file header");
            }
            int headerLength = raf.readInt();
            if (headerLength <= 0 || headerLength > MAX_SEALED_BLOB_BYTES
                    || raf.getFilePointer() + headerLength > raf.length()) {
                throw new SecurityException("bad sealed length");
            }
            byte[] sealedHeader = new byte[headerLength];
            raf.readFully(sealedHeader);
            // The header is opened with the generation as its number, so a header from another
            // generation fails.
            byte[] header = sealer.openFile(
                    storeName,
                    "file-header-v1",
                    generation,
                    sealedHeader);
            if (header == null) {
                throw new SecurityException("protected file header authentication failed");
            }
            try {
                DataInputStream headerIn = new DataInputStream(new ByteArrayInputStream(header));
                expectMagic(headerIn, CONTAINER_MAGIC);
                // The sealed header must repeat the clear fields exactly, with nothing after them.
                if (headerIn.readInt() != FORMAT_VERSION
                        || headerIn.readLong() != generation
                        || headerIn.readInt() != DATA_CHUNK_BYTES
                        || headerIn.available() != 0) {
                    throw new SecurityException("protected file header binding failed");
                }
            } finally {
                sealer.wipeFile(header);
            }
            ArrayList<ChunkRecord> chunks = new ArrayList<>();
            long length = 0;
            while (true) {
                int type = raf.read();
                if (type < 0) throw new EOFException();
                if (type == 2) break;
                // Chunks must arrive as type 1 records, up to the 16384 limit.
                if (type != 1 || chunks.size() >= MAX_DATA_CHUNKS) {
                    throw new SecurityException("protected file record sequence is invalid");
                }
                long nonce = raf.readLong();
                int plaintextLength = raf.readInt();
                int encryptedLength = raf.readInt();
                // Nonces must count 0, 1, 2 in file order, each plaintext length must be 1 to
                // 65536, and the ciphertext must lie inside the file; reordered or dropped chunks
                // fail here.
                if (nonce != chunks.size() || plaintextLength <= 0
                        || plaintextLength > DATA_CHUNK_BYTES
                        || encryptedLength <= 0 || encryptedLength > MAX_SEALED_BLOB_BYTES
                        || raf.getFilePointer() + encryptedLength > raf.length()) {
                    throw new SecurityException("protected file chunk bounds are invalid");
                }
                // Only positions and lengths are recorded here; chunks are decrypted later through
                // the state.
                chunks.add(new ChunkRecord(
                        nonce,
                        plaintextLength,
                        raf.getFilePointer(),
                        encryptedLength));
                raf.seek(raf.getFilePointer() + encryptedLength);
                // Keeps the running total at or under 1 GiB without overflow by comparing it with
                // the limit minus the new length.
                if (plaintextLength < 0 || length > 1024L * 1024L * 1024L - plaintextLength) {
                    throw new SecurityException("protected file plaintext is too large");
                }
                length += plaintextLength;
            }
            // The footer's cleartext holds the total plaintext length, the chunk count and the
            // sealed footer length.
            long plainLength = raf.readLong();
            long chunkCount = raf.readLong();
            int footerLength = raf.readInt();
            if (footerLength <= 0 || footerLength > MAX_SEALED_BLOB_BYTES
                    || raf.getFilePointer() + footerLength > raf.length()) {
                throw new SecurityException("bad sealed length");
            }
            byte[] sealedFooter = new byte[footerLength];
            raf.readFully(sealedFooter);
            // The sealed footer must be the last bytes of the file, and its clear totals must
            // match what the chunk walk counted.
            if (raf.getFilePointer() != raf.length()
                    || plainLength != length || chunkCount != chunks.size()) {
                throw new SecurityException("protected file footer sequence is invalid");
            }
            byte[] footer = sealer.openFile(
                    storeName,
                    "file-footer-v1",
                    generation,
                    sealedFooter);
            if (footer == null) {
                throw new SecurityException("protected file footer authentication failed");
            }
            try {
                DataInputStream footerIn = new DataInputStream(new ByteArrayInputStream(footer));
                expectMagic(footerIn, CONTAINER_MAGIC);
                if (footerIn.readInt() != FORMAT_VERSION
                        || footerIn.readLong() != generation
                        || footerIn.readLong() != plainLength
                        || footerIn.readLong() != chunkCount) {
                    throw new SecurityException("protected file footer binding failed");
                }
                byte[] recorded = new byte[32];
                footerIn.readFully(recorded);
                // Hashes every byte before the footer record and compares the result with the
                // digest sealed in the footer, so any change to header or chunk bytes is caught.
                byte[] actual = sha256Prefix(source, readFooterOffset(source));
                boolean equal = MessageDigest.isEqual(recorded, actual);
                java.util.Arrays.fill(recorded, (byte) 0);
                java.util.Arrays.fill(actual, (byte) 0);
                if (!equal || footerIn.available() != 0) {
                    throw new SecurityException("protected file footer digest mismatch");
                }
            } finally {
                sealer.wipeFile(footer);
            }
            // The whole-file digest, footer included, is what high-water records store and what
            // expectedDigest is compared with.
            byte[] digest = sha256Prefix(source, source.length());
            if (expectedDigest != null && !MessageDigest.isEqual(digest, expectedDigest)) {
                java.util.Arrays.fill(digest, (byte) 0);
                throw new SecurityException("protected file high-water digest mismatch");
            }
            ProtectedFileState state = new ProtectedFileState(
                    this,
                    source,
                    raf,
                    generation,
                    length,
                    chunks,
                    digest);
            // For a check-only open the file is closed now and closeOnFailure is cleared, so the
            // catch cannot close it a second time; with keepOpen the state owns the handle.
            if (!keepOpen) {
                closeOnFailure = false;
                raf.close();
                state.handle = null;
            }
            return state;
        } catch (Throwable t) {
            if (closeOnFailure) {
                raf.close();
            }
            throw t;
        }
    }

    public static void skipBytes(RandomAccessFile raf, int byteCount) throws IOException {
        // Moves forward by byteCount only if the target stays within the file; the first test
        // catches a negative count or a sum that overflows.
        long target = raf.getFilePointer() + byteCount;
        if (target < raf.getFilePointer() || target > raf.length()) {
            throw new EOFException();
        }
        raf.seek(target);
    }

    /**
     * 쓰기 락을 쥐고 현재 상태를 복구한 뒤, 다음 generation을 staging 파일에 쓰는 스트림을 엽니다.
     */
    public ProtectedFileOutputStream beginWrite(boolean preserveExisting) throws IOException {
        FileLockHandle locked = acquireLock();
        MigrationSession session;
        ProtectedFileState existing = null;
        try {
            DigestBinding binding = recover();
            // Birth phase 1 is recorded before the first generation is staged, so recover() can
            // accept a container whose high-water record was never written.
            if (binding == null && !birthFile.exists()) {
                writeBirth(1);
            }
            long newSequence;
            // Generations start at 1 and go up by one per write; Long.MAX_VALUE is refused so that
            // the increment cannot overflow.
            if (binding == null) {
                newSequence = 1;
            } else {
                if (binding.version <= 0 || binding.version == Long.MAX_VALUE) {
                    throw new SecurityException("protected file generation exhausted");
                }
                newSequence = binding.version + 1;
            }
            // When preserving, the current container is opened and kept open, checked against the
            // recovered generation and digest, for the session to use.
            existing = preserveExisting && binding != null
                    ? openContainer(
                    containerFile,
                    binding.version,
                    binding.digest,
                    true)
                    : null;
            // A stale staging file from an interrupted write is deleted before the session starts
            // a new one.
            removeFile(containerNextFile);
            checkManagedPath(containerNextFile);
            session = new MigrationSession(
                    this,
                    locked,
                    newSequence,
                    existing,
                    containerNextFile);
        } catch (Throwable t) {
            // On failure the kept-open container and the lock are released here. On success both
            // pass to the session.
            try {
                if (existing != null) existing.close();
            } finally {
                locked.close();
            }
            throw t;
        }
        // On success the session keeps the lock handle and any preserved container, and the
        // returned stream is built on it.
        return new ProtectedFileOutputStream(session);
    }

}
