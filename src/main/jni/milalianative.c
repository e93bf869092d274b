/*
 * Native side of cn.milalia.recorder.MilaLiaNative: the FBO helpers and the frame capture of the
 * GL, Cocos2d-x and Unity recorders, in OpenGL ES 2.
 *
 * prepareFbo reserves an off-screen target (a colour texture in a framebuffer) and returns its
 * index. Its GL objects are made on first use in the EGL context current then, and made again
 * when another context is current (a new GL surface), so prepareFbo may be called before the
 * render thread has a context. With no context current on the calling thread (as under
 * Robolectric, which has no GPU) every call does nothing, and captureFrameByfbo leaves the
 * buffer as it is.
 *
 * Indexes start at INDEX_BASE, so that unbineFbo can tell them from the raw framebuffer names
 * that the engines pass (the one given to setScreenFbo, often 0).
 */
#include <pthread.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

#include <EGL/egl.h>
#include <GLES2/gl2.h>

#include <jni.h>

#define INDEX_BASE 0x10000

struct fbo {
	int used;
	int w, h;
	float sx, sy;          /* the part of the texture that holds the picture */
	EGLContext ctx;        /* the context the GL objects below belong to */
	GLuint fb, tex;
};

static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;
static struct fbo *g_fbos;     /* grown as needed (an app may make many GL surfaces) */
static int g_fbo_count;
static GLuint g_screen_fbo;

/* the program that draws a texture over the whole target, per context */
static EGLContext g_prog_ctx = EGL_NO_CONTEXT;
static GLuint g_prog;
static GLint g_u_tex, g_u_scale;

static uint8_t *g_scratch;
static size_t g_scratch_size;

static const char *VERTEX_SHADER =
	"attribute vec2 pos;\n"
	"uniform vec2 scale;\n"
	"varying vec2 uv;\n"
	"void main() {\n"
	"	uv = (pos * 0.5 + 0.5) * scale;\n"
	"	gl_Position = vec4(pos, 0.0, 1.0);\n"
	"}\n";

static const char *FRAGMENT_SHADER =
	"precision mediump float;\n"
	"uniform sampler2D tex;\n"
	"varying vec2 uv;\n"
	"void main() {\n"
	"	gl_FragColor = texture2D(tex, uv);\n"
	"}\n";

static const GLfloat QUAD[] = { -1.f, -1.f, 1.f, -1.f, -1.f, 1.f, 1.f, 1.f };

static int has_context(void)
{
	return eglGetCurrentContext() != EGL_NO_CONTEXT;
}

/* The entry of an index, or NULL. Caller holds g_lock. */
static struct fbo *entry(jint index)
{
	int slot = index - INDEX_BASE;

	if (slot < 0 || slot >= g_fbo_count || !g_fbos[slot].used) {
		return NULL;
	}
	return &g_fbos[slot];
}

/* Makes the GL objects of f in the current context if it has none there. Caller holds g_lock. */
static int ensure(struct fbo *f)
{
	EGLContext ctx = eglGetCurrentContext();

	if (ctx == EGL_NO_CONTEXT) {
		return 0;
	}
	if (f->ctx == ctx && f->fb) {
		return 1;
	}
	/* objects of another context are that context's: they are not ours to delete here */
	glGenTextures(1, &f->tex);
	glBindTexture(GL_TEXTURE_2D, f->tex);
	glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_LINEAR);
	glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_LINEAR);
	glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE);
	glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE);
	glTexImage2D(GL_TEXTURE_2D, 0, GL_RGBA, f->w, f->h, 0, GL_RGBA, GL_UNSIGNED_BYTE, NULL);
	glGenFramebuffers(1, &f->fb);
	glBindFramebuffer(GL_FRAMEBUFFER, f->fb);
	glFramebufferTexture2D(GL_FRAMEBUFFER, GL_COLOR_ATTACHMENT0, GL_TEXTURE_2D, f->tex, 0);
	if (glCheckFramebufferStatus(GL_FRAMEBUFFER) != GL_FRAMEBUFFER_COMPLETE) {
		glBindFramebuffer(GL_FRAMEBUFFER, g_screen_fbo);
		glDeleteFramebuffers(1, &f->fb);
		glDeleteTextures(1, &f->tex);
		f->fb = f->tex = 0;
		return 0;
	}
	glBindFramebuffer(GL_FRAMEBUFFER, g_screen_fbo);
	f->ctx = ctx;
	return 1;
}

static GLuint compile(GLenum type, const char *src)
{
	GLuint s = glCreateShader(type);
	GLint ok = 0;

	glShaderSource(s, 1, &src, NULL);
	glCompileShader(s);
	glGetShaderiv(s, GL_COMPILE_STATUS, &ok);
	if (!ok) {
		glDeleteShader(s);
		return 0;
	}
	return s;
}

/* The texture-drawing program of the current context. Caller holds g_lock. */
static int ensure_program(void)
{
	EGLContext ctx = eglGetCurrentContext();
	GLuint vs, fs, p;
	GLint ok = 0;

	if (g_prog && g_prog_ctx == ctx) {
		return 1;
	}
	vs = compile(GL_VERTEX_SHADER, VERTEX_SHADER);
	fs = compile(GL_FRAGMENT_SHADER, FRAGMENT_SHADER);
	if (!vs || !fs) {
		glDeleteShader(vs);
		glDeleteShader(fs);
		return 0;
	}
	p = glCreateProgram();
	glAttachShader(p, vs);
	glAttachShader(p, fs);
	glBindAttribLocation(p, 0, "pos");
	glLinkProgram(p);
	glDeleteShader(vs);
	glDeleteShader(fs);
	glGetProgramiv(p, GL_LINK_STATUS, &ok);
	if (!ok) {
		glDeleteProgram(p);
		return 0;
	}
	g_prog = p;
	g_prog_ctx = ctx;
	g_u_tex = glGetUniformLocation(p, "tex");
	g_u_scale = glGetUniformLocation(p, "scale");
	return 1;
}

/*
 * Draws texture tex (the part sx, sy of it) over the whole of framebuffer fb, w x h, leaving the
 * engine's GL state as it was but for the framebuffer binding (fb) and the viewport.
 */
static void draw_texture(GLuint tex, float sx, float sy, GLuint fb, int w, int h)
{
	static const GLenum CAPS[] = { GL_BLEND, GL_DEPTH_TEST, GL_SCISSOR_TEST, GL_STENCIL_TEST,
			GL_CULL_FACE };
	GLboolean caps[sizeof(CAPS) / sizeof(CAPS[0])];
	GLint prog, active, bound, buffer, attrib;
	size_t i;

	if (!ensure_program()) {
		return;
	}
	glGetIntegerv(GL_CURRENT_PROGRAM, &prog);
	glGetIntegerv(GL_ACTIVE_TEXTURE, &active);
	glActiveTexture(GL_TEXTURE0);
	glGetIntegerv(GL_TEXTURE_BINDING_2D, &bound);
	glGetIntegerv(GL_ARRAY_BUFFER_BINDING, &buffer);
	glGetVertexAttribiv(0, GL_VERTEX_ATTRIB_ARRAY_ENABLED, &attrib);
	for (i = 0; i < sizeof(CAPS) / sizeof(CAPS[0]); i++) {
		caps[i] = glIsEnabled(CAPS[i]);
		glDisable(CAPS[i]);
	}

	glBindFramebuffer(GL_FRAMEBUFFER, fb);
	glViewport(0, 0, w, h);
	glUseProgram(g_prog);
	glBindTexture(GL_TEXTURE_2D, tex);
	glUniform1i(g_u_tex, 0);
	glUniform2f(g_u_scale, sx, sy);
	glBindBuffer(GL_ARRAY_BUFFER, 0);
	glVertexAttribPointer(0, 2, GL_FLOAT, GL_FALSE, 0, QUAD);
	glEnableVertexAttribArray(0);
	glDrawArrays(GL_TRIANGLE_STRIP, 0, 4);

	if (!attrib) {
		glDisableVertexAttribArray(0);
	}
	glBindBuffer(GL_ARRAY_BUFFER, buffer);
	glBindTexture(GL_TEXTURE_2D, bound);
	glActiveTexture(active);
	glUseProgram(prog);
	for (i = 0; i < sizeof(CAPS) / sizeof(CAPS[0]); i++) {
		if (caps[i]) {
			glEnable(CAPS[i]);
		}
	}
}

/* Reads f's pixels, RGBA bottom-up, into g_scratch. Caller holds g_lock. */
static uint8_t *read_rgba(struct fbo *f)
{
	size_t need = (size_t)f->w * f->h * 4;

	if (g_scratch_size < need) {
		uint8_t *p = realloc(g_scratch, need);

		if (!p) {
			return NULL;
		}
		g_scratch = p;
		g_scratch_size = need;
	}
	glBindFramebuffer(GL_FRAMEBUFFER, f->fb);
	glPixelStorei(GL_PACK_ALIGNMENT, 4);
	glReadPixels(0, 0, f->w, f->h, GL_RGBA, GL_UNSIGNED_BYTE, g_scratch);
	glBindFramebuffer(GL_FRAMEBUFFER, g_screen_fbo);
	return g_scratch;
}

JNIEXPORT jint JNICALL Java_cn_milalia_recorder_MilaLiaNative_prepareFbo(JNIEnv *env, jclass cls,
		jint width, jint height, jfloat xTranslate, jfloat yTranslate)
{
	int slot;

	if (width <= 0 || height <= 0) {
		return -1;
	}
	pthread_mutex_lock(&g_lock);
	for (slot = 0; slot < g_fbo_count && g_fbos[slot].used; slot++) {
	}
	if (slot == g_fbo_count) {
		int count = g_fbo_count ? g_fbo_count * 2 : 8;
		struct fbo *p = realloc(g_fbos, count * sizeof(*p));

		if (!p) {
			pthread_mutex_unlock(&g_lock);
			return -1;
		}
		memset(p + g_fbo_count, 0, (count - g_fbo_count) * sizeof(*p));
		g_fbos = p;
		g_fbo_count = count;
	}
	g_fbos[slot] = (struct fbo){ 1, width, height, xTranslate, yTranslate, EGL_NO_CONTEXT, 0, 0 };
	if (has_context()) {
		ensure(&g_fbos[slot]);
	}
	pthread_mutex_unlock(&g_lock);
	return INDEX_BASE + slot;
}

JNIEXPORT void JNICALL Java_cn_milalia_recorder_MilaLiaNative_bineFbo(JNIEnv *env, jclass cls,
		jint index)
{
	struct fbo *f;

	pthread_mutex_lock(&g_lock);
	f = entry(index);
	if (f && ensure(f)) {
		glBindFramebuffer(GL_FRAMEBUFFER, f->fb);
		glViewport(0, 0, f->w, f->h);
	}
	pthread_mutex_unlock(&g_lock);
}

JNIEXPORT void JNICALL Java_cn_milalia_recorder_MilaLiaNative_setScreenFbo(JNIEnv *env,
		jclass cls, jint fbo)
{
	pthread_mutex_lock(&g_lock);
	g_screen_fbo = (GLuint)fbo;
	pthread_mutex_unlock(&g_lock);
}

/*
 * Draws index's picture into target, scaled to fill it: target is another index, or else a raw
 * framebuffer (the screen, as big as index). The screen framebuffer is bound afterwards.
 */
JNIEXPORT void JNICALL Java_cn_milalia_recorder_MilaLiaNative_unbineFbo(JNIEnv *env, jclass cls,
		jint index, jint target)
{
	struct fbo *src, *dst;

	pthread_mutex_lock(&g_lock);
	src = entry(index);
	dst = entry(target);
	if (src && ensure(src)) {
		if (!dst) {
			draw_texture(src->tex, src->sx, src->sy, (GLuint)target, src->w, src->h);
		} else if (dst != src && ensure(dst)) {
			draw_texture(src->tex, src->sx, src->sy, dst->fb, dst->w, dst->h);
			glBindFramebuffer(GL_FRAMEBUFFER, g_screen_fbo);
			glViewport(0, 0, src->w, src->h);
		}
	}
	pthread_mutex_unlock(&g_lock);
}

/* Draws the engine's texture (a Unity RenderTexture) into the target index. */
JNIEXPORT void JNICALL Java_cn_milalia_recorder_MilaLiaNative_drawTexture(JNIEnv *env,
		jclass cls, jint index, jint texture)
{
	struct fbo *f;

	pthread_mutex_lock(&g_lock);
	f = entry(index);
	if (f && texture > 0 && ensure(f)) {
		draw_texture((GLuint)texture, 1.f, 1.f, f->fb, f->w, f->h);
		glBindFramebuffer(GL_FRAMEBUFFER, g_screen_fbo);
	}
	pthread_mutex_unlock(&g_lock);
}

/*
 * Reads index's picture into the direct buffer as RGB565 (little-endian), w*h*2 bytes. Rows stay
 * bottom-up as GL has them, unless topDown asks for them the other way.
 */
JNIEXPORT void JNICALL Java_cn_milalia_recorder_MilaLiaNative_captureFrameByfbo(JNIEnv *env,
		jclass cls, jint index, jboolean topDown, jobject buffer)
{
	struct fbo *f;
	uint8_t *out, *rgba;
	int x, y;

	out = buffer ? (*env)->GetDirectBufferAddress(env, buffer) : NULL;
	if (!out) {
		return;
	}
	pthread_mutex_lock(&g_lock);
	f = entry(index);
	if (f && (*env)->GetDirectBufferCapacity(env, buffer) >= (jlong)f->w * f->h * 2 && ensure(f)
			&& (rgba = read_rgba(f)) != NULL) {
		for (y = 0; y < f->h; y++) {
			const uint8_t *s = rgba + (size_t)y * f->w * 4;
			uint8_t *d = out + (size_t)(topDown ? f->h - 1 - y : y) * f->w * 2;

			for (x = 0; x < f->w; x++, s += 4, d += 2) {
				uint16_t v = (uint16_t)(((s[0] & 0xf8) << 8) | ((s[1] & 0xfc) << 3) | (s[2] >> 3));

				d[0] = (uint8_t)v;
				d[1] = (uint8_t)(v >> 8);
			}
		}
	}
	pthread_mutex_unlock(&g_lock);
}

/* Reads index back (the pixels are dropped): waits for the GPU to finish drawing it. */
JNIEXPORT void JNICALL Java_cn_milalia_recorder_MilaLiaNative_readPixels(JNIEnv *env, jclass cls,
		jint width, jint height, jint index)
{
	struct fbo *f;

	pthread_mutex_lock(&g_lock);
	f = entry(index);
	if (f && f->w == width && f->h == height && ensure(f)) {
		read_rgba(f);
	}
	pthread_mutex_unlock(&g_lock);
}

/* Frees index; its GL objects are deleted if their context is current. */
JNIEXPORT void JNICALL Java_cn_milalia_recorder_MilaLiaNative_deleteFbo(JNIEnv *env, jclass cls,
		jint index)
{
	struct fbo *f;

	pthread_mutex_lock(&g_lock);
	f = entry(index);
	if (f) {
		if (f->fb && f->ctx == eglGetCurrentContext()) {
			glDeleteFramebuffers(1, &f->fb);
			glDeleteTextures(1, &f->tex);
		}
		f->used = 0;
	}
	pthread_mutex_unlock(&g_lock);
}
