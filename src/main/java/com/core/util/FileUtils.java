/*
 * File helpers: an existence check where a null or empty path counts as absent, and chmod from an
 * octal string through java.nio POSIX permissions.
 */
package com.core.util;

import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.HashSet;
import java.util.Set;

public class FileUtils {

    public static boolean fileExists(String path) {
        return !TextUtils.isEmpty(path) && new File(path).exists();
    }

    /** Sets an octal mode such as "755"; false when it cannot be set. */
    public static boolean chmod(File file, String mode) {
        // values() runs from OWNER_READ to OTHERS_EXECUTE, so index i is octal bit 8-i; "755"
        // (binary 111101101) gives owner rwx, and group and others r-x.
        PosixFilePermission[] bits = PosixFilePermission.values(); // owner rwx, group rwx, others rwx
        // A non-octal mode such as "9" throws NumberFormatException here; bits above 0777 are
        // never read.
        int value = Integer.parseInt(mode, 8);
        Set<PosixFilePermission> perms = new HashSet<PosixFilePermission>();
        for (int i = 0; i < 9; i++) {
            if ((value & (1 << (8 - i))) != 0) {
                perms.add(bits[i]);
            }
        }
        try {
            Files.setPosixFilePermissions(file.toPath(), perms);
            return true;
        } catch (IOException | UnsupportedOperationException e) {
            return false;
        }
    }
}
