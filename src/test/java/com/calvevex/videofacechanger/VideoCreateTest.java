/*
 * Runs VideoCreateActivity end to end on templates from Phone.download, with every MediaPlayer
 * reporting a 3 second clip. make builds the screen, records each non-empty text its progress
 * dialog shows, and returns once the dialog closes, the log holds a SUCCESS line and the file
 * under the VIDEO preference has content. The tests then read the FFmpeg script left as cmd.txt in
 * the temp dir, decode an output frame with BackendServer.ffmpeg, or pair each shown percent with
 * a logged progress line.
 */
package com.calvevex.videofacechanger;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import com.calvevex.videofacechanger.activities.TwoFaceActivity;
import com.calvevex.videofacechanger.activities.VideoCreateActivity;
import com.calvevex.videofacechanger.utils.AppUtils;
import com.calvevex.videofacechanger.utils.PrefManager;
import com.changefaceonvideo.addfacetovideovideostatus.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import stubserver.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** FFmpeg makes the video (one face or two) with its progress shown; save and share it. */
@RunWith(RobolectricTestRunner.class)
public class VideoCreateTest {

    /** The texts the progress dialog showed, in order. */
    private final List<String> shown = new ArrayList<>();

    @Before
    public void phone() {
        // MediaInfo(3000, 0) gives every ShadowMediaPlayer a 3000 ms duration and no prepare
        // delay; the percent check divides by these 3 s.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(3000, 0));
    }

    /** Starts the screen, watches its progress text and waits until FFmpeg has finished. */
    private Activity make(Intent intent) throws Exception {
        Activity activity = Robolectric.buildActivity(VideoCreateActivity.class, intent).setup().get();
        // The progress dialog is the latest one right after setup; the watcher is added only then,
        // so text set during setup is not in shown.
        final Dialog progress = ShadowDialog.getLatestDialog();
        ((TextView) progress.findViewById(R.id.process)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                if (s.length() > 0) {
                    shown.add(s.toString());
                }
            }
        });
        Phone.waitFor(() -> !progress.isShowing());
        // Checked after the dialog closes, because a closed dialog alone would also fit a failed
        // run.
        assertTrue(ShadowLog.getLogsForTag("VideoCreateActivity").stream().anyMatch(l -> l.msg.startsWith("SUCCESS")));
        assertTrue(new File(PrefManager.getInstance().getString("VIDEO", "")).length() > 0);
        return activity;
    }

    private static String script(Activity activity) throws Exception {
        return new String(Files.readAllBytes(Paths.get(AppUtils.getTempDir(activity), "cmd.txt")), StandardCharsets.UTF_8);
    }

    @Test
    public void makesTheVideoShowsProgressSavesAndShares() throws Exception {
        Phone.signIn();
        int orange = Color.rgb(255, 120, 0);
        Intent intent = Phone.download("party", "2", Phone.face("me.png", orange));
        // frame 10 with face size 0 and frame 11 with no size: those faces are moved out of the frame
        Path lines = Paths.get(AppUtils.getAppFolder(RuntimeEnvironment.getApplication()), "Themes", "party", "infor.txt");
        List<String> infor = Files.readAllLines(lines);
        // Entries 10 and 11 become frame 10 with 0 in the fourth field and frame 11 with only
        // three fields.
        infor.set(10, "10 170 60 0");
        infor.set(11, "11 171 60");
        Files.write(lines, infor);
        Activity activity = make(intent);
        assertTrue(shown.stream().anyMatch(text -> text.matches("[1-9]\\d*%")));
        String script = script(activity);
        assertTrue(script.contains("[1:v]setpts=PTS-STARTPTS,scale=") && script.contains("overlay"));
        // split with limit -1 keeps trailing empty pieces, so the piece count minus one is the
        // match count: two moved faces give 3 pieces, hence 2.
        assertEquals(2, script.split(":x=3000:y=3000", -1).length - 1);

        // the frame at 1.5 s shows the chosen face (a colour the template has not) where infor.txt puts it then
        File video = new File(PrefManager.getInstance().getString("VIDEO", ""));
        // The seventh field of the last line, times 1.5 and truncated, is the frame index at 1.5
        // s; a field of 25 would give frame 37.
        int frame = (int) (1.5 * Integer.parseInt(infor.get(infor.size() - 1).split(" ")[6]));
        String[] face = infor.stream().filter(line -> line.startsWith(frame + " ")).findFirst().get().split(" ");
        File png = new File(AppUtils.getTempDir(activity), "frame.png");
        BackendServer.ffmpeg("-y", "-ss", "1.5", "-i", video.getPath(), "-frames:v", "1", png.getPath());
        int pixel = ImageIO.read(png).getRGB(Integer.parseInt(face[1]), Integer.parseInt(face[2]));
        for (int shift = 0; shift <= 16; shift += 8) {
            // Shifts 0, 8 and 16 take blue, green and red from the ARGB pixel; each must be within
            // 12 of orange's 0, 120 and 255.
            assertEquals(Integer.toHexString(pixel), orange >> shift & 0xff, pixel >> shift & 0xff, 12);
        }

        activity.findViewById(R.id.ll_save).performClick();
        assertEquals("Video Save SuccessFully", ShadowToast.getTextOfLatestToast());
        File[] saved = new File(AppUtils.getCreationsDir(activity)).listFiles();
        assertEquals(1, saved.length);
        // One file in the creations dir with the video's length shows the save copied it in full.
        assertEquals(video.length(), saved[0].length());

        activity.findViewById(R.id.ll_whatsapp).performClick();
        assertEquals("Please Install Whatsapp first in your device", ShadowToast.getTextOfLatestToast());

        // Earlier starts are cleared so the next intent is the share chooser, whose EXTRA_INTENT
        // carries the video as a file Uri.
        shadowOf(activity).clearNextStartedActivities();
        activity.findViewById(R.id.ll_more).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.fromFile(video), share.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void aSecondVideoWhileFFmpegRunsClosesItsDialog() throws Exception {
        Phone.signIn();
        Intent intent = Phone.download("party", "2", Phone.face("me.png", Color.GRAY));
        Robolectric.buildActivity(VideoCreateActivity.class, intent).setup();
        final Dialog first = ShadowDialog.getLatestDialog();
        // Built while the first FFmpeg run is still going, so this second screen fails at once,
        // closing its dialog and showing the error toast.
        Activity second = Robolectric.buildActivity(VideoCreateActivity.class, intent).setup().get();

        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(second.getString(R.string.msg_something_went_wrong), ShadowToast.getTextOfLatestToast());
        Phone.waitFor(() -> !first.isShowing());
    }

    @Test
    public void twoFaceScriptAndThePercentOfEachProgressLine() throws Exception {
        Phone.signIn();
        Activity two = Robolectric.buildActivity(TwoFaceActivity.class,
                Phone.download("duet", "3", Phone.face("me.png", Color.GRAY))).setup().get();
        two.findViewById(R.id.save_image_select2).performClick();
        ((RecyclerView) two.findViewById(R.id.download_recycler)).getChildAt(0).findViewById(R.id.iv_face).performClick();
        two.onOptionsItemSelected(new RoboMenuItem(R.id.menu_done));
        // a theme at 25 frames a second: frame 50 shows from 2.0 s to frame 51 at 2.04 s
        Files.write(Paths.get(AppUtils.getAppFolder(two), "Themes", "duet", "infor.txt"),
                "frame_video 25\nsize_video 320x240\n".getBytes(StandardCharsets.UTF_8));
        Activity activity = make(shadowOf(two).getNextStartedActivity());
        String script = script(activity);
        assertTrue(script.contains("[face1_0]") && script.contains("[face2_0]"));
        // At 25 frames a second, frame 50 starts at 50/25 = 2.0 s and ends at 51/25 = 2.04 s, the
        // window this overlay is enabled for.
        assertTrue(script.contains("[face1_50]overlay=shortest=0:enable='between=(t,2.0,2.04)'"));

        // each line FFmpeg printed sets the text: the time it has reached over the 3 s video, 0% without time=
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("VideoCreateActivity")) {
            if (item.msg.startsWith("progress : ")) {
                lines.add(item.msg.substring("progress : ".length()));
            }
        }
        Pattern time = Pattern.compile("time=(\\d+):(\\d+):(\\d+\\.\\d+) bitrate");
        int timed = 0;
        for (int k = 1; k <= shown.size(); k++) {
            // Lines and shown texts are counted back from their ends together, so the k-th from
            // the end of each are paired.
            String line = lines.get(lines.size() - k);
            Matcher m = time.matcher(line);
            long percent = 0;
            if (m.find()) {
                timed++;
                double seconds = Integer.parseInt(m.group(1)) * 3600 + Integer.parseInt(m.group(2)) * 60 + Double.parseDouble(m.group(3));
                // Seconds are rounded to whole milliseconds, then integer-divided by 3 and by 10
                // to give a percent of 3000 ms: time=00:00:01.50 gives 1500 / 3 / 10 = 50, shown
                // as 50%.
                percent = Math.round(seconds * 1000) / 3 / 10;
            }
            assertEquals(line, percent + "%", shown.get(shown.size() - k));
        }
        // At least one paired line must carry time=, or every check could pass on 0% alone.
        assertTrue(timed > 0);
    }
}
