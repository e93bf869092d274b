/*
 * Native side of cn.milalia.testing.Gpu: a GPU for the tests, which Robolectric lacks. Mesa's
 * software renderer gives a GLES 2 context on an off-screen surface, current on the calling
 * thread, as a device's EGL would on a GL thread; and the app or game's picture is drawn into
 * whatever framebuffer is bound.
 */
#include <EGL/egl.h>
#include <EGL/eglext.h>
#include <GLES2/gl2.h>

#include <jni.h>

JNIEXPORT jboolean JNICALL Java_cn_milalia_testing_Gpu_makeCurrent(JNIEnv *env, jclass cls,
		jint width, jint height)
{
	static const EGLint config_attrs[] = { EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
			EGL_SURFACE_TYPE, EGL_PBUFFER_BIT, EGL_RED_SIZE, 8, EGL_GREEN_SIZE, 8,
			EGL_BLUE_SIZE, 8, EGL_NONE };
	static const EGLint context_attrs[] = { EGL_CONTEXT_CLIENT_VERSION, 2, EGL_NONE };
	EGLint surface_attrs[] = { EGL_WIDTH, width, EGL_HEIGHT, height, EGL_NONE };
	PFNEGLGETPLATFORMDISPLAYEXTPROC get_display;
	EGLDisplay display;
	EGLConfig config;
	EGLint n = 0;
	EGLContext context;
	EGLSurface surface;

	get_display = (PFNEGLGETPLATFORMDISPLAYEXTPROC)eglGetProcAddress("eglGetPlatformDisplayEXT");
	if (!get_display) {
		return JNI_FALSE;
	}
	display = get_display(EGL_PLATFORM_SURFACELESS_MESA, EGL_DEFAULT_DISPLAY, NULL);
	if (!eglInitialize(display, NULL, NULL) || !eglChooseConfig(display, config_attrs, &config, 1, &n)
			|| n < 1 || !eglBindAPI(EGL_OPENGL_ES_API)) {
		return JNI_FALSE;
	}
	context = eglCreateContext(display, config, EGL_NO_CONTEXT, context_attrs);
	surface = eglCreatePbufferSurface(display, config, surface_attrs);
	if (context == EGL_NO_CONTEXT || surface == EGL_NO_SURFACE) {
		return JNI_FALSE;
	}
	return eglMakeCurrent(display, surface, surface, context) ? JNI_TRUE : JNI_FALSE;
}

/* The picture: the upper half of the viewport red, the lower half blue. */
JNIEXPORT void JNICALL Java_cn_milalia_testing_Gpu_drawScene(JNIEnv *env, jclass cls)
{
	GLint vp[4];

	glGetIntegerv(GL_VIEWPORT, vp);
	glEnable(GL_SCISSOR_TEST);
	glScissor(vp[0], vp[1] + vp[3] / 2, vp[2], vp[3] - vp[3] / 2);
	glClearColor(1.f, 0.f, 0.f, 1.f);
	glClear(GL_COLOR_BUFFER_BIT);
	glScissor(vp[0], vp[1], vp[2], vp[3] / 2);
	glClearColor(0.f, 0.f, 1.f, 1.f);
	glClear(GL_COLOR_BUFFER_BIT);
	glDisable(GL_SCISSOR_TEST);
}
