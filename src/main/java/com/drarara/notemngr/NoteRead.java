/*
 * Displays one saved note read-only: its body, optional location text, an image scaled down from
 * external storage, and an optional audio clip with a play/stop toggle and a timer. The row id
 * comes from saved state or the launching intent. populateFields reloads the views from the
 * database after creation and again on every resume, so edits made in NoteEdit show on return. The
 * menu opens the editor, deletes the row and its image after confirmation, shares the text with
 * any attached media, or shows an about dialog. Audio uses one MediaPlayer field that
 * populateFields, playAudio and stopAudio each replace or release in turn.
 */
package com.drarara.notemngr;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.view.View;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class NoteRead extends SherlockActivity {

	private TextView mBodyText;
	private TextView mGpsText;
	/**
	 * Id of the displayed note; when it is null, populateFields leaves every view untouched.
	 */
	private Long mRowId;
	private NotesDbAdapter mDbHelper;
	private static final int ACTIVITY_CREATE=0;
	private static final int ACTIVITY_EDIT=1;
	/**
	 * Value of the note's "path" column; the share handler takes non-null to mean an image is
	 * attached.
	 */
	String path;
	/**
	 * Audio file name inside the notemngr_audio folder, or null when the note has no clip.
	 */
	String music;
	MediaPlayer player;
	/**
	 * Clip length in milliseconds, read in populateFields and used to wind the timer back to full
	 * length after stopping.
	 */
	int duracion;
	Chronometer chrono3;
	/**
	 * Full image path built by the image click and share handlers; the share handler's
	 * two-attachment branch relies on the image branch having set it just before.
	 */
	String rpath;
	ImageButton playbut;
	LinearLayout audiolay;
	/**
	 * Play/stop toggle state, flipped on each button press and forced false in onPause.
	 */
	Boolean isPlaying;
	ImageView imgpic;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mDbHelper = new NotesDbAdapter(this);
		mDbHelper.open();
		isPlaying=false;
		
		setContentView(R.layout.note_leer);

		chrono3 = (Chronometer) findViewById(R.id.chronometer3);
		imgpic = (ImageView) findViewById(R.id.imgpic);
		//initialize UI elements
		mBodyText = (TextView) findViewById(R.id.body);
		mGpsText = (TextView) findViewById(R.id.gpstext);
		audiolay = (LinearLayout) findViewById(R.id.audiolay);
		playbut = (ImageButton) findViewById(R.id.playButton1);

		// Saved state is checked before the intent extra, so a recreated activity keeps showing
		// the same note.
		mRowId = (savedInstanceState == null) ? null :
			(Long) savedInstanceState.getSerializable("_id");
			if (mRowId == null) {
				Bundle extras = getIntent().getExtras(); 
				mRowId = extras != null ? extras.getLong("_id")
						: null;
			}
			populateFields();
			// Opens the image in an external viewer; the file is found by note id, not by the
			// "path" column.
			imgpic.setOnClickListener( new View.OnClickListener(){
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setAction(android.content.Intent.ACTION_VIEW);
					String root = Environment.getExternalStorageDirectory().getAbsolutePath();
					String fname = "Image-"+ mRowId+".jpg";
					rpath = root + File.separator + "notemngr_imgs"+ File.separator + fname;
					intent.setDataAndType(Uri.parse("file://"+rpath), "image/*");
					startActivity(intent);
				}
			});

			playbut.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					// Because the flag flips first, true here means start playback and false means
					// stop it.
					isPlaying=!isPlaying;
					if (isPlaying){
						playbut.setBackgroundResource(R.drawable.stop);
						playAudio();
						// Setting the base to now makes the timer count up from zero while
						// playing.
						chrono3.setBase(SystemClock.elapsedRealtime());
						chrono3.start();					
					} else {
						playbut.setBackgroundResource(R.drawable.play);
						stopAudio();
						chrono3.stop();
						// Setting the base to now minus the duration makes the stopped timer show
						// the clip length, so 65000 ms reads 01:05.
						chrono3.setBase(SystemClock.elapsedRealtime() - duracion);

					}

				}
			});

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.readmenu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Every branch, including an unmatched id, ends by returning true.
		if(item.getItemId()== R.id.editnota){
			editNote();}

		else if(item.getItemId()== R.id.removenota){
			String dialogok = getString(R.string.dialog_ok);
			String dialogusure = getString(R.string.dialog_usure);
			String dialogcancel = getString(R.string.dialog_cancel);
			String dialogtitle = getString(R.string.dialog_title);
			
			AlertDialog alertDialog = new AlertDialog.Builder(NoteRead.this).create();
			alertDialog.setTitle(dialogtitle);
			alertDialog.setMessage(dialogusure);
			alertDialog.setButton(dialogok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Confirming deletes the database row first, then the image file named by the
					// id, then closes this screen.
					mDbHelper.deleteNote(mRowId);
					String root = Environment.getExternalStorageDirectory().getAbsolutePath();
					String fname = "Image-" + mRowId + ".jpg";
					String path = root + File.separator + "notemngr_imgs" + File.separator + fname;
					File file = new File(path); 
					file.delete();
					finish();	
				}
			});
			alertDialog.setButton2(dialogcancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			alertDialog.show();
		}
		else if(item.getItemId()== R.id.sharenota){
			
			String share = getString(R.string.share);
    		String body = mBodyText.getText().toString();

    		Intent intent;
    		// With both an image and audio, several streams are sent; otherwise a single-stream
    		// send is used.
    		if (path != null && music != null){
    			intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
    		} else {
    			intent = new Intent(Intent.ACTION_SEND);
    		}
    		intent.setType("text/plain");
    		intent.putExtra(Intent.EXTRA_TEXT, body);
    		// Each later branch overwrites the MIME type, so an image-only share ends as
    		// image/jpeg, audio-only as audio/amr, and both as text/plain.
    		if (path != null){
    			intent.setType("image/jpeg");
    			String root = Environment.getExternalStorageDirectory().getAbsolutePath();
    			String fname = "Image-" + mRowId + ".jpg";
    			rpath = root + File.separator + "notemngr_imgs" + File.separator + fname;
    			intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://"+rpath));
    		}
    		if (music != null){
    			intent.setType("audio/amr");
    			String root = Environment.getExternalStorageDirectory().getAbsolutePath();
    			String fname = root +"/notemngr_audio/" + music;
    			intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://"+fname));
    		}
    		// This list replaces the single stream put by the audio branch; rpath here is the
    		// value just set by the image branch.
    		if (path != null && music != null){
    			intent.setType("text/plain");
    			String root = Environment.getExternalStorageDirectory().getAbsolutePath();
    			String fname = root +"/notemngr_audio/" + music;
    			ArrayList<Uri> uris = new ArrayList<Uri>();
    			String []filePaths = {rpath,fname};
    			for (String file : filePaths) {
    				File fileIn = new File(file);
    				Uri u = Uri.fromFile(fileIn);
    				uris.add(u);
    			}
    			intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
    		}
    		startActivity(Intent.createChooser(intent, share));	
		}
		else if(item.getItemId()== R.id.about){
			String menuabout = getString(R.string.menu_about);
			Dialog aboutDialog = new Dialog(this);
			aboutDialog.setTitle(menuabout);
			aboutDialog.setCancelable(true);
			aboutDialog.setContentView(R.layout.about);
			final TextView link = (TextView) aboutDialog.findViewById(R.id.textlink);
			link.setOnClickListener(new TextView.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.notes-maker.example"));
					startActivity(browserIntent);
				}
			});

			aboutDialog.show();
		}
		return true;
	}


	private void populateFields() {
		if (mRowId != null) {
			Cursor note = mDbHelper.fetchNote(mRowId);
			// Lets the activity deactivate and requery the cursor along with its own lifecycle.
			startManagingCursor(note);
			path = note.getString(note.getColumnIndexOrThrow("path"));
			String root = Environment.getExternalStorageDirectory().getAbsolutePath();
			// The file name comes from the note's "path" column.
			String imgpath = root + File.separator + "notemngr_imgs" + File.separator + path;
			mBodyText.setText(note.getString(note.getColumnIndexOrThrow("body")));
			String nombregps = note.getString(note.getColumnIndexOrThrow("gps"));
			music=note.getString(note.getColumnIndexOrThrow("music"));
			if (music != null) {
				audiolay.setVisibility(View.VISIBLE);
				String filepath = Environment.getExternalStorageDirectory().getAbsolutePath();		
				// This player is only prepared so the clip length can be read. playAudio builds a
				// new one for actual playback. The one from an earlier load is released first.
				if (player!=null){player.release();}
				player = new MediaPlayer();
				try {
					player.setDataSource(filepath+"/notemngr_audio/"+music);
					player.prepare();
					duracion = player.getDuration();
					// Shows the full clip length on the idle timer before any playback.
					chrono3.setBase(SystemClock.elapsedRealtime() - duracion);
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				audiolay.setVisibility(View.GONE);
			}
			if(nombregps != null){
				mGpsText.setVisibility(View.VISIBLE);
				mGpsText.setText(nombregps);
			} else
				mGpsText.setVisibility(View.GONE);
			// The first pass reads only the image dimensions without allocating pixels.
			BitmapFactory.Options bounds = new BitmapFactory.Options();
			bounds.inJustDecodeBounds=true;
			BitmapFactory.decodeFile(imgpath, bounds);

			int maxSide= bounds.outHeight > bounds.outWidth ? bounds.outHeight : bounds.outWidth;
			BitmapFactory.Options opts = new BitmapFactory.Options();

			// Targets about 300 px on the longest side: a 1200x900 image gives 1200/300 = 4 and
			// decodes at 300x225, while sides under 300 give 0, which the decoder treats as 1.
			opts.inSampleSize=maxSide/300;
			Bitmap bitmap2= BitmapFactory.decodeFile(imgpath, opts);
			// A missing or undecodable file gives null, and the image view then keeps whatever it
			// showed before.
			if(bitmap2 != null){
				imgpic.setImageBitmap(bitmap2);
			}
		}
	}
	private void createNote() {
		Intent intent = new Intent(this, NoteEdit.class);
		startActivityForResult(intent, ACTIVITY_CREATE);
	}

	private void editNote() {
		Intent intent = new Intent(this, NoteEdit.class);
		// The edited note reappears on return because onResume calls populateFields again.
		intent.putExtra("_id", mRowId);
		startActivityForResult(intent, ACTIVITY_EDIT);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mDbHelper != null) {
			// Closes the helper opened in onCreate.
			mDbHelper.close();
		}
	}
	@Override
	public void onStart() {
		super.onStart();
		// Starts analytics tracking for this screen, paired with activityStop in onStop.
		EasyTracker.getInstance(this).activityStart(this);
	}
	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}
	@Override
	protected void onResume() {
		super.onResume();
		populateFields();
	}
	@Override
	protected void onPause() {
		super.onPause();
		// Leaving the screen stops playback and resets the button and flag to idle; on resume,
		// populateFields sets the timer base back to the clip length.
		playbut.setBackgroundResource(R.drawable.play);
		stopAudio();
		chrono3.stop();
		// keep the toggle state in line with the stopped player
		isPlaying=false;
	}

	private void playAudio(){
		String filepath = Environment.getExternalStorageDirectory().getAbsolutePath();		
		// Releases the player that populateFields prepared for the duration.
		if (player!=null){player.release();}
		player = new MediaPlayer();
		// When the clip ends, a simulated press runs the stop branch of the toggle, so the button,
		// timer and flag return to idle together.
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
			@Override
			public void onCompletion(MediaPlayer mp) {
				playbut.performClick();
			}
		});
		// A failed load is only logged, and the button keeps showing stop.
		try {
			player.setDataSource(filepath+"/notemngr_audio/"+music);
			player.prepare();
			player.start();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	private void stopAudio()
	{
		if(player!=null) {
			player.stop();
			player.reset();
			player.release();
			// Clearing the field makes a second stop, such as onPause after a finished clip, do
			// nothing.
			player=null;
		}
	}
}
