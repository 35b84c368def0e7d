/*
 * Puts an app's shared preferences and private files behind sealed stores. getSharedPreferences
 * validates its arguments, obtains a 64-character hex name token, prepares three directories,
 * rejects symlinked or escaping paths and caches one SecurePreferences per resolved key.
 * openFileOutput and openFileInput both call fileStore, which first moves any plaintext file of
 * that name into a SealedFileStore through a journaled, locked migration and then opens a write or
 * read stream. I/O failures reach callers as FileNotFoundException, thrown without a throws
 * clause.
 */
package com.garrilio.shield;

import app.protect.DigestBinding;
import app.protect.FileCrypto;
import app.protect.FileLockHandle;
import app.protect.FileSealer;
import app.protect.JournalRecord;
import app.protect.PreferenceMarker;
import app.protect.PreferencesSealer;
import app.protect.ProtectedFileOutputStream;
import app.protect.SecurePreferences;
import app.protect.SealedFileStore;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;

public final class LocalDataBridge {
  private static final String DIRECTORY = "garrilio-local-data";
  /**
   * Preference high-water state lives under the no-backup files directory; private files use their
   * own directory, named inline in fileStore.
   */
  private static final String HIGH_WATER_DIRECTORY = "garrilio-local-data-high-water";
  /**
   * Scope values sent with each name-token request: preference names use PREFS_NAME_SCOPE and
   * private file names use FILE_CHUNK_SCOPE.
   */
  private static final int PREFS_NAME_SCOPE = 1;
  private static final int PREFS_VALUE_SCOPE = 2;
  private static final int FILE_CHUNK_SCOPE = 3;
  /**
   * Because the cache is static, all callers in this process share one SecurePreferences per
   * canonical key, whatever Context they pass.
   */
  private static final ConcurrentHashMap<String, SecurePreferences> CACHE =
      new ConcurrentHashMap<>();
  private static final PreferenceMarker NATIVE_CRYPTO = new PreferencesSealer();
  private static final FileCrypto FILE_CRYPTO = new FileSealer();

  private LocalDataBridge() {
  }

  public static SharedPreferences getSharedPreferences(Context context, String name, int mode) {
    // Name length is limited to 1..4096 characters, checked before any directory is touched.
    if (context == null || name == null || name.isEmpty() || name.length() > 4096) {
      throw new SecurityException("protected preferences arguments are invalid");
    }
    // Any mode other than MODE_PRIVATE or MODE_MULTI_PROCESS is refused rather than passed on to
    // the backing preferences.
    if (mode != Context.MODE_PRIVATE && mode != Context.MODE_MULTI_PROCESS) {
      throw new SecurityException("protected preferences require private mode");
    }
    String packageName = context.getPackageName();
    if (packageName == null || packageName.isEmpty() || packageName.length() > 4096) {
      throw new SecurityException("protected preferences package identity is invalid");
    }
    // The package and the preference name are joined by a NUL, so the boundary between them is
    // part of the token input.
    String fileToken = SentinelRuntime.nativeLocalDataNameToken(
        PREFS_NAME_SCOPE,
        "shared-preferences",
        packageName + '\0' + name);
    // isToken guarantees 64 lowercase hex characters, which lets the token serve as a file name
    // stem below.
    if (!isToken(fileToken)) {
      throw new SecurityException("protected preferences name token failed");
    }
    File privateDirectory = context.getDir(DIRECTORY, Context.MODE_PRIVATE);
    // && binds tighter than ||, so mkdirs runs only when the path is not already a directory, and
    // a null directory fails first.
    if (privateDirectory == null || !privateDirectory.isDirectory()
        && !privateDirectory.mkdirs()) {
      throw new SecurityException("protected preferences directory is unavailable");
    }
    File noBackupFilesDirectory = context.getNoBackupFilesDir();
    // A missing no-backup directory leaves this null and the call fails, so no preferences are
    // returned without high-water storage.
    File highWaterDirectory = noBackupFilesDirectory == null
        ? null
        : new File(noBackupFilesDirectory, HIGH_WATER_DIRECTORY);
    if (highWaterDirectory == null || !highWaterDirectory.isDirectory()
        && !highWaterDirectory.mkdirs()) {
      throw new SecurityException(
          "protected preferences high-water directory is unavailable");
    }
    File dataDirectory = context.getDataDir();
    // shared_prefs under the data directory is where context.getSharedPreferences keeps its
    // plaintext XML, so the migration files sit beside it.
    File preferencesDirectory = dataDirectory == null
        ? null
        : new File(dataDirectory, "shared_prefs");
    if (preferencesDirectory == null || !preferencesDirectory.isDirectory() &&
        !preferencesDirectory.mkdirs()) {
      throw new SecurityException(
          "protected preferences migration directory is unavailable");
    }

    // name is not checked as a single path component here; the canonical-parent test below catches
    // names that leave shared_prefs.
    File readableXml = new File(preferencesDirectory, name + ".xml");
    File backupReadableXml = new File(preferencesDirectory, name + ".xml.bak");
    File quarantineFile = new File(preferencesDirectory, fileToken + ".ihq.xml");
    File quarantineNextFile = new File(preferencesDirectory, fileToken + ".ihq.xml.bak");
    File migrationJournalFile = new File(preferencesDirectory, fileToken + ".ihr.xml");
    try {
      File canonicalPreferencesDirectory = preferencesDirectory.getCanonicalFile();
      // Any of the six paths being a symlink is refused; a name such as "../x" resolves to
      // data/x.xml, whose parent differs from shared_prefs, so it is refused too.
      if (Files.isSymbolicLink(preferencesDirectory.toPath()) ||
          Files.isSymbolicLink(readableXml.toPath()) ||
          Files.isSymbolicLink(backupReadableXml.toPath()) ||
          Files.isSymbolicLink(quarantineFile.toPath()) ||
          Files.isSymbolicLink(quarantineNextFile.toPath()) ||
          Files.isSymbolicLink(migrationJournalFile.toPath()) ||
          !canonicalPreferencesDirectory.equals(readableXml.getCanonicalFile().getParentFile())) {
        throw new SecurityException(
            "protected preferences migration path escapes private storage");
      }
    } catch (IOException cause) {
      throw new SecurityException("protected preferences path is invalid", cause);
    }
    String key;
    try {
      // The key joins canonical paths, so different spellings of the same directories map to one
      // cached instance.
      key = privateDirectory.getCanonicalPath() +
          File.separator + fileToken + '\0' + highWaterDirectory.getCanonicalPath();
    } catch (IOException cause) {
      throw new SecurityException("protected preferences path is invalid", cause);
    }
    // The plain get avoids calling context.getSharedPreferences on every hit; if two threads miss
    // at once, computeIfAbsent keeps the first instance and drops the other's backing preferences.
    SecurePreferences result = CACHE.get(key);
    if (result == null) {
      SharedPreferences backingPreferences;
      if (readableXml.isDirectory() || backupReadableXml.isDirectory()) {
        // A directory in place of the plaintext XML leaves no backing preferences.
        backingPreferences = null;
      } else {
        backingPreferences = context.getSharedPreferences(name, mode);
      }
      result = CACHE.computeIfAbsent(key,
          ignored -> new SecurePreferences(privateDirectory, highWaterDirectory, fileToken,
              readableXml, backingPreferences, NATIVE_CRYPTO));
    }
    // Multi-process mode reloads the cached preferences before returning them.
    if (mode == Context.MODE_MULTI_PROCESS) result.reload();
    return result;
  }

  /**
   * Accepts one path component of 1..4096 characters that is not . or .. and has no NUL, slash or
   * backslash; "notes.txt" passes, "a/b" fails.
   */
  private static boolean isSimpleFilename(String name) {
    if (name == null || name.isEmpty() || name.length() > 4096 ||
        ".".equals(name) || "..".equals(name)) {
      return false;
    }
    for (int index = 0; index < name.length(); index++) {
      char value = name.charAt(index);
      if (value == 0 || value == '/' || value == '\\') {
        return false;
      }
    }
    return true;
  }

  /**
   * Requires exactly 64 characters, each 0-9 or a-f; uppercase hex such as "A" is rejected.
   */
  private static boolean isToken(String token) {
    if (token == null || token.length() != 64) {
      return false;
    }
    for (int index = 0; index < token.length(); index++) {
      char value = token.charAt(index);
      if ((value < '0' || value > '9') && (value < 'a' || value > 'f')) {
        return false;
      }
    }
    return true;
  }

  /**
   * Migrates a plaintext private file into a sealed store and returns the store. Journal states: 1
   * means the plaintext digest is recorded, 2 means the plaintext is quarantined, 3 means the
   * protected copy is verified. The work runs in two locked phases, with the copy between them
   * under the write session's own lock.
   */
  private static SealedFileStore fileStore(Context context, String name) throws IOException {
    if (context == null || !isSimpleFilename(name)) {
      throw new SecurityException("protected private file arguments are invalid");
    }
    String packageName = context.getPackageName();
    if (packageName == null || packageName.isEmpty() || packageName.length() > 4096) {
      throw new SecurityException("protected private file package identity is invalid");
    }
    File filesDirectory = context.getFilesDir();
    // A files directory must exist or be creatable, and one that is itself a symlink is refused.
    if (filesDirectory == null || !filesDirectory.isDirectory() && !filesDirectory.mkdirs() ||
        Files.isSymbolicLink(filesDirectory.toPath())) {
      throw new SecurityException("application private files directory is unavailable");
    }
    File plaintextFile = new File(filesDirectory, name);
    // The plaintext must resolve directly inside the files directory and must not be a symlink
    // itself.
    if (!filesDirectory.getCanonicalFile().equals(
        plaintextFile.getCanonicalFile().getParentFile()) ||
        Files.isSymbolicLink(plaintextFile.toPath())) {
      throw new SecurityException("protected private file path escapes private storage");
    }
    String storageToken = SentinelRuntime.nativeLocalDataNameToken(
        FILE_CHUNK_SCOPE,
        "app-private-file-name",
        packageName + '\0' + name);
    if (!isToken(storageToken)) {
      throw new SecurityException("protected private file name token failed");
    }
    File privateDirectory = context.getDir(DIRECTORY, Context.MODE_PRIVATE);
    // highWaterDirectory stays null when no no-backup directory exists and is passed to
    // SealedFileStore as null.
    File highWaterDirectory = null;
    File noBackupFilesDirectory = context.getNoBackupFilesDir();
    if (noBackupFilesDirectory != null) {
      highWaterDirectory = new File(noBackupFilesDirectory,
          "garrilio-local-data-file-high-water");
    }
    SealedFileStore store = new SealedFileStore(privateDirectory, highWaterDirectory,
        storageToken, FILE_CRYPTO);

    File canonicalFile = plaintextFile.getCanonicalFile();
    File parent = canonicalFile.getCanonicalFile().getParentFile();
    if (parent == null || Files.isSymbolicLink(canonicalFile.toPath())) {
      throw new SecurityException("plaintext migration path is invalid");
    }
    String fileName = canonicalFile.getName();
    if (fileName == null || fileName.isEmpty() || fileName.indexOf('/') >= 0 ||
        fileName.indexOf('\\') >= 0 || fileName.indexOf('\0') >= 0 ||
        ".".equals(fileName) || "..".equals(fileName)) {
      throw new SecurityException("plaintext migration path is invalid");
    }
    File quarantineFile = SealedFileStore.resolveChild(parent, store.storeName + ".ifq");
    File quarantineNextFile = SealedFileStore.resolveChild(parent, store.storeName + ".ifr");
    File stagingDir = SealedFileStore.resolveChild(parent, store.storeName + ".ifx");
    File stagingGuardFile =
        SealedFileStore.resolveChild(stagingDir, ".garrilio-file-guard");
    File guardFile = new File(canonicalFile, ".garrilio-file-guard");

    // Phase one: every journal and guard decision happens under the store lock, which each exit
    // releases in the finally below.
    FileLockHandle storeLock = store.acquireLock();
    byte[] plaintextDigest = null;
    Throwable recoveryError = null;
    try {
      JournalRecord journal = store.readMigrationJournal();
      DigestBinding binding = store.recover();
      SealedFileStore.checkMigrationPath(canonicalFile, parent);
      SealedFileStore.checkMigrationPath(quarantineFile, parent);
      SealedFileStore.checkMigrationPath(quarantineNextFile, parent);
      // A directory at the plaintext path must already carry a valid guard before any journal
      // decision is made.
      if (canonicalFile.isDirectory()) store.verifyGuard(canonicalFile, guardFile);

      File quarantine = SealedFileStore.chooseQuarantined(quarantineFile, quarantineNextFile);
      // A non-null binding means the store already holds sealed content, so the plaintext must
      // either be gone or belong to a migration that is finishing.
      if (binding != null) {
        if (journal == null) {
          if (quarantine != null || canonicalFile.isFile()) {
            throw new SecurityException("plaintext reappeared after file migration");
          }
        } else {
          // A live journal is accepted only with version 1, the single migration write; any other
          // version is refused.
          if (binding.version != 1L) {
            throw new SecurityException("protected file migration replay detected");
          }
          byte[] protectedDigest = store.digestChunks(binding);
          boolean bound = MessageDigest.isEqual(protectedDigest, journal.digest);
          Arrays.fill(protectedDigest, (byte) 0);
          // The sealed chunks must hash to the journal digest, the state must be 2 or 3, and state
          // 2 also needs its quarantine; for example, journal state 2 with chooseQuarantined
          // returning null fails.
          if (!bound || (journal.state != 2 && journal.state != 3) ||
              (journal.state == 2 && quarantine == null)) {
            throw new SecurityException("protected file migration binding drifted");
          }
          if (quarantine != null) {
            plaintextDigest = SealedFileStore.sha256Prefix(quarantine, quarantine.length());
            if (!MessageDigest.isEqual(plaintextDigest, journal.digest)) {
              throw new SecurityException("protected file quarantine drifted");
            }
          }
          // State 3 is written before the quarantine files are removed: if the process stops in
          // between, the next run sees state 3 without a quarantine, which the check above
          // accepts, whereas state 2 without one would be refused.
          if (journal.state == 2) store.writeMigration(journal.digest, 3);
          SealedFileStore.removeFile(quarantineNextFile);
          SealedFileStore.removeFile(quarantineFile);
          SealedFileStore.removeFile(store.migrationFile);
          SealedFileStore.removeFile(store.migrationNextFile);
        }
        // A finished store whose plaintext path is not yet a directory gets its guard installed,
        // then checked.
        if (!canonicalFile.isDirectory()) {
          store.installGuard(canonicalFile, stagingDir, stagingGuardFile, guardFile);
        }
        store.verifyGuard(canonicalFile, guardFile);
        return store;
      }
      // A directory path was guard-checked above, so with no journal and no quarantine the store
      // is returned as is.
      if (canonicalFile.isDirectory() && journal == null && quarantine == null) {
        return store;
      }
      // There is nothing to migrate when the path is empty and no quarantine exists, so only the
      // guard is put in place.
      if (!canonicalFile.exists() && quarantine == null) {
        store.installGuard(canonicalFile, stagingDir, stagingGuardFile, guardFile);
        store.verifyGuard(canonicalFile, guardFile);
        return store;
      }

      // A fresh migration accepts only a regular file of at most 1073741824 bytes (1 GiB) and
      // records its digest as state 1 before anything moves.
      if (journal == null) {
        if (!canonicalFile.isFile() ||
            canonicalFile.length() > 1073741824L) {
          throw new SecurityException("plaintext migration source is invalid");
        }
        plaintextDigest = SealedFileStore.sha256Prefix(canonicalFile, canonicalFile.length());
        store.writeMigration(plaintextDigest, 1);
        // The journal record keeps a clone because the original digest array is zeroed on the next
        // line.
        journal = new JournalRecord(plaintextDigest.clone(), 1);
        Arrays.fill(plaintextDigest, (byte) 0);
      }
      // The quarantine digest then moves the journal to state 2: directly when installGuard
      // returns 1, otherwise only if it matches the state-1 digest; an existing state 2 must match
      // and is left unchanged.
      int guardState = store.installGuard(
          canonicalFile, stagingDir, stagingGuardFile, guardFile);
      quarantine = SealedFileStore.chooseQuarantined(quarantineFile, quarantineNextFile);
      if (quarantine == null) throw new SecurityException("plaintext quarantine is missing");
      plaintextDigest = SealedFileStore.sha256Prefix(quarantine, quarantine.length());
      if (guardState == 1) {
        store.writeMigration(plaintextDigest, 2);
      } else if (journal.state == 1) {
        if (!MessageDigest.isEqual(journal.digest, plaintextDigest)) {
          throw new SecurityException("plaintext changed before migration resume");
        }
        store.writeMigration(plaintextDigest, 2);
      } else if (journal.state != 2 || !MessageDigest.isEqual(journal.digest, plaintextDigest)) {
        throw new SecurityException("plaintext migration journal is invalid");
      }
    } catch (Throwable error) {
      recoveryError = error;
    } finally {
      if (plaintextDigest != null) Arrays.fill(plaintextDigest, (byte) 0);
      storeLock.close();
    }
    if (recoveryError != null) throw sneakyThrow(recoveryError);

    // The quarantined plaintext is copied into the protected store under the write session's
    // lock, and only while the migration is still pending on an empty store: another thread or
    // process may have finished it, or written newer content, since the lock was released.
    // false means no append, matching openFileOutput's use of beginWrite.
    try (ProtectedFileOutputStream output = store.beginWrite(false)) {
      FileInputStream input;
      try {
        JournalRecord pendingJournal = store.readMigrationJournal();
        File stableQuarantine =
            SealedFileStore.chooseQuarantined(quarantineFile, quarantineNextFile);
        if (pendingJournal == null || pendingJournal.state != 2 || stableQuarantine == null ||
            store.recover() != null) {
          throw new SecurityException("protected file migration completion is ambiguous");
        }
        input = new FileInputStream(stableQuarantine);
      } catch (Throwable changed) {
        // Nothing is committed when the copy does not start.
        output.abort();
        throw changed;
      }
      // This closes only the quarantine stream; the enclosing try closes output before phase two
      // reacquires the store lock.
      try (input) {
        // The 64 KiB buffer holds plaintext and is zeroed once the copy reaches end of file.
        byte[] buffer = new byte[65536];
        int count;
        while ((count = input.read(buffer)) != -1) {
          output.write(buffer, 0, count);
        }
        Arrays.fill(buffer, (byte) 0);
      }
    }
    // Everything is re-read under the lock, since other threads or processes may have acted since
    // the copy. Completion needs journal state 2, exactly one store write and a surviving
    // quarantine.
    storeLock = store.acquireLock();
    try {
      JournalRecord copiedJournal = store.readMigrationJournal();
      DigestBinding copiedBinding = store.recover();
      File finalQuarantine = SealedFileStore.chooseQuarantined(quarantineFile, quarantineNextFile);
      if (copiedJournal == null || copiedJournal.state != 2 || copiedBinding == null ||
          copiedBinding.version != 1L || finalQuarantine == null) {
        throw new SecurityException("protected file migration completion is ambiguous");
      }
      // The quarantine digest must equal both the journal digest and the digest of the sealed
      // chunks, so the copy is checked against its source and against the record.
      plaintextDigest = SealedFileStore.sha256Prefix(
          finalQuarantine, finalQuarantine.length());
      byte[] protectedDigest = store.digestChunks(copiedBinding);
      boolean matches = MessageDigest.isEqual(plaintextDigest, copiedJournal.digest) &&
          MessageDigest.isEqual(plaintextDigest, protectedDigest);
      Arrays.fill(protectedDigest, (byte) 0);
      if (!matches) throw new SecurityException("protected file migration verify failed");
      // As in phase one, state 3 is written before the quarantine and journal files are removed,
      // so an interruption leaves a state that the recovery branch accepts.
      store.writeMigration(plaintextDigest, 3);
      Arrays.fill(plaintextDigest, (byte) 0);
      plaintextDigest = null;
      SealedFileStore.removeFile(quarantineNextFile);
      SealedFileStore.removeFile(quarantineFile);
      SealedFileStore.removeFile(store.migrationFile);
      SealedFileStore.removeFile(store.migrationNextFile);
      store.verifyGuard(canonicalFile, guardFile);
    } finally {
      // Zeroes the digest when an exception skipped the clearing above.
      if (plaintextDigest != null) Arrays.fill(plaintextDigest, (byte) 0);
      storeLock.close();
    }
    return store;
  }

  /**
   * MODE_APPEND maps to beginWrite(true) and MODE_PRIVATE to beginWrite(false). Every call first
   * runs the fileStore migration, so a plaintext file of this name is sealed before the stream
   * opens.
   */
  public static FileOutputStream openFileOutput(Context context, String fileName, int mode) {
    if (mode != Context.MODE_PRIVATE && mode != Context.MODE_APPEND) {
      throw new SecurityException("protected private files require private mode");
    }
    try {
      boolean append = mode == Context.MODE_APPEND;
      return fileStore(context, fileName).beginWrite(append);
    } catch (FileNotFoundException openFile) {
      // A FileNotFoundException passes through unchanged; any other IOException is wrapped in one,
      // with its cause kept.
      throw sneakyThrow(openFile);
    } catch (IOException cause) {
      FileNotFoundException result = new FileNotFoundException(
          "protected private file output is unavailable");
      result.initCause(cause);
      throw sneakyThrow(result);
    }
  }

  /**
   * Reads also trigger migration, so opening a plaintext file for input first moves it into the
   * sealed store.
   */
  public static FileInputStream openFileInput(Context context, String fileName) {
    try {
      return fileStore(context, fileName).openRead();
    } catch (FileNotFoundException openFile) {
      throw sneakyThrow(openFile);
    } catch (IOException cause) {
      FileNotFoundException result = new FileNotFoundException(
          "protected private file is unavailable");
      result.initCause(cause);
      throw sneakyThrow(result);
    }
  }

  /** Rethrows a checked exception without declaring it. */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // At call sites T is inferred as RuntimeException, so no throws clause is needed; the return
    // type only lets callers write throw sneakyThrow(...).
    throw (T) thrown;
  }
}
