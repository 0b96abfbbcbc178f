/*
 * Gives the web layer file operations inside the app's private files directory. Every request path
 * is resolved through MediaFilesPolicy against getFilesDir() before use. Data moves as Base64
 * strings. The expected write order is: write content to a ".part" staging path, then rename it
 * onto its final name. After that, read, stat or get a URI for the final file. Every failure
 * resolves the call as a single rejection code per method, with no error detail.
 */
package dev.zalsazo.app;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

@CapacitorPlugin(name = "ZalsaZoMediaFiles")
public class ZalsaZoMediaFiles extends Plugin {
  /**
   * 32 MiB, which is 33,554,432 bytes. ZalsaZoNetwork reuses this cap for response bodies.
   */
  static final long MAX_ASSET_BYTES = 32L * 1024 * 1024;

  private File file(String requestPath) throws Exception {
    return MediaFilesPolicy.file(getContext().getFilesDir(), requestPath);
  }

  /**
   * Rejects the call itself when the path is not a regular file, so a directory also counts as
   * missing. Callers must return on null because the call is already settled.
   */
  private File existing(PluginCall call) throws Exception {
    File result = file(call.getString("path"));
    if (!result.isFile()) {
      call.reject("MEDIA_NOT_FOUND", "MEDIA_NOT_FOUND");
      return null;
    }
    return result;
  }

  @PluginMethod
  public void stat(PluginCall call) {
    try {
      File target = existing(call);
      if (target == null) return;
      JSObject result = new JSObject();
      result.put("size", target.length());
      call.resolve(result);
    } catch (Exception error) {
      call.reject("MEDIA_STAT_FAILED");
    }
  }

  @PluginMethod
  public void readFile(PluginCall call) {
    try {
      File target = existing(call);
      if (target == null) return;
      // This is a cheap early exit based on the reported size.
      if (target.length() > MAX_ASSET_BYTES) throw new IllegalArgumentException();
      ByteArrayOutputStream output = new ByteArrayOutputStream();
      try (FileInputStream input = new FileInputStream(target)) {
        byte[] buffer = new byte[64 * 1024];
        for (int read; (read = input.read(buffer)) != -1;) {
          // The size is checked again while reading because the file can grow after the length
          // check. This keeps the buffer at or below the cap.
          if (output.size() + read > MAX_ASSET_BYTES) throw new IllegalArgumentException();
          output.write(buffer, 0, read);
        }
      }
      JSObject result = new JSObject();
      result.put("data", android.util.Base64.encodeToString(output.toByteArray(), android.util.Base64.NO_WRAP));
      call.resolve(result);
    } catch (Exception error) {
      call.reject("MEDIA_READ_FAILED");
    }
  }

  @PluginMethod
  public void writeFile(PluginCall call) {
    try {
      String requestPath = call.getString("path");
      // The path is resolved before the suffix check, so a null path fails inside file() or at
      // endsWith. Either way the result is MEDIA_WRITE_FAILED.
      File target = file(requestPath);
      // Writes only go to ".part" staging files.
      if (!requestPath.endsWith(".part")) throw new IllegalArgumentException();
      String data = call.getString("data", "");
      // This limits the encoded text before decoding. 32 MiB of bytes encodes to about 42.7 MiB of
      // Base64, so 45 MiB leaves room for padding and line breaks. The exact byte cap is enforced
      // after decoding.
      if (data.length() > 45 * 1024 * 1024) throw new IllegalArgumentException();
      byte[] bytes = android.util.Base64.decode(data, android.util.Base64.DEFAULT);
      if (bytes.length > MAX_ASSET_BYTES) throw new IllegalArgumentException();
      // Missing parent directories are created. If a directory neither exists nor can be made, the
      // write fails.
      if (!target.getParentFile().isDirectory() && !target.getParentFile().mkdirs()) throw new IllegalStateException();
      try (FileOutputStream output = new FileOutputStream(target)) {
        output.write(bytes);
        // Syncing forces the bytes to storage before resolving, so a later rename promotes content
        // that is already durable.
        output.getFD().sync();
      }
      call.resolve();
    } catch (Exception error) {
      call.reject("MEDIA_WRITE_FAILED");
    }
  }

  @PluginMethod
  public void rename(PluginCall call) {
    try {
      String fromPath = call.getString("from");
      String toPath = call.getString("to");
      File source = file(fromPath);
      File destination = file(toPath);
      // Only a "<to>.*.part" staging file may be promoted to its final name.
      if (!fromPath.startsWith(toPath + ".") || !fromPath.endsWith(".part") || toPath.endsWith(".part")) {
        throw new IllegalArgumentException();
      }
      // Os.rename replaces an existing destination in one step. Its ErrnoException lands in the
      // catch below.
      android.system.Os.rename(source.getPath(), destination.getPath());
      call.resolve();
    } catch (Exception error) {
      call.reject("MEDIA_RENAME_FAILED");
    }
  }

  @PluginMethod
  public void deleteFile(PluginCall call) {
    try {
      File target = file(call.getString("path"));
      // A path that does not exist resolves successfully, so deleting twice is harmless.
      if (target.exists() && !target.delete()) throw new IllegalStateException();
      call.resolve();
    } catch (Exception error) {
      call.reject("MEDIA_DELETE_FAILED");
    }
  }

  @PluginMethod
  public void getUri(PluginCall call) {
    try {
      File target = existing(call);
      if (target == null) return;
      JSObject result = new JSObject();
      result.put("uri", android.net.Uri.fromFile(target).toString());
      call.resolve(result);
    } catch (Exception error) {
      call.reject("MEDIA_URI_FAILED");
    }
  }
}
