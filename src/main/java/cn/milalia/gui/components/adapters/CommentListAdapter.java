/*
 * Pages one video's comments into a list, with a load-more row after the comments while the server
 * total exceeds what is held. setVideoId starts loading only when the id differs from the current
 * one, resetting the page index and total. loadPage requests 20 comments for the current page. Its
 * callback applies a reply only if the video id captured at request time and the page index both
 * still match. Page 0 replaces the list, later pages append, and addComment puts a comment at the
 * top.
 */
package cn.milalia.gui.components.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.milalia.biz.AccountManager;
import cn.milalia.core.gui.GuiUtils;
import cn.milalia.gui.layouts.land.SrecOnlineVideoCommentsItemLand;
import cn.milalia.uploader.biz.ProgressCallback;

import com.mob.tools.utils.ResHelper;

import java.util.ArrayList;
import java.util.HashMap;

public class CommentListAdapter extends BaseAdapter {
	private Context context;
	private String videoId;
	private ArrayList<HashMap<String, Object>> items;
	private int pageIndex;
	private int total;

	public CommentListAdapter(Context context) {
		this.context = context;
		this.items = new ArrayList<HashMap<String, Object>>();
	}

	public void setVideoId(String videoId) {
		// Passing the current id again does nothing, so a caller cannot reload the same video
		// through this method.
		if (this.videoId == null || !this.videoId.equals(videoId)) {
			this.videoId = videoId;
			this.pageIndex = 0;
			this.total = 0;
			loadPage();
		}
	}

	private void loadPage() {
		// Captured per request: if the video switches from A to B while A's page is pending, A's
		// reply no longer matches videoId and is dropped.
		final String requestedId = videoId;
		ProgressCallback callback = new ProgressCallback() {
			@SuppressWarnings("unchecked")
			public void onSuccess(Object res) {
				HashMap<String, Object> map = (HashMap<String, Object>) res;
				int curPageIndex = (Integer) map.get("pageindex");
				// ignore responses that do not belong to the video and page being waited for
				if (TextUtils.equals(requestedId, videoId) && curPageIndex == pageIndex) {
					// Clearing happens only when page 0 arrives, so the previous video's comments
					// stay shown until then.
					if (curPageIndex == 0) {
						items.clear();
					}
					pageIndex = curPageIndex + 1;
					total = (Integer) map.get("total");
					ArrayList<HashMap<String, Object>> list
						= (ArrayList<HashMap<String, Object>>) map.get("list");
					if (list == null) {
						list = new ArrayList<HashMap<String,Object>>();
					}
					items.addAll(list);
					notifyDataSetChanged();
				}
			}
		};
		AccountManager.getComments(videoId, pageIndex, 20, callback);
	}

	/**
	 * No header row here: positions 0 to size - 1 are comments and one extra row follows while
	 * total exceeds size.
	 */
	public int getCount() {
		int size = items.size();
		return size + (total > size ? 1 : 0);
	}

	public Object getItem(int position) {
		return getComment(position);
	}

	public HashMap<String, Object> getComment(int position) {
		return items.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public int getViewTypeCount() {
		return 2;
	}

	/**
	 * Type 0 is a comment and type 1 the load-more row, matching the count of 2 reported above.
	 */
	public int getItemViewType(int position) {
		return position < items.size() ? 0 : 1;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if (getItemViewType(position) == 0) {
			return createCommentView(position, convertView, parent);
		} else {
			return createLoadMoreView(convertView, parent);
		}
	}

	private View createCommentView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = new SrecOnlineVideoCommentsItemLand(context);
		}

		SrecOnlineVideoCommentsItemLand view = (SrecOnlineVideoCommentsItemLand) convertView;
		HashMap<String, Object> comment = getComment(position);
		view.setComment(comment);
		return convertView;
	}

	private View createLoadMoreView(View convertView, ViewGroup parent) {
		if (convertView == null) {
			TextView tvHint = new TextView(parent.getContext());
			tvHint.setGravity(Gravity.CENTER);
			// Each click requests pageIndex again; repeated clicks before a reply send the same
			// page, and the later replies fail the page check.
			tvHint.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					loadPage();
				}
			});
			convertView = tvHint;
		}

		TextView tvHint = (TextView) convertView;
		// When all comments are held, the row is emptied and its minimum height is cleared.
		if (total <= items.size()) {
			tvHint.setText("");
			tvHint.setMinHeight(0);
		} else {
			int resid = ResHelper.getStringRes(parent.getContext(), "srec_click_for_next_page");
			tvHint.setText(resid);
			tvHint.setTextSize(TypedValue.COMPLEX_UNIT_PX, GuiUtils.scaleSize(14));
			tvHint.setMinHeight(GuiUtils.scaleSize(48));
		}
		return convertView;
	}

	/**
	 * total is left unchanged, so the load-more row's visibility still depends on the server count
	 * against the list size.
	 */
	public void addComment(HashMap<String, Object> map) {
		items.add(0, map);
		notifyDataSetChanged();
	}

}
