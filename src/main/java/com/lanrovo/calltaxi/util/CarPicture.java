/*
 * Builds a horizontal row of three picture cells for car types and tracks which of them are
 * chosen. The constructor makes every cell hidden and dimmed; setItem fills a cell's image and
 * name and shows it, and setFeeText writes the line under it. Taps reach onItemClick, which either
 * toggles the cell or, in single-choice mode, clears every cell of every row in the group list
 * before selecting the tapped one and passing its name to the host screen. The group starts as a
 * list holding only this row; giving one list to setGroup on several rows makes the choice
 * exclusive across them.
 */
package com.lanrovo.calltaxi.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanrovo.calltaxi.activity.NewCallTaxiActivity;
import com.lanrovo.calltaxi.activity.SystemSetupActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 一列三張可選的圖片 (車型); 每格的 tag 為是否選取 (Boolean), 名稱為車型 (去掉 .png)。
 * 單選時同一組的圖片只能選一張, 選取後通知畫面。
 */
public class CarPicture {
	public List<View> itemViews = new ArrayList<View>();
	/**
	 * An empty name marks a cell that setItem has not filled.
	 */
	public String[] itemNames = {"", "", ""};

	Activity host;
	LinearLayout rowLayout;
	List<TextView> feeTexts = new ArrayList<TextView>();
	/**
	 * Rows whose cells a single-choice tap clears; this row's own cells are only cleared if it is
	 * in the list.
	 */
	List<CarPicture> group = new ArrayList<CarPicture>();
	boolean singleChoice = false;

	public CarPicture(Activity host) {
		this.host = host;
		rowLayout = new LinearLayout(host);
		rowLayout.setOrientation(LinearLayout.HORIZONTAL);
		for (int i = 0; i < 3; i++) {
			final int index = i;
			LinearLayout item = new LinearLayout(host);
			item.setOrientation(LinearLayout.VERTICAL);
			item.setGravity(Gravity.CENTER_HORIZONTAL);
			item.addView(new ImageView(host));
			TextView feeText = new TextView(host);
			item.addView(feeText);
			item.setTag(false);
			item.setAlpha(0.4f); // 未選取, 與點選後相同
			// INVISIBLE keeps the cell's space, so an unfilled cell leaves a blank third of the
			// row.
			item.setVisibility(View.INVISIBLE);
			item.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onItemClick(index);
				}
			});
			// Zero width with weight 1 gives each of the three cells an equal share of the row.
			rowLayout.addView(item, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
			itemViews.add(item);
			feeTexts.add(feeText);
		}
		group.add(this);
	}

	public View getView() {
		return rowLayout;
	}

	public void setSingleChoice(boolean singleChoice) {
		this.singleChoice = singleChoice;
	}

	public void setItem(int index, String fileName, Bitmap bitmap) {
		// For example "小型車.png" becomes "小型車"; names without the suffix are kept whole.
		itemNames[index] = fileName.endsWith(".png") ? fileName.substring(0, fileName.length() - 4) : fileName;
		LinearLayout item = (LinearLayout) itemViews.get(index);
		((ImageView) item.getChildAt(0)).setImageBitmap(bitmap);
		item.setVisibility(View.VISIBLE);
	}

	public void setFeeText(int index, String text) {
		feeTexts.get(index).setText(text);
	}

	public void setGroup(List<CarPicture> group) {
		this.group = group;
	}

	public void setSelected(int index, boolean selected) {
		View item = itemViews.get(index);
		item.setTag(selected);
		item.setAlpha(selected ? 1f : 0.4f);
	}

	public boolean select(String name) {
		for (int i = 0; i < 3; i++) {
			// Matches the stored name with or without ".png", skips unfilled slots, and leaves the
			// other cells as they were.
			if (!itemNames[i].equals("") && (itemNames[i].equals(name) || (itemNames[i] + ".png").equals(name))) {
				setSelected(i, true);
				return true;
			}
		}
		return false;
	}

	public List<String> getSelectedNames() {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < 3; i++) {
			if ((Boolean) itemViews.get(i).getTag()) {
				names.add(itemNames[i]);
			}
		}
		return names;
	}

	void onItemClick(int index) {
		if (!singleChoice) {
			setSelected(index, !(Boolean) itemViews.get(index).getTag());
			return;
		}
		// Clearing the whole group first leaves the tapped cell as the only one chosen across all
		// rows sharing the list.
		for (CarPicture picture : group) {
			for (int i = 0; i < 3; i++) {
				picture.setSelected(i, false);
			}
		}
		setSelected(index, true);
		// Only these two screens hear of the choice; any other host gets just the change in look.
		if (host instanceof SystemSetupActivity) {
			((SystemSetupActivity) host).selectCarType(itemNames[index]);
		} else if (host instanceof NewCallTaxiActivity) {
			((NewCallTaxiActivity) host).setSelectedCar(itemNames[index]);
		}
	}
}
