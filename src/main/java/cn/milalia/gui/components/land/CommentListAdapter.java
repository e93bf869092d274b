/*
 * Pages comments for one video into a list, twenty per request. setVideoId resets the paging
 * counters and asks for page 0. Each accepted reply adds its list, moves pageIndex on and updates
 * total. While total is larger than the loaded count, an extra footer row is shown, and clicking
 * it requests the next page. Each reply is checked against the current video id and the page that
 * is expected, so a late reply for an earlier video or for a page already taken is dropped.
 * addComment puts a comment at the top and leaves the paging counters unchanged.
 */
package cn.milalia.gui.components.land;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.milalia.biz.MilaLiaApi;
import cn.milalia.core.gui.DensityUtils;
import cn.milalia.gui.layouts.land.SrecOnlineVideoCommentsItemLand;
import cn.milalia.uploader.biz.ResultCallback;

import com.mob.tools.utils.ResHelper;

import java.util.ArrayList;
import java.util.HashMap;

public class CommentListAdapter extends BaseAdapter {
	private Context context;
	/**
	 * Index of the next page to request. It starts at 0 and becomes the reply's page index plus
	 * one after each accepted reply.
	 */
	private int pageIndex;
	/**
	 * Comment count from the last accepted reply. While it exceeds comments.size(), getCount adds
	 * one footer row.
	 */
	private int total;
	private ArrayList<HashMap<String, Object>> comments;
	private String videoId;

	public CommentListAdapter(Context context) {
		this.context = context;
		this.comments = new ArrayList<HashMap<String, Object>>();
	}

	public void setVideoId(String videoId) {
		// Only a different id resets and reloads. Passing the current id again does nothing, so
		// repeated calls do not fetch page 0 again.
		if (this.videoId == null || !this.videoId.equals(videoId)) {
			this.videoId = videoId;
			this.pageIndex = 0;
			this.total = 0;
			loadComments();
		}
	}

	private void loadComments() {
		// Captures the id at request time, so the callback can tell whether the video changed
		// while the request was in flight.
		final String requestedId = videoId;
		ResultCallback callback = new ResultCallback() {
			public void onResult(Object result) {
				@SuppressWarnings("unchecked")
				HashMap<String, Object> commentsPage = (HashMap<String, Object>) result;
				int pageIndex = (Integer) commentsPage.get("pageindex");
				// ignore pages that do not match the video and page currently expected
				if (TextUtils.equals(requestedId, videoId) && pageIndex == CommentListAdapter.this.pageIndex) {
					// Page 0 replaces the list instead of adding to it, so the first page of a new
					// video drops the previous video's comments.
					if (pageIndex == 0) {
						comments.clear();
					}
					CommentListAdapter.this.pageIndex = pageIndex + 1;
					CommentListAdapter.this.total = (Integer) commentsPage.get("total");
					@SuppressWarnings("unchecked")
					ArrayList<HashMap<String, Object>> list = (ArrayList<HashMap<String, Object>>) commentsPage.get("list");
					// A reply without a list still moves the page on and updates total.
					if (list == null) {
						list = new ArrayList<HashMap<String, Object>>();
					}
					comments.addAll(list);
					notifyDataSetChanged();
				}
			}
		};
		// Requests the page held in pageIndex at call time. If the footer is clicked twice before
		// a reply, the same page is sent twice, and the second reply is dropped because pageIndex
		// has already advanced.
		MilaLiaApi.getVideoComments(videoId, pageIndex, 20, callback);
	}
	
	public int getCount() {
		// Example: with total 45 and 40 loaded, this gives 41 rows and the last one is the footer.
		// With all 45 loaded, it gives 45.
		return comments.size() + (total > comments.size()? 1: 0);
	}

	public Object getItem(int position) {
		return getComment(position);
	}
	
	public HashMap<String, Object> getComment(int position) {
		return comments.get(position);
	}
	
	public long getItemId(int position) {
		return position;
	}
	
	public int getViewTypeCount() {
		return 2;
	}

	/**
	 * Positions past the loaded comments are the footer (type 1), so the footer is recycled
	 * separately from comment rows.
	 */
	public int getItemViewType(int position) {
		if (position < comments.size()) {
			return 0;
		} else {
			return 1;
		}
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		int type = getItemViewType(position);
		return type == 0? buildCommentView(position, convertView, parent):
			buildFooterView(convertView, parent);
	}

	@SuppressWarnings("unchecked")
	private View buildCommentView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = new SrecOnlineVideoCommentsItemLand(context);
		}
		((SrecOnlineVideoCommentsItemLand) convertView).setComment(getComment(position));
		return convertView;
	}

	private View buildFooterView(View convertView, ViewGroup parent) {
		if (convertView == null) {
			TextView tv = new TextView(parent.getContext());
			tv.setGravity(Gravity.CENTER);
			tv.setOnClickListener(clickListener);
			convertView = tv;
		}
		
		TextView tv = (TextView) convertView;
		// When nothing is left to load, the footer has no text and no minimum height. Otherwise it
		// is a tap target at least 48 dp tall.
		if (total <= comments.size()) {
			tv.setText("");
			tv.setMinHeight(0);
		} else {
			tv.setText(ResHelper.getStringRes(parent.getContext(), "srec_click_for_next_page"));
			tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, DensityUtils.dpToPx(14));
			tv.setMinHeight(DensityUtils.dpToPx(48));
		}
		
		return convertView;
	}

	private View.OnClickListener clickListener = new View.OnClickListener() {
		public void onClick(View v) {
			loadComments();
		}
	};
	
	public void addComment(HashMap<String, Object> comment) {
		// Inserts at index 0 without changing total, so the list grows by one and the footer check
		// compares total against the larger list.
		comments.add(0, comment);
		notifyDataSetChanged();
	}

}
