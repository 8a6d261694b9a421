/*
 * Shows the stored notification messages as a list, newest first, with pull-to-refresh, search
 * filtering and a multi-select mode for marking messages read or deleting them. A LoadDataTask
 * runs ThreadDownloadNotifications in the background and then calls dataLoaded. dataLoaded copies
 * and sorts Common.state's messages and builds a new adapter over them. The adapter shares the two
 * message lists and id_selected with this fragment, so changes made here are visible to it. The
 * adapter's select callback switches the toolbar into selection mode and invalidates the options
 * menu, so onCreateOptionsMenu inflates the action menu instead of the search one. A broadcast
 * receiver, registered from onStart to onStop, shows a toast when a download broadcast reports
 * failure.
 */
package com.beltatro.university.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.beltatro.university.Adapter.MyNotificheRecyclerViewAdapter;
import com.beltatro.university.Common;
import com.beltatro.university.R;
import com.beltatro.university.model.NotificationMessage;
import com.beltatro.university.store.Store;
import com.beltatro.university.synchronization.ThreadDownloadNotifications;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class FragmentListaNotifiche extends Fragment implements MyNotificheRecyclerViewAdapter.ListItemClickListener
{

	private SwipeRefreshLayout swipeContainer;
	private RecyclerView mRecyclerView;
	private MyNotificheRecyclerViewAdapter MyAdapter;
	/**
	 * Displayed list handed to the adapter; lista_notifiche_unfiltered holds the full sorted set,
	 * which selection lookups use and from which deletions are also removed.
	 */
	private ArrayList<NotificationMessage> lista_notifiche;
	private ArrayList<NotificationMessage> lista_notifiche_unfiltered;
	private ProgressDialog progressDialog;
	/**
	 * Most recent load task; onResume asks it whether a load is still running so the progress
	 * dialog can be shown again.
	 */
	private LoadDataTask task;
	private SearchView.OnQueryTextListener queryTextListener;
	private SearchView searchView = null;
	private TextView textView;
	/**
	 * Message ids of the selected rows, shared with the adapter; it is empty whenever selection
	 * mode is off, because ExitSelection clears it.
	 */
	private ArrayList id_selected;
	/**
	 * Decides which menu onCreateOptionsMenu inflates: the selection actions when true, the search
	 * field when false.
	 */
	private boolean is_selecting;
	private CoordinatorLayout cl;
	private int number_selected;
	private DataBroadcastReceiver dataReceiver;


	@Override
	public void onItemClick(NotificationMessage data, TextView lettera, View view)
	{
		// Opens the detail screen with the message as a Parcelable extra, animating the tapped row
		// as a shared element named "message", so the target must use the same transition name.
		Intent intent = new Intent(getActivity(),ActivityDettagliNotifica.class);
		ActivityOptionsCompat options =  ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity(),view,"message");
		intent.putExtra("message",(Parcelable) data);
		startActivity(intent,options.toBundle());
	}

	@Override
	public boolean select(NotificationMessage data, TextView lettera, View view)
	{
		ActionBar myToolbar = ((AppCompatActivity)getActivity()).getSupportActionBar();
		// A row that is already selected is deselected: its letter circle is redrawn in the type's
		// colour with the type's first letter, for example "event" gives "E".
		if (id_selected.contains(data.getMessageId()))
		{
			id_selected.remove(data.getMessageId());
			lettera.setBackground(getResources().getDrawable(R.drawable.letter_background));
			((GradientDrawable)lettera.getBackground()).setColor(MyAdapter.pickColor(data.getType()));
			lettera.setText(data.getType().toUpperCase().substring(0,1));
			view.setBackground(null);
			// Removing the last selected id leaves selection mode, and the early return keeps the
			// title that ExitSelection set instead of writing "0".
			if (id_selected.size()==0)
			{
				ExitSelection();
				return true;
			}
		}
		else
		{
			// The first selection enters selection mode; the status bar colour is set only on
			// Lollipop and later because that window call needs API 21.
			if (id_selected.size()==0)
			{
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
				{
					getActivity().getWindow().setStatusBarColor(getResources().getColor(R.color.selected_overtoolbar));
				}
				myToolbar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.selected_toolbar)));
				myToolbar.setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
				myToolbar.setDisplayHomeAsUpEnabled(true);
				is_selecting = true;
				// Rebuilds the options menu now that is_selecting is true, replacing search with
				// the selection actions.
				getActivity().invalidateOptionsMenu();
			}
			lettera.setBackground(getResources().getDrawable(R.drawable.round_check_circle_black_48));
			lettera.setText("");
			id_selected.add(data.getMessageId());
			view.setBackgroundColor(getResources().getColor(R.color.backgorund_selected));
		}
		// The title shows the selection count, for example "3" after three rows are picked; true
		// is returned in every case so the gesture counts as handled.
		myToolbar.setTitle(Integer.toString(id_selected.size()));
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Created once per fragment so the same instance is registered in onStart and unregistered
		// in onStop.
		dataReceiver = new DataBroadcastReceiver();
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Lists and selection are recreated with each new view, so a selection made in an earlier
		// view is not carried over.
		lista_notifiche_unfiltered = new ArrayList<>();
		lista_notifiche = new ArrayList<>();
		id_selected = new ArrayList();
		View rootView = inflater.inflate(R.layout.fragment_lista_notifiche, container, false);
		swipeContainer = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeContainer);
		swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
		{
			@Override
			public void onRefresh()
			{
				// Pull-to-refresh reloads without the blocking dialog; the swipe spinner is
				// stopped in dataLoaded.
				reloadData(false);
			}
		});
		textView = (TextView)rootView.findViewById(R.id.text);
		cl = (CoordinatorLayout) rootView.findViewById(R.id.cl);
		mRecyclerView = (RecyclerView) rootView.findViewById(R.id.my_recycler_view);
		RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getContext());
		mRecyclerView.setLayoutManager(mLayoutManager);
		mRecyclerView.addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL));
		// Casts the host to ActivityHome, so this fragment must be attached to that activity.
		ActionBar myToolbar = ((ActivityHome)getActivity()).getSupportActionBar();
		myToolbar.setTitle(getResources().getString(R.string.notifiche));
		setHasOptionsMenu(true);
		myToolbar.setHomeButtonEnabled(true);
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// The first load shows the blocking progress dialog.
		reloadData(true);
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// The receiver is active only between onStart and onStop, so download-failure toasts
		// appear only while the fragment is started.
		IntentFilter intentFilter;
		//Filter for the data-downloaded broadcast
		intentFilter = new IntentFilter("ACTION_DATA_DOWNLOADED");
		//Register the receiver to broadcast with the intent filter
		getActivity().registerReceiver(dataReceiver, intentFilter);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		Common.clean();
		// Redraws immediately from the stored state, so cached messages appear before any running
		// download finishes.
		dataLoaded();
		// If a load is still running, for example after returning from the detail screen, a new
		// dialog is shown; the task's onPostExecute dismisses it through dataLoaded.
		if((task!=null) && task.isWorking())
		{
			startDialog();
		}
	}

	@Override
	public void onStop()
	{
		super.onStop();
		// Resets the toolbar and clears the selection when the screen is left.
		ExitSelection();
		getActivity().unregisterReceiver(dataReceiver);
	}

	private void reloadData( boolean dialog)
	{
		if(dialog)
			startDialog();

		// A new task is built on every call because an AsyncTask instance can execute only once;
		// replacing the field makes isWorking reflect the latest load.
		task = new LoadDataTask();
		task.execute((Void[]) null);
	}

	private void startDialog()
	{
		// Not cancelable, so the list stays blocked until dataLoaded dismisses it.
		progressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.attendere2));
		progressDialog.setCancelable(false);
		progressDialog.show();
	}


	private void dataLoaded()
	{
		try
		{
			// Sorting a copy leaves the order of Common.state's own collection untouched.
			ArrayList<NotificationMessage> new_list = new ArrayList<>(Common.state.getNotificationMessages());
			Collections.sort(new_list, new Comparator<NotificationMessage>()
			{
				@Override
				public int compare(NotificationMessage ev1, NotificationMessage ev2)
				{
					// Arguments are compared in reverse, so later creation dates sort first,
					// giving newest-first order.
					return ev2.getCreationDate().compareTo(ev1.getCreationDate());
				}
			});
			lista_notifiche = new_list;
			// The unfiltered list keeps the same object and is refilled from the sorted copy.
			lista_notifiche_unfiltered.clear();
			lista_notifiche_unfiltered.addAll(lista_notifiche);
			MyAdapter = new MyNotificheRecyclerViewAdapter(getActivity(), lista_notifiche, lista_notifiche_unfiltered,this, id_selected);
			mRecyclerView.setAdapter(MyAdapter);
			// An empty result hides the list and shows the text view in its place.
			if (new_list.size()==0)
			{
				mRecyclerView.setVisibility(View.GONE);
				textView.setVisibility(View.VISIBLE);
			}
			else
			{
				mRecyclerView.setVisibility(View.VISIBLE);
				textView.setVisibility(View.GONE);
			}

			// Both the swipe spinner and the progress dialog are stopped here, whichever of them
			// started the load.
			swipeContainer.setRefreshing(false);
			if (progressDialog != null)
			{
				progressDialog.dismiss();
			}
		}
		catch (Exception e)
		{
		}
	}


	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater)
	{
		// In selection mode only the action menu is inflated, so the search field is absent until
		// ExitSelection rebuilds the menu.
		if (is_selecting)
			getActivity().getMenuInflater().inflate(R.menu.menu_notifiche, menu);
		else
		{
			getActivity().getMenuInflater().inflate(R.menu.menu_search, menu);
			MenuItem searchMenuItem = menu.findItem(R.id.search);
			SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
			if (searchMenuItem != null)
			{
				searchView = (SearchView) searchMenuItem.getActionView();
			}
			if (searchView != null)
			{
				searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
				searchView.requestFocus();
				searchView.setFocusable(true);
				// Expands the search field at once instead of showing only its icon.
				searchView.setIconified(false);
				((EditText) searchView.findViewById(R.id.search_src_text)).setHint(R.string.cerca);
				((EditText) searchView.findViewById(R.id.search_src_text)).setTextColor(Color.WHITE);
				queryTextListener = new SearchView.OnQueryTextListener()
				{
					@Override
					public boolean onQueryTextChange(String newText)
					{
						Log.i("onQueryTextChange", newText);
						// Filtering happens on every text change through the adapter, so
						// submitting only needs to drop focus.
						MyAdapter.filter(newText);
						return true;
					}

					@Override
					public boolean onQueryTextSubmit(String query)
					{
						Log.i("onQueryTextSubmit", query);
						searchView.clearFocus();
						return true;
					}
				};
				searchView.setOnQueryTextListener(queryTextListener);
			}
		}
		super.onCreateOptionsMenu(menu, menuInflater);
	}

	public void ExitSelection()
	{
		// Undoes the selection-mode styling: main colours, menu icon and the notifications title.
		AppCompatActivity activity = (AppCompatActivity)getActivity();
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
		{
			getActivity().getWindow().setStatusBarColor(getResources().getColor(R.color.main_darker));
		}
		android.support.v7.app.ActionBar myToolbar = activity.getSupportActionBar();
		myToolbar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.main)));
		myToolbar.setDisplayHomeAsUpEnabled(true);
		myToolbar.setHomeAsUpIndicator(R.drawable.ic_menu_white_24dp);
		myToolbar.setTitle(getResources().getString(R.string.notifiche));
		id_selected.clear();
		is_selecting = false;
		// Rebuilds the menu so the search field returns.
		getActivity().invalidateOptionsMenu();
	}


	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{

		// Resolves the selected ids against the full list before the switch; the result is final
		// so the delete dialog's listener can use it later.
		final ArrayList<NotificationMessage> selected = getSelectedNotification(lista_notifiche_unfiltered,id_selected);

		switch (item.getItemId())
		{
			case R.id.mark_as_read:
			{
				for (NotificationMessage not:selected)
				{
					// Marks the message objects in place, then a background thread stores the
					// whole notification map.
					not.setRead(true);

				}
				new Thread(new Runnable()
				{
					@Override
					public void run()
					{
						Store.storeNotification(Common.state.GetNotificationMap(), getContext());
					}
				}).start();
				ExitSelection();
				MyAdapter.notifyDataSetChanged();
				// The snackbar reports how many messages were changed, for example "2" followed by
				// the marked-as-read text.
				Snackbar.make(cl,Integer.toString(selected.size())+" "+getContext().getResources().getString(R.string.marked_as_read),Snackbar.LENGTH_LONG).show();
				return true;
			}

			case R.id.delete:
			{

				// Deletion waits for the user to confirm in a dialog.
				AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
				builder.setTitle(getString(R.string.alert_title));
				builder.setMessage(R.string.alert_message_notification_remove);
				builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
						for (NotificationMessage not:selected)
						{
							// The index is taken before the message is removed from the displayed
							// list, so notifyItemRemoved animates the row that was actually
							// removed.
							int index = lista_notifiche.indexOf(not);
							// Each message is removed from the shared state and from both lists,
							// and a background thread then stores the updated map.
							Common.state.deleteMessage(not);
							lista_notifiche.remove(not);
							lista_notifiche_unfiltered.remove(not);
							MyAdapter.notifyItemRemoved(index);
							//Store in background
							new Thread(new Runnable()
							{
								@Override
								public void run()
								{
									Store.storeNotification(Common.state.GetNotificationMap(), getContext());
								}
							}).start();
						}
						ArrayList<NotificationMessage> new_list = new ArrayList<>(Common.state.getNotificationMessages());
						Collections.sort(new_list, new Comparator<NotificationMessage>()
						{
							@Override
							public int compare(NotificationMessage ev1, NotificationMessage ev2)
							{
								return ev2.getCreationDate().compareTo(ev1.getCreationDate());
							}
						});
						// Leaves selection mode and refreshes the adapter after all removals.
						ExitSelection();
						MyAdapter.notifyDataSetChanged();
						Snackbar.make(cl,Integer.toString(selected.size())+" "+getContext().getResources().getString(R.string.message_deleted),Snackbar.LENGTH_LONG).show();
					}
				});
				builder.setNegativeButton(R.string.annulla, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
					}
				});
				AlertDialog alert = builder.create();
				alert.show();
				return true;
			}

		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Keeps the order of the given list; each message is checked against every id, so the cost
	 * grows with the list size times the number of selections.
	 */
	private ArrayList<NotificationMessage> getSelectedNotification(ArrayList<NotificationMessage> lista_notifiche,ArrayList id)
	{
		ArrayList<NotificationMessage> selected = new ArrayList<>();
		for (NotificationMessage not:lista_notifiche)
		{
			boolean find = false;
			for (int a=0;a<id.size();a++)
			{
				// Compares with ==, so an id matches only when it is the same String object as the
				// message's id; an equal String held in a separate object does not count as
				// selected.
				if (id.get(a)==not.getMessageId())
				{
					find = true;
					break;
				}
			}
			if (find)
				selected.add(not);
		}
		return selected;
	}


	/**
	 * Shows a toast for the home item and returns true for every item.
	 */
	public boolean onMenuItemSelected(int featureId, MenuItem item)
	{
		//this is method to catch the click event
		switch (item.getItemId())
		{
			case android.R.id.home:
				Toast.makeText(getActivity(), "home pressed", Toast.LENGTH_LONG).show();
				break;
		}

		return true;
	}

	/**
	 * The working flag is set when doInBackground starts and cleared in onPostExecute, so it is
	 * false until the background step has begun.
	 */
	private class LoadDataTask extends AsyncTask<Void, Void, Boolean>
	{
		private boolean working=false;

		@Override
		protected Boolean doInBackground(Void... params)
		{
			working=true;
			// Uses the application context, so the download does not hold on to the activity.
			ThreadDownloadNotifications threadDownloadNotifications = new ThreadDownloadNotifications(getActivity().getApplicationContext(), Common.pushUrl);

			try
			{
				// The download's own result is returned as the outcome, and any exception it
				// throws counts as a failure.
				return threadDownloadNotifications.execute();
			}
			catch (Exception _e)
			{
				return false;
			}
		}

		@Override
		protected void onPostExecute(final Boolean operationPerformed)
		{
			working=false;
			// No toast once the user has left the screen
			if(!operationPerformed && getActivity() != null)
			{
				getActivity().runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						Toast.makeText(getActivity(), R.string.update_error, Toast.LENGTH_SHORT).show();
					}
				});

			}
			// Runs whether or not the download succeeded, so the list always shows the current
			// stored state.
			dataLoaded();
		}

		protected boolean isWorking()
		{
			return working;
		}
	}


	private class DataBroadcastReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// A missing extra defaults to false, so such a broadcast is treated as a failure.
			boolean operationPerformed = intent.getBooleanExtra("DOWNLOADED_OK_VALUE", false);

			if(!operationPerformed)
			{
				// The toast shows the error text carried by the broadcast.
				CharSequence error_text = intent.getCharSequenceExtra("ACTION_CONNECTION_ERROR_VALUE");
				Toast.makeText(getActivity(), error_text, Toast.LENGTH_LONG).show();
			}
		}
	}
}
