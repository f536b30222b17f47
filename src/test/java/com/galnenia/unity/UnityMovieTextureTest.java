package com.galnenia.unity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.os.Looper;

import com.galnenia.celes2.MyUnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEGL14;
import org.robolectric.shadows.ShadowGLES20;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Runs UnityMovieTexture against Robolectric's MediaPlayer, which plays the registered file as a
 * 3000 ms clip that finishes preparing 100 ms after it starts. The main looper only advances when
 * a test idles it, so preparing, playing and completing happen at those points and getState is
 * checked between them. The last test swaps in EGL14 and GLES20 shadows that record which texture
 * and program names each share group of contexts created, and fails if the texture binds, uses or
 * deletes a name outside the current context's group.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityMovieTextureTest {
    private static final String PATH = "/sdcard/movie.mp4";
    /**
     * The values getState returns; PREPARED and PAUSED differ, so a pause before the first start
     * shows up as PREPARED.
     */
    private static final int ERROR = -1, IDLE = 0, PREPARING = 1, PREPARED = 2, PLAYING = 3, PAUSED = 4, COMPLETED = 5;

    private final UnityMovieTexture texture = new UnityMovieTexture();
    private MediaPlayer player;

    @Before
    public void setUp() {
        Robolectric.setupActivity(MyUnityPlayerActivity.class);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(PATH), new MediaInfo(3000, 100));
        // Captures the MediaPlayer the texture creates, so a test can fire that player's error
        // listener.
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            public void onCreate(MediaPlayer mediaPlayer, ShadowMediaPlayer shadow) {
                player = mediaPlayer;
            }
        });
        texture.init(2);
    }

    private void loadAndPrepare() {
        texture.load(PATH);
        // Start and pause during preparation leave the state at PREPARING, and once preparing ends
        // it is PREPARED, not playing or paused.
        assertEquals(PREPARING, texture.getState());
        texture.start();
        texture.pause();
        assertEquals(PREPARING, texture.getState());
        // 100 ms is the preparation delay given in the media info, so preparing ends within this
        // step.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(PREPARED, texture.getState());
    }

    private void playToTheEnd() {
        // 3000 ms is the clip's full duration, enough to reach its end after a start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
    }

    @Test
    public void playsPausesAndCompletes() {
        loadAndPrepare();
        // The duration is the clip length from the media info.
        assertEquals(3000, texture.getDuration());
        texture.pause();
        // A pause before any start keeps PREPARED; PAUSED only follows a start.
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
        // With looping on, reaching the end starts the clip again, so the state stays PLAYING
        // rather than COMPLETED.
        assertEquals(PLAYING, texture.getState());
    }

    @Test
    public void playerErrorGivesError() {
        loadAndPrepare();
        texture.start();
        // An error from the player moves the texture to ERROR.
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
        // After stop, start leaves the state at IDLE; only a new load and prepare let playback
        // start again.
        assertEquals(IDLE, texture.getState());
        loadAndPrepare();
        texture.start();
        assertEquals(PLAYING, texture.getState());
    }

    /** Keeps the current EGL context and the texture and program names each share group holds. */
    @Implements(EGL14.class)
    public static class ShadowSharingEGL14 extends ShadowEGL14 {
        /**
         * Maps each context to the set of names its share group created; a context made with a
         * share context gets that context's Set object, so a name added through one is seen by all
         * of them.
         */
        static final Map<EGLContext, Set<String>> names = new HashMap<>();
        /**
         * The context made current last, returned by eglGetCurrentContext and used for every name
         * lookup.
         */
        static EGLContext current;

        @Implementation
        protected static EGLContext eglCreateContext(EGLDisplay display, EGLConfig config, EGLContext share, int[] attribs, int offset) {
            // Each context gets its own handle, 100 plus the number of contexts made so far: 100,
            // then 101.
            EGLContext context = ReflectionHelpers.callConstructor(EGLContext.class, ClassParameter.from(long.class, 100L + names.size()));
            // A share context not yet seen, null included, starts a new empty group.
            names.put(context, names.containsKey(share) ? names.get(share) : new HashSet<String>());
            return context;
        }

        @Implementation
        protected static boolean eglMakeCurrent(EGLDisplay display, EGLSurface draw, EGLSurface read, EGLContext context) {
            current = context;
            return true;
        }

        @Implementation
        protected static EGLContext eglGetCurrentContext() {
            return current;
        }
    }

    /** Lists each texture or program name used in a context that cannot see it. */
    @Implements(GLES20.class)
    public static class ShadowSharingGLES20 extends ShadowGLES20 {
        static final List<String> unseen = new ArrayList<>();

        private static void use(String name) {
            // Names ending in " 0" are texture or program zero, used to unbind, so they are never
            // recorded; any other name absent from the current group is added to unseen.
            if (!name.endsWith(" 0") && !ShadowSharingEGL14.names.get(ShadowSharingEGL14.current).contains(name)) {
                unseen.add(name);
            }
        }

        @Implementation
        protected static void glGenTextures(int n, int[] textures, int offset) {
            // The base shadow allocates the names; the override only records them in the current
            // context's group.
            ShadowGLES20.glGenTextures(n, textures, offset);
            ShadowSharingEGL14.names.get(ShadowSharingEGL14.current).add("texture " + textures[offset]);
        }

        @Implementation
        protected static int glCreateProgram() {
            int program = ShadowGLES20.glCreateProgram();
            ShadowSharingEGL14.names.get(ShadowSharingEGL14.current).add("program " + program);
            return program;
        }

        @Implementation
        protected static void glBindTexture(int target, int texture) {
            use("texture " + texture);
        }

        @Implementation
        protected static void glDeleteTextures(int n, int[] textures, int offset) {
            use("texture " + textures[offset]);
        }

        @Implementation
        protected static void glUseProgram(int program) {
            use("program " + program);
        }

        @Implementation
        protected static void glDeleteProgram(int program) {
            use("program " + program);
        }
    }

    @Test
    @Config(shadows = {ShadowSharingEGL14.class, ShadowSharingGLES20.class})
    public void privateContextDrawsAndDeletesOnlyNamesItShares() {
        EGLDisplay display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        // The test makes a context of its own current before init(4), so names the texture creates
        // there have a group to be recorded in.
        EGL14.eglMakeCurrent(display, null, null, EGL14.eglCreateContext(display, null, null, null, 0));
        texture.init(4);
        loadAndPrepare();
        texture.start();
        // A frame from the decoder, which Robolectric never sends.
        ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(texture, "_renderer"), "onFrameAvailable",
                ClassParameter.from(SurfaceTexture.class, null));
        // With a frame pending, updateTexture makes its drawing calls, which the shadows check
        // against the current group.
        texture.updateTexture();
        // unload deletes the texture's names, and those deletes are checked as well.
        texture.unload();
        // An empty list means every bind, use and delete happened in a context whose group created
        // that name.
        assertEquals(new ArrayList<String>(), ShadowSharingGLES20.unseen);
    }
}
