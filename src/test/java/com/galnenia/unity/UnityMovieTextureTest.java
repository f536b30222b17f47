package com.galnenia.unity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;

import com.galnenia.celes2.MyUnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class UnityMovieTextureTest {
    private static final String PATH = "/sdcard/movie.mp4";
    private static final int ERROR = -1, IDLE = 0, PREPARING = 1, PREPARED = 2, PLAYING = 3, PAUSED = 4, COMPLETED = 5;

    private final UnityMovieTexture texture = new UnityMovieTexture();
    private MediaPlayer player;

    @Before
    public void setUp() {
        Robolectric.setupActivity(MyUnityPlayerActivity.class);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(PATH), new MediaInfo(3000, 100));
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            public void onCreate(MediaPlayer mediaPlayer, ShadowMediaPlayer shadow) {
                player = mediaPlayer;
            }
        });
        texture.init(2);
    }

    private void loadAndPrepare() {
        texture.load(PATH);
        assertEquals(PREPARING, texture.getState());
        texture.start();
        texture.pause();
        assertEquals(PREPARING, texture.getState());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(PREPARED, texture.getState());
    }

    private void playToTheEnd() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
    }

    @Test
    public void playsPausesAndCompletes() {
        loadAndPrepare();
        assertEquals(3000, texture.getDuration());
        texture.pause();
        assertEquals(PREPARED, texture.getState());
        texture.start();
        assertEquals(PLAYING, texture.getState());
        texture.pause();
        assertEquals(PAUSED, texture.getState());
        texture.start();
        playToTheEnd();
        assertEquals(COMPLETED, texture.getState());
    }

    @Test
    public void loopingKeepsPlaying() {
        loadAndPrepare();
        texture.setLooping(true);
        texture.start();
        playToTheEnd();
        assertEquals(PLAYING, texture.getState());
    }

    @Test
    public void playerErrorGivesError() {
        loadAndPrepare();
        texture.start();
        shadowOf(player).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        assertEquals(ERROR, texture.getState());
    }

    @Test
    public void stopRefusesStartUntilTheNextLoad() {
        loadAndPrepare();
        texture.start();
        texture.stop();
        assertEquals(IDLE, texture.getState());
        texture.start();
        assertEquals(IDLE, texture.getState());
        loadAndPrepare();
        texture.start();
        assertEquals(PLAYING, texture.getState());
    }
}
