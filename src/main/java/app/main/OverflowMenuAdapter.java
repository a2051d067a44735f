/*
 * Adapts a list of OverflowMenuItem objects to a list widget, picking a row layout from each
 * item's viewType. getView inflates a row only when no recycled view is passed in. For view types
 * 0, 3 and 4 it then fills in the title, summary, colors, ad mark and icon or emoji. Rows of any
 * other type are returned exactly as inflated.
 */
package app.main;

import app.menu.OverflowMenuItem;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;
import java.util.Objects;

import app.locale.ErrorMessages;

import app.logging.AppLogger;

import app.theme.IconTints;

import app.util.TintedDrawables;

import yo.app.R;
import yo.lib.mp.model.YoModel;
import yo.lib.mp.model.ui.AndroidImages;

public class OverflowMenuAdapter extends BaseAdapter{
	/**
	 * Raw list whose elements are cast to OverflowMenuItem in getItemViewType and getView, so any
	 * other element type throws ClassCastException.
	 */
	private final List items;
	private LayoutInflater inflater;
	private final Activity activity;
	
	public OverflowMenuAdapter(Activity activity, List list) {
		this.activity = activity;
		items = list;
		inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Type 3 gets the buy-unlimited layout and type 1 the separator. Type 4 and every other value
	 * share the plain item layout.
	 */
	private View inflateRow(ViewGroup parent, int viewType) {
		switch (viewType) {
			case 3:
				return inflater.inflate(R.layout.buy_unlimited_menu_list_item, parent, false);
			case 1:
				return inflater.inflate(R.layout.overflow_menu_list_separator, parent, false);
			case 4:
				return inflater.inflate(R.layout.overflow_menu_list_item, parent, false);
			default:
				return inflater.inflate(R.layout.overflow_menu_list_item, parent, false);
		}
	}
	
	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int index) {
		return items.get(index);
	}

	@Override
	public long getItemId(int index) {
		return index;
	}
	
	/**
	 * Must exceed every viewType returned by getItemViewType, since recycled views are kept per
	 * type; values 0 through 4 fit.
	 */
	@Override
	public int getViewTypeCount() {
		return 5;
	}
	
	@Override
	public int getItemViewType(int position) {
		OverflowMenuItem item = (OverflowMenuItem)items.get(position);
		return item.viewType;
	}
	
	@Override
	public View getView(int position, View row, ViewGroup parent) {
		OverflowMenuItem item = (OverflowMenuItem)items.get(position);
		if (row == null) {
			row = inflateRow(parent, item.viewType);
		}
		
		// A null activity is reported, and the row is returned inflated but unfilled.
		if (activity == null) {
			AppLogger.instance.reportError(new RuntimeException("Activity null"));
			return row;
		}

		if (item.viewType == 0
				|| item.viewType == 3
				|| item.viewType == 4) {
			
			TextView textView = (TextView)row.findViewById(R.id.title);
			TextView summaryView = (TextView)row.findViewById(R.id.summary);
			ImageView imageView = (ImageView)row.findViewById(R.id.icon);
			TextView emojiView = (TextView)row.findViewById(R.id.emoji);

			// -1 means no color was set; any other value is cast to an int ARGB color.
			if (item.getBackgroundColor() != -1L) {
				row.setBackgroundColor((int)item.getBackgroundColor());
			}
			if (item.getTextColor() != -1L) {
				textView.setTextColor((int)item.getTextColor());
			}
			if (item.bold) {
				textView.setTypeface(null, Typeface.BOLD);
			} else {
				textView.setTypeface(null, Typeface.NORMAL);
			}
			textView.setText(item.title);
			if (summaryView != null) {
				summaryView.setText(item.summary);
			}
			// The notification item shows the ad mark unless the remote config flag
			// overflow_notification_not_ad is true; type 3 rows always show it.
			boolean showAdMark = "notification".equals(item.id)
					&& !YoModel.remoteConfig.getBoolean("overflow_notification_not_ad");
			if (item.viewType == 3 || showAdMark) {
				TextView adMarkView = (TextView)row.findViewById(R.id.ad_mark);
				if (adMarkView != null) {
					String text = ErrorMessages.getString("Advertising");
					// Untranslated label falls back to the short form
					if (Objects.equals(text, "Advertising")) {
						text = "Ad";
					}
					adMarkView.setText(text);
				}
			}

			// An emoji replaces the icon: when an emoji is set, the image is hidden and the emoji
			// view is shown.
			imageView.setVisibility(item.emoji != null ? View.GONE : View.VISIBLE);

			if (emojiView != null) {
				emojiView.setVisibility(item.emoji != null ? View.VISIBLE : View.GONE);
			}

			String imageName = item.imageName;
			if (imageName != null) {
				int resourceId = AndroidImages.INSTANCE.get(imageName);
				// Only type 0 rows that are not skipTint and are not the test or notification
				// items get a primary-tinted drawable. All other rows use the resource as is.
				if (item.skipTint || item.viewType != 0 || "test".equals(item.id) || "notification".equals(item.id)) {
					imageView.setImageResource(resourceId);
				} else {
					Drawable icon = TintedDrawables.create(activity, resourceId, IconTints.primary);
					imageView.setImageDrawable(icon);
				}
			} else if (item.emoji != null && emojiView != null) {
				emojiView.setText(item.emoji);
			} else {
				// Clears any icon left over from a recycled row.
				imageView.setImageDrawable(null);
			}
		}

		return row;
	}
}
