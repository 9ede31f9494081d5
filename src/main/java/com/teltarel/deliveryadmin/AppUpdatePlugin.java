/*
 * Exposes an Android plugin that reports the installed version, fetches a JSON update manifest,
 * and downloads, verifies and hands an APK to the system installer. checkForUpdate and
 * downloadAndInstall both run network work on one background thread and share the busy flag, so
 * only one of them runs at a time. A successful check stores the parsed manifest in offered, and
 * downloadAndInstall requires it before starting. The download is compared with the manifest's
 * hash, version code, package name and signing certificates before the installer is opened through
 * a FileProvider URI. Destroying the plugin sets destroyed, drops the open connection and
 * interrupts the worker so loops stop.
 */
package com.teltarel.deliveryadmin;

import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

@CapacitorPlugin(name = "AppUpdate")
public class AppUpdatePlugin extends Plugin {
  private static final String MANIFEST = "https://updates.example/downloads/update.json";
  /**
   * 250 MiB, i.e. 262,144,000 bytes; caps both the declared Content-Length and the bytes actually
   * read.
   */
  private static final long MAX_APK = 250L * 1024L * 1024L;

  /**
   * Includes the signing certificates, which validateApk compares against the downloaded archive;
   * throws if the package lookup fails.
   */
  private PackageInfo installed() throws PackageManager.NameNotFoundException {
    return getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), PackageManager.GET_SIGNATURES);
  }

  private long code(PackageInfo info) {
    // getLongVersionCode also carries the major version bits on API 28+; older devices only have
    // the int versionCode.
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
  }

  private JSObject version(PackageInfo info) {
    JSObject data = new JSObject();
    data.put("versionCode", code(info));
    data.put("versionName", info.versionName);
    return data;
  }

  @PluginMethod
  public void getCurrentVersion(PluginCall call) {
    // Any failure, including the package lookup, becomes a VERSION rejection.
    try {
      call.resolve(version(installed()));
    } catch (Exception error) {
      call.reject("Não foi possível consultar a versão instalada.", "VERSION");
    }
  }

  /**
   * One thread runs checks and downloads one after another; handleOnDestroy shuts it down.
   */
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  /**
   * Set while a check or download runs and cleared by whichever path finishes it, so a second call
   * is rejected with BUSY instead of queueing.
   */
  private final AtomicBoolean busy = new AtomicBoolean();
  /**
   * Holds the connection being read so disconnect, including from handleOnDestroy on another
   * thread, can abort a blocked read.
   */
  private volatile HttpURLConnection activeConnection;
  /**
   * Manifest from the last successful check; cleared when a check fails so a stale offer can't be
   * installed.
   */
  private volatile Update offered;
  private volatile boolean destroyed;

  @PluginMethod
  public void checkForUpdate(PluginCall call) {
    if (!busy.compareAndSet(false, true)) {
      call.reject("Aguarde a atualização em andamento.", "BUSY");
      return;
    }
    worker.execute(() -> {
      try {
        Update update = fetchUpdate();
        PackageInfo info = installed();
        offered = update;
        JSObject data = new JSObject();
        data.put("current", version(info));
        // The other fields are returned even when no newer version exists, so the caller must look
        // at this flag.
        data.put("available", UpdatePolicy.isNewer(update.code, code(info)));
        data.put("versionCode", update.code);
        data.put("versionName", update.name);
        data.put("mandatory", update.mandatory);
        data.put("title", update.title);
        data.put("notes", update.notes);
        call.resolve(data);
      } catch (Exception error) {
        offered = null;
        call.reject("Não foi possível verificar atualizações. Tente novamente mais tarde.", "CHECK_FAILED");
      } finally {
        // Released on both paths, so a failed check never leaves later calls stuck on BUSY.
        busy.set(false);
      }
    });
  }

  // Follows redirects manually so that every target is checked again.
  private HttpURLConnection open(String location) throws Exception {
    // The starting location passes through UpdatePolicy.https just like each redirect target.
    URL url = UpdatePolicy.https(location);
    // The counter runs 0 to 5, so at most six requests are made: the first plus five redirects; a
    // further redirect ends in Too many redirects.
    for (int redirects = 0; redirects <= 5; redirects++) {
      // Checked before each hop so destroy or interruption stops a redirect chain between
      // requests.
      if (destroyed || Thread.currentThread().isInterrupted()) throw new IOException("Cancelled");
      HttpURLConnection connection = (HttpURLConnection) url.openConnection();
      // Published before getResponseCode so disconnect can abort this request while it waits.
      activeConnection = connection;
      connection.setInstanceFollowRedirects(false);
      connection.setConnectTimeout(15000);
      connection.setReadTimeout(20000);
      connection.setUseCaches(false);
      connection.setRequestProperty("Cache-Control", "no-cache, no-store");
      // Identity encoding keeps Content-Length equal to the bytes read, which download compares
      // after the transfer.
      connection.setRequestProperty("Accept-Encoding", "identity");
      int status = connection.getResponseCode();
      if (status == HttpURLConnection.HTTP_OK) return connection;
      String next = connection.getHeaderField("Location");
      connection.disconnect();
      // Only the five redirect codes with a Location header continue; any other status, such as
      // 404, fails here.
      if (!(status == 301 || status == 302 || status == 303 || status == 307 || status == 308) || next == null) throw new IOException("HTTP response rejected");
      // A relative Location such as /a.apk is resolved against the current URL before being
      // checked again.
      url = UpdatePolicy.https(new URL(url, next).toExternalForm());
    }
    throw new IOException("Too many redirects");
  }

  /**
   * Clears the field before disconnecting so a later call finds nothing left to close.
   */
  private void disconnect() {
    HttpURLConnection connection = activeConnection;
    activeConnection = null;
    if (connection != null) connection.disconnect();
  }

  private Update fetchUpdate() throws Exception {
    // The timestamp parameter, together with the no-cache headers, asks intermediaries not to
    // serve a cached manifest.
    HttpURLConnection connection = open(MANIFEST + "?t=" + System.currentTimeMillis());
    try (InputStream in = connection.getInputStream()) {
      ByteArrayOutputStream data = new ByteArrayOutputStream();
      byte[] buffer = new byte[4096];
      // A 30-second overall deadline on top of the 20-second per-read timeout stops a server that
      // trickles bytes.
      long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(30);
      int count;
      while ((count = in.read(buffer)) != -1) {
        // The limit is 65,536 bytes; a read that would pass it fails before writing, so the buffer
        // never exceeds it.
        if (data.size() + count > 64 * 1024 || System.nanoTime() > deadline) throw new IOException("Manifest too large/slow");
        data.write(buffer, 0, count);
      }
      JSONObject json = new JSONObject(data.toString(StandardCharsets.UTF_8.name()));
      Update update = new Update();
      // json.get throws on a missing key, which fails the whole check.
      update.code = UpdatePolicy.versionCode(json.get("versionCode"));
      update.name = requiredString(json, "versionName", 100);
      update.url = UpdatePolicy.https(requiredString(json, "apkUrl", 2048)).toExternalForm();
      // 64 is the length of a hex-encoded SHA-256; UpdatePolicy.validHash checks it further.
      update.hash = requiredString(json, "sha256", 64);
      if (!UpdatePolicy.validHash(update.hash)) throw new IOException("Invalid SHA256");
      // Only a JSON boolean true counts; a string such as "true" or a missing key gives false.
      update.mandatory = Boolean.TRUE.equals(json.opt("mandatory"));
      update.title = json.optString("title", "Nova atualização disponível");
      update.notes = json.optString("notes", "Melhorias e correções no ZM Delivery.");
      if (update.title.length() > 200 || update.notes.length() > 12000) throw new IOException("Invalid text");
      return update;
    } finally {
      disconnect();
    }
  }

  /**
   * Requires a JSON string; the limit counts untrimmed characters while emptiness is judged after
   * trimming, so "  " is rejected and " 1.2 " returns "1.2".
   */
  private String requiredString(JSONObject json, String name, int limit) throws Exception {
    Object value = json.get(name);
    if (!(value instanceof String)) throw new IOException("Invalid field");
    String raw = (String) value;
    String text = raw.trim();
    if (text.isEmpty() || raw.length() > limit) throw new IOException("Invalid field");
    return text;
  }

  @PluginMethod
  public void downloadAndInstall(PluginCall call) {
    // Read once so a check finishing during this call can't swap the update used for the download.
    Update update = offered;
    if (update == null) {
      call.reject("Verifique as atualizações antes de continuar.", "CHECK_REQUIRED");
      return;
    }
    // The offer check comes first, so a missing check is reported as CHECK_REQUIRED without taking
    // the busy flag.
    if (!busy.compareAndSet(false, true)) {
      call.reject("Aguarde a atualização em andamento.", "BUSY");
      return;
    }
    // Runs on the UI thread because it may start the settings activity; network work goes back to
    // the worker.
    getActivity().runOnUiThread(() -> {
      try {
        // From API 26 the user must allow this app to install packages; the call resolves with
        // permission_required so the caller can retry after returning from settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !getContext().getPackageManager().canRequestPackageInstalls()) {
          getActivity().startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + getContext().getPackageName())));
          JSObject permission = new JSObject();
          permission.put("status", "permission_required");
          busy.set(false);
          call.resolve(permission);
          return;
        }
        // busy stays set here; download releases it.
        worker.execute(() -> download(call, update));
      } catch (Exception error) {
        busy.set(false);
        call.reject("Abra as configurações do Android e permita instalar apps desconhecidos para o ZM Delivery.", "PERMISSION");
      }
    });
  }

  private void download(PluginCall call, Update update) {
    // Becomes true once the installer runnable is posted, which then owns apk and releasing busy.
    boolean handedOff = false;
    File part = null;
    File apk = null;
    try {
      // Checked again because the app may have been updated between the check and this download.
      if (!UpdatePolicy.isNewer(update.code, code(installed()))) throw new UpdateError("VERSION", "Esta versão já está instalada.");
      File directory = new File(getContext().getFilesDir(), "updates");
      if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("Storage unavailable");
      part = new File(directory, "update.part");
      apk = new File(directory, "update.apk");
      if (apk.exists() && !apk.delete()) throw new IOException("Previous installer still in use");
      HttpURLConnection connection = open(update.url);
      // -1 when the server sends no length; then only MAX_APK limits the size and progress reports
      // -1.
      long total = connection.getContentLengthLong();
      if (total > MAX_APK) throw new IOException("APK too large");
      long read = 0L;
      long lastEvent = 0L;
      long transferDeadline = System.nanoTime() + TimeUnit.MINUTES.toNanos(10);
      MessageDigest digest = MessageDigest.getInstance("SHA-256");
      try (InputStream in = connection.getInputStream(); FileOutputStream out = new FileOutputStream(part)) {
        byte[] buffer = new byte[32768];
        int count;
        while ((count = in.read(buffer)) != -1) {
          read += count;
          // read grows before the check, so a chunk that crosses MAX_APK is never written.
          if (read > MAX_APK || destroyed || Thread.currentThread().isInterrupted() || System.nanoTime() > transferDeadline) throw new IOException("Download interrupted");
          out.write(buffer, 0, count);
          digest.update(buffer, 0, count);
          long now = SystemClock.elapsedRealtime();
          // Limits progress events to about four per second.
          if (now - lastEvent >= 250L) {
            JSObject progress = new JSObject();
            // Example: 50 of 200 MB gives 25; capped at 99, so completion is signalled only by the
            // resolved call.
            progress.put("percent", total > 0 ? Math.min(99L, read * 100L / total) : -1L);
            notifyListeners("updateProgress", progress);
            lastEvent = now;
          }
        }
        // Forces the file to disk before it is parsed and renamed.
        out.getFD().sync();
      }
      // With a known length, a connection closed early leaves read below total and fails here.
      if (total >= 0 && read != total) throw new IOException("Incomplete download");
      if (!UpdatePolicy.matchesHash(update.hash, digest.digest())) throw new UpdateError("VALIDATION", "O arquivo de atualização não pôde ser validado.");
      // Validated while still named update.part, so a rejected file is removed by the finally
      // block.
      validateApk(part, update);
      if (!part.renameTo(apk)) throw new IOException("Cannot finish download");
      File installer = apk;
      getActivity().runOnUiThread(() -> {
        try {
          Uri contentUri = FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".fileprovider", installer);
          Intent intent = new Intent(Intent.ACTION_VIEW);
          intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
          // ClipData carries the URI so the read grant reaches the receiving activity.
          intent.setClipData(ClipData.newRawUri("Atualização ZM Delivery", contentUri));
          intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
          getActivity().startActivity(intent);
          JSObject data = new JSObject();
          data.put("status", "installer_opened");
          call.resolve(data);
        } catch (Exception error) {
          // The finally block below has already skipped deleting the APK, so this runnable removes
          // it itself.
          installer.delete();
          call.reject("Não foi possível abrir o instalador do Android. Verifique a permissão de instalação e tente novamente.", "INSTALLER");
        } finally {
          busy.set(false);
        }
      });
      // Set only after posting; if anything earlier throws, finally deletes apk and releases busy.
      handedOff = true;
    } catch (UpdateError error) {
      // UpdateError carries its own code and message; other exceptions map to DOWNLOAD_FAILED.
      call.reject(error.getMessage(), error.code);
    } catch (Exception error) {
      call.reject("Não foi possível baixar a atualização. Verifique sua conexão e o espaço disponível e tente novamente.", "DOWNLOAD_FAILED");
    } finally {
      disconnect();
      // After a successful rename this finds nothing to delete; on failure it removes the partial
      // file.
      if (part != null) part.delete();
      if (!handedOff) {
        if (apk != null) apk.delete();
        busy.set(false);
      }
    }
  }

  /**
   * Requires the same package name, a version code equal to the manifest's, and one newer than the
   * installed version per UpdatePolicy.isNewer.
   */
  private void validateApk(File file, Update update) throws Exception {
    PackageManager manager = getContext().getPackageManager();
    PackageInfo candidate = manager.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
    PackageInfo current = installed();
    if (candidate == null || !current.packageName.equals(candidate.packageName) || code(candidate) != update.code || !UpdatePolicy.isNewer(code(candidate), code(current))) {
      throw new UpdateError("VALIDATION", "O arquivo de atualização não pôde ser validado.");
    }
    Signature[] trusted = current.signatures;
    Signature[] received = candidate.signatures;
    // Sets make the comparison ignore order and duplicates; an installed app with no signatures
    // also fails.
    if (trusted == null || received == null || trusted.length == 0 || !new HashSet<>(Arrays.asList(trusted)).equals(new HashSet<>(Arrays.asList(received)))) {
      throw new UpdateError("SIGNATURE", "Esta atualização tem uma assinatura diferente do aplicativo instalado. Solicite o APK correto ao suporte; não desinstale o aplicativo.");
    }
  }

  @Override
  protected void handleOnDestroy() {
    // Set before disconnecting so the loops in open and download see it and stop instead of
    // reconnecting.
    destroyed = true;
    disconnect();
    // shutdownNow interrupts the running task, which open and the download loop both check.
    worker.shutdownNow();
    super.handleOnDestroy();
  }

  /**
   * Parsed manifest, filled in fetchUpdate and only read afterwards.
   */
  private static class Update {
    long code;
    String name;
    String url;
    String hash;
    String title;
    String notes;
    boolean mandatory;
  }

  /**
   * code becomes the rejection code sent to the caller.
   */
  private static class UpdateError extends Exception {
    final String code;
    UpdateError(String code, String message) {
      super(message);
      this.code = code;
    }
  }
}
