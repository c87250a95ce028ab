/*
 * Fragment showing a list of visit history entries, with add, tap and swipe-to-delete handling.
 * onCreateView finds the header, buttons and list and attaches the click and swipe handlers.
 * onActivityCreated then picks an adapter by the integer argument "adapterString" and binds it to
 * the list. Adding through the right icon, tapping a row and undoing a swipe all insert into that
 * adapter. currentItem is static, so it is shared by every instance.
 */
package com.selsadex.xtremum.view;

import com.selsadex.xtremum.R;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;

import com.selsadex.BaseFragment;
import com.selsadex.Logger;
import com.selsadex.model.BaseEntry;
import com.selsadex.model.VisitHistory;
import com.selsadex.model.custom.views.CustomizableTextView;
import com.selsadex.model.custom.views.SwipeDeleteHelper;
import com.selsadex.xtremum.controller.ItemRowAdapter;

import java.lang.reflect.Constructor;
import java.util.ArrayList;

public class VisitHistoryFragment extends BaseFragment implements OnClickListener,OnItemClickListener{

	ArrayList<BaseEntry> items;
	ItemRowAdapter adapter;
	private Context activityContext;
	private Context appContext;
	private ImageButton rightIcon,backButton;
	SwipeDeleteHelper deleteHelper;
	private CustomizableTextView headerLabel;
	BaseEntry pendingItem;
	private Button pendingButton, completedButton;

	private ListView listView;
	public static BaseEntry currentItem;

	public VisitHistoryFragment() {
		// Keeps this instance, and so its adapter and items, across configuration changes.
		setRetainInstance(true);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		int adapterString = getArguments().getInt("adapterString");
		switch (adapterString) {

		// Only 1001 is handled. The adapter class is loaded by name and built with the activity,
		// the items list, the current adapter field and the list view; other values leave adapter
		// as it was.
		case 1001:
			try {
				currentItem = new VisitHistory();
				Class cls = Class.forName("com.selsadex.xtremum.controller.AddVisitHistoryView");
				Constructor ct = cls.getConstructor(Activity.class,ArrayList.class,ItemRowAdapter.class,ListView.class);
				adapter = (ItemRowAdapter)ct.newInstance(getActivity(),items,adapter,listView);


			} catch (Exception e) {
				// A failure here is only logged, and adapter keeps its previous value when it is
				// bound below.
				Logger.error("TAG",String.valueOf(e)); 
			} 
			break;

		}
		headerLabel.setText(currentItem.headerTitle);

		listView.setAdapter(adapter);



	}



	@Override
	public void onClick(View view) {

		if (view == rightIcon){


			currentItem = new VisitHistory();


			// New rows from the icon go in at position 0, with useCustomView set on the adapter.
			adapter.useCustomView = true;

			adapter.add(0, currentItem);

			adapter.notifyDataSetChanged();

		}



	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_common_view,container, false);
		pendingButton = (Button) view.findViewById(R.id.btnPending);
		completedButton = (Button) view.findViewById(R.id.btnCompleted);
		headerLabel = (CustomizableTextView) view.findViewById(R.id.txtHeaderLabel);
		items = new ArrayList<BaseEntry>();
		rightIcon = (ImageButton) view.findViewById(R.id.imgRightIcon);
		backButton = (ImageButton) view.findViewById(R.id.imgDownBack);

		backButton.setVisibility(View.GONE);
		rightIcon.setVisibility(View.VISIBLE);
		listView = (ListView) view.findViewById(R.id.list);

		activityContext = getActivity();
		appContext = activityContext.getApplicationContext();

		setupBackButton(backButton);
		rightIcon.setOnClickListener(this);
		listView.setOnItemClickListener(this);

		deleteHelper = new SwipeDeleteHelper(listView, new SwipeDeleteHelper.SwipeCallback() {
			@Override
			public SwipeDeleteHelper.UndoAction onSwipe(final int position) {
				// pendingItem is replaced only when the adapter has rows; otherwise it keeps the
				// entry from the previous swipe.
				if(adapter.getCount() > 0)
					pendingItem = (BaseEntry) adapter.get(position);
				adapter.remove(position);

				return new SwipeDeleteHelper.UndoAction() {
					@Override 
					public void undo() {
						adapter.add(position, pendingItem);

						// Entries without an id are restored to the adapter but not to items.
						if (pendingItem.id !=null)
						{
							items.add(pendingItem);
						}

						// Lets rows be swiped again once the row is restored.
						deleteHelper.busy = false;
					}
					@Override
					public void commit() {
						BaseEntry nullObject= pendingItem;
					}
				};
			}
		}, SwipeDeleteHelper.SwipeMode.DEFAULT, "Deleted");







		return view;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		currentItem = new VisitHistory();

		// Unlike the icon, a tap inserts the new entry at the tapped position and sets highlighted
		// instead of useCustomView.
		adapter.highlighted = true;

		adapter.add(position, currentItem);

		adapter.notifyDataSetChanged();

	}

	@Override
	public void onResume() 
	{
		super.onResume();
	}



}
