/*
 * Native side of cn.milalia.recorder.Mp4Muxer: encodes RGB565 frames to H.264 and 16-bit PCM to
 * AAC, and muxes both into an MP4 file with FFmpeg (libavformat/libavcodec/libswscale).
 *
 * One global muxer (one recording at a time). Every piece of state below is guarded by g_lock,
 * because pushVideo, pushAudio and start/pause/stop arrive on different Java threads. The log
 * file has its own lock (g_log_lock), which is only ever taken innermost, so FFmpeg may log from
 * any thread (including its own worker threads) while g_lock is held.
 */
#define _POSIX_C_SOURCE 200809L /* clock_gettime, localtime_r, strdup */

#include <errno.h>
#include <pthread.h>
#include <stdarg.h>
#include <stddef.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <unistd.h>

#include <libavcodec/avcodec.h>
#include <libavformat/avformat.h>
#include <libavutil/channel_layout.h>
#include <libavutil/error.h>
#include <libavutil/log.h>
#include <libavutil/mathematics.h>
#include <libavutil/opt.h>
#include <libavutil/time.h>
#include <libswscale/swscale.h>

#include <jni.h>

#define TAG "mp4muxer"
/* How many errors a push path may log per recording, so a bad stream cannot flood the log. */
#define PUSH_ERROR_BUDGET 20
#define MAX_AUDIO_CHANNELS 8

/* ------------------------------------------------------------------------------------------ */
/* Log                                                                                        */
/* ------------------------------------------------------------------------------------------ */

static pthread_mutex_t g_log_lock = PTHREAD_MUTEX_INITIALIZER;
static FILE *g_log_file;        /* NULL: own messages go to stderr, FFmpeg's are dropped */
static char *g_log_path;
static int g_log_line_start = 1; /* the next FFmpeg output begins a new line */

/* Writes "YYYY-mm-dd HH:MM:SS " to f. Caller holds g_log_lock. */
static void log_timestamp(FILE *f)
{
	struct timespec ts;
	struct tm tm;
	char buf[32];

	clock_gettime(CLOCK_REALTIME, &ts);
	localtime_r(&ts.tv_sec, &tm);
	if (strftime(buf, sizeof(buf), "%Y-%m-%d %H:%M:%S", &tm) > 0) {
		fprintf(f, "%s.%03ld ", buf, ts.tv_nsec / 1000000L);
	}
}

/* This file's own error messages (one line each). */
static void log_msg(const char *fmt, ...) __attribute__((format(printf, 1, 2)));
static void log_msg(const char *fmt, ...)
{
	va_list ap;
	FILE *f;

	pthread_mutex_lock(&g_log_lock);
	f = g_log_file ? g_log_file : stderr;
	if (!g_log_line_start) {
		/* an unfinished FFmpeg line is pending: do not glue onto it */
		fputc('\n', f);
		g_log_line_start = 1;
	}
	log_timestamp(f);
	fputs("[" TAG "] ", f);
	va_start(ap, fmt);
	vfprintf(f, fmt, ap);
	va_end(ap);
	fputc('\n', f);
	fflush(f);
	pthread_mutex_unlock(&g_log_lock);
}

/* Logs msg followed by FFmpeg's text for the error code err. */
static void log_av_error(const char *what, int err)
{
	char buf[AV_ERROR_MAX_STRING_SIZE];

	av_strerror(err, buf, sizeof(buf));
	log_msg("%s: %s (%d)", what, buf, err);
}

/* av_log callback: warnings and worse go to the log file. */
static void av_log_to_file(void *avcl, int level, const char *fmt, va_list vl)
{
	char line[1024];
	int print_prefix;
	size_t len;

	if ((level & 0xff) > AV_LOG_WARNING) {
		return;
	}
	pthread_mutex_lock(&g_log_lock);
	if (g_log_file) {
		print_prefix = g_log_line_start;
		av_log_format_line2(avcl, level & 0xff, fmt, vl, line, sizeof(line), &print_prefix);
		len = strlen(line);
		if (len > 0) {
			if (g_log_line_start) {
				log_timestamp(g_log_file);
			}
			fputs(line, g_log_file);
			g_log_line_start = line[len - 1] == '\n';
			fflush(g_log_file);
		}
	}
	pthread_mutex_unlock(&g_log_lock);
}

/* ------------------------------------------------------------------------------------------ */
/* Muxer state (all guarded by g_lock)                                                        */
/* ------------------------------------------------------------------------------------------ */

static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;

/* parameters for the next start */
static int g_width, g_height, g_fps, g_video_bit_rate, g_transpose;
static int g_audio_set, g_sample_rate, g_channels, g_audio_bit_rate;

/* the open recording */
static int g_started;           /* header written, pushes accepted */
static AVFormatContext *g_fmt;
static int g_header_written;
static char *g_out_path;        /* the file start created, removed again if start fails */
static AVPacket *g_pkt;

static AVCodecContext *g_venc;
static AVStream *g_vst;
static AVFrame *g_vframe;
static struct SwsContext *g_sws;
static int g_src_w, g_src_h;    /* size of the RGB565 frames pushed */
static int g_rec_transpose;     /* transpose in force for this recording */
static int64_t g_last_vpts;

static AVCodecContext *g_aenc;
static AVStream *g_ast;
static AVFrame *g_aframe;
static int g_aframe_size;       /* samples per encoder frame */
static int g_afill;             /* samples already in g_aframe */
static int64_t g_apts;          /* samples counted so far */
static uint8_t g_acarry[MAX_AUDIO_CHANNELS * 2]; /* an incomplete sample frame between pushes */
static int g_acarry_len;

static int64_t g_start_us;      /* av_gettime_relative() at start */
static int64_t g_paused_total_us;
static int64_t g_pause_begin_us;
static int g_paused;

static int g_push_errors;       /* errors left to log in this recording */

/* Logs a push-path error unless this recording has used up its budget. Caller holds g_lock. */
static int push_error_allowed(void)
{
	if (g_push_errors <= 0) {
		return 0;
	}
	if (--g_push_errors == 0) {
		log_msg("too many errors; further push errors of this recording are not logged");
	}
	return 1;
}

/* Frees everything of the recording (without writing a trailer). Caller holds g_lock. */
static void free_recording(void)
{
	sws_freeContext(g_sws);
	g_sws = NULL;
	av_frame_free(&g_vframe);
	av_frame_free(&g_aframe);
	av_packet_free(&g_pkt);
	avcodec_free_context(&g_venc);
	avcodec_free_context(&g_aenc);
	if (g_fmt) {
		if (g_fmt->pb && !(g_fmt->oformat->flags & AVFMT_NOFILE)) {
			avio_closep(&g_fmt->pb);
		}
		avformat_free_context(g_fmt);
		g_fmt = NULL;
	}
	g_vst = NULL;
	g_ast = NULL;
	free(g_out_path);
	g_out_path = NULL;
	g_started = 0;
	g_header_written = 0;
	g_paused = 0;
	g_afill = 0;
	g_acarry_len = 0;
}

/* Sends frame (NULL = flush) to enc and writes all packets it returns. Caller holds g_lock. */
static int encode_write(AVCodecContext *enc, AVStream *st, AVFrame *frame)
{
	int ret;

	ret = avcodec_send_frame(enc, frame);
	if (ret < 0) {
		if (frame == NULL || push_error_allowed()) {
			log_av_error(enc->codec_type == AVMEDIA_TYPE_VIDEO ?
					"sending a video frame to the encoder" :
					"sending an audio frame to the encoder", ret);
		}
		return ret;
	}
	for (;;) {
		ret = avcodec_receive_packet(enc, g_pkt);
		if (ret == AVERROR(EAGAIN) || ret == AVERROR_EOF) {
			return 0;
		}
		if (ret < 0) {
			if (frame == NULL || push_error_allowed()) {
				log_av_error("receiving a packet from the encoder", ret);
			}
			return ret;
		}
		/* The MP4 muxer takes each sample's duration from the next one's dts; only the last
		 * video sample needs this, and one frame tick is right for it. */
		if (enc->codec_type == AVMEDIA_TYPE_VIDEO && g_pkt->duration <= 0) {
			g_pkt->duration = 1;
		}
		av_packet_rescale_ts(g_pkt, enc->time_base, st->time_base);
		g_pkt->stream_index = st->index;
		ret = av_interleaved_write_frame(g_fmt, g_pkt); /* takes the packet's reference */
		if (ret < 0) {
			if (frame == NULL || push_error_allowed()) {
				log_av_error("writing a packet", ret);
			}
			return ret;
		}
	}
}

/* Finds the H.264 encoder: libx264 if present, else FFmpeg's default one. */
static const AVCodec *find_h264_encoder(void)
{
	const AVCodec *codec = avcodec_find_encoder_by_name("libx264");

	if (!codec) {
		codec = avcodec_find_encoder(AV_CODEC_ID_H264);
	}
	return codec;
}

/* Allocates and opens an H.264 encoder context. Returns NULL (after logging if log) on failure. */
static AVCodecContext *open_h264(const AVCodec *codec, int w, int h, int fps, int bit_rate,
		int global_header, int log)
{
	AVCodecContext *c = avcodec_alloc_context3(codec);
	int ret;

	if (!c) {
		if (log) {
			log_msg("cannot allocate the video encoder context");
		}
		return NULL;
	}
	c->width = w;
	c->height = h;
	c->pix_fmt = AV_PIX_FMT_YUV420P;
	c->time_base = (AVRational){ 1, fps };
	c->framerate = (AVRational){ fps, 1 };
	c->bit_rate = bit_rate;
	c->gop_size = fps * 2;
	c->max_b_frames = 0;
	if (global_header) {
		c->flags |= AV_CODEC_FLAG_GLOBAL_HEADER;
	}
	if (strcmp(codec->name, "libx264") == 0) {
		av_opt_set(c->priv_data, "preset", "ultrafast", 0);
	}
	ret = avcodec_open2(c, codec, NULL);
	if (ret < 0) {
		if (log) {
			log_av_error("cannot open the H.264 encoder", ret);
		}
		avcodec_free_context(&c);
		return NULL;
	}
	return c;
}

/* Opens the recording at path with the stored parameters. Caller holds g_lock. */
static int open_recording(const char *path)
{
	const AVCodec *vcodec, *acodec;
	int global_header, ret, enc_w, enc_h, fps, bit_rate;

	if (g_width < 2 || g_height < 2 || (int64_t)g_width * g_height > (1 << 26)) {
		log_msg("start: bad video size %dx%d (setVideoParameter not called?)", g_width, g_height);
		return -1;
	}
	fps = g_fps > 0 ? g_fps : 30;
	if (fps > 1000) {
		fps = 1000;
	}
	bit_rate = g_video_bit_rate > 0 ? g_video_bit_rate : 3 * 512 * 1024;
	/* yuv420p needs even sizes: an odd last column or bottom row is cropped away */
	enc_w = g_width & ~1;
	enc_h = g_height & ~1;

	ret = avformat_alloc_output_context2(&g_fmt, NULL, "mp4", path);
	if (ret < 0 || !g_fmt) {
		log_av_error("cannot create the MP4 muxer", ret);
		return -1;
	}
	global_header = (g_fmt->oformat->flags & AVFMT_GLOBALHEADER) != 0;

	g_pkt = av_packet_alloc();
	if (!g_pkt) {
		log_msg("cannot allocate a packet");
		return -1;
	}

	/* video */
	vcodec = find_h264_encoder();
	if (!vcodec) {
		log_msg("no H.264 encoder");
		return -1;
	}
	g_venc = open_h264(vcodec, enc_w, enc_h, fps, bit_rate, global_header, 1);
	if (!g_venc) {
		return -1;
	}
	g_vst = avformat_new_stream(g_fmt, NULL);
	if (!g_vst) {
		log_msg("cannot add the video stream");
		return -1;
	}
	g_vst->time_base = g_venc->time_base;
	g_vst->avg_frame_rate = g_venc->framerate;
	ret = avcodec_parameters_from_context(g_vst->codecpar, g_venc);
	if (ret < 0) {
		log_av_error("cannot copy the video parameters", ret);
		return -1;
	}
	g_vframe = av_frame_alloc();
	if (!g_vframe) {
		log_msg("cannot allocate a video frame");
		return -1;
	}
	g_vframe->format = AV_PIX_FMT_YUV420P;
	g_vframe->width = enc_w;
	g_vframe->height = enc_h;
	ret = av_frame_get_buffer(g_vframe, 0);
	if (ret < 0) {
		log_av_error("cannot allocate the video frame buffer", ret);
		return -1;
	}
	g_sws = sws_getContext(enc_w, enc_h, AV_PIX_FMT_RGB565LE, enc_w, enc_h, AV_PIX_FMT_YUV420P,
			SWS_BILINEAR, NULL, NULL, NULL);
	if (!g_sws) {
		log_msg("cannot create the RGB565 to YUV420P converter");
		return -1;
	}
	g_src_w = g_width;
	g_src_h = g_height;
	g_rec_transpose = g_transpose;

	/* audio, only if setAudioParameter was called for this recording */
	if (g_audio_set) {
		if (g_sample_rate <= 0 || g_channels < 1 || g_channels > MAX_AUDIO_CHANNELS) {
			log_msg("start: bad audio parameters: %d Hz, %d channels", g_sample_rate, g_channels);
			return -1;
		}
		acodec = avcodec_find_encoder_by_name("aac");
		if (!acodec) {
			log_msg("no AAC encoder");
			return -1;
		}
		g_aenc = avcodec_alloc_context3(acodec);
		if (!g_aenc) {
			log_msg("cannot allocate the audio encoder context");
			return -1;
		}
		g_aenc->sample_fmt = AV_SAMPLE_FMT_FLTP;
		g_aenc->sample_rate = g_sample_rate;
		av_channel_layout_default(&g_aenc->ch_layout, g_channels);
		g_aenc->bit_rate = g_audio_bit_rate > 0 ? g_audio_bit_rate : 64000;
		g_aenc->time_base = (AVRational){ 1, g_sample_rate };
		if (global_header) {
			g_aenc->flags |= AV_CODEC_FLAG_GLOBAL_HEADER;
		}
		ret = avcodec_open2(g_aenc, acodec, NULL);
		if (ret < 0) {
			log_av_error("cannot open the AAC encoder", ret);
			return -1;
		}
		g_ast = avformat_new_stream(g_fmt, NULL);
		if (!g_ast) {
			log_msg("cannot add the audio stream");
			return -1;
		}
		g_ast->time_base = g_aenc->time_base;
		ret = avcodec_parameters_from_context(g_ast->codecpar, g_aenc);
		if (ret < 0) {
			log_av_error("cannot copy the audio parameters", ret);
			return -1;
		}
		g_aframe_size = g_aenc->frame_size > 0 ? g_aenc->frame_size : 1024;
		g_aframe = av_frame_alloc();
		if (!g_aframe) {
			log_msg("cannot allocate an audio frame");
			return -1;
		}
		g_aframe->format = AV_SAMPLE_FMT_FLTP;
		g_aframe->sample_rate = g_sample_rate;
		g_aframe->nb_samples = g_aframe_size;
		ret = av_channel_layout_copy(&g_aframe->ch_layout, &g_aenc->ch_layout);
		if (ret >= 0) {
			ret = av_frame_get_buffer(g_aframe, 0);
		}
		if (ret < 0) {
			log_av_error("cannot allocate the audio frame buffer", ret);
			return -1;
		}
	}

	if (!(g_fmt->oformat->flags & AVFMT_NOFILE)) {
		ret = avio_open(&g_fmt->pb, path, AVIO_FLAG_WRITE);
		if (ret < 0) {
			log_av_error("cannot open the output file", ret);
			return -1;
		}
		g_out_path = strdup(path); /* ours now: removed again if the header fails */
	}
	ret = avformat_write_header(g_fmt, NULL);
	if (ret < 0) {
		log_av_error("cannot write the MP4 header", ret);
		return -1;
	}
	g_header_written = 1;

	g_last_vpts = -1;
	g_afill = 0;
	g_apts = 0;
	g_acarry_len = 0;
	g_paused = 0;
	g_paused_total_us = 0;
	g_pause_begin_us = 0;
	g_push_errors = PUSH_ERROR_BUDGET;
	g_start_us = av_gettime_relative();
	g_started = 1;
	return 0;
}

/* Flushes the encoders, writes the trailer and frees everything. Caller holds g_lock. */
static void close_recording(void)
{
	int ret;

	if (g_started) {
		g_started = 0;
		if (g_aenc) {
			if (g_afill > 0) {
				/* the last, partial frame: the AAC encoder takes a smaller last frame */
				g_aframe->nb_samples = g_afill;
				g_aframe->pts = g_apts;
				g_apts += g_afill;
				g_afill = 0;
				encode_write(g_aenc, g_ast, g_aframe);
			}
			encode_write(g_aenc, g_ast, NULL);
		}
		encode_write(g_venc, g_vst, NULL);
	}
	if (g_header_written) {
		ret = av_write_trailer(g_fmt);
		if (ret < 0) {
			log_av_error("cannot write the MP4 trailer", ret);
		}
	}
	free_recording();
}

/* Appends n interleaved s16le sample frames to the audio encoder. Caller holds g_lock. */
static void put_audio_samples(const uint8_t *p, int n)
{
	const int channels = g_aenc->ch_layout.nb_channels;
	int ch, i, k, ret;

	while (n > 0) {
		if (g_afill == 0) {
			ret = av_frame_make_writable(g_aframe);
			if (ret < 0) {
				if (push_error_allowed()) {
					log_av_error("audio frame not writable", ret);
				}
				return;
			}
			g_aframe->nb_samples = g_aframe_size;
		}
		k = g_aframe_size - g_afill;
		if (k > n) {
			k = n;
		}
		for (ch = 0; ch < channels; ch++) {
			float *dst = (float *)g_aframe->extended_data[ch] + g_afill;
			const uint8_t *src = p + 2 * ch;

			for (i = 0; i < k; i++) {
				int16_t s = (int16_t)(src[0] | (src[1] << 8));

				dst[i] = s / 32768.0f;
				src += 2 * channels;
			}
		}
		g_afill += k;
		p += (size_t)k * 2 * channels;
		n -= k;
		if (g_afill == g_aframe_size) {
			g_aframe->pts = g_apts;
			g_apts += g_aframe_size;
			g_afill = 0;
			encode_write(g_aenc, g_ast, g_aframe);
		}
	}
}

/* ------------------------------------------------------------------------------------------ */
/* JNI                                                                                        */
/* ------------------------------------------------------------------------------------------ */

JNIEXPORT jint JNICALL Java_cn_milalia_recorder_Mp4Muxer_init(JNIEnv *env, jobject thiz,
		jstring jpath)
{
	const char *path;
	FILE *f;
	int result = 0;

	if (!jpath) {
		return -1;
	}
	path = (*env)->GetStringUTFChars(env, jpath, NULL);
	if (!path) {
		return -1;
	}
	pthread_mutex_lock(&g_log_lock);
	if (!g_log_file || !g_log_path || strcmp(g_log_path, path) != 0) {
		f = fopen(path, "a");
		if (f) {
			if (g_log_file) {
				fclose(g_log_file);
			}
			g_log_file = f;
			g_log_line_start = 1;
			free(g_log_path);
			g_log_path = strdup(path);
		} else {
			/* a previously opened log (if any) stays in use */
			fprintf(stderr, "[" TAG "] cannot open the log file %s: %s\n", path, strerror(errno));
			result = -1;
		}
	}
	pthread_mutex_unlock(&g_log_lock);
	(*env)->ReleaseStringUTFChars(env, jpath, path);
	av_log_set_callback(av_log_to_file);
	return result;
}

JNIEXPORT jboolean JNICALL Java_cn_milalia_recorder_Mp4Muxer_isAvailable(JNIEnv *env, jobject thiz)
{
	const AVCodec *vcodec = find_h264_encoder();
	AVCodecContext *c;

	if (!vcodec || !avcodec_find_encoder_by_name("aac")) {
		return JNI_FALSE;
	}
	c = open_h264(vcodec, 64, 64, 25, 400000, 0, 0);
	if (!c) {
		return JNI_FALSE;
	}
	avcodec_free_context(&c);
	return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_cn_milalia_recorder_Mp4Muxer_setVideoParameter(JNIEnv *env,
		jobject thiz, jint w, jint h, jint fps, jint bitRate, jint mode, jint transpose)
{
	(void)mode; /* always 1 */
	pthread_mutex_lock(&g_lock);
	g_width = w;
	g_height = h;
	g_fps = fps;
	g_video_bit_rate = bitRate;
	g_transpose = transpose == 1;
	pthread_mutex_unlock(&g_lock);
}

JNIEXPORT void JNICALL Java_cn_milalia_recorder_Mp4Muxer_setAudioParameter(JNIEnv *env,
		jobject thiz, jint sampleRate, jint channels, jint bitRate)
{
	pthread_mutex_lock(&g_lock);
	g_sample_rate = sampleRate;
	g_channels = channels;
	g_audio_bit_rate = bitRate;
	g_audio_set = 1;
	pthread_mutex_unlock(&g_lock);
}

JNIEXPORT void JNICALL Java_cn_milalia_recorder_Mp4Muxer_start(JNIEnv *env, jobject thiz,
		jstring jpath)
{
	const char *path;

	if (!jpath) {
		log_msg("start: no output path");
		return;
	}
	path = (*env)->GetStringUTFChars(env, jpath, NULL);
	if (!path) {
		return;
	}
	pthread_mutex_lock(&g_lock);
	if (g_started || g_fmt) {
		log_msg("start while recording: the previous recording is closed first");
		close_recording();
	}
	if (open_recording(path) < 0) {
		log_msg("start failed; output file: %s", path);
		g_header_written = 0; /* a half-written header is not worth a trailer */
		if (g_out_path) {
			/* remove what the failed start may have left (avio_closep first, in free) */
			char *out = g_out_path;

			g_out_path = NULL;
			free_recording();
			unlink(out);
			free(out);
		} else {
			free_recording();
		}
	}
	/* the audio parameters are used once: a later start without them records no audio */
	g_audio_set = 0;
	pthread_mutex_unlock(&g_lock);
	(*env)->ReleaseStringUTFChars(env, jpath, path);
}

JNIEXPORT void JNICALL Java_cn_milalia_recorder_Mp4Muxer_pushVideo(JNIEnv *env, jobject thiz,
		jobject frame, jint position, jint remaining)
{
	uint8_t *base;
	jlong capacity;
	int64_t need, pts, elapsed_us;
	const uint8_t *src[4] = { NULL };
	int src_stride[4] = { 0 };
	int ret, stride;

	if (!frame) {
		return;
	}
	base = (*env)->GetDirectBufferAddress(env, frame);
	capacity = (*env)->GetDirectBufferCapacity(env, frame);

	pthread_mutex_lock(&g_lock);
	if (!g_started || g_paused) {
		goto out;
	}
	need = (int64_t)g_src_w * g_src_h * 2;
	if (!base || capacity < 0) {
		if (push_error_allowed()) {
			log_msg("pushVideo: not a direct buffer");
		}
		goto out;
	}
	if (position < 0 || remaining < need || position + need > capacity) {
		if (push_error_allowed()) {
			log_msg("pushVideo: frame of %d bytes at %d (capacity %lld), need %lld bytes",
					remaining, position, (long long)capacity, (long long)need);
		}
		goto out;
	}

	ret = av_frame_make_writable(g_vframe);
	if (ret < 0) {
		if (push_error_allowed()) {
			log_av_error("video frame not writable", ret);
		}
		goto out;
	}
	stride = g_src_w * 2;
	if (g_rec_transpose) {
		/* rows are bottom-up: start at the last row and walk backwards */
		src[0] = base + position + (int64_t)(g_src_h - 1) * stride;
		src_stride[0] = -stride;
	} else {
		src[0] = base + position;
		src_stride[0] = stride;
	}
	sws_scale(g_sws, src, src_stride, 0, g_vframe->height, g_vframe->data, g_vframe->linesize);

	/* wall clock since start without the paused spans, in frame ticks; strictly increasing */
	elapsed_us = av_gettime_relative() - g_start_us - g_paused_total_us;
	if (elapsed_us < 0) {
		elapsed_us = 0;
	}
	pts = av_rescale_rnd(elapsed_us, g_venc->time_base.den,
			(int64_t)g_venc->time_base.num * 1000000, AV_ROUND_NEAR_INF);
	if (pts <= g_last_vpts) {
		pts = g_last_vpts + 1;
	}
	g_last_vpts = pts;
	g_vframe->pts = pts;
	encode_write(g_venc, g_vst, g_vframe);
out:
	pthread_mutex_unlock(&g_lock);
}

JNIEXPORT void JNICALL Java_cn_milalia_recorder_Mp4Muxer_pushAudio(JNIEnv *env, jobject thiz,
		jbyteArray data, jint offset, jint size)
{
	uint8_t *buf, *p;
	jsize length;
	int bpf, n;

	if (!data || size <= 0) {
		return;
	}
	length = (*env)->GetArrayLength(env, data);
	if (offset < 0 || offset > length || size > length - offset) {
		pthread_mutex_lock(&g_lock);
		if (g_started && g_aenc && push_error_allowed()) {
			log_msg("pushAudio: %d bytes at %d do not fit an array of %d", size, offset, length);
		}
		pthread_mutex_unlock(&g_lock);
		return;
	}
	/* copy outside the lock, so no JNI array is held while waiting for the video encoder */
	buf = malloc(size);
	if (!buf) {
		return;
	}
	(*env)->GetByteArrayRegion(env, data, offset, size, (jbyte *)buf);

	pthread_mutex_lock(&g_lock);
	if (!g_started || g_paused || !g_aenc) {
		goto out;
	}
	bpf = 2 * g_aenc->ch_layout.nb_channels;
	p = buf;
	while (size > 0) {
		if (g_acarry_len > 0 || size < bpf) {
			/* a sample frame split across pushes */
			n = bpf - g_acarry_len;
			if (n > size) {
				n = size;
			}
			memcpy(g_acarry + g_acarry_len, p, n);
			g_acarry_len += n;
			p += n;
			size -= n;
			if (g_acarry_len == bpf) {
				g_acarry_len = 0;
				put_audio_samples(g_acarry, 1);
			}
		} else {
			n = size / bpf;
			put_audio_samples(p, n);
			p += (size_t)n * bpf;
			size -= n * bpf;
		}
	}
out:
	pthread_mutex_unlock(&g_lock);
	free(buf);
}

JNIEXPORT void JNICALL Java_cn_milalia_recorder_Mp4Muxer_pause(JNIEnv *env, jobject thiz,
		jint p)
{
	pthread_mutex_lock(&g_lock);
	if (g_started) {
		if (p == 1 && !g_paused) {
			g_paused = 1;
			g_pause_begin_us = av_gettime_relative();
		} else if (p == 0 && g_paused) {
			g_paused = 0;
			g_paused_total_us += av_gettime_relative() - g_pause_begin_us;
		}
	}
	pthread_mutex_unlock(&g_lock);
}

JNIEXPORT void JNICALL Java_cn_milalia_recorder_Mp4Muxer_stop(JNIEnv *env, jobject thiz)
{
	pthread_mutex_lock(&g_lock);
	if (g_started || g_fmt) {
		close_recording();
	}
	g_audio_set = 0;
	pthread_mutex_unlock(&g_lock);
}
