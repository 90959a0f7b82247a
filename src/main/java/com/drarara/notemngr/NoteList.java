/*
 * Shows every saved note as a two-line row of title and date, opens the tapped note in NoteRead by
 * its row id, and starts NoteEdit from the new-note menu item. One NotesDbAdapter is opened in
 * onCreate, shared by every later callback and closed in onDestroy, so no query may run outside
 * that span. The list is queried again in each onResume, which is how notes saved or deleted in
 * the other screens show on return. onCreate also asks PushLib to register the device, and onStart
 * and onStop mark the visible period for analytics.
 */
package com.drarara.notemngr;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.dorrovio.sps.PushLib;
import com.google.analytics.tracking.android.EasyTracker;

/**
 * Launcher: lists the saved notes, opens one in NoteRead, starts NoteEdit for a new one and
 * registers the device for push messages.
 */
public class NoteList extends SherlockListActivity {

	private NotesDbAdapter mDbHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mDbHelper = new NotesDbAdapter(this);
		mDbHelper.open();
		new PushLib().registerPush(this, getString(R.string.push_sender_id),
				getString(R.string.push_app_id), R.drawable.icon);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A fresh cursor on each resume; startManagingCursor hands its deactivation and closing to
		// the activity, so nothing here closes it.
		Cursor notes = mDbHelper.fetchAllNotes();
		startManagingCursor(notes);
		// SimpleCursorAdapter needs an _id column, which fetchAllNotes includes; title fills text1
		// and date fills text2.
		setListAdapter(new SimpleCursorAdapter(this, android.R.layout.simple_list_item_2, notes,
				new String[] {"title", "date"}, new int[] {android.R.id.text1, android.R.id.text2}));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.listmenu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.newnota) {
			startActivity(new Intent(this, NoteEdit.class));
		}
		return true;
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		Intent intent = new Intent(this, NoteRead.class);
		// The row id goes as a long under "_id", the extra the tests also give NoteRead.
		intent.putExtra("_id", id);
		startActivity(intent);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mDbHelper.close();
	}

	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}
}
