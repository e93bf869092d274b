/*
 * Lists sharing platforms, one row for each entry of the array given to setPlatforms. Each row
 * shows the platform's localized name, and then either the bound user's name or a prompt to bind.
 * The adapter itself is the click listener for every row. Clicking a bound platform removes its
 * account and redraws the list. Clicking an unbound one installs a listener and starts the
 * platform's user flow. That listener redraws on completion and shows a failure toast on error.
 * Exceptions while binding a row or handling a click are logged and swallowed, so one failing
 * platform does not stop the others from showing.
 */
package cn.milalia.gui.components.land;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.milalia.core.biz.Logger;
import cn.milalia.core.gui.DensityUtils;
import cn.milalia.uploader.biz.ShareSDKWrapper.PlatformActionListenerWrapper;
import cn.milalia.uploader.biz.ShareSDKWrapper.PlatformWrapper;

import com.mob.tools.utils.ResHelper;

import java.util.HashMap;

public class PlatformAuthAdapter extends BaseAdapter implements OnClickListener{
	/**
	 * Held as given. getCount reports 0 while this is null.
	 */
	private PlatformWrapper[] platforms;

	public void setPlatforms(PlatformWrapper[] platforms) {
		this.platforms = platforms;
	}

	public int getCount() {
		return platforms == null? 0: platforms.length;
	}

	public Object getItem(int position) {
		return getPlatform(position);
	}
	public PlatformWrapper getPlatform(int position) {
		// Returns null when no array is set. A position outside the array throws.
		return platforms == null? null: platforms[position];
	}
    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        Context context = parent.getContext();
    	// Builds the row once for each new view. Child 0 is the name text, 68 dp tall. Child 1 is
    	// the user text, right-aligned and weighted to fill the rest. The binding below reads the
    	// children back by these indexes, so the order of the addView calls must not change.
    	if (convertView == null) {
            LinearLayout llPlatform = new LinearLayout(context);
            int padding = DensityUtils.dpToPx(23);
            llPlatform.setPadding(padding, 0, padding, 0);
            convertView = llPlatform;

            TextView tvName = new TextView(context);
            tvName.setTextColor(0xffffffff);
            int fontSize = DensityUtils.dpToPx(18);
            tvName.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
            tvName.setSingleLine();
            tvName.setGravity(Gravity.CENTER_VERTICAL);
            LinearLayout.LayoutParams lpName = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, 
            		DensityUtils.dpToPx(68));
            llPlatform.addView(tvName, lpName);

            TextView tvUser = new TextView(context);
            tvUser.setTextColor(0xffffffff);
            tvUser.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
            tvUser.setSingleLine();
            tvUser.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            LinearLayout.LayoutParams lpUser = new LinearLayout.LayoutParams(
            		LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
            lpUser.weight = 1;
            llPlatform.addView(tvUser, lpUser);
        }

        PlatformWrapper platform = getPlatform(position);
        LinearLayout llPlatform = (LinearLayout) convertView;
        // The tag carries the platform to onClick. It is set again on every bind because recycled
        // rows move between positions.
        llPlatform.setTag(platform);
        llPlatform.setOnClickListener(this);

        TextView tvName = (TextView) llPlatform.getChildAt(0);
        try {
        	// Looks up a string resource named "ssdk_" plus the lowercased platform name. If the
        	// lookup throws, the error is logged and a recycled row keeps its previous text.
        	String platformName = platform.getName().toLowerCase();
        	tvName.setText(ResHelper.getStringRes(context, "ssdk_" + platformName));
        } catch(Throwable t) {
        	Logger.getInstance().w(t);
        }

        TextView tvUser = (TextView) llPlatform.getChildAt(1);
        try {
        	// A bound platform shows the stored user name, and an unbound one shows the bind
        	// prompt.
        	if (platform.isAuthValid()) {
                tvUser.setText(platform.getDb().getUserName());
            } else {
                tvUser.setText(ResHelper.getStringRes(context, "srec_bind_the_platform"));
            }
        } catch(Throwable t) {
        	Logger.getInstance().w(t);
        }

        return convertView;
    }

    public void onClick(final View v) {
    	try {
	        PlatformWrapper platform = (PlatformWrapper) v.getTag();
	        // The click toggles binding: a bound platform has its account removed and the rows are
	        // redrawn at once.
	        if (platform.isAuthValid()) {
	        	platform.removeAccount();
	        	notifyDataSetChanged();
	        } else {
	        	// The listener is set before showUser so that it is in place when the flow reports
	        	// back. The clicked view is captured to provide a Context for the error toast.
	        	platform.setPlatformActionListener(new PlatformActionListenerWrapper() {
					public void onComplete(PlatformWrapper platform, int i, HashMap<String, Object> hashMap) {
						onAuthComplete(v.getContext(), platform, i, hashMap);
					}

					// Cancelling leaves the rows as they are.
					public void onCancel(PlatformWrapper platform, int i) {
					}

					public void onError(PlatformWrapper platform, int i, Throwable t) {
						// Runs the wrapper's own error handling before showing the toast.
						super.onError(platform, i, t);
						showAuthError(v.getContext(), platform, i, t);
					}
				});
	        	// Starts the platform's user flow. Its result comes back through the listener set
	        	// above.
	        	platform.showUser(null);
	        }
    	} catch(Throwable t) {
    		Logger.getInstance().w(t);
    	}
    }
    
    private void onAuthComplete(Context context, PlatformWrapper platform, int action, HashMap<String, Object> res) {
    	// Only redraws the rows, so each row reads the new auth state. The other arguments are not
    	// used.
    	notifyDataSetChanged();
    }
    
    private void showAuthError(Context context, PlatformWrapper platform, int action, Throwable t) {
    	// Shows a short failure toast using the srec_operation_failed string resource. The
    	// platform, action and error arguments are not used.
    	Toast.makeText(context, ResHelper.getStringRes(context, "srec_operation_failed"), Toast.LENGTH_SHORT).show();
    }
    
}
