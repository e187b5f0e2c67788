/*
 * Describes one menu entry as icon and label resource ids plus an operation code from the MENU_
 * constants, which tells the handler what the entry does.
 */
package com.calsalin.repost.objects;

import com.calsalin.repost.R;

import java.util.ArrayList;

public class MenuItem {

	public static final int MENU_UNLOCK = 0;
	public static final int MENU_MORE_APPS = 1;
	public static final int MENU_SEND_LOVE = 2;
	public static final int MENU_SEND_FEEDBACK = 3;
	public static final int MENU_LOG_OUT = 4;
    public static final int MENU_RESTORE = 5;
    public static final int MENU_SWITCH_ACCOUNT = 6;

	private int iconResId;
	private int nameResId;

	/**
	 * One of the MENU_ constants.
	 */
	private int operation;

	public MenuItem(int iconResId, int nameResId, int operation) {
		this.iconResId = iconResId;
		this.nameResId = nameResId;
		this.operation = operation;
	}

	public int getIconResId() {
		return iconResId;
	}

	public void setIconResId(int iconResId) {
		this.iconResId = iconResId;
	}

	public int getNameResId() {
		return nameResId;
	}

	public void setNameResId(int name) {
		nameResId = name;
	}

	/**
	 * Builds the entries in display order. When not unlocked there are six: Unlock, More apps,
	 * Send love, Send feedback, Log out and Restore purchases. When unlocked, the unlock and
	 * restore entries are left out and Log out is replaced by Switch account, leaving four.
	 */
	public static ArrayList<MenuItem> getMenuItems(boolean isUnlocked) {

		ArrayList<MenuItem> listItems = new ArrayList<MenuItem>();

		if (!isUnlocked)
			listItems.add(new MenuItem(R.drawable.ic_unlock_menu,
					R.string.unlock_pro_menu, MENU_UNLOCK));

		listItems.add(new MenuItem(R.drawable.ic_phone,
				R.string.more_apps, MENU_MORE_APPS));


		listItems.add(new MenuItem(R.drawable.ic_send_love,
				R.string.send_love, MENU_SEND_LOVE));


		listItems.add(new MenuItem(R.drawable.ic_speechbubble,
				R.string.send_feedback, MENU_SEND_FEEDBACK));

        if (!isUnlocked)
            listItems.add(new MenuItem(R.drawable.ic_reply,
		            R.string.log_out, MENU_LOG_OUT));
	    else
		    listItems.add(new MenuItem(R.drawable.ic_switch, R.string.switch_account, MENU_SWITCH_ACCOUNT));

        if (!isUnlocked)
            listItems.add(new MenuItem(R.drawable.ic_restore_purchases,
                R.string.restore_purchases, MENU_RESTORE));

		return listItems;
	}

	public int getOperation() {
		return operation;
	}

	public void setOperation(int operation) {
		this.operation = operation;
	}

}
