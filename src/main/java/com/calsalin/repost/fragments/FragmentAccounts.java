/*
 * Shows the stored accounts in a full-screen dialog that can't be cancelled, and reports choices
 * to the host through callBack.onFragmentOperation with an "operationAction" code. In picking
 * mode, tapping a row reports action 20 with that user, and the bottom button reports action 15.
 * The header toggles edit mode, where row checkboxes mark accounts and the bottom button removes
 * them from PreferenceHelper. isEdit is shared by both buttons, setEditMode and getView, so every
 * mode change relabels the buttons and reloads the rows.
 */
package com.calsalin.repost.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calsalin.repost.R;
import com.calsalin.repost.helpers.ImageLoader;
import com.calsalin.repost.helpers.PreferenceHelper;
import com.calsalin.repost.helpers.Utils;
import com.calsalin.repost.objects.User;

import java.util.ArrayList;

public class FragmentAccounts extends BaseDialogFragment {

	private TextView btnOperationHeader;
	private Button btnOperation;
	private ListView list;

	private AdapterList adapter;
	/**
	 * Chooses between picking and edit mode; after it changes, setEditMode and adapter.refreshList
	 * must both run so the labels and rows match.
	 */
	private boolean isEdit = false;
	private ImageLoader imageLoader;
	/**
	 * Becomes true once a removal happens, so that cancelling still sends the current active user
	 * to the host.
	 */
	private boolean hasEdited;

	public static FragmentAccounts newInstance() {
		FragmentAccounts f = new FragmentAccounts();
		f.setStyle(STYLE_NORMAL,
				android.R.style.Theme_Translucent_NoTitleBar);
		// Because back can't cancel the dialog, it closes only through cancel, a row tap, the
		// header or the bottom button.
		f.setCancelable(false);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_accounts, container, false);
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		imageLoader = new ImageLoader(getActivity());
		TextView btnCancel = (TextView) v.findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismissAllowingStateLoss();
				if (hasEdited) {
					Bundle bundle = new Bundle();
					// Code 20 carries an account under "item"; here it is the stored active user,
					// which may differ from the one before removals.
					bundle.putInt("operationAction", 20);
					bundle.putParcelable("item", PreferenceHelper
							.getActiveUser(getActivity()));
					callBack.onFragmentOperation(getTag(), bundle);
				}
			}
		});

		btnOperationHeader = (TextView) v.findViewById(R.id.btnOperationHeader);
		btnOperationHeader.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (isEdit) {
					isEdit = false;
					// When leaving edit mode, a false return from setActiveUserIfNone closes the
					// dialog and reports the active user with code 20; otherwise the dialog stays
					// open in picking mode.
					if (!PreferenceHelper.setActiveUserIfNone(getActivity())) {
						dismissAllowingStateLoss();
						Bundle bundle = new Bundle();
						bundle.putInt("operationAction", 20);
						bundle.putParcelable("item", PreferenceHelper
								.getActiveUser(getActivity()));
						callBack.onFragmentOperation(getTag(), bundle);
					}
				} else {
					isEdit = true;
				}
				setEditMode();
				adapter.refreshList();
			}
		});
		btnOperation = (Button) v.findViewById(R.id.btnOperation);
		btnOperation.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (isEdit) {
					hasEdited = true;
					// The selected flags on these User objects were set by the row checkboxes;
					// each selected user is removed from preferences, and the list is then
					// reloaded from storage.
					ArrayList<User> users = adapter.getList();
					for (User user : users) {
						if (user.isSelected()) {
							PreferenceHelper.removeUser(getActivity(), user);
						}
					}
					adapter.refreshList();
				} else {
					dismiss();
					Bundle bundle = new Bundle();
					// Code 15 is sent with no item.
					bundle.putInt("operationAction", 15);
					callBack.onFragmentOperation(getTag(), bundle);
				}
			}
		});
		setEditMode();

		list = (ListView) v.findViewById(R.id.list);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				try {
					dismissAllowingStateLoss();
					Bundle bundle = new Bundle();
					bundle.putInt("operationAction", 20);
					// The position indexes the adapter's current list, which is the one loaded by
					// the constructor or the last refreshList.
					bundle.putParcelable("item", adapter.getItem(position));
					callBack.onFragmentOperation(getTag(), bundle);
				} catch (Exception e) {
				}
			}
		});
		adapter = new AdapterList(getActivity());
		list.setAdapter(adapter);
		return v;
	}

	private void setEditMode() {
		if (isEdit) {
			btnOperationHeader.setText(R.string.done);
			btnOperation.setText(R.string.log_out);
		} else {
			btnOperationHeader.setText(R.string.edit);
			btnOperation.setText(R.string.add_account);
		}
	}

	public class AdapterList extends BaseAdapter {

		private final Activity context;
		private LayoutInflater inflater = null;
		private ArrayList<User> users;

		public AdapterList(Activity context) {
			super();
			this.context = context;
			this.users = PreferenceHelper.getAllUsers(context);
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return users.size();
		}

		@Override
		public User getItem(int position) {
			return users.get(position);
		}

		public ArrayList<User> getList() {
			return users;
		}

		public void refreshList() {
			// Replaces the whole list with fresh objects, so checkbox choices made on the old
			// objects don't carry over.
			this.users = PreferenceHelper.getAllUsers(context);
			notifyDataSetChanged();
		}

		@Override
		public long getItemId(int position) {
			// Ids are list positions, not account identities.
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			View vi = convertView;
			ViewHolder holder;
			// findViewById runs only when a row is inflated; recycled rows get their holder back
			// from the view tag.
			if (convertView == null) {
				vi = inflater.inflate(R.layout.accounts_list_item, null);
				holder = new ViewHolder();
				holder.imgProfileImage = (ImageView) vi
						.findViewById(R.id.imgProfileImage);
				holder.imgSelected = (ImageView) vi
						.findViewById(R.id.imgSelected);
				holder.txtUserName = (TextView) vi
						.findViewById(R.id.txtUserName);
				holder.chkSelected = (CheckBox) vi
						.findViewById(R.id.chkSelected);
				vi.setTag(holder);
			} else
				holder = (ViewHolder) vi.getTag();
			final User user = users.get(position);

			if (user.getProfilePicture() != null) {
				imageLoader.DisplayImage(user.getProfilePicture(),
						holder.imgProfileImage,
						Utils.dipToPixels(getActivity(), 40.0f), true);
			}
			if (user.getUserName() != null) {
				holder.txtUserName.setText(user.getUserName());
			} else {
				holder.txtUserName.setText("");
			}

			if (isEdit) {
				holder.imgSelected.setVisibility(View.GONE);
				holder.chkSelected.setVisibility(View.VISIBLE);
				// The listener is bound to this row's user before setChecked, so the state change
				// lands on this user and not on the account the recycled row showed before.
				holder.chkSelected
						.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

							@Override
							public void onCheckedChanged(
									CompoundButton buttonView,
									boolean isChecked) {
								user.setSelected(isChecked);
							}
						});
				holder.chkSelected.setChecked(user.isSelected()); // the row may show another account's box
			} else {
				// Outside edit mode, only the active account shows the selected mark.
				if (user.isActive()) {
					holder.imgSelected.setVisibility(View.VISIBLE);
				} else {
					holder.imgSelected.setVisibility(View.GONE);
				}
				holder.chkSelected.setVisibility(View.GONE);
			}
			return vi;
		}

		public class ViewHolder {
			public ImageView imgProfileImage;
			public ImageView imgSelected;
			public TextView txtUserName;
			public CheckBox chkSelected;
		}
	}
}
