/*
 * Plays a video with MediaPlayer and draws its latest decoded frame into a GL texture supplied by
 * Unity. load builds the player and, on API 14 and up, a GLRenderer whose SurfaceTexture receives
 * the frames. onPrepared records the video size, setUnityTextureId attaches the target texture to
 * a framebuffer, and each updateTexture call draws the newest frame into it. The _state field
 * gates every player call, and the listener callbacks move it forward. When a private EGL context
 * is used, each frame is also read back into a direct buffer exposed through getVideoFrameAddress
 * and getVideoFrameCapacity.
 */
package com.galnenia.unity;

import android.content.res.AssetFileDescriptor;
import android.graphics.SurfaceTexture;
import android.graphics.SurfaceTexture.OnFrameAvailableListener;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLES30;
import android.os.Build;
import android.view.Surface;

import com.galnenia.jni.JNINativeInterface;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

public class UnityMovieTexture implements OnPreparedListener, OnCompletionListener, OnBufferingUpdateListener, OnErrorListener {
	// mediaPlayer states
	private static final int STATE_ERROR = -1;
	private static final int STATE_IDLE = 0;
	private static final int STATE_PREPARING = 1;
	private static final int STATE_PREPARED = 2;
	private static final int STATE_PLAYING = 3;
	private static final int STATE_PAUSED = 4;
	private static final int STATE_PLAYBACK_COMPLETED = 5;
	
	private MediaPlayer	_mediaPlayer;
	private GLRenderer _renderer;
	private boolean _loop;
	private int _currentBufferPercentage;
	private int _videoWidth;
	private int _videoHeight;
	/**
	 * Raw value returned by getState. load sets PREPARING, onPrepared sets PREPARED, start sets
	 * PLAYING and pause sets PAUSED. onCompletion sets PLAYBACK_COMPLETED unless looping, stop and
	 * unload set IDLE, and an exception in load or a player error sets ERROR.
	 */
	private int _state = STATE_IDLE;
	/**
	 * Set by init and -1 until then. load compares it with 4 to decide on a private EGL context,
	 * and the renderer compares it with 3 before unbinding the vertex array.
	 */
	private int _graphicsDeviceType = -1;
	
	/**
	 * Lets the renderer switch to its own GL context around its work. saveContext records what is
	 * current, makeCurrent switches, and restoreContext switches back, so every makeCurrent must
	 * have a save before it and a restore after it.
	 */
	private interface IGLRendererContext {
		void initContext(int graphicsDeviceType);
		void saveContext();
		void makeCurrent();
		void restoreContext();
		void releaseContext();
	}
	
	/**
	 * EGL14 context bound to a 1x1 pbuffer. The pbuffer only gives the context a surface to be
	 * current on; drawing goes to a framebuffer object. It shares the objects of the context current
	 * at init, so the caller's textures and programs are valid in both.
	 */
	private class EGL14RendererContext implements IGLRendererContext {
		/**
		 * The EGL_NO_ values mark handles that were never created, so releaseContext only tears
		 * down what exists.
		 */
		private EGLDisplay _eglDisplay = EGL14.EGL_NO_DISPLAY;
		private EGLContext _eglContext = EGL14.EGL_NO_CONTEXT;
		private EGLSurface _eglSurface = EGL14.EGL_NO_SURFACE;
		
		@Override
		public void initContext(int graphicsDeviceType) {
			// On any failure the display is left at EGL_NO_DISPLAY and no context or surface is
			// made, so makeCurrent later passes the NO_ handles.
			_eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
			if (_eglDisplay == EGL14.EGL_NO_DISPLAY) {
				return;
			}
			
			int[] version = new int[2];
			// version receives the major number at index 0 and the minor at index 1.
			if (!EGL14.eglInitialize(_eglDisplay, version, 0, version, 1)){
				_eglDisplay = EGL14.EGL_NO_DISPLAY;
				return;
			}
			
			// get config
			int[] confAttribs = new int[] {
					EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
					EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT,
					EGL14.EGL_NONE
			};

			// get first config
			EGLConfig[] configs = new EGLConfig[1];
			int[] numConfig = new int[1];
			// Only the first matching config is taken, and it is used for both the context and the
			// pbuffer.
			EGL14.eglChooseConfig(_eglDisplay, confAttribs, 0, configs, 0, 1, numConfig, 0);
			
			// context
			int[] ctxAttribs = new int[]{
					EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,
					EGL14.EGL_NONE
			};
			// The share context is whatever is current on the calling thread, so init must run
			// while the caller's context is current for textures and programs to be shared.
			_eglContext = EGL14.eglCreateContext(_eglDisplay, configs[0], EGL14.eglGetCurrentContext(), ctxAttribs, 0);
			
			// surface
			int[] surfAttribs = new int[]{
					EGL14.EGL_WIDTH, 1,
					EGL14.EGL_HEIGHT, 1,
					EGL14.EGL_NONE
			};
			_eglSurface = EGL14.eglCreatePbufferSurface(_eglDisplay, configs[0], surfAttribs, 0);
		}
		
		@Override
		public void releaseContext() {
			// Tears down surface, then context, then display, resetting each handle so a second
			// call does nothing.
			if (_eglSurface != EGL14.EGL_NO_SURFACE) {
				EGL14.eglDestroySurface(_eglDisplay, _eglSurface);
				_eglSurface = EGL14.EGL_NO_SURFACE;
			}
			if (_eglContext != EGL14.EGL_NO_CONTEXT) {
				EGL14.eglDestroyContext(_eglDisplay, _eglContext);
				_eglContext = EGL14.EGL_NO_CONTEXT;
			}
			if (_eglDisplay != EGL14.EGL_NO_DISPLAY) {
				EGL14.eglTerminate(_eglDisplay);
				_eglDisplay = EGL14.EGL_NO_DISPLAY;
			}
		}
		
		private EGLDisplay _savedDisplay;
		private EGLContext _savedContext;
		private EGLSurface _savedSurfaceDraw;
		private EGLSurface _savedSurfaceRead;

		/**
		 * Records the draw and read surfaces separately so restoreContext puts back exactly what
		 * the caller had; with nothing current these are the EGL_NO_ values.
		 */
		public void saveContext() {
			_savedDisplay = EGL14.eglGetCurrentDisplay();
			_savedContext = EGL14.eglGetCurrentContext();
			_savedSurfaceDraw = EGL14.eglGetCurrentSurface(EGL14.EGL_DRAW);
			_savedSurfaceRead = EGL14.eglGetCurrentSurface(EGL14.EGL_READ);
		}
		
		@Override
		public void makeCurrent() {
			EGL14.eglMakeCurrent(_eglDisplay, _eglSurface, _eglSurface, _eglContext);
		}
		
		@Override
		public void restoreContext() {
			EGL14.eglMakeCurrent(_savedDisplay, _savedSurfaceDraw, _savedSurfaceRead, _savedContext);
		}
	}
	
	/**
	 * Owns the SurfaceTexture that MediaPlayer writes into and the GL objects that copy its
	 * external texture into Unity's 2D texture through a framebuffer. Its monitor guards
	 * _updateSurface between the frame callback and updateTexture.
	 */
	private class GLRenderer implements OnFrameAvailableListener {
		private static final String _vertexShaderCode =
                "uniform mat4 uMVPMatrix;\n" +
                "uniform mat4 uSTMatrix;\n" +
                "attribute vec4 aPosition;\n" +
                "attribute vec4 aTextureCoord;\n" +
                "varying vec2 vTextureCoord;\n" +
                "void main() {\n" +
                "    gl_Position = uMVPMatrix * aPosition;\n" +
                "    vTextureCoord = (uSTMatrix * aTextureCoord).xy;\n" +
                "}\n";
		
		private static final String _fragmentShaderCode = 
                "#extension GL_OES_EGL_image_external : require\n" +
                "precision mediump float;\n" +
                "varying vec2 vTextureCoord;\n" +
                "uniform samplerExternalOES sTexture;\n" +
                "void main() {\n" +
                "    gl_FragColor = texture2D(sTexture, vTextureCoord);\n" +
                "}\n";
		
		/**
		 * A quad drawn as a triangle strip spanning -1..1 on X and Y with UVs 0..1. With the
		 * identity MVP it fills the whole viewport, which drawFrame sets to the video size.
		 */
		private final float[] _triangleVerticesData = {
				// X, Y, Z, U, V
				-1.0f, -1.0f, 0, 0.f, 0.f,
					1.0f, -1.0f, 0, 1.f, 0.f,
					-1.0f,  1.0f, 0, 0.f, 1.f,
					1.0f,  1.0f, 0, 1.f, 1.f,
        };
		
		private FloatBuffer _triangleVertices;
		private static final int FLOAT_SIZE_BYTES = 4;
		/**
		 * Each vertex holds 5 floats, so the stride is 20 bytes. The UV offset 3 counts floats,
		 * not bytes, because it is applied through FloatBuffer.position, which puts it at byte 12
		 * of each vertex.
		 */
		private static final int TRIANGLE_VERTICES_DATA_STRIDE_BYTES = 5 * FLOAT_SIZE_BYTES;
		private static final int TRIANGLE_VERTICES_DATA_POS_OFFSET = 0;
		private static final int TRIANGLE_VERTICES_DATA_UV_OFFSET = 3;
		private float[] _mvpMatrix;
		private float[] _stMatrix;
		private int _glProgram;
		private int _textureHandle;
		
		private int _positionHandle;
		private int _mvpMatrixHandle;
		private int _stMatrixHandle;
		/**
		 * -1 means not created yet; destroy checks _surfaceTextureId and _fbo against it.
		 */
		private int _surfaceTextureId = -1;
		private int _unityTextureId = -1;
		
		private IGLRendererContext _glContext;
		private Surface _surface;
		private int _videoWidth;
		private int _videoHeight;
		private int _fbo = -1;
		/**
		 * Set by onFrameAvailable and cleared by updateTexture, both under this object's monitor.
		 */
		private boolean _updateSurface;
		
		private SurfaceTexture _surfaceTexture;
		private int _graphicsDeviceType = -1;
		/**
		 * Readback target, allocated by updateTexture only when a private context is in use.
		 */
		private Buffer _currentVideoFrameData = null;
		
		public GLRenderer() {}
		
		public void init(int graphicsDeviceType, IGLRendererContext glContext) {
			_mvpMatrix = new float[16];
			_stMatrix = new float[16];
			_graphicsDeviceType = graphicsDeviceType;
			_glContext = glContext;
			// Direct buffer in native byte order, because glVertexAttribPointer reads this
			// client-side array straight from memory.
			_triangleVertices = ByteBuffer.allocateDirect(_triangleVerticesData.length * FLOAT_SIZE_BYTES).order(ByteOrder.nativeOrder()).asFloatBuffer();
			_triangleVertices.put(_triangleVerticesData).position(0);
			android.opengl.Matrix.setIdentityM(_mvpMatrix, 0);
			android.opengl.Matrix.setIdentityM(_stMatrix, 0);
			
			// With a private context the program is built on it and the caller's context is
			// restored afterwards; without one the program is built on whatever context is
			// current.
			if (_glContext != null) {
				_glContext.initContext(graphicsDeviceType);
				_glContext.saveContext();
				_glContext.makeCurrent();
				initShader();
				_glContext.restoreContext();
			} else {
				initShader();
			}
			// Created after the restore, in the caller's context, which the private one shares.
			_surfaceTextureId = createExternalTexture();
			// The SurfaceTexture wraps that texture and sends its frame callback to
			// onFrameAvailable. load hands the Surface built on it to MediaPlayer.
			_surfaceTexture = new SurfaceTexture(_surfaceTextureId);
			_surfaceTexture.setOnFrameAvailableListener(this);
            _surface = new Surface(_surfaceTexture);
		}
		
		/**
		 * Releases the Java-side objects first, then deletes GL names on whatever context is
		 * current (the private context shares its names with the caller's), and only then tears
		 * down the private context. Fields are reset, so repeated calls are harmless.
		 */
		public void destroy() {
			if (_surface != null) {
				_surface.release();
				_surface = null;
			}
			if (_surfaceTexture != null) {
				_surfaceTexture.release();
				_surfaceTexture = null;
			}
			if (_surfaceTextureId != -1) {
				int[] tex = new int[1];
				tex[0] = _surfaceTextureId;
				GLES20.glDeleteTextures(1, tex, 0);
				_surfaceTextureId = -1;
			}
			if (_fbo != -1) {
				int[] fbos = new int[1];
				fbos[0] = _fbo;
				GLES20.glDeleteFramebuffers(1, fbos, 0);
				_fbo = -1;
			}
			if (_glProgram != 0) {
				GLES20.glDeleteProgram(_glProgram);
				_glProgram = 0;
			}
			if (_glContext != null) {
				_glContext.releaseContext();
				_glContext = null;
			}
		}
		
		/**
		 * Does nothing unless a frame has arrived since the last call. The flag is cleared before
		 * updateTexImage, so if any step throws, the exception is dropped and the next attempt
		 * waits for a new frame. updateTexImage needs the context that owns the external texture
		 * to be current on this thread.
		 */
		public void updateTexture() {
			synchronized(this){
				if (_updateSurface) {
					try {
						_updateSurface = false;
						_surfaceTexture.updateTexImage();
						// The transform maps the quad's 0..1 UVs onto the valid area of the
						// decoded buffer, including any flip, and is passed to the shader as
						// uSTMatrix.
						_surfaceTexture.getTransformMatrix(_stMatrix);
						// Allocated once at width*height*4 RGBA bytes from the size known at that
						// moment, for example 1280x720 gives 3,686,400 bytes. It is not resized
						// later.
						if (_glContext != null && _currentVideoFrameData == null) {
							_currentVideoFrameData = ByteBuffer.allocateDirect(_videoWidth * _videoHeight * 4);
						}
						drawFrame(_currentVideoFrameData);
					} catch (Exception e) {
						
					}
				}
			}
		}
		
		public void setVideoSize(int vw, int vh)  {
			_videoWidth = vw;
			_videoHeight = vh;
		}
		
		public void setUnityTextureId(int unityTextureId) {
			_unityTextureId = unityTextureId;
			// Called from the outer setUnityTextureId right after setVideoSize.
			_fbo = createFrameBuffer(_unityTextureId, _videoWidth, _videoHeight);
		}
		
		/**
		 * Returns 0 until updateTexture has allocated the readback buffer, which only happens with
		 * a private context.
		 */
		public long getVideoFrameAddress()  {
			if (_currentVideoFrameData != null) {
				return JNINativeInterface.getDirectBufferAddress(_currentVideoFrameData);
			}
			return 0;
		}
		
		public long getVideoFrameCapacity()  {
			if (_currentVideoFrameData != null) {
				return JNINativeInterface.getDirectBufferCapacity(_currentVideoFrameData);
			}
			return 0;
		}
		
		public Surface getSurface() {
			return _surface;
		}
		
		/**
		 * May run on a different thread from updateTexture, so it only raises the flag and leaves
		 * all GL work to updateTexture.
		 */
		public synchronized void onFrameAvailable(SurfaceTexture surface) {
			_updateSurface = true;
		}
		
		/**
		 * External OES textures take only clamp-to-edge wrapping and a non-mipmap min filter. The
		 * binding is reset to 0 before returning.
		 */
		private int createExternalTexture() {
			int[] tex = new int[1];
			GLES20.glGenTextures(1, tex, 0);
			int texId = tex[0];
			GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texId);
			GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);
			GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
			GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
			GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
			GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
			return texId;
		}
		
		/**
		 * Returns 0 when the shader cannot be created or fails to compile, deleting a failed
		 * shader so it does not leak.
		 */
		private int loadShader(int shaderType, String source) {
	        int shader = GLES20.glCreateShader(shaderType);
	        if (shader != 0) {
	            GLES20.glShaderSource(shader, source);
	            GLES20.glCompileShader(shader);
	            int[] compiled = new int[1];
	            GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
	            if (compiled[0] == 0) {
	                GLES20.glDeleteShader(shader);
	                shader = 0;
	            }
	        }
	        return shader;
	    }
		
		/**
		 * Returns 0 on any failure and deletes whichever shaders were made. On success both
		 * shaders stay attached to the program.
		 */
		private int createProgram(String vertexSource, String fragmentSource) {
	        int vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, vertexSource);
	        if (vertexShader == 0) {
	            return 0;
	        }
	        int pixelShader = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
	        if (pixelShader == 0) {
	            GLES20.glDeleteShader(vertexShader);
	            return 0;
	        }
	        int program = GLES20.glCreateProgram();
	        if (program != 0) {
	            GLES20.glAttachShader(program, vertexShader);
	            GLES20.glAttachShader(program, pixelShader);
	            GLES20.glLinkProgram(program);
	            int[] linkStatus = new int[1];
	            GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linkStatus, 0);
	            if (linkStatus[0] == 0) {
	                GLES20.glDeleteProgram(program);
	                program = 0;
	            }
	        }
	        
	        if (program == 0) {
	        	GLES20.glDeleteShader(vertexShader);
	        	GLES20.glDeleteShader(pixelShader);
	        }
	        return program;
	    }
		
		/**
		 * Attaches texId as colour attachment 0 and clears it once with the current clear colour.
		 * It then binds framebuffer 0 rather than restoring any earlier binding.
		 */
		private int createFrameBuffer(int texId, int videoWidth, int videoHeight)
		{
			int fbNames[] = new int[1];
			GLES20.glGenFramebuffers(1, fbNames, 0);

			int fbId = fbNames[0];
			
			GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fbId);
			GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, texId, 0);
			GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
			
			GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
			
			return fbId;
		}

		/**
		 * Locations are looked up once here and reused by every drawFrame.
		 */
		private void initShader() {
			_glProgram = createProgram(_vertexShaderCode, _fragmentShaderCode);
			_positionHandle = GLES20.glGetAttribLocation(_glProgram, "aPosition");
			_textureHandle = GLES20.glGetAttribLocation(_glProgram, "aTextureCoord");
			_mvpMatrixHandle = GLES20.glGetUniformLocation(_glProgram, "uMVPMatrix");
			_stMatrixHandle = GLES20.glGetUniformLocation(_glProgram, "uSTMatrix");
		}
		
		/**
		 * Renders the external texture through the quad into _fbo at the video size. When
		 * videoFrameData is given, a temporary RGBA texture of the video size replaces the colour
		 * attachment for this draw; the pixels are read into the buffer, and the texture is then
		 * detached and deleted. The caller's viewport is saved and restored, and the framebuffer
		 * and external texture bindings end at 0.
		 */
		private void drawFrame(Buffer videoFrameData) {
			if (videoFrameData != null) {
				// Rewinds so glReadPixels writes from the start of the buffer.
				videoFrameData.position(0);
			}
			if (_glContext != null) {
				_glContext.saveContext();
				_glContext.makeCurrent();
			}
			
			int texids[] = new int[1];
			int viewport[] = new int[4];

			GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, viewport, 0);

			int copyframeTexId = 0;
			if (videoFrameData != null) {
				// copy frame to byte[] to videoFrameData
				GLES20.glGenTextures(1, texids, 0);
				copyframeTexId = texids[0];

				GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, copyframeTexId);
				GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
				GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);
				GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
				GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);

				GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, _videoWidth, _videoHeight, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
			}

			GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, _fbo);
			if (copyframeTexId != 0) {
				GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, copyframeTexId, 0);
			}

			GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
			GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, _surfaceTextureId);

			// cancel other state
			GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
			GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
			// glBindVertexArray is a GLES 3.0 call, so it is issued only when the device type is
			// 3.
			if (_graphicsDeviceType == 3)
			{
				GLES30.glBindVertexArray(0);
			}

			GLES20.glUseProgram(_glProgram);

			_triangleVertices.position(TRIANGLE_VERTICES_DATA_POS_OFFSET);
			GLES20.glVertexAttribPointer(_positionHandle, 3, GLES20.GL_FLOAT, false, TRIANGLE_VERTICES_DATA_STRIDE_BYTES, _triangleVertices);

			_triangleVertices.position(TRIANGLE_VERTICES_DATA_UV_OFFSET);

			GLES20.glVertexAttribPointer(_textureHandle, 2, GLES20.GL_FLOAT, false, TRIANGLE_VERTICES_DATA_STRIDE_BYTES, _triangleVertices);

			// The viewport matches the video size, so the quad covers exactly the width x height
			// region that glReadPixels reads back.
			GLES20.glViewport(0, 0, _videoWidth, _videoHeight);

			GLES20.glEnableVertexAttribArray(_positionHandle);
			GLES20.glEnableVertexAttribArray(_textureHandle);

			GLES20.glUniformMatrix4fv(_mvpMatrixHandle, 1, false, _mvpMatrix, 0);
			GLES20.glUniformMatrix4fv(_stMatrixHandle, 1, false, _stMatrix, 0);
			GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

			if (videoFrameData != null) {
				// Reads the whole frame as 4 bytes per pixel, matching the size allocated in
				// updateTexture.
				GLES20.glReadPixels(0, 0, _videoWidth, _videoHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, videoFrameData);
			}

			if (videoFrameData != null && copyframeTexId != 0) {
				GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, 0, 0);
				texids[0] = copyframeTexId;
				GLES20.glDeleteTextures(1, texids, 0);
			}
			GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
			GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
			GLES20.glViewport(viewport[0], viewport[1], viewport[2], viewport[3]);
			
			if (_glContext != null) {
				_glContext.restoreContext();
			}
		}
	}
	
	/**
	 * Only stores the device type. It must be called before load, which reads the type when it
	 * builds the renderer.
	 */
	public void init(int graphicsDeviceType) {
		_graphicsDeviceType = graphicsDeviceType;
	}
	
	public void destroy() {
		unload();
	}
	
	/**
	 * Releases any previous player first. videoPath is tried as an asset of the current activity;
	 * if that cannot be opened, the same string goes to setDataSource as a path or URL.
	 */
	public void load(String videoPath) {
		unload();
		_currentBufferPercentage = 0;
		_videoWidth = _videoHeight = 0;
		
		AssetFileDescriptor afd = null;
		try {
			afd = UnityPlayer.currentActivity.getAssets().openFd(videoPath);
		} catch (IOException e) {
		}
		try {
			_mediaPlayer = new MediaPlayer();
			if (afd != null) {
				try {
					_mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				} finally {
					// The descriptor may be closed as soon as setDataSource returns, so the
					// finally closes it whether the call succeeds or fails.
					afd.close();
				}
			} else {
				_mediaPlayer.setDataSource(videoPath);
			}
			_mediaPlayer.setOnPreparedListener(this);
			_mediaPlayer.setOnCompletionListener(this);
			_mediaPlayer.setOnBufferingUpdateListener(this);
			_mediaPlayer.setOnErrorListener(this);
            _mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            
            // SurfaceTexture and Surface need API 14; below that no renderer is made and
            // updateTexture does nothing. The private EGL14 context also needs API 17 and device
            // type 4.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            	IGLRendererContext ctx = null;
            	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && _graphicsDeviceType == 4)
            	{
            		ctx = new EGL14RendererContext();
            	}
            	
				_renderer = new GLRenderer();
				_renderer.init(_graphicsDeviceType, ctx);
				_mediaPlayer.setSurface(_renderer.getSurface());
			}
			
			// Preparation finishes in onPrepared. Until then start, stop, seekTo and pause are
			// ignored because the state is PREPARING.
			_mediaPlayer.prepareAsync();
			_state = STATE_PREPARING;
		} catch (IOException e) {
			// Any failure leaves the state at ERROR. A player already created stays in
			// _mediaPlayer and is released by the next unload or load.
			_state = STATE_ERROR;
		} catch (Exception e) {
			_state = STATE_ERROR;
		}
	}
	
	/**
	 * Does nothing without a player. stop can throw in states that do not allow it, so its
	 * exception is ignored and release still follows. The renderer is destroyed after the player,
	 * so MediaPlayer no longer writes to its Surface.
	 */
	public void unload() {
		if (_mediaPlayer == null) {
			return;
		}
		try
		{
			_mediaPlayer.stop();
		} catch (Exception e) {
		}
		_mediaPlayer.release();
		_mediaPlayer = null;
		if (_renderer != null) {
			_renderer.destroy();
			_renderer = null;
		}
		_state = STATE_IDLE;
	}
	
	/**
	 * Call once per rendered frame on the thread whose GL context is current. Frames are pulled
	 * only while PLAYING, so a seek while paused does not update the texture.
	 */
	public void updateTexture() {
		if (_state != STATE_PLAYING) {
			return;
		}
		if (_renderer != null) {
			_renderer.updateTexture();
		}
	}
	
	public void start() {
		if (_state != STATE_PREPARED && _state != STATE_PLAYING && _state != STATE_PAUSED && _state != STATE_PLAYBACK_COMPLETED) {
			return;
		}
		
		_mediaPlayer.start();
		_state = STATE_PLAYING;
	}
	
	/**
	 * After stop the state is IDLE, so start, seekTo and pause are refused until load runs again.
	 */
	public void stop() {
		if (_state != STATE_PREPARED && _state != STATE_PLAYING && _state != STATE_PAUSED && _state != STATE_PLAYBACK_COMPLETED) {
			return;
		}
		
		_mediaPlayer.stop();
		_state = STATE_IDLE;
	}
	
	public void pause() {
		if (_state != STATE_PLAYING && _state != STATE_PAUSED) {
			return;
		}
		_mediaPlayer.pause();
		_state = STATE_PAUSED;
	}
	
	/**
	 * Calls the player without a state check, so load must have created a player first.
	 */
	public int getDuration() {
		return _mediaPlayer.getDuration();
	}

	public void seekTo(final int msec) {
		if (_state != STATE_PREPARED && _state != STATE_PLAYING && _state != STATE_PAUSED && _state != STATE_PLAYBACK_COMPLETED) {
			return;
		}
		_mediaPlayer.seekTo(msec);
	}

	public int getCurrentPosition() {
		return _mediaPlayer.getCurrentPosition();
	}

	public boolean isPlaying() {
		return _mediaPlayer.isPlaying();
	}
	
	/**
	 * Only records the flag. Looping happens in onCompletion by seeking to 0 and restarting, not
	 * through MediaPlayer's own looping.
	 */
	public void setLooping(boolean looping) {
		_loop = looping;
	}
	
	public void setVolume(float volume) {
		_mediaPlayer.setVolume(volume, volume);
	}
	
    public int getCurrentBufferPercentage() {
        return _currentBufferPercentage;
    }
    
    /**
     * These setters override the size taken in onPrepared; the values reach the renderer only when
     * setUnityTextureId is called.
     */
    public void setVideoWidth(int width) {
    	_videoWidth = width;
    }

    public int getVideoWidth() {
        return _videoWidth;
    }
    
    public void setVideoHeight(int height) {
    	_videoHeight = height;
    }
    
    public int getVideoHeight() {
        return _videoHeight;
    }
    
    /**
     * Passes the current width and height to the renderer before creating the framebuffer, because
     * every draw uses them. Call it after onPrepared or the size setters, or the size is 0x0.
     * Without a renderer (below API 14 or before load) it does nothing.
     */
    public void setUnityTextureId(int glId) {
    	if (_renderer != null) {
    		_renderer.setVideoSize(_videoWidth, _videoHeight);
    		_renderer.setUnityTextureId(glId);
    	}
    }
    
    public long getVideoFrameAddress() {
    	if (_renderer != null) {
    		return _renderer.getVideoFrameAddress();
    	}
    	return 0;
    }
    
    public long getVideoFrameCapacity() {
    	if (_renderer != null) {
    		return _renderer.getVideoFrameCapacity();
    	}
    	return 0;
    }
    
    public int getState() {
    	return _state;
    }
    
	/**
	 * Does not start playback; the caller calls start once getState reports PREPARED.
	 */
	public void onPrepared(MediaPlayer mp) {
		_state = STATE_PREPARED;
		_videoWidth = mp.getVideoWidth();
		_videoHeight = mp.getVideoHeight();
	}

	/**
	 * With looping on, the state stays PLAYING, and an IllegalStateException from the restart is
	 * dropped.
	 */
	public void onCompletion(MediaPlayer mp) {
		if (_loop) {
			 try {
				 mp.seekTo(0);
				 mp.start();
			 }catch (IllegalStateException e) {
			}
		} else {
			_state = STATE_PLAYBACK_COMPLETED;
		}
	}

	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		_currentBufferPercentage = percent;
	}

	/**
	 * Returning true marks the error as handled, so MediaPlayer does not also call onCompletion.
	 */
	public boolean onError(MediaPlayer mp, int what, int extra) {
		_state = STATE_ERROR;
		return true;
	}
}
