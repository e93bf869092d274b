package cn.milalia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import cn.milalia.biz.ShareParams;
import cn.milalia.recorder.Recorder;

import com.mob.tools.utils.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class LocalVideosTest {

	@Test
	public void recordsAreListedFoundDeletedAndCleared() throws Exception {
		Recorder recorder = new Recorder(RuntimeEnvironment.getApplication(), "test-appkey", "test");
		ShareParams first = record(recorder);
		ShareParams second = record(recorder);
		// Ids are listed oldest first, in the order the videos were recorded.
		assertArrayEquals(new long[] {first.getId(), second.getId()}, LocalVideos.listVideos());
		assertEquals(second.getId(), recorder.findLatestRecord().getId());
		assertEquals(first.getFilePath(), LocalVideos.getVideoPath(first.getId()));
		// An id with no record gives null rather than throwing.
		assertNull(LocalVideos.getVideoPath(first.getId() - 1));

		LocalVideos.deleteVideo(second.getId());
		assertArrayEquals(new long[] {first.getId()}, LocalVideos.listVideos());
		// Deleting removes the file as well as the record, and the latest record falls back to the
		// older one.
		assertFalse(new File(second.getFilePath()).exists());
		assertEquals(first.getId(), recorder.findLatestRecord().getId());

		LocalVideos.clearCache();
		assertEquals(0, LocalVideos.listVideos().length);
		assertNull(recorder.findLatestRecord());
		// clearCache empties the whole cache directory, not only the records.
		assertEquals(0, new File(R.getCachePath(RuntimeEnvironment.getApplication(), null)).list().length);
	}

	private static ShareParams record(Recorder recorder) throws Exception {
		ShareParams sp = recorder.newRecordFile();
		try (FileOutputStream os = new FileOutputStream(sp.getFilePath())) {
			// 100 zero bytes give the file some content; no real video is needed here.
			os.write(new byte[100]);
		}
		return sp;
	}
}
