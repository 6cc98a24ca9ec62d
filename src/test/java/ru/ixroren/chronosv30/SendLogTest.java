package ru.ixroren.chronosv30;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.Collections;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.FtpStatistics;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SendLogTest {

    @Test
    public void sendLogUploadsEventFilesAndErrorLog() throws Exception {
        // The user's home folder. The event folder is expected to be uploaded into its Chronos
        // subfolder.
        File root = Files.createTempDirectory("ftp").toFile();
        new File(root, "Chronos").mkdir();
        FtpServerFactory serverFactory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        listener.setPort(21);
        serverFactory.addListener("default", listener.createListener());
        BaseUser user = new BaseUser();
        user.setName("FTP_USER");
        user.setPassword("FTP_PASSWORD");
        user.setHomeDirectory(root.getAbsolutePath());
        // WritePermission lets the client create folders and store files; without it the upload
        // would be refused.
        user.setAuthorities(Collections.<Authority>singletonList(new WritePermission()));
        serverFactory.setUserManager(new PropertiesUserManagerFactory().createUserManager());
        // Saving the same user again later with a new password replaces the stored one, which the
        // second half relies on.
        serverFactory.getUserManager().save(user);
        FtpServer server = serverFactory.createServer();
        server.start();
        // Cleared in finally so later tests in the same JVM do not inherit it.
        System.setProperty("chronos.ftpHost", "127.0.0.1");
        try {
            MainActivity a = Ui.start();
            Ui.hit(a, 1, 0, 100, 0);
            // Waits until the hit is in hitslog.txt, so the upload has a non-empty log to send.
            Ui.waitFor("hit log written", () -> new File(a.pathToEvent, "hitslog.txt").length() > 0);
            FileWriter w = new FileWriter(new File(a.pathToEvent, "racers.txt"));
            w.write("7,Иванов,ВАЗ,Омск,0:\r\n");
            w.close();
            // error.log lives in the app's files folder, not the event folder, yet is expected
            // next to the event files on the server.
            File errorLog = new File(a.getFilesDir(), "error.log");
            w = new FileWriter(errorLog);
            w.write("java.lang.RuntimeException: boom\n");
            w.close();

            shadowOf(a).clickMenuItem(R.id.action_settings);
            Intent intent = shadowOf(a).getNextStartedActivity();
            SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
            Ui.click(settings, "Отправить журнал");

            File uploaded = new File(root, "Chronos/" + a.eventName);
            // The local error.log is gone once it has been sent, so its absence marks the end of
            // the upload.
            Ui.waitFor("upload", () -> !errorLog.exists());
            // FileWriter and new String both use the default charset, so the Cyrillic line
            // compares equal.
            assertEquals("7,Иванов,ВАЗ,Омск,0:\r\n", new String(Files.readAllBytes(new File(uploaded, "racers.txt").toPath())));
            assertEquals("java.lang.RuntimeException: boom\n", new String(Files.readAllBytes(new File(uploaded, "error.log").toPath())));
            assertFalse(new String(Files.readAllBytes(new File(uploaded, "hitslog.txt").toPath())).isEmpty());

            Ui.waitFor("upload done", () -> "Файлы загружены".equals(ShadowToast.getTextOfLatestToast()));

            // a refused login is no connection, and the line is closed
            user.setPassword("other");
            serverFactory.getUserManager().save(user);
            // Reset so that any toast from here on would fail the null check.
            ShadowToast.reset();
            Ui.click(settings, "Отправить журнал");
            FtpStatistics stats = ((DefaultFtpServer) server).getServerContext().getFtpStatistics();
            // A failed login counted and no connection left open means the client closed the line
            // after the refusal.
            Ui.waitFor("refused login", () -> stats.getTotalFailedLoginNumber() > 0 && stats.getCurrentConnectionNumber() == 0);
            // Gives the app 200 ms more in which a toast could still appear.
            Ui.idleFor(200);
            assertNull(ShadowToast.getTextOfLatestToast());
        } finally {
            System.clearProperty("chronos.ftpHost");
            server.stop();
        }
    }
}
