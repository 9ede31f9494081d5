package com.teltarel.deliveryadmin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Looper;
import android.provider.Settings;

import com.sun.net.httpserver.HttpsServer;
import updateserver.UpdateServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * Version, update check and download against the update-server stand-in, which answers for
 * updates.example.
 */
@RunWith(RobolectricTestRunner.class)
public class AppUpdatePluginTest {
    private static final byte[] APK = "an APK served by the stand-in".getBytes(StandardCharsets.UTF_8);
    private static final Signature CERTIFICATE = new Signature("30820122");

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private HttpsServer server;
    private Panel panel;
    private ShadowPackageManager packages;

    @Before
    public void setUp() throws Exception {
        server = UpdateServer.start(folder.getRoot().toPath(), 443);
        panel = new Panel();
        packages = shadowOf(panel.activity.getPackageManager());
        packages.getInternalMutablePackageInfo("com.teltarel.deliveryadmin").signatures = new Signature[]{CERTIFICATE};
        Files.write(folder.getRoot().toPath().resolve("app.apk"), APK);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void serveManifest(String apkUrl, String sha256) throws Exception {
        Path downloads = folder.getRoot().toPath().resolve("downloads");
        Files.createDirectories(downloads);
        Files.writeString(downloads.resolve("update.json"), new JSONObject().put("versionCode", 2).put("versionName", "1.1")
            .put("apkUrl", apkUrl).put("sha256", sha256).put("mandatory", true).put("title", "Versão 1.1").put("notes", "Correções").toString());
    }

    private static String sha256(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte value : MessageDigest.getInstance("SHA-256").digest(data)) hex.append(String.format("%02x", value));
        return hex.toString();
    }

    @Test
    public void getCurrentVersionGivesTheManifestVersion() throws Exception {
        JSONObject data = panel.call("AppUpdate", "getCurrentVersion").getJSONObject("data");
        assertEquals(1, data.getInt("versionCode"));
        assertEquals("1.0", data.getString("versionName"));
    }

    @Test
    public void checkForUpdateReadsTheServedManifestAndRefusesABadOne() throws Exception {
        serveManifest("https://updates.example/app.apk", sha256(APK));
        JSONObject data = panel.call("AppUpdate", "checkForUpdate").getJSONObject("data");
        assertTrue(data.getBoolean("available"));
        assertEquals(2, data.getInt("versionCode"));
        assertEquals("1.1", data.getString("versionName"));
        assertTrue(data.getBoolean("mandatory"));
        assertEquals("Versão 1.1", data.getString("title"));
        assertEquals("Correções", data.getString("notes"));
        assertEquals(1, data.getJSONObject("current").getInt("versionCode"));

        serveManifest("http://updates.example/app.apk", sha256(APK));
        assertEquals("CHECK_FAILED", panel.call("AppUpdate", "checkForUpdate").getJSONObject("error").getString("code"));
        serveManifest("https://updates.example/app.apk", "abc123");
        assertEquals("CHECK_FAILED", panel.call("AppUpdate", "checkForUpdate").getJSONObject("error").getString("code"));
    }

    @Test
    public void downloadNeedsACheckThenInstallPermission() throws Exception {
        assertEquals("CHECK_REQUIRED", panel.call("AppUpdate", "downloadAndInstall").getJSONObject("error").getString("code"));

        serveManifest("https://updates.example/app.apk", sha256(APK));
        panel.call("AppUpdate", "checkForUpdate");
        packages.setCanRequestPackageInstalls(false);
        assertEquals("permission_required", panel.call("AppUpdate", "downloadAndInstall").getJSONObject("data").getString("status"));
        Intent settings = shadowOf(panel.activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:com.teltarel.deliveryadmin", settings.getDataString());
    }

    @Test
    public void downloadChecksTheApkAndOpensTheInstaller() throws Exception {
        serveManifest("https://updates.example/app.apk", sha256(APK));
        allowInstallOfVersion(2);
        String progress = panel.listen("AppUpdate", "updateProgress");
        panel.call("AppUpdate", "checkForUpdate");

        // The host has been up longer than the 250 ms between progress events, as a device has.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("installer_opened", panel.call("AppUpdate", "downloadAndInstall").getJSONObject("data").getString("status"));
        assertEquals(99, panel.await(progress).getJSONObject("data").getInt("percent"));
        Intent installer = shadowOf(panel.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("content://com.teltarel.deliveryadmin.fileprovider/updates/update.apk", installer.getDataString());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertTrue(new File(panel.activity.getFilesDir(), "updates/update.apk").exists());
    }

    @Test
    public void downloadRefusesAnApkThatFailsItsChecks() throws Exception {
        serveManifest("https://updates.example/app.apk", sha256("another file".getBytes(StandardCharsets.UTF_8)));
        allowInstallOfVersion(2);
        panel.call("AppUpdate", "checkForUpdate");
        assertEquals("VALIDATION", panel.call("AppUpdate", "downloadAndInstall").getJSONObject("error").getString("code"));
        assertFalse(new File(panel.activity.getFilesDir(), "updates/update.apk").exists());

        serveManifest("https://updates.example/app.apk", sha256(APK));
        allowInstallOfVersion(2).signatures = new Signature[]{new Signature("30820133")};
        panel.call("AppUpdate", "checkForUpdate");
        assertEquals("SIGNATURE", panel.call("AppUpdate", "downloadAndInstall").getJSONObject("error").getString("code"));
    }

    /**
     * The host's part: Robolectric can't parse an APK, so the archive's package info is given.
     */
    private PackageInfo allowInstallOfVersion(int versionCode) {
        packages.setCanRequestPackageInstalls(true);
        PackageInfo archive = new PackageInfo();
        archive.packageName = "com.teltarel.deliveryadmin";
        archive.setLongVersionCode(versionCode);
        archive.signatures = new Signature[]{CERTIFICATE};
        packages.setPackageArchiveInfo(new File(panel.activity.getFilesDir(), "updates/update.part").getAbsolutePath(), archive);
        return archive;
    }
}
