/*
 * Validates relative media paths against one fixed hashed layout under a root directory, then
 * resolves them canonically so the result stays inside the versioned media folder. canServe reuses
 * that check for absolute paths and refuses partial downloads.
 */
package dev.zalsazo.app;

import java.io.File;
import java.io.IOException;

final class MediaFilesPolicy {
    static File file(File root, String relative) throws IOException {
        if (relative == null || !relative.matches("zalsazo-media/v1/[a-f0-9]{64}/[a-f0-9]{64}/[a-f0-9]{64}\\.mp4(?:\\.[a-f0-9-]{36}\\.part)?")) {
            throw new IOException("INVALID_MEDIA_PATH");
        }
        File candidate = new File(root, relative);
        File canonical = candidate.getCanonicalFile();
        File base = new File(root, "zalsazo-media/v1").getCanonicalFile();
        // The canonical comparison rejects any path that resolves, through links or otherwise,
        // outside the base folder, and the trailing separator keeps a sibling folder whose name
        // merely starts the same from matching.
        if (!canonical.getPath().startsWith(base.getPath() + File.separator)) {
            throw new IOException("INVALID_MEDIA_PATH");
        }
        return canonical;
    }

    static boolean canServe(File root, String absolutePath) {
        try {
            String rootPath = root.getCanonicalPath() + File.separator;
            if (!absolutePath.startsWith(rootPath)) return false;
            String relative = absolutePath.substring(rootPath.length()).replace(File.separatorChar, '/');
            // Names ending in .part pass file() but are never served, so an unfinished download is
            // refused even when it exists.
            return file(root, relative).isFile() && !relative.endsWith(".part");
        } catch (IOException | RuntimeException exception) {
            return false;
        }
    }
}
