package cn.milalia.biz;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.mob.MobSDK;
import com.mob.tools.utils.R;

import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * The record of one local video: the recording file, its share text and custom attributes, when
 * it was made and its upload state. Records are kept in a database so that they outlive the app.
 */
public class ShareParams {
	private static final String TABLE = "videos";
	private static final String[] COLUMNS = {"id", "path", "text", "attrs", "create_time", "upload_state", "title", "share_url"};
	private static Store store;
	private static long lastId;

	private long id;
	private String filePath;
	private String text;
	private HashMap<String, String> customAttrs;
	private long createTime;
	private int uploadState;
	private String title;
	private String shareUrl;

	/** Gives this record a new id and the path of its video file in the "videoes" cache folder. */
	public void initFile() {
		// Locks on the class because lastId is shared by all records.
		synchronized (ShareParams.class) {
			// Ids are millisecond timestamps kept strictly increasing, so records made in the same
			// millisecond or after the clock steps back stay distinct: lastId 1000 with the clock
			// at 1000 gives 1001.
			id = Math.max(System.currentTimeMillis(), lastId + 1);
			lastId = id;
		}
		// Creation time equals the id, so it can run slightly ahead of the clock after the bump
		// above.
		createTime = id;
		// The file name comes from the id, so each record gets its own file.
		filePath = new File(R.getCachePath(MobSDK.getContext(), "videoes"), id + ".mp4").getAbsolutePath();
	}

	public void save() {
		ContentValues values = new ContentValues();
		values.put("id", id);
		values.put("path", filePath);
		values.put("text", text);
		// A null map stays null, so listAll gives back null rather than an empty map.
		values.put("attrs", customAttrs == null ? null : new JSONObject(customAttrs).toString());
		values.put("create_time", createTime);
		values.put("upload_state", uploadState);
		values.put("title", title);
		values.put("share_url", shareUrl);
		// Replaces on an id conflict, so saving again overwrites the row instead of adding one.
		getDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	/** Keeps the text and attributes set for sharing. */
	public void prepare() {
		save();
	}

	/** Deletes the video file and the record. */
	public void delete() {
		new File(filePath).delete();
		// The row goes whether or not the file was deleted.
		getDatabase().delete(TABLE, "id = ?", new String[] {String.valueOf(id)});
	}

	/** All records, oldest first. */
	public static ArrayList<ShareParams> listAll() {
		ArrayList<ShareParams> list = new ArrayList<ShareParams>();
		// Sorted by create_time, which initFile sets equal to the id.
		Cursor c = getDatabase().query(TABLE, COLUMNS, null, null, null, null, "create_time");
		try {
			while (c.moveToNext()) {
				ShareParams sp = new ShareParams();
				sp.id = c.getLong(0);
				sp.filePath = c.getString(1);
				sp.text = c.getString(2);
				sp.customAttrs = parseAttrs(c.getString(3));
				sp.createTime = c.getLong(4);
				sp.uploadState = c.getInt(5);
				sp.title = c.getString(6);
				sp.shareUrl = c.getString(7);
				list.add(sp);
			}
		} finally {
			// Closes the cursor even when reading a row throws.
			c.close();
		}
		return list;
	}

	/**
	 * Null gives null; text that fails to parse gives the entries read before the failure,
	 * possibly none.
	 */
	private static HashMap<String, String> parseAttrs(String json) {
		if (json == null) {
			return null;
		}
		HashMap<String, String> attrs = new HashMap<String, String>();
		try {
			JSONObject obj = new JSONObject(json);
			Iterator<String> keys = obj.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				attrs.put(key, obj.getString(key));
			}
		} catch (Throwable t) {
			// a record written by this class always holds valid JSON
		}
		return attrs;
	}

	public long getId() {
		return id;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setText(String text) {
		this.text = text;
	}

	public void setCustomAttrs(HashMap<String, String> customAttrs) {
		this.customAttrs = customAttrs;
	}

	/** The custom attributes under the name the share page uses (none: null). */
	public HashMap<String, String> getExtraParams() {
		return customAttrs;
	}

	/** Gives the other record this one's values. */
	public void copyTo(ShareParams other) {
		other.id = id;
		other.filePath = filePath;
		other.text = text;
		// The map is shared, not copied, so later changes to it show in both records.
		other.customAttrs = customAttrs;
		other.createTime = createTime;
		other.uploadState = uploadState;
		other.title = title;
		other.shareUrl = shareUrl;
	}

	public long getCreateTime() {
		return createTime;
	}

	public int getUploadState() {
		return uploadState;
	}

	/** 1 once the video is on the server; the recorders' latest record is one still at 0. */
	public void setUploadState(int uploadState) {
		this.uploadState = uploadState;
	}

	public String getText() {
		return text;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	/** The address of the uploaded video's page. */
	public String getShareUrl() {
		return shareUrl;
	}

	public void setShareUrl(String shareUrl) {
		this.shareUrl = shareUrl;
	}

	/** What the share screen gets: this record. */
	public ShareParams getShareData() {
		return this;
	}

	private static synchronized SQLiteDatabase getDatabase() {
		Context context = MobSDK.getContext();
		// Rebuilds the helper when the MobSDK context changes, closing the old one first.
		if (store == null || store.context != context) {
			if (store != null) {
				store.close();
			}
			store = new Store(context);
		}
		return store.getWritableDatabase();
	}

	private static class Store extends SQLiteOpenHelper {
		private final Context context;

		Store(Context context) {
			// Raising this version runs onUpgrade, which leaves the table as it is.
			super(context, "milalia_videos.db", null, 1);
			this.context = context;
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY, path TEXT, text TEXT, attrs TEXT,"
					+ " create_time INTEGER, upload_state INTEGER, title TEXT, share_url TEXT)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	/** The names the Unity, GL and Cocos2d-x recorders use for {@link #setCustomAttrs}. */
	public void setAttrData(HashMap<String, String> attrs) {
		setCustomAttrs(attrs);
	}

	public void setAttributes(HashMap<String, String> attrs) {
		setCustomAttrs(attrs);
	}

	/** The names the rooted and GL/Cocos2d-x recorders use for {@link #getFilePath()}. */
	public String getVideoPath() {
		return getFilePath();
	}

	public String getPath() {
		return getFilePath();
	}

	/** The name the rooted recorder uses for {@link #getShareData()}. */
	public ShareParams getVideoInfo() {
		return getShareData();
	}
}
