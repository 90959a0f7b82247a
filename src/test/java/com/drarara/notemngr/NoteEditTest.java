/*
 * Drives NoteEdit as a user would, through Ui's menu and dialog helpers, and checks what it writes
 * to the notes table and to storage and what NoteRead then shows. The database starts empty in
 * each test, so the first saved note has id 1 and its media are renamed to Image-1.jpg or
 * Audio-1.3gp. The AsyncTask executor runs in line so the place lookup finishes inside the menu
 * call, and Ui.media gives every clip five seconds. Shadows of MediaRecorder and Geocoder supply a
 * microphone that fails to start and a fixed address.
 */
package com.drarara.notemngr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NoteEditTest {

	private final File storage = Environment.getExternalStorageDirectory();

	@Before
	public void mediaAndTasks() {
		// The place lookup runs in line.
		ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
		Ui.media();
	}

	private Cursor notes() {
		// A new adapter reads the whole table, moved to its first row for the caller.
		Cursor notes = new NotesDbAdapter(RuntimeEnvironment.getApplication()).open().fetchAllNotes();
		notes.moveToFirst();
		return notes;
	}

	private Cursor note(long id) {
		return new NotesDbAdapter(RuntimeEnvironment.getApplication()).open().fetchNote(id);
	}

	private NoteEdit newNote() {
		return Robolectric.buildActivity(NoteEdit.class).setup().get();
	}

	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void savesTheTypedNoteWithItsTitleAndDate() {
		// Saving finishes the editor, and the date is d/M/yyyy with no zero padding.
		assertTrue(Ui.save("Shopping\nmilk, bread").isFinishing());
		Cursor notes = notes();
		assertEquals(1, notes.getCount());
		assertEquals("Shopping", notes.getString(notes.getColumnIndexOrThrow("title")));
		assertEquals(new SimpleDateFormat("d/M/yyyy").format(new Date()),
				notes.getString(notes.getColumnIndexOrThrow("date")));
	}

	@Test
	public void titleIsTheFirstLineOrTheStartOfTheBody() {
		// A first line of up to 19 characters becomes the title whole, and a 20-character one is
		// cut to 19 plus "...". With no line break the limit is 17: 17 characters stay, and 18
		// become 17 plus "...".
		Ui.save("1234567890123456789\nrest");
		Ui.save("12345678901234567890\nrest");
		Ui.save("12345678901234567");
		Ui.save("123456789012345678");
		Cursor notes = notes();
		String[] titles = {"1234567890123456789", "1234567890123456789...", "12345678901234567",
				"12345678901234567..."};
		// One row per save above, read in the order they were saved.
		for (String title : titles) {
			assertEquals(title, notes.getString(notes.getColumnIndexOrThrow("title")));
			notes.moveToNext();
		}
	}

	@Test
	public void emptyNoteShowsTheErrorAndSavesNothing() {
		NoteEdit edit = Ui.save("");
		assertFalse(edit.isFinishing());
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertEquals(0, notes().getCount());
	}

	@Test
	public void photoIsSavedUnderTheNoteIdAndShownInNoteRead() throws Exception {
		NoteEdit edit = newNote();
		Ui.menu(edit, R.id.picnota);
		// The camera is asked to write to notemngr_imgs/temp.jpg; the test writes a 600x400 JPEG
		// there itself before reporting RESULT_OK.
		Intent camera = shadowOf(edit).getNextStartedActivityForResult().intent;
		File temp = new File(storage, "notemngr_imgs/temp.jpg");
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		assertEquals(Uri.fromFile(temp), camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
		// This open only succeeds because choosing picnota has already made the notemngr_imgs
		// directory.
		try (FileOutputStream out = new FileOutputStream(temp)) {
			Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		shadowOf(edit).receiveResult(camera, Activity.RESULT_OK, null);
		assertNotNull(((ImageView) edit.findViewById(R.id.imgpic)).getDrawable());
		((EditText) edit.findViewById(R.id.body)).setText("Photo");
		Ui.menu(edit, R.id.oknota);
		// Saving moves temp.jpg to Image-<id>.jpg and stores only that file name in path.
		assertFalse(temp.exists());
		assertTrue(new File(storage, "notemngr_imgs/Image-1.jpg").exists());
		Cursor note = note(1);
		assertEquals("Image-1.jpg", note.getString(note.getColumnIndexOrThrow("path")));

		NoteRead read = Robolectric.buildActivity(NoteRead.class, new Intent().putExtra("_id", 1L)).setup().get();
		ImageView picture = (ImageView) read.findViewById(R.id.imgpic);
		assertNotNull(picture.getDrawable());
		picture.performClick();
		Intent view = shadowOf(read).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("file://" + storage + "/notemngr_imgs/Image-1.jpg", view.getDataString());
	}

	/**
	 * Records a clip through the record dialog, stopped by a second tap or by the 2-minute limit.
	 * Robolectric's recorder writes no file, so this writes it.
	 */
	private void record(NoteEdit edit, boolean untilTheLimit) throws Exception {
		Ui.menu(edit, R.id.audionota);
		View rec = ShadowDialog.getLatestDialog().findViewById(R.id.recButton1);
		rec.performClick();
		// edit.recorder is set once the first tap has started recording.
		ShadowMediaRecorder recorder = shadowOf(edit.recorder);
		File clip = new File(storage, "notemngr_audio/temp.3gp");
		assertEquals(clip.getPath(), recorder.getOutputPath());
		// 120000 ms is the 2-minute limit.
		assertEquals(120000, recorder.getMaxDuration());
		// An empty file at the output path is enough for NoteEdit to keep a clip.
		clip.createNewFile();
		if (untilTheLimit) {
			recorder.getInfoListener().onInfo(edit.recorder, MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, 0);
		} else {
			rec.performClick();
		}
		// Idle so the stop has run; afterwards the recorder is released, the dialog is gone and
		// the audio controls are visible.
		idle();
		assertNull(edit.recorder);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(View.VISIBLE, edit.findViewById(R.id.audiolay).getVisibility());
	}

	@Test
	public void audioNoteIsRecordedSavedAndPlayedInNoteRead() throws Exception {
		NoteEdit edit = newNote();
		record(edit, false);
		Ui.menu(edit, R.id.oknota);
		assertTrue(new File(storage, "notemngr_audio/Audio-1.3gp").exists());
		Cursor note = note(1);
		assertEquals("Audio-1.3gp", note.getString(note.getColumnIndexOrThrow("music")));
		// With no text typed, the title falls back to the audio_note string.
		assertEquals(edit.getString(R.string.audio_note), note.getString(note.getColumnIndexOrThrow("title")));

		ActivityController<NoteRead> controller = Robolectric.buildActivity(NoteRead.class, new Intent().putExtra("_id", 1L)).create();
		// The player made during create is kept, so the test can check below that it was released.
		MediaPlayer created = controller.get().player;
		NoteRead read = controller.start().postCreate(null).resume().visible().get();
		MediaPlayer resumed = read.player;
		// The 5000 ms from Ui.media shows as 00:05 before anything plays.
		assertEquals("00:05", ((Chronometer) read.findViewById(R.id.chronometer3)).getText().toString());
		View play = read.findViewById(R.id.playButton1);
		play.performClick();
		assertTrue(read.player.isPlaying());
		// The players prepared only for the clip's length are released.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(created).getState());
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(resumed).getState());
		// A second tap stops playback and drops the player.
		play.performClick();
		assertNull(read.player);
	}

	@Test
	public void playWorksAgainAfterThePauseStoppedIt() throws Exception {
		ActivityController<NoteEdit> controller = Robolectric.buildActivity(NoteEdit.class).setup();
		record(controller.get(), true);
		View play = controller.get().findViewById(R.id.playButton1);
		play.performClick();
		assertTrue(controller.get().player.isPlaying());
		// Pausing releases the player, so play must create a new one afterwards.
		controller.pause().resume();
		assertNull(controller.get().player);
		play.performClick();
		assertTrue(controller.get().player.isPlaying());
	}

	@Test
	public void pendingMediaSurvivesARotationButNotLeavingTheEditor() throws Exception {
		ActivityController<NoteEdit> rotated = Robolectric.buildActivity(NoteEdit.class).setup();
		record(rotated.get(), false);
		// Recreating the activity, as a rotation does, must keep the unsaved clip, so saving still
		// names it Audio-1.3gp.
		rotated.recreate();
		Ui.menu(rotated.get(), R.id.oknota);
		Cursor note = note(1);
		assertEquals("Audio-1.3gp", note.getString(note.getColumnIndexOrThrow("music")));

		ActivityController<NoteEdit> left = Robolectric.buildActivity(NoteEdit.class).setup();
		Ui.menu(left.get(), R.id.picnota);
		new File(storage, "notemngr_imgs/temp.jpg").createNewFile();
		shadowOf(left.get()).receiveResult(shadowOf(left.get()).getNextStartedActivityForResult().intent,
				Activity.RESULT_OK, null);
		// Finishing and destroying the editor with an unsaved photo must discard it: the next
		// note, id 2, gets no path.
		left.get().finish();
		left.pause().stop().destroy();
		Ui.save("Other");
		note = note(2);
		assertNull(note.getString(note.getColumnIndexOrThrow("path")));
	}

	/** A microphone that another app holds. */
	@Implements(MediaRecorder.class)
	public static class BusyMicrophone extends ShadowMediaRecorder {
		@Implementation
		protected void start() {
			// Every start fails this way, so no recording ever begins.
			throw new IllegalStateException("microphone busy");
		}
	}

	@Test
	@Config(shadows = BusyMicrophone.class)
	public void recordingThatCannotStartIsStoppedWithoutAClip() {
		NoteEdit edit = newNote();
		Ui.menu(edit, R.id.audionota);
		View rec = ShadowDialog.getLatestDialog().findViewById(R.id.recButton1);
		rec.performClick();
		// The failed start leaves no recorder, and the second tap only closes the dialog, with no
		// clip shown.
		assertNull(edit.recorder);
		rec.performClick();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(View.GONE, edit.findViewById(R.id.audiolay).getVisibility());
	}

	/** The geocoder's answer for any fix. */
	@Implements(Geocoder.class)
	public static class Places {
		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
			// A single address; NoteEdit joins its line and locality with ", ".
			Address address = new Address(Locale.getDefault());
			address.setAddressLine(0, "Calle de Alcalá 123");
			address.setLocality("Madrid");
			return Collections.singletonList(address);
		}
	}

	@Test
	@Config(shadows = Places.class)
	public void placeShowsTheAddressOrSaysWhyItCannot() {
		LocationManager locations = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
		NoteEdit edit = newNote();
		TextView place = (TextView) edit.findViewById(R.id.gpstext);

		// With network location off, NoteEdit asks to open settings, and the positive button opens
		// the security settings.
		shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		Ui.menu(edit, R.id.mapnota);
		Ui.answer(AlertDialog.BUTTON_POSITIVE);
		assertEquals(Settings.ACTION_SECURITY_SETTINGS, shadowOf(edit).getNextStartedActivity().getAction());

		shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		// The provider is on but there is no fix yet, which gives the toast and no place.
		Ui.menu(edit, R.id.mapnota);
		assertEquals("No se ha podido encontrar su ubicación", ShadowToast.getTextOfLatestToast());

		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(40.4);
		fix.setLongitude(-3.7);
		shadowOf(locations).simulateLocation(fix);
		Ui.menu(edit, R.id.mapnota);
		assertEquals(View.VISIBLE, place.getVisibility());
		// The joined address "Calle de Alcalá 123, Madrid" is 27 characters; the editor shows the
		// first 22 plus "...", while NoteRead shows it whole from the saved note.
		assertEquals("Calle de Alcalá 123, M...", place.getText().toString());
		((EditText) edit.findViewById(R.id.body)).setText("Here");
		Ui.menu(edit, R.id.oknota);
		NoteRead read = Robolectric.buildActivity(NoteRead.class, new Intent().putExtra("_id", 1L)).setup().get();
		assertEquals("Calle de Alcalá 123, Madrid", ((TextView) read.findViewById(R.id.gpstext)).getText().toString());
	}
}
