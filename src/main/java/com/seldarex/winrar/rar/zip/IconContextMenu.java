/*
 * Inflates a menu resource into a MenuBuilder that is never shown as such. Callers adjust items
 * through getMenu, set the info, title and listener, and then call show, which turns the visible
 * items into a list dialog. The dialog's click index maps back to a MenuItem through shownItems,
 * which show rebuilds on every call.
 */
package com.seldarex.winrar.rar.zip;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;
import java.util.List;

/**
 * A menu resource shown as a list dialog; the chosen item goes to the listener together with the
 * info object the menu was opened for.
 */
public class IconContextMenu implements DialogInterface.OnClickListener {

	public interface IconContextItemSelectedListener {
		void onIconContextItemSelected(MenuItem item, Object info);
	}

	private Activity activity;
	private Menu menu;
	private Object info;
	private int titleId;
	private IconContextItemSelectedListener listener;
	/**
	 * Visible items in menu order, so a dialog index is a position here; items hidden in the menu
	 * leave no gap in this list.
	 */
	private List<MenuItem> shownItems;

	public IconContextMenu(Activity activity, int menuId) {
		this.activity = activity;
		menu = new MenuBuilder(activity);
		new MenuInflater(activity).inflate(menuId, menu);
	}

	/**
	 * Items may be renamed or removed here before show is called.
	 */
	public Menu getMenu() {
		return menu;
	}

	public void setInfo(Object info) {
		this.info = info;
	}

	public void setTitle(int titleId) {
		this.titleId = titleId;
	}

	public void setOnIconContextItemSelectedListener(IconContextItemSelectedListener listener) {
		this.listener = listener;
	}

	public void show() {
		shownItems = new ArrayList<MenuItem>();
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).isVisible()) {
				shownItems.add(menu.getItem(i));
			}
		}
		CharSequence[] titles = new CharSequence[shownItems.size()];
		for (int i = 0; i < titles.length; i++) {
			titles[i] = shownItems.get(i).getTitle();
		}
		new AlertDialog.Builder(activity).setTitle(titleId).setItems(titles, this).show();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Without a listener, a tap only closes the list dialog.
		if (listener != null) {
			listener.onIconContextItemSelected(shownItems.get(which), info);
		}
	}
}
