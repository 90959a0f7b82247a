package com.dorrovio.sps;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class PushLib extends BroadcastReceiver {
	

	private static final String REQUEST_REGISTRATION_INTENT = "com.google.android.c2dm.intent.REGISTER";
    
    private AsyncHttpPost asyncHttpPost;
    
    // version de pushLib para controlar el registro en el servidor
    private static String pushlibVersion = "1.2";
    
	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals(	"com.google.android.c2dm.intent.REGISTRATION")) 
			handleRegistration(context, intent);
		else if (intent.getAction().equals("com.google.android.c2dm.intent.RECEIVE"))
		    handleMessage(context, intent);
		
	}

	public void registerPush(Context context,String senderId, String appid, int idLogo)  {
		        
        
	    // guardamos los textos en el sharedpreferences para compartir datos entre clases
	    SharedPreferences settings = context.getSharedPreferences("pushlib", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		
		// guardamos el idapp (entiende que el id de la app es un string)
		editor.putString("app_id", appid);
		
		// guardamos el logo para usar en las notificaciones
		editor.putInt("idLogo", idLogo);
		
		editor.commit();
	
		
		Intent registrationIntent = new Intent(REQUEST_REGISTRATION_INTENT);
		registrationIntent.setPackage("com.google.android.gsf");
		
		registrationIntent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), 0));
		registrationIntent.putExtra("sender", senderId);
		context.startService(registrationIntent);
	}

	private void handleRegistration(final Context context, Intent intent) {
		final String registration = intent.getStringExtra("registration_id"); 
		if (intent.getStringExtra("error") != null) {                                                                                                                                                             
			// Registration failed, should try again later.
			
			String error = intent.getStringExtra("error");
			
			Log.i("pushlib","ERROR en el registro del gcm " + error );
			
			if ("SERVICE_NOT_AVAILABLE".equals(error)){
				// oye, que no está disponible el servicio...luehgo lo volvemos a intentar?
				Log.i("pushlib","SERVICE_NOT_AVAILABLE" );
			}else if ("ACCOUNT_MISSING".equals(error)){
				// falta la cuenta de google
				Log.i("pushlib","ACCOUNT_MISSING" );
			}else if ("AUTHENTICATION_FAILED".equals(error)){
				// falla la autenticacion de la cuenta de google
				Log.i("pushlib","AUTHENTICATION_FAILED" );
			}else if ("TOO_MANY_REGISTRATIONS".equals(error)){
				// estas registrando muchos moviles con la misma cuenta, hay un maximo arbitrario
				Log.i("pushlib","TOO_MANY_REGISTRATIONS" );
			}else if ("INVALID_SENDER".equals(error)){
				// el senderID es erroreo
				Log.i("pushlib","INVALID_SENDER" );
			}else if ("PHONE_REGISTRATION_ERROR".equals(error)){
				// marca errores de registro en el telefono distintos al resto errores que se devuelven
				Log.i("pushlib","PHONE_REGISTRATION_ERROR" );
			}
			
			
		} else if (intent.getStringExtra("unregistered") != null) {                                                                                                                                                                // Unregistration done, new messages from the authorized sender will be rejected
		    // si está deregistrado pues muy mal todo, avisamos??
		    Log.i("pushlib","unregistered" );
		} else if (registration != null) {                                                                                                                                                                // Store the registration ID 
			// tenemos el nuevo id del dispositivo, ahora vamos a avisar al servidor de sps por si hay que registrarlo o guardar el nuevo valor
		    
		    // la petición al servidor va en segundo plano para no parar el hilo principal
		    new AsyncTask<Void, Void, Void>() {
		        protected Void doInBackground(Void... params) {
		            registrarToken(context, registration);
		            return null;
		        }
		    }.execute();
		    
         }
		
		

	}
	
	private void handleMessage(Context context, Intent intent) {
	    
	    // recuperamos el id del logo a mostrar de los sharedpreferences
	    SharedPreferences settings = context.getSharedPreferences("pushlib", Context.MODE_PRIVATE);
        int idLogo = settings.getInt("idLogo", 0);
	    
	    // miramos el collapse de la notificación, que nos va a decir si se muestran y como
	    int notiId = (int) System.currentTimeMillis();
	    String tipoNotificacion = intent.getStringExtra("collapse_key");
	    String mensageNotificacion = intent.getStringExtra("message");
	    String titulo = intent.getStringExtra("titulo");
	    
	    // cada tipo de notificacion generará una notificación manda y muestra
	    // si se manda un collapse con un tipo no permitido o no existente no se muestra
	    // la notificación
	  
	    // solo dice mensage
	    if (tipoNotificacion.equals("pushlib-normal")){
    	    
    	    NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    	    
    		NotificationCompat.Builder builder =  new NotificationCompat.Builder(context)
    			.setContentTitle(titulo)
    			.setContentText(mensageNotificacion)
    			.setSmallIcon(idLogo)
    			.setLargeIcon(BitmapFactory.decodeResource(context.getResources(),idLogo))
    			.setWhen(System.currentTimeMillis())
    			.setTicker(mensageNotificacion)
    			.setAutoCancel(true)
    			.setContentIntent(PendingIntent.getActivity(context, 0, new Intent(), 0));
    		Notification notification = builder.build();

    		// And sets all of the important stuff here:
    		notification.defaults |= Notification.DEFAULT_SOUND;    // Sound
    		notification.defaults |= Notification.DEFAULT_VIBRATE;  // Vibrate (needs the permission "android.permission.VIBRATE"
    		notification.defaults |= Notification.DEFAULT_LIGHTS;   // Blinking light
    		notification.flags |= Notification.FLAG_AUTO_CANCEL; // Cancelled when clicked
    		mNotificationManager.notify(notiId, notification);
	    } 
	    
	    // lo mismo pero cuando se pincha abre la url que se le pase
	    if (tipoNotificacion.equals("pushlib-abrirurl")){
	        
	        String urlnoti = intent.getStringExtra("urlnoti");
    	    
    	    NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    	    
    	    
    	    // para la url del intent
    	    Intent notificationIntent = new Intent(Intent.ACTION_VIEW);
		    notificationIntent.setData(Uri.parse(urlnoti));
		    PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
			
    		NotificationCompat.Builder builder =  new NotificationCompat.Builder(context)
    			.setContentTitle(titulo)
    			.setContentText(mensageNotificacion)
    			.setSmallIcon(idLogo)
    			.setLargeIcon(BitmapFactory.decodeResource(context.getResources(),idLogo))
    			.setWhen(System.currentTimeMillis())
    			.setTicker(mensageNotificacion)
    			.setAutoCancel(true)
    			.setContentIntent(contentIntent);
    		Notification notification = builder.build();

    		// And sets all of the important stuff here:
    		notification.defaults |= Notification.DEFAULT_SOUND;    // Sound
    		notification.defaults |= Notification.DEFAULT_VIBRATE;  // Vibrate (needs the permission "android.permission.VIBRATE"
    		notification.defaults |= Notification.DEFAULT_LIGHTS;   // Blinking light
    		notification.flags |= Notification.FLAG_AUTO_CANCEL; // Cancelled when clicked
    		mNotificationManager.notify(notiId, notification);
	    } 
	    
	    // lo mismo pero llama a la app
	    if (tipoNotificacion.equals("pushlib-abrirapp")){
    	    
    	    NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            
            // esto es una chapa grande, pero es para que funcione tanto la app que esté en el foreground como
            // en el background
            
            String ActividadPrincipal = "";
            
            Intent mIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()); 
            if (mIntent != null && mIntent.getComponent() != null) 
                ActividadPrincipal = mIntent.getComponent().getClassName();  
            
            PendingIntent contentIntent = null;
            if (!ActividadPrincipal.equals("")){
                
                
                // sacamos la clase mediante reflection
                Class<?> clasePrincipal = null;
                try {
                    clasePrincipal = Class.forName(ActividadPrincipal);
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
                
            
                Intent notificationIntent = new Intent(context,clasePrincipal); 
                notificationIntent.setAction(Intent.ACTION_MAIN);
                notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                
                contentIntent = PendingIntent.getActivity(context, notiId, notificationIntent, Intent.FLAG_ACTIVITY_NEW_TASK);
                
                
            }
            
		    
    		NotificationCompat.Builder builder =  new NotificationCompat.Builder(context)
    			.setContentTitle(titulo)
    			.setContentText(mensageNotificacion)
    			.setSmallIcon(idLogo)
    			.setLargeIcon(BitmapFactory.decodeResource(context.getResources(),idLogo))
    			.setWhen(System.currentTimeMillis())
    			.setTicker(mensageNotificacion)
    			.setAutoCancel(true)
    			.setContentIntent(contentIntent);
    		Notification notification = builder.build();

    		// And sets all of the important stuff here:
    		notification.defaults |= Notification.DEFAULT_SOUND;    // Sound
    		notification.defaults |= Notification.DEFAULT_VIBRATE;  // Vibrate (needs the permission "android.permission.VIBRATE"
    		notification.defaults |= Notification.DEFAULT_LIGHTS;   // Blinking light
    		notification.flags |= Notification.FLAG_AUTO_CANCEL; // Cancelled when clicked
    		mNotificationManager.notify(notiId, notification);
	    } 
	    
	    
	    
	    // lo mismo pero llama a la app y le pasa los extras
        if (tipoNotificacion.equals("pushlib-extras")){
            
            NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            
            // recuperamos los extras
            String extra1 = intent.getStringExtra("extra1");
            String extra2 = intent.getStringExtra("extra2");
            String extra3 = intent.getStringExtra("extra3");
            String extra4 = intent.getStringExtra("extra4");
            String extra5 = intent.getStringExtra("extra5");
            
            // esto es una chapa grande, pero es para que funcione tanto la app que esté en el foreground como
            // en el background
            
            String ActividadPrincipal = "";
            
            Intent mIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()); 
            if (mIntent != null && mIntent.getComponent() != null) 
                ActividadPrincipal = mIntent.getComponent().getClassName();  
            
            PendingIntent contentIntent = null;
            if (!ActividadPrincipal.equals("")){
                
                
                // sacamos la clase mediante reflection
                Class<?> clasePrincipal = null;
                try {
                    clasePrincipal = Class.forName(ActividadPrincipal);
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
                
            
                Intent notificationIntent = new Intent(context,clasePrincipal); 
                notificationIntent.setAction(Intent.ACTION_MAIN);
                notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                notificationIntent.putExtra("extra1", extra1);
                notificationIntent.putExtra("extra2", extra2);
                notificationIntent.putExtra("extra3", extra3);
                notificationIntent.putExtra("extra4", extra4);
                notificationIntent.putExtra("extra5", extra5);
                
                
                contentIntent = PendingIntent.getActivity(context, notiId, notificationIntent, Intent.FLAG_ACTIVITY_NEW_TASK);
                
                
            }
            
            
            NotificationCompat.Builder builder =  new NotificationCompat.Builder(context)
                .setContentTitle(titulo)
                .setContentText(mensageNotificacion)
                .setSmallIcon(idLogo)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(),idLogo))
                .setWhen(System.currentTimeMillis())
                .setTicker(mensageNotificacion)
                .setAutoCancel(true)
                .setContentIntent(contentIntent);
            Notification notification = builder.build();

            // And sets all of the important stuff here:
            notification.defaults |= Notification.DEFAULT_SOUND;    // Sound
            notification.defaults |= Notification.DEFAULT_VIBRATE;  // Vibrate (needs the permission "android.permission.VIBRATE"
            notification.defaults |= Notification.DEFAULT_LIGHTS;   // Blinking light
            notification.flags |= Notification.FLAG_AUTO_CANCEL; // Cancelled when clicked
            mNotificationManager.notify(notiId, notification);
        } 
	    
	    
	    
	   
	}
	
	private void registrarToken (Context context, String registrationId){
	    
	    // recuperamos de los sharedpreferences los valores que podamos tener guardados del idapp y otros, que no cambian
        SharedPreferences settings = context.getSharedPreferences("pushlib", Context.MODE_PRIVATE);
        
        String tokenMovil = settings.getString("deviceToken", "");
        
        String app_id = settings.getString("app_id", "");
        
        
        // sacamos el device id del aplication id
        String androidId = "" + android.provider.Settings.Secure.getString(context.getContentResolver(),android.provider.Settings.Secure.ANDROID_ID); 
        UUID deviceUuid = new UUID(androidId.hashCode(), androidId.hashCode());
        String deviceId = deviceUuid.toString();
        
        // recuperamos la versión de la app
        PackageInfo pInfo = null;
        PackageManager manager = null;
        String versionAplicacion = ""; 
        try {
          manager = context.getPackageManager();
          pInfo = manager.getPackageInfo(
              context.getPackageName(), 0);
          versionAplicacion = pInfo.versionName;
        } catch (Exception e) {
        }
        
        // cuando arrancamos comprobamos si teníamos token guardado
        if (tokenMovil.equals("")){
                            
            List<NameValuePair> parametros = new ArrayList<NameValuePair>();
            parametros.add(new BasicNameValuePair("tarea","pushlibRegistrarToken"));
            parametros.add(new BasicNameValuePair("token",registrationId));
            parametros.add(new BasicNameValuePair("usr_procedencia",app_id));
            parametros.add(new BasicNameValuePair("tipoTerminal","android"));
            parametros.add(new BasicNameValuePair("versionTerminal",Build.VERSION.RELEASE));
            parametros.add(new BasicNameValuePair("idioma",context.getResources().getConfiguration().locale.getLanguage()));
            parametros.add(new BasicNameValuePair("zona",context.getResources().getConfiguration().locale.getCountry()));
            parametros.add(new BasicNameValuePair("idterminal",deviceId));
            parametros.add(new BasicNameValuePair("versionAplicacion", versionAplicacion));
            parametros.add(new BasicNameValuePair("pushlibVersion",pushlibVersion));
            parametros.add(new BasicNameValuePair("bundleID",context.getPackageName()));
            parametros.add(new BasicNameValuePair("androidID",androidId));
            try {
                String datos = this.realizarConexionNormal(parametros, "http://push.example/apis/api_movil.php");
                datos = datos.trim();
                if (datos.equals("error")) return;
                
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
           
         //se supone que tenemos token, si lo hay que actualizarlo, hacemos caso al token nuevo. Ojo, si tenemos token mirar si 
           //alguno de los demas parametros ha cambiado, en caso de que haya cambiado mandar todos los parametros a la api
        } else {
    
            if (!tokenMovil.equals(registrationId)){
                            
                List<NameValuePair> parametros = new ArrayList<NameValuePair>();
                parametros.add(new BasicNameValuePair("tarea","pushlibCambioToken"));
                parametros.add(new BasicNameValuePair("tokenAntiguo",tokenMovil));
                parametros.add(new BasicNameValuePair("tokenNuevo",registrationId));
                parametros.add(new BasicNameValuePair("usr_procedencia",app_id));
                parametros.add(new BasicNameValuePair("tipoTerminal","android"));
                parametros.add(new BasicNameValuePair("idterminal",deviceId));
                parametros.add(new BasicNameValuePair("versionAplicacion", versionAplicacion));
                parametros.add(new BasicNameValuePair("pushlibVersion",pushlibVersion));
                parametros.add(new BasicNameValuePair("versionTerminal",Build.VERSION.RELEASE));
                parametros.add(new BasicNameValuePair("idioma",context.getResources().getConfiguration().locale.getLanguage()));
                parametros.add(new BasicNameValuePair("zona",context.getResources().getConfiguration().locale.getCountry()));
                parametros.add(new BasicNameValuePair("bundleID",context.getPackageName()));
                parametros.add(new BasicNameValuePair("androidID",androidId));
                try {
                    String datos = this.realizarConexionNormal(parametros, "http://push.example/apis/api_movil.php");
                    datos = datos.trim();
                    if (datos.equals("error")) return;
                    
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
            
            } else {
            
                
                    // comparamos las variables registradas y por si acaso las guardamos otra vez
                    String versionAplicacionAnt = settings.getString("versionAplicacion", "");
                    
                    String pushlibVersionAnt = settings.getString("pushlibVersion", "");
                    
                    String versionTerminalAnt = settings.getString("versionTerminal", "");
                    
                    String idiomaAnt = settings.getString("idioma", "");
                    
                    String zonaAnt = settings.getString("zona", "");
                    
                    if (!versionAplicacionAnt.equals(versionAplicacion) || !pushlibVersionAnt.equals(pushlibVersion) || !versionTerminalAnt.equals(Build.VERSION.RELEASE) || !idiomaAnt.equals(context.getResources().getConfiguration().locale.getLanguage()) || !zonaAnt.equals(context.getResources().getConfiguration().locale.getCountry())) {
                        
                        List<NameValuePair> parametros = new ArrayList<NameValuePair>();
                        parametros.add(new BasicNameValuePair("tarea","pushlibActualizarDatosTerminal"));
                        parametros.add(new BasicNameValuePair("token",registrationId));
                        parametros.add(new BasicNameValuePair("usr_procedencia",app_id));
                        parametros.add(new BasicNameValuePair("tipoTerminal","android"));
                        parametros.add(new BasicNameValuePair("idterminal",deviceId));
                        parametros.add(new BasicNameValuePair("versionAplicacion", versionAplicacion));
                        parametros.add(new BasicNameValuePair("pushlibVersion",pushlibVersion));
                        parametros.add(new BasicNameValuePair("versionTerminal",Build.VERSION.RELEASE));
                        parametros.add(new BasicNameValuePair("idioma",context.getResources().getConfiguration().locale.getLanguage()));
                        parametros.add(new BasicNameValuePair("zona",context.getResources().getConfiguration().locale.getCountry()));
                        parametros.add(new BasicNameValuePair("bundleID",context.getPackageName()));
                        parametros.add(new BasicNameValuePair("androidID",androidId));
                        try {
                            String datos = this.realizarConexionNormal(parametros, "http://push.example/apis/api_movil.php");
                            datos = datos.trim();
                            if (datos.equals("error")) return;
                            
                        } catch (Exception e) {
                            e.printStackTrace();
                            return;
                        }
                        
                    }
                    
                    
             
                }
                    
            } 
        
         // metemos los datos para ser compararos la proxima vez que se inicia la app
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("deviceToken", registrationId);
            editor.putString("idterminal", deviceId);
            editor.putString("versionAplicacion", versionAplicacion);
            editor.putString("tipoTerminal", "android");
            editor.putString("versionTerminal", Build.VERSION.RELEASE);
            editor.putString("pushlibVersion",pushlibVersion);
            editor.putString("idioma",context.getResources().getConfiguration().locale.getLanguage());
            editor.putString("zona",context.getResources().getConfiguration().locale.getCountry());
            editor.commit();

        }
	
	
	
    
    @SuppressLint("NewApi")
    private String realizarConexionNormal(List<NameValuePair> parametros,String urlconexionAlt) throws Exception{
        
        
        // se crea una subtarea para poder hacer la petición
        // al servidor y poder recibir la respuesta sin obligar a modificar el hilo principal, si no crearemos una concurrencia
        // erronea al hacer la conexion asincrona
        
        

        this.asyncHttpPost = new AsyncHttpPost(parametros,urlconexionAlt);
        
        String retorno = "";
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            retorno =  this.asyncHttpPost.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR).get();
        }else{
            retorno = this.asyncHttpPost.execute("ad").get();
        }
        
        this.asyncHttpPost.cancel(true);
        this.asyncHttpPost = null;
        return retorno;

    }
    
    private class AsyncHttpPost extends AsyncTask<String, Void, String> {
        private List<NameValuePair> parametros;
        private String urlConexion = "http://push.example/apis/api_movil.php";
        
        
        public AsyncHttpPost(List<NameValuePair> listaParametros,String urlconexionAlt) {
            super();
            this.parametros = listaParametros;
            this.urlConexion = urlconexionAlt;
        }

        protected void onPreExecute() {
        }
        
        protected String doInBackground(String... params) {
              //retun data from result api
               int TIMEOUT_MILLISEC = 30000;
         
               try
               {
                   // instancia de httpclient para lanza la url a la api definida
                   // añadir comprobaciones de que la cadena url_api contenga http://...  etc
                    
                   HttpParams parametrosConexion = new BasicHttpParams();
                   

                   HttpConnectionParams.setConnectionTimeout(parametrosConexion, TIMEOUT_MILLISEC);
                   HttpConnectionParams.setSoTimeout(parametrosConexion, TIMEOUT_MILLISEC);
                
                   
                   
                    // pedimos el cliente con los parametros preestablecidos
                   HttpClient httpclient = new DefaultHttpClient(parametrosConexion);
                   
                   HttpPost httppost = new HttpPost(this.urlConexion);
                   httppost.setEntity(new UrlEncodedFormEntity(this.parametros));   
                   
                   HttpResponse r = httpclient.execute(httppost);
                   InputStream is = r.getEntity().getContent();
                   
                   // sacamos de la respuesta del servidor el texto con los datos de la api
                   Scanner scanner = new Scanner(is, "UTF-8");
                   
                   String vuelta = scanner.useDelimiter("\\A").next();
                   scanner.close();
                   httpclient.getConnectionManager().shutdown();
                   
                   // una respuesta de error del servidor cuenta como fallo
                   if (r.getStatusLine().getStatusCode() != HttpStatus.SC_OK) return "error";
                   
                   return vuelta;
                   
               } catch (UnsupportedEncodingException e) {
                   e.printStackTrace();
                   return "error";
               } catch (ClientProtocolException e) {
                   e.printStackTrace();
                   return "error";
               } catch (IOException e) {
                   Log.i("sps","AsyncHttpPost --> IO Error");
                   e.printStackTrace();
                   return "error";
               } catch (Exception e){
                   e.printStackTrace();
                   return "error";
               }
               
              
          }

          protected void onProgressUpdate(Void... values) {
          }

          protected void onPostExecute(String result) {
          }
      }
	
	
}
