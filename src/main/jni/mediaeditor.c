/*
 * Native side of cn.milalia.recorder.media.MediaEditor: cuts a part out of an MP4 with FFmpeg's
 * libavformat, copying the streams (no re-encoding).
 *
 * A copied video stream can only start at a key frame, so the cut starts at the last key frame at
 * or before the start time (all streams are shifted by the same amount, which keeps them in sync)
 * and ends with the last packet at or before the end time. The output is always an MP4, whatever
 * the destination's name; a failed cut leaves no destination file.
 */
#include <stdint.h>
#include <stdlib.h>
#include <unistd.h>

#include <libavformat/avformat.h>
#include <libavutil/mathematics.h>

#include <jni.h>

/* Opens the media; 0 or a negative FFmpeg error. */
static int open_input(const char *path, AVFormatContext **in)
{
	int ret = avformat_open_input(in, path, NULL, NULL);
	if (ret >= 0) {
		ret = avformat_find_stream_info(*in, NULL);
		if (ret < 0) {
			avformat_close_input(in);
		}
	}
	return ret < 0 ? ret : 0;
}

/* Copies the video and audio packets of [start_ms, end_ms] of src into a new MP4 dst. */
static int trim(const char *src, const char *dst, int64_t start_ms, int64_t end_ms)
{
	AVFormatContext *in = NULL, *out = NULL;
	AVPacket *pkt = NULL;
	int *map = NULL, video = -1, written = 0, ret;
	unsigned i;
	int64_t origin = AV_NOPTS_VALUE; /* the first key frame's time, in AV_TIME_BASE units */
	int64_t end = end_ms * 1000;

	if (end_ms <= start_ms) {
		return AVERROR(EINVAL);
	}
	if ((ret = open_input(src, &in)) < 0) {
		return ret;
	}
	ret = avformat_alloc_output_context2(&out, NULL, "mp4", dst);
	map = calloc(in->nb_streams, sizeof(int));
	pkt = av_packet_alloc();
	if (ret < 0 || !map || !pkt) {
		ret = ret < 0 ? ret : AVERROR(ENOMEM);
		goto end;
	}
	for (i = 0; i < in->nb_streams; i++) {
		AVStream *is = in->streams[i], *os;
		enum AVMediaType type = is->codecpar->codec_type;
		map[i] = -1;
		if (type != AVMEDIA_TYPE_VIDEO && type != AVMEDIA_TYPE_AUDIO) {
			continue;
		}
		if (!(os = avformat_new_stream(out, NULL)) || (ret = avcodec_parameters_copy(os->codecpar, is->codecpar)) < 0) {
			ret = os ? ret : AVERROR(ENOMEM);
			goto end;
		}
		os->codecpar->codec_tag = 0;
		os->time_base = is->time_base;
		map[i] = os->index;
		if (type == AVMEDIA_TYPE_VIDEO && video < 0) {
			video = i;
		}
	}
	if ((ret = avio_open(&out->pb, dst, AVIO_FLAG_WRITE)) < 0 || (ret = avformat_write_header(out, NULL)) < 0) {
		goto end;
	}
	if (start_ms > 0 && (ret = av_seek_frame(in, -1, start_ms * 1000, AVSEEK_FLAG_BACKWARD)) < 0) {
		goto end;
	}
	while ((ret = av_read_frame(in, pkt)) >= 0) {
		AVStream *is = in->streams[pkt->stream_index];
		int64_t t = pkt->dts != AV_NOPTS_VALUE ? pkt->dts : pkt->pts;
		if (map[pkt->stream_index] < 0 || t == AV_NOPTS_VALUE) {
			av_packet_unref(pkt);
			continue;
		}
		t = av_rescale_q(t, is->time_base, AV_TIME_BASE_Q);
		if (origin == AV_NOPTS_VALUE) {
			/* The cut starts at the video's first key frame (any first packet without video). */
			if ((video >= 0 && (pkt->stream_index != video || !(pkt->flags & AV_PKT_FLAG_KEY)))) {
				av_packet_unref(pkt);
				continue;
			}
			origin = t;
		}
		if (t > end) {
			av_packet_unref(pkt);
			if (pkt->stream_index == video || video < 0) {
				break;
			}
			continue;
		}
		if (t < origin) {
			av_packet_unref(pkt);
			continue;
		}
		{
			int64_t shift = av_rescale_q(origin, AV_TIME_BASE_Q, is->time_base);
			AVStream *os = out->streams[map[pkt->stream_index]];
			if (pkt->pts != AV_NOPTS_VALUE) {
				pkt->pts -= shift;
			}
			if (pkt->dts != AV_NOPTS_VALUE) {
				pkt->dts -= shift;
			}
			av_packet_rescale_ts(pkt, is->time_base, os->time_base);
			pkt->stream_index = os->index;
			pkt->pos = -1;
		}
		if ((ret = av_interleaved_write_frame(out, pkt)) < 0) {
			goto end;
		}
		written++;
	}
	ret = written > 0 ? av_write_trailer(out) : AVERROR_INVALIDDATA;
end:
	av_packet_free(&pkt);
	free(map);
	avformat_close_input(&in);
	if (out) {
		if (out->pb) {
			avio_closep(&out->pb);
		}
		avformat_free_context(out);
	}
	if (ret < 0) {
		unlink(dst);
		return ret;
	}
	return 0;
}

JNIEXPORT jint JNICALL Java_cn_milalia_recorder_media_MediaEditor_init(JNIEnv *env, jobject thiz, jstring path)
{
	AVFormatContext *in = NULL;
	const char *p = (*env)->GetStringUTFChars(env, path, NULL);
	int ret;
	if (!p) {
		return AVERROR(ENOMEM);
	}
	ret = open_input(p, &in);
	avformat_close_input(&in);
	(*env)->ReleaseStringUTFChars(env, path, p);
	return ret;
}

JNIEXPORT jint JNICALL Java_cn_milalia_recorder_media_MediaEditor_trimVideo(JNIEnv *env, jobject thiz, jstring src,
		jstring dst, jint start, jint end)
{
	const char *s = (*env)->GetStringUTFChars(env, src, NULL);
	const char *d = s ? (*env)->GetStringUTFChars(env, dst, NULL) : NULL;
	int ret = AVERROR(ENOMEM);
	if (s && d) {
		ret = trim(s, d, start, end);
	}
	if (d) {
		(*env)->ReleaseStringUTFChars(env, dst, d);
	}
	if (s) {
		(*env)->ReleaseStringUTFChars(env, src, s);
	}
	return ret;
}
