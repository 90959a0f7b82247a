/*
 * Edits one note made of body text, an optional photo, an optional recorded audio clip and a
 * location line, and saves it through NotesDbAdapter. onCreate opens the database and fills the
 * screen through populateFields when a row id comes from saved state or the intent. New photos and
 * recordings are written first to fixed temp files (temp.jpg, temp.3gp). The newpic and newmusic
 * flags mark them pending and are mirrored in the "perfil" preferences by onPause, onResume and
 * onDestroy. saveState renames the temp files after the row id once it is known. The localiza task
 * turns the last network fix into the text kept in result.
 */
package com.drarara.notemngr;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.SoundPool;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class NoteEdit extends SherlockActivity {

	Button buttonRec;
	/**
	 * Flipped by each press of the record button and reset to false each time the audio dialog
	 * opens, so the first press always starts recording.
	 */
	Boolean recording;
	MediaRecorder recorder;
	MediaPlayer player;
	ImageButton playbut;
	Chronometer chrono1;
	Chronometer chrono2;
	/**
	 * Flipped by the play button; onPause forces it back to false together with the play icon.
	 */
	Boolean isPlaying;
	/**
	 * Null while the note has no database row; saveState sets it from createNote's id.
	 */
	private Long mRowId;
	private NotesDbAdapter mDbHelper;
	private EditText mBodyText;
	/**
	 * Matched in onActivityResult to recognise the camera's reply.
	 */
	private int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE=11;
	ImageView imgpic;
	Uri imageUri;
	String body;
	/**
	 * 1 while temp.jpg holds a photo not yet renamed for this note, 0 otherwise; stored under
	 * "pict".
	 */
	int newpic;
	/**
	 * File name of the note's image inside notemngr_imgs. onCreate sets a placeholder, which a new
	 * note passes to createNote before saveState replaces it with the image name or null.
	 */
	String oldpath;
	TextView gpstext;
	LocationManager locationManager;
	LocationListener mlocListener;
	private SoundPool spool;
	private int soundID;
	private int soundID2;
	AudioManager audioManager;
	/**
	 * Location text written to the "gps" column; null means the note has no location.
	 */
	String result;
	/**
	 * Written both by MyLocationListener and by localiza; only localiza reads them.
	 */
	double lat;
	double lng;
	/**
	 * Set to 1 when geocoding throws while result still holds an older value; onPostExecute then
	 * shows a toast and clears it.
	 */
	int marks;
	ProgressDialog pd;
	ImageButton buttonStop;
	Bitmap bitmap;
	LinearLayout audiolay;
	/**
	 * Clip length in milliseconds from MediaPlayer.getDuration; chrono2 is based on it so the idle
	 * timer shows the full length.
	 */
	int duracion;
	/**
	 * Audio file name inside notemngr_audio, loaded from the "music" column; null when no clip is
	 * stored.
	 */
	String music;
	/**
	 * True while temp.3gp holds a recording not yet renamed for this note; stored under "mus".
	 */
	Boolean newmusic;
	TextView audiotxt;
	
	private static final String AUDIO_RECORDER_FOLDER = "notemngr_audio";

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		mDbHelper = new NotesDbAdapter(this);
		mDbHelper.open();
		setContentView(R.layout.note_edit);
        setTitle(R.string.edit_note);
        imgpic = (ImageView) findViewById(R.id.imgpic);
        gpstext = (TextView) findViewById(R.id.gpstext);
        mBodyText = (EditText) findViewById(R.id.body);
        // These preferences carry the pending-media flags across activity recreation, such as a
        // rotation.
        SharedPreferences settings = getSharedPreferences("perfil", MODE_PRIVATE);
        isPlaying=false;
        //Preparación sonidos bip
        spool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
        soundID = spool.load(this, R.raw.bip1, 1);
        soundID2 = spool.load(this, R.raw.bip2, 1);
        chrono2 = (Chronometer) findViewById(R.id.chronometer2);
        audiolay = (LinearLayout) findViewById(R.id.audiolay);
        // Reading the flag here keeps a photo taken before a rotation marked as pending in the
        // recreated activity.
        newpic=settings.getInt("pict", 0);
		//Variable para indicar si la música es nueva o ya guardada
        newmusic=settings.getBoolean("mus", false);
        //Localización
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        mlocListener = new MyLocationListener();
        // Zero minimum time and distance; onPause removes the listener and onResume registers it
        // again.
        locationManager.requestLocationUpdates( LocationManager.NETWORK_PROVIDER, 0, 0, mlocListener);
		oldpath="aaa";
		playbut = (ImageButton) findViewById(R.id.playButton1);
		// Saved state wins over the intent. When the intent has extras but no "_id",
		// Bundle.getLong returns 0, so mRowId becomes 0 rather than null.
		mRowId = (bundle == null) ? null : (Long) bundle.getSerializable("_id");
		if (mRowId == null) {
			Bundle extras = getIntent().getExtras();
			mRowId = extras != null ? extras.getLong("_id")	: null;
		}
		if(bundle != null){
			// A preview saved by onSaveInstanceState is shown directly, which also makes
			// populateFields skip loading the stored image.
			bitmap = bundle.getParcelable("image");
		}
		if (bitmap!=null){
			imgpic.setImageBitmap(bitmap);
		}
		populateFields();
		// Each press toggles playback. Stopping rebases chrono2 to now minus duracion, so a 5000
		// ms clip shows 00:05 again.
		playbut.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){		
				isPlaying=!isPlaying;
				if (isPlaying){
					playbut.setBackgroundResource(R.drawable.stop);
					playAudio();
					chrono2.setBase(SystemClock.elapsedRealtime());
					chrono2.start();
				}else {
					playbut.setBackgroundResource(R.drawable.play);
					stopAudio();
					//Ajustar el tiempo del cronómetro según la duración del audio
					chrono2.stop();
					chrono2.setBase(SystemClock.elapsedRealtime() - duracion);
				}
			}
		});
	}
	
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
    	MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.editmenu, menu);
		return true;
    }
    
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		//Si se pulsa el icono de guardar en la barra de menú
		if (item.getItemId()== R.id.oknota){
			
    		String dialogtitle = this.getString(R.string.error_title);
    		String dialogtext = this.getString(R.string.error_text);
    		String dialogok = this.getString(R.string.dialog_ok);
    		String bodyCheck = mBodyText.getText().toString();
    		// The body length, music and newmusic decide whether saving is allowed: an empty body
    		// is accepted only when a stored or pending clip exists.
    		int chequea = bodyCheck.length();
    		
    		AlertDialog alertDialog = new AlertDialog.Builder(this).create();
    		alertDialog.setTitle(dialogtitle);
    		alertDialog.setMessage(dialogtext);
    		alertDialog.setButton(dialogok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
    		});
    		
    		//Si la nota está vacía muestra un aviso y no la guarda (si no hay música)
    		if ((chequea==0)&&((music==null)&&(newmusic==false))){alertDialog.show();}
    		
    		else {
				// The result is set before saveState and finish so the caller receives RESULT_OK
				// once the note has been written.
				setResult(RESULT_OK);
				saveState();
				finish();
    		}	
            
		}
		//si se pulsa "acerca de"
		else if (item.getItemId()==R.id.about){
			// Shows the about layout; tapping its link text opens a browser through an ACTION_VIEW
			// intent.
			String menuabout = this.getString(R.string.menu_about);
			Dialog dialog = new Dialog(this);
			dialog.setTitle(menuabout);
			dialog.setCancelable(true);
			dialog.setContentView(R.layout.about);
			TextView link = (TextView) dialog.findViewById(R.id.textlink);
			link.setOnClickListener(new TextView.OnClickListener(){
				public void onClick(View v){
				Intent browserIntent = new Intent("android.intent.action.VIEW",
	    		Uri.parse("http://www.notemaker.example"));
	    		startActivity(browserIntent);
			}
		});
			dialog.show();
					
		}
		else if ((item.getItemId()==R.id.mapnota)) {
				// When network location is off, a dialog offers to open the security settings;
				// otherwise the lookup runs.
				if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)==false){
            		AlertDialog alertDialog = new AlertDialog.Builder(this).create();
            		alertDialog.setTitle("Activar ubicación");
            		alertDialog.setMessage("Esta aplicación calcula su ubicación mediante el " +
            				"uso de redes inalámbricas. Por favor, pulse Aceptar si desea activar" +
            				" esa funcionalidad.");
            		alertDialog.setButton("Aceptar", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        	Intent myIntent = new Intent(Settings.ACTION_SECURITY_SETTINGS);
                        	startActivity(myIntent);
                        }
            		});
            		alertDialog.setButton2("Cancelar", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {}}); 
                    alertDialog.show();
			}
			else{
				// A fresh task each time, since an AsyncTask instance can run only once.
				new localiza()
				.execute();
			}
		}
		//si se pulsa el botón de audio
		else if(item.getItemId()==R.id.audionota){
			// Builds the recording dialog; the flag reset means its first button press starts a
			// recording.
			recording=false;
			final Dialog dialog = new Dialog(this);
    		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);	
			dialog.setContentView(R.layout.audio);
			// After stopRecording, recorder is already null and this does nothing. Dismissing
			// mid-recording stops and releases the recorder here without setting newmusic.
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener(){
				@Override
				public void onDismiss(DialogInterface arg0) {
					if (recorder!=null){
						recorder.stop();
						recorder.reset();
						recorder.release();
						recorder=null;
					}
				}
			});
			buttonRec = (Button) dialog.findViewById(R.id.recButton1);
			chrono1 = (Chronometer) dialog.findViewById(R.id.chronowat);
			// Any playing clip is released before recording. Because recording flips once per
			// press, only one of the two branches below runs: start plays beep 1 and starts
			// chrono1, while stop saves the clip, plays beep 2 and closes the dialog.
			buttonRec.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					if (player!=null){
						player.stop();
						player.reset();
						player.release();
						player=null;
					}
					recording=!recording;
					if(recording){							        	        	
						spool.play(soundID, 1, 1, 1, 0, 1f);
						buttonRec.setBackgroundResource(R.drawable.stop);
						chrono1.setBase(SystemClock.elapsedRealtime());
						chrono1.start();
						startRecording();
					}
					if(!recording){
						buttonRec.setBackgroundResource(R.drawable.rec);	
						stopRecording();
				        spool.play(soundID2, 1, 1, 1, 0, 1f);
						dialog.dismiss();
					}
				}
			});
			dialog.show();
		}
		//si se pulsa el botón de imagen
		else if((item.getItemId()==R.id.picnota)){
			// The camera always writes to the same temp.jpg, so a new photo replaces any earlier
			// one not yet saved. A failure creating the folder or file is ignored.
			String baseDir = android.os.Environment.getExternalStorageDirectory().getAbsolutePath();    
			//CREA EL INTENT PARA INICIAR LA ACTIVITY DE LA CÁMARA
			Intent camaraIntent=new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
			//CREA EL ARCHIVO DE SALIDA DE LA FOTO
			File newdir = new File(baseDir + File.separator + "notemngr_imgs" +File.separator+"temp.jpg");
			try{
				//Crea el directorio y el archivo si no existen
				if(!newdir.exists()){
					newdir.getParentFile().mkdirs();
					newdir.createNewFile();
				}    	    	  
			} catch (IOException e) {}
			camaraIntent.putExtra(MediaStore.EXTRA_OUTPUT,Uri.fromFile(new File(baseDir + File.separator + "notemngr_imgs" +File.separator+"temp.jpg")));							    					
			// The reply comes back to onActivityResult with CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE.
			startActivityForResult(camaraIntent, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);  				  				      	

		}
		return true;
	}
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		//Si se saca la foto, se guarda y se redimensiona
		if(requestCode == CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE){	
			if(resultCode == RESULT_OK)	{
				String baseDir = android.os.Environment.getExternalStorageDirectory().getAbsolutePath();
				File imagen = new File(baseDir + File.separator + "notemngr_imgs" +File.separator+"temp.jpg"); 
				//Redimensionar
				BitmapFactory.Options options = new BitmapFactory.Options();
				// A bounds-only decode reads the width and height without allocating pixels.
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(imagen.getPath(), options);
				int imageHeight = options.outHeight;
				int imageWidth = options.outWidth;
				int reducir;
				if (imageHeight>imageWidth){reducir=imageHeight;}
				else {reducir=imageWidth;}
				options = new BitmapFactory.Options();
				//La imagen se reduce para reducir su tamaño en memoria
				options.inSampleSize = (reducir/150);
				bitmap = BitmapFactory.decodeFile(imagen.getPath(), options);
				imgpic.setImageBitmap(bitmap);
				// The pending flag is committed at once so it survives the activity being
				// destroyed before onPause writes it.
				newpic=1;
				//Guarda la variable 
				SharedPreferences settings = getSharedPreferences("perfil", MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				editor.putInt("pict", newpic);
				editor.commit();
			}    			
		}
	}	
	protected void onDestroy(){
		super.onDestroy();
		if (mDbHelper != null) mDbHelper.close();
		SharedPreferences settings = getSharedPreferences("perfil", MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		// onPause runs before this and writes the current flags. When the editor is left, resetting
		// them keeps an unsaved recording or photo from being treated as pending by the next editor
		// instance. A rotation keeps them for the recreated one.
		if (isFinishing()){
			editor.putBoolean("mus", false);
			editor.putInt("pict", 0);
		}
		editor.commit();
		// Releases any player still held and the sound pool created in onCreate.
		stopAudio();
		spool.release();
	}
	
	private void populateFields(){		
		// A new note has no row, so all fields keep their defaults and the audio and location
		// views keep their layout visibility.
		if (mRowId != null) {
			Cursor note = mDbHelper.fetchNote(mRowId);
			// The activity manages the cursor's lifecycle, so it is not closed here.
			startManagingCursor(note);
			mBodyText.setText(note.getString(note.getColumnIndexOrThrow("body")));
			// Places the cursor at the end of the loaded text.
			mBodyText.setSelection(mBodyText.getText().length());
			String stuff=note.getString(note.getColumnIndexOrThrow("gps"));
			music= note.getString(note.getColumnIndexOrThrow("music"));
			result=stuff;
			//Recoge la variable con la duración de la música
			if (music!=null){
				audiolay.setVisibility(View.VISIBLE);
				String filepath = Environment.getExternalStorageDirectory().getAbsolutePath();
				// This player is prepared only to read the duration; playAudio releases it and
				// builds its own.
				player = new MediaPlayer();				
				try {
					player.setDataSource(filepath + "/" +AUDIO_RECORDER_FOLDER +"/" + music);
					player.prepare();
					duracion=player.getDuration();
					chrono2.setBase(SystemClock.elapsedRealtime() - duracion);
				} catch (IOException e) {e.printStackTrace();}
			}
			else{audiolay.setVisibility(View.GONE);}
			//La variable de localización determina si se ha localizado o no anteriormente
			if (stuff!=null){
				gpstext.setVisibility(View.VISIBLE);
				// Text longer than 23 characters is cut to its first 22 plus "...", so a
				// 30-character address shows as 25 characters.
				if (stuff.length()>23){	
					String shortresult = stuff.substring(0, 22)+"...";
					gpstext.setText(shortresult);
				}
				else {gpstext.setText(stuff);}
			}
			else{
				gpstext.setVisibility(View.GONE);}
			//Recoge la imagen guardada con una nota concreta y la muestra
			if (bitmap!=null){
				imgpic.setImageBitmap(bitmap);
			}
			else {
				// Reads the stored file name and decodes a downscaled thumbnail with the same
				// longer-side / 150 rule as onActivityResult. If nothing decodes, the image view
				// is left unchanged.
				oldpath = note.getString(note.getColumnIndexOrThrow("path"));
				//Redimensionar
				String baseDir = android.os.Environment.getExternalStorageDirectory().getAbsolutePath();
				String path= baseDir + File.separator + "notemngr_imgs"+File.separator+ oldpath;
				Bitmap thumbnail;
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(path, options);
				int imageHeight = options.outHeight;
				int imageWidth = options.outWidth;
				int reducir;
				if (imageHeight>imageWidth){reducir=imageHeight;}
				else {reducir=imageWidth;}
				options = new BitmapFactory.Options();
				//La imagen se redimensiona
				options.inSampleSize = (reducir/150);
				thumbnail = BitmapFactory.decodeFile(path, options);
				if(thumbnail!=null)
				{
					imgpic.setImageBitmap(thumbnail);
				}
			}
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		// bitmap may be null. The id is stored as a Serializable Long so a null id comes back as
		// null in onCreate.
		bundle.putParcelable("image", bitmap);
		bundle.putSerializable("_id", mRowId);
	} 
	@Override
	protected void onPause(){
		super.onPause();
		// Location updates stop while paused; the manager is fetched again and the listener
		// re-registered in onResume.
		locationManager.removeUpdates(mlocListener);
		locationManager=null;
		playbut.setBackgroundResource(R.drawable.play);
		stopAudio();
		chrono2.stop();
		isPlaying=false;
		// Writes the current pending flags so onResume or a recreated instance reads the same
		// state.
		SharedPreferences settings = getSharedPreferences("perfil", MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("pict", newpic);
		editor.putBoolean("mus", newmusic);
		editor.commit();
	}
	@Override
	protected void onResume(){
		super.onResume();
		SharedPreferences settings = getSharedPreferences("perfil", MODE_PRIVATE);
		// Re-reads the flags that onPause wrote, keeping fields and preferences in step.
		newpic = settings.getInt("pict", 0);
		newmusic = settings.getBoolean("mus", false);
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		locationManager.requestLocationUpdates( LocationManager.NETWORK_PROVIDER, 0, 0, mlocListener);
	}
	private void saveState() {
        // Title and body both start as the editor text; an empty body with a stored or pending
        // clip is replaced by the audio_note string below.
        String title = mBodyText.getText().toString();
		body = mBodyText.getText().toString();
		int longitud = body.length();
		String mmDate;
		//Por si no hay título, poner texto del recurso
		if ((longitud==0)&&((music!=null)||(newmusic==true))){
			body = getResources().getString(R.string.audio_note);
			title = getResources().getString(R.string.audio_note);
			longitud=body.length();
		}
		// Calendar.MONTH is zero-based, hence the +1. No padding is added, so day 5 with month
		// index 2 gives "5/3/" followed by the year.
		Calendar c = Calendar.getInstance();
		int mDay = c.get(Calendar.DATE);
		int mMonth = c.get(Calendar.MONTH);
		mMonth=mMonth + 1;
		int mYear = c.get(Calendar.YEAR);
        //Transforma el int en string con formato de fecha
        String mmMonth = Integer.toString(mMonth);
        String mmDay = Integer.toString(mDay);
        String mmYear = Integer.toString(mYear); 
        mmDate = mmDay + "/" + mmMonth + "/" + mmYear;
        //Si hay texto...
		if (longitud != 0){
			String title2;
			//Título a partir de saltos de línea
			if (title.contains("\n")){
				String [] titlevar = title.split("\n");
				if (titlevar[0].length()<20){
					title2=titlevar[0];
				}
				else{
					title2=titlevar[0].substring(0, 19) + "...";
				}
			}
			//O del principio de la cadena
			else {
				if (longitud < 18) {
					title2 = title;
				} else {title2 = title.substring(0, 17) + "...";}		
			}
			// A new note needs two writes: createNote supplies the id, the media file names are
			// built from it, and updateNote stores those names.
			if (mRowId==null){
				long id = mDbHelper.createNote(title2, body, mmDate, oldpath, result, music);
				if (id > 0) {
					mRowId = id;
					//Si hay imagen
					if (newpic==1){
						// temp.jpg becomes Image-<id>.jpg, and the broadcast asks the media
						// scanner to index the renamed file.
						oldpath="Image-"+ mRowId +".jpg";
						String baseDir = android.os.Environment.getExternalStorageDirectory().getAbsolutePath(); 
						File myDir = new File(baseDir + File.separator + "notemngr_imgs" +File.separator);     
						String fname = "Image-"+ mRowId +".jpg";
				        File file = new File (myDir, "temp.jpg");
				        File to = new File(myDir, fname);
				        file.renameTo(to);
				        //Actualizar el contenido multimedia (aparecerá en la galeria)
				        sendBroadcast(new Intent( Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,Uri.parse("file://" + to.getAbsolutePath())));
					}
					else{
						// Without a new photo, a new note stores a null path instead of the
						// placeholder.
						oldpath=null;
					}
					//Si hay nota de audio
					if (newmusic){
						// temp.3gp becomes Audio-<id>.3gp, the name later read back from the
						// "music" column.
						music="Audio-"+ mRowId +".3gp";						
						String filepath = Environment.getExternalStorageDirectory().getAbsolutePath();							
						File myDir = new File(filepath + File.separator + "notemngr_audio" +File.separator);							
						File file = new File (myDir, "temp.3gp");
						File to = new File(myDir, music);
						file.renameTo(to);
					}
					else{music=null;}
					mDbHelper.updateNote(mRowId, title2, body, oldpath, result, music);
					// Clearing and committing the flags stops onPause, onDestroy and a later
					// editor from treating the renamed files as pending.
					newpic=0;
					newmusic=false;
					SharedPreferences settings = getSharedPreferences("perfil", MODE_PRIVATE);
					SharedPreferences.Editor editor = settings.edit();
					editor.putInt("pict", newpic);
					editor.putBoolean("mus", newmusic);
					editor.commit();
				}
			}
			else {

				// For an existing row, oldpath and music keep their loaded values when nothing new
				// is pending, so updateNote writes them back unchanged.
				if (newpic==1){
					
					oldpath="Image-"+ mRowId +".jpg";
					String baseDir = android.os.Environment.getExternalStorageDirectory().getAbsolutePath(); 
					File myDir = new File(baseDir + File.separator + "notemngr_imgs" +File.separator);     
					String fname = "Image-"+ mRowId +".jpg";
			        File file = new File (myDir, "temp.jpg");
			        File to = new File(myDir, fname);
			        file.renameTo(to);
			        sendBroadcast(new Intent( Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,Uri.parse("file://" + to.getAbsolutePath())));
				}
				if (newmusic){
					music="Audio-"+ mRowId +".3gp";						
					String filepath = Environment.getExternalStorageDirectory().getAbsolutePath();							
					File myDir = new File(filepath + File.separator + "notemngr_audio" +File.separator);							
					File file = new File (myDir, "temp.3gp");
					File to = new File(myDir, music);
					file.renameTo(to);
				}
				mDbHelper.updateNote(mRowId, title2, body, oldpath, result, music);
				newpic=0;
				newmusic=false;
				SharedPreferences settings = getSharedPreferences("perfil", MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				editor.putInt("pict", newpic);
				editor.putBoolean("mus", newmusic);
				editor.commit();
			}					
		}
	}
	@Override
	public void onStart() {
	    super.onStart();
	    // Paired with activityStop in onStop so analytics sees the activity's visible period.
	    EasyTracker.getInstance(this).activityStart(this);
	}
	
	@Override
	public void onStop() {
	    super.onStop();
	    EasyTracker.getInstance(this).activityStop(this);
	}
	/**
	 * Prepare and start failures are printed, and the recorder is released and cleared.
	 */
	private void startRecording() {
		recorder = new MediaRecorder();
		// MediaRecorder requires this order: audio source, then output format, encoder and output
		// file, all before prepare and start.
		recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		// 120000 ms is two minutes. When the limit is reached, clicking the record button runs its
		// stop branch, exactly as a user press would.
		recorder.setMaxDuration(120000);
		recorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
			@Override
			public void onInfo(MediaRecorder mr, int what, int extra) {
				//Si la grabación finaliza por alcanzar los 2 minutos
				if (what==MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED){
					buttonRec.performClick();
				}  
			}	     
		});
		//Graba en .3gp
		recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
		recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		// Always the same temp.3gp, so a new recording replaces any earlier one not yet saved.
		recorder.setOutputFile(getFilename());
		try {
			recorder.prepare();
			recorder.start();
		} catch (IllegalStateException e) {
			e.printStackTrace();
			recorder.release();
			recorder=null;
		} catch (IOException e) {
			e.printStackTrace();
			recorder.release();
			recorder=null;
		}
	}
	private void stopRecording() {		
		// recorder is null when start failed or the dialog already stopped it. In that case
		// newmusic is set to false even if an earlier recording was pending.
		if(null != recorder){
			recorder.stop();
			recorder.reset();
			recorder.release();			
			recorder = null;
			newmusic=true;
			//Muestra el botón de play y obtiene la duración
			audiolay.setVisibility(View.VISIBLE);
			String filepath = Environment.getExternalStorageDirectory().getAbsolutePath();
			// Prepares a player only to read the new clip's length, so chrono2 can show it and the
			// play row can appear.
			player = new MediaPlayer();
			try {
				player.setDataSource(filepath +"/"+AUDIO_RECORDER_FOLDER+"/"+ "temp.3gp");
				player.prepare();
				duracion=player.getDuration();
				chrono2.setBase(SystemClock.elapsedRealtime() - duracion);
			} catch (IOException e) {e.printStackTrace();}
		}
		else{newmusic=false;}
	}
	private void playAudio(){
		final String filepath = Environment.getExternalStorageDirectory().getAbsolutePath();
		// Releases the player prepared for the duration by populateFields or stopRecording.
		if (player!=null){player.release();}
		player = new MediaPlayer();
		// On completion, clicking the play button toggles isPlaying back to false and runs its
		// stop branch, which resets the icon and the timer.
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
			public void onCompletion(MediaPlayer mp){
				playbut.performClick();
			}});
		// newmusic selects the source: the pending temp.3gp when true, otherwise the saved file
		// named by music.
		try {
			//Permite la reproducción de la nueva grabación y de la ya existente (si se ha guardado)
			if (!newmusic){player.setDataSource(filepath + "/" +AUDIO_RECORDER_FOLDER +"/" + music);}
			else{player.setDataSource(filepath + "/" +AUDIO_RECORDER_FOLDER +"/temp.3gp"); }
			player.prepare();
			player.start();
		} catch (IOException e) {e.printStackTrace();}
	}
	private void stopAudio(){
		// Does nothing without a player, since onPause, onDestroy and the play toggle all call it
		// whatever the playback state.
		if (player!=null){
			player.stop();
			player.reset();
			player.release();
			player = null;
		}
	}
	private String getFilename(){
		String filepath = Environment.getExternalStorageDirectory().getAbsolutePath();
		File file = new File(filepath,AUDIO_RECORDER_FOLDER);
		// Creates the audio folder so the recorder can open its output file; the returned path is
		// always the fixed temp.3gp.
		if(!file.exists()){
			file.mkdirs();
		}    		    	
		return (file.getAbsolutePath() + File.separator + "temp.3gp");   		
	}
	/**
	 * onPreExecute shows a blocking progress dialog on the UI thread, doInBackground fills result
	 * off that thread, and onPostExecute dismisses the dialog and shows the text.
	 */
	class localiza extends AsyncTask<Void,Void,Void> {
        @Override
        protected void onPreExecute() {
        	pd = ProgressDialog.show(NoteEdit.this, "Por favor espera", "Obteniendo localización...", true);
        }

        @Override
        protected Void doInBackground(Void... unused) {
        	Geocoder geoCoder;
        	List<Address> addresses;
    		try { 		    			
	    			// Uses the last network fix the system holds; no new fix is requested here.
	    			Location location =  locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
	    			if (location!=null){			    			
		    		lat = location.getLatitude();
		    		lng = location.getLongitude();    		
			    			
		    		geoCoder = new Geocoder(NoteEdit.this, Locale.getDefault());			    							
		    		addresses = geoCoder.getFromLocation(lat, lng, 1);			    			
		    			
		    			if (addresses != null && addresses.size() > 0 ) {
		    				Address address = addresses.get(0);
	    			
		    				result = address.getAddressLine(0) + ", " + address.getLocality();
		    			}
		    			else{result = Double.toString(lat) + "," + Double.toString(lng);}
	    			}
	    			else{result=null;}
    			
    		}catch (IOException e) {
    			// On a geocoder IOException result keeps its previous value. If one existed, marks
    			// triggers a toast while the old text stays on screen.
    			if (result!=null){marks=1;}
    			else{result=null;}
    			}                      
            return null;
        }
        @Override
        protected void onPostExecute(Void unused) {
        	pd.dismiss();
        	gpstext.setText(result);			    			   	
        	if (result!=null)
        	{
        		gpstext.setVisibility(View.VISIBLE);
				// Same cut as populateFields: beyond 23 characters, show the first 22 plus "...".
				if (result.length()>23){	
					String shortresult = result.substring(0, 22)+"...";
					gpstext.setText(shortresult);
				}
				else {gpstext.setText(result);}
			}else{
    				    			    			
    			Toast toast1 = Toast.makeText(NoteEdit.this, "No se ha podido encontrar su ubicación", Toast.LENGTH_LONG);
    			toast1.show(); 
    		}
    		// Clears marks after the toast so a later lookup starts without it.
    		if (marks==1){
    			Toast toast2 = Toast.makeText(NoteEdit.this, "No se ha podido encontrar su ubicación", Toast.LENGTH_LONG);
    			toast2.show();
    			marks=0;
    		}				    			
        }

    }
	
	/**
	 * Only onLocationChanged does anything: it records the newest coordinates in lat and lng,
	 * which localiza also overwrites.
	 */
	public class MyLocationListener implements LocationListener {
		public void onLocationChanged(Location loc)
		{
			lat = loc.getLatitude();
			lng = loc.getLongitude();	    		
		}
		public void onProviderDisabled(String provider){}
		public void onProviderEnabled(String provider){}
		public void onStatusChanged(String provider, int status, Bundle extras){}
	}
}
