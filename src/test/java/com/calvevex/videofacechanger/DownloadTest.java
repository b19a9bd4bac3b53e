/*
 * Runs DownloadActivity against the backend that Phone starts. The activity downloads a template
 * zip, unpacks it into the app folder and starts the screen that fits the template's videoID. The
 * @Before sign-in stores the tokens that these calls send and leaves a face PNG in the face
 * library. In these tests, IDs 1, 2 and 3 route to BasicImageActivity, VideoCreateActivity and
 * TwoFaceActivity. An unknown ID is logged under the tag Finish, and the activity stays open. The
 * last test also calls unzip directly on hand-built archives.
 */
package com.calvevex.videofacechanger;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.widget.ProgressBar;

import com.calvevex.videofacechanger.activities.BasicImageActivity;
import com.calvevex.videofacechanger.activities.DownloadActivity;
import com.calvevex.videofacechanger.activities.TwoFaceActivity;
import com.calvevex.videofacechanger.activities.VideoCreateActivity;
import com.calvevex.videofacechanger.utils.AppUtils;
import com.changefaceonvideo.addfacetovideovideostatus.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A template's download, its unpacking, the server's answer and the screen after it. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    /**
     * The file Uri string of the face written in signIn, passed on as imagePath and expected back
     * as faceImage.
     */
    private String face;

    @Before
    public void signIn() throws Exception {
        // Goes through SplashActivity so that later server calls carry the tokens it stores.
        Phone.signIn();
        face = Phone.face("me.png", Color.RED);
        // the sign-in's start of MainActivity
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
    }

    /** DownloadActivity with the extras a tapped row gives it. */
    private DownloadActivity start(String name, String videoId) {
        // The thumb URL comes from the zip URL by swapping /templates/<name>.zip for
        // /thumbs/<name>.jpg, so that .../templates/party.zip becomes .../thumbs/party.jpg.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DownloadActivity.class)
                .putExtra("Folder_ZIP", Phone.zipUrl(name)).putExtra("videoID", videoId).putExtra("imagePath", face)
                .putExtra("thumb", Phone.zipUrl(name).replace("/templates/" + name + ".zip", "/thumbs/" + name + ".jpg"));
        return Robolectric.buildActivity(DownloadActivity.class, intent).setup().get();
    }

    @Test
    public void downloadsUnpacksAndOpensTheVideoMaker() throws Exception {
        // another file in the download folder is left alone
        File other = new File(AppUtils.getAppFolder(RuntimeEnvironment.getApplication()), "notes.txt");
        Files.write(other.toPath(), "kept".getBytes());
        // videoID 2 is the case that leads to the video maker.
        final Activity download = start("party", "2");
        final Intent[] next = new Intent[1];
        // The one-slot array lets the lambda hand back the intent it found; waitFor keeps idling
        // the main looper while the download runs.
        Phone.waitFor(() -> (next[0] = shadowOf(download).getNextStartedActivity()) != null);

        assertEquals(VideoCreateActivity.class.getName(), next[0].getComponent().getClassName());
        assertEquals(Phone.zipUrl("party"), next[0].getStringExtra("folderName"));
        assertEquals(face, next[0].getStringExtra("faceImage"));
        assertTrue(download.isFinishing());
        // The progress bar must stand at 100 once the download has completed.
        assertEquals(100, ((ProgressBar) download.findViewById(R.id.progressBar)).getProgress());
        String folder = AppUtils.getAppFolder(download);
        // The party template must yield both party/sub.png and a non-empty Themes/party/theme.mp4,
        // and the downloaded party.zip must be gone afterwards.
        assertTrue(new File(folder, "party/sub.png").isFile());
        assertTrue(new File(folder, "Themes/party/theme.mp4").length() > 0);
        assertFalse(new File(folder, "party.zip").exists());
        assertTrue(other.exists());
    }

    @Test
    public void faceEditAndTwoFaceTemplatesGoToTheirScreens() throws Exception {
        // Phone.download clears earlier starts, runs DownloadActivity and returns the intent it
        // starts; IDs 1 and 3 pass the zip URL as Folder_ZIP, whereas ID 2 passes it as
        // folderName.
        Intent edit = Phone.download("beach", "1", face);
        assertEquals(BasicImageActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(Phone.zipUrl("beach"), edit.getStringExtra("Folder_ZIP"));
        assertEquals(face, edit.getStringExtra("faceImage"));

        Intent two = Phone.download("duet", "3", face);
        assertEquals(TwoFaceActivity.class.getName(), two.getComponent().getClassName());
        assertEquals(Phone.zipUrl("duet"), two.getStringExtra("Folder_ZIP"));
        assertEquals(face, two.getStringExtra("faceImage"));
    }

    @Test
    public void unknownTemplateStaysAndUnzipKeepsEntriesInItsFolder() throws Exception {
        DownloadActivity download = start("party", "99");
        // With ID 99 no screen is started, so the wait is on the Finish log instead.
        Phone.waitFor(() -> !ShadowLog.getLogsForTag("Finish").isEmpty());

        assertEquals("messageunknown vdo_id", ShadowLog.getLogsForTag("Finish").get(0).msg);
        // No activity is started and the download screen does not finish, so the user stays on it.
        assertNull(shadowOf(download).getNextStartedActivity());
        assertFalse(download.isFinishing());

        // a zip with an entry that climbs out of the folder it is unpacked into
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        File zip = new File(dir, "evil.zip");
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
        // Unpacked into out/in, ../evil.txt would resolve to out/evil.txt; it must not appear
        // there, while good.txt from the same archive is still written.
        out.putNextEntry(new ZipEntry("../evil.txt"));
        out.write('x');
        out.putNextEntry(new ZipEntry("good.txt"));
        out.write('y');
        out.close();
        // unzip is public, so a hand-built archive can be passed to it apart from any download.
        download.unzip(zip.getPath(), new File(dir, "out/in").getPath());

        // A length of 1 is the single byte 'y' written above.
        assertEquals(1, new File(dir, "out/in/good.txt").length());
        assertFalse(new File(dir, "out/evil.txt").exists());

        // an archive cut short: it stays, a toast tells, and the server is not asked for the next step
        byte[] data = new byte[20000];
        // A fixed seed gives the same 20000 bytes on every run, and random bytes barely compress,
        // so the archive stays large enough for cutting it in half to land inside the entry.
        new Random(1).nextBytes(data);
        out = new ZipOutputStream(new FileOutputStream(zip));
        out.putNextEntry(new ZipEntry("big.bin"));
        out.write(data);
        out.close();
        byte[] whole = Files.readAllBytes(zip.toPath());
        // Keeping only the first half drops the rest of the entry and the zip's central directory,
        // so reading must fail part way.
        Files.write(zip.toPath(), Arrays.copyOf(whole, whole.length / 2));
        // The latest dialog is taken before unzip, so that the assertSame below shows that no new
        // dialog opened.
        Dialog asked = ShadowDialog.getLatestDialog();
        download.unzip(zip.getPath(), new File(dir, "out/in").getPath());

        // A failed unpack must leave the archive in place, unlike the successful run above that
        // removes party.zip.
        assertTrue(zip.exists());
        assertEquals(download.getString(R.string.msg_something_went_wrong), ShadowToast.getTextOfLatestToast());
        assertSame(asked, ShadowDialog.getLatestDialog());
    }
}
