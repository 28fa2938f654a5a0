/*
 * Checks how FileOpener routes by file kind, inspecting the intents recorded on a plain Activity
 * in three steps. An image URL starts ImageActivity with the same URI. A local video starts
 * PlayerActivity, which is then built to confirm that its VideoView plays the file. Any other file
 * goes to an outside app as a readable content URI.
 */
package com.rentevio.smartclass.student.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.rentevio.smartclass.student.ImageActivity;
import com.rentevio.smartclass.student.player.PlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;

/** Opening a file: images in ImageActivity, videos in the player, others with another app. */
@RunWith(RobolectricTestRunner.class)
public class FileOpenerTest {

    @Test
    public void opensEachKindWithItsViewer() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The upper-case .JPG extension is still recognized as an image.
        Uri image = Uri.parse("http://portal.example/notes/page1.JPG");
        FileOpener.open(activity, image);
        Intent shown = shadowOf(activity).getNextStartedActivity();
        assertEquals(ImageActivity.class.getName(), shown.getComponent().getClassName());
        assertEquals(image, shown.getData());
        // Building ImageActivity from the recorded intent checks that it starts with that data.
        Robolectric.buildActivity(ImageActivity.class, shown).setup();

        File video = new File(activity.getFilesDir(), "lesson.mp4");
        FileOpener.openFile(activity, video);
        Intent played = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), played.getComponent().getClassName());
        assertEquals("video/*", played.getType());
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, played).setup().get();
        // The VideoView is expected as the first child of the first child of the content view.
        ViewGroup root = (ViewGroup) ((ViewGroup) player.findViewById(android.R.id.content)).getChildAt(0);
        ShadowVideoView shadowVideo = shadowOf((VideoView) root.getChildAt(0));
        assertEquals(Uri.fromFile(video).toString(), shadowVideo.getVideoURIString());
        // START shows that playback was started, not just that the URI was set.
        assertEquals(ShadowVideoView.START, shadowVideo.getCurrentVideoState());

        FileOpener.openFile(activity, new File(activity.getFilesDir(), "homework.pdf"));
        Intent other = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, other.getAction());
        assertEquals("application/pdf", other.getType());
        // A file in the app's private folder is offered as a content URI, together with a read
        // grant, so the receiving app can open it.
        assertEquals("content", other.getData().getScheme());
        assertTrue((other.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }
}
