package com.torronex.amenapp.web;

import android.net.Uri;

import com.torronex.amenapp.utils.Const;
import com.torronex.amenapp.utils.StaticData;
import com.torronex.amenapp.utils.Utils;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

public class WebAccess {

    /**
     * This is in milliseconds, 45 seconds. It is used for both the connect timeout and the read
     * timeout.
     */
    private static final int TIMEOUT = 45000; //45 seg de timeout

    public static String URL = System.getProperty("amen.server", "https://backend.chapel-service.example/");
    protected static String APPVERSION = "20211001";
    protected static String CONTEXT = "web_service";
    public static final String URL_CONGRESS = "https://www.conference-portal.example";
    public static final String URL_MASSES = "https://school.chapel-service.example/p/offer-mass";
    public static final String URL_MASSES_ES = "https://school.chapel-service.example/p/ofrecer-misas";
    public static final String URL_SCHOOL = "https://school.chapel-service.example/";

    /**
     * This is built once, when the class loads, from the values of URL and CONTEXT at that moment.
     * Assigning URL or CONTEXT later does not change BASE_URL.
     */
    public static String BASE_URL = URL + CONTEXT + "/";
    protected static final String WS_API_GPS = System.getProperty("amen.gps", "http://ip-api.com/json/");
    public static final String URL_GPLAY = "https://play.google.com/store/apps/details?id=com.torronex.amenapp";

    /**
     * This is fixed at class load from URL, like BASE_URL.
     */
    public static final String WS_TERMINOS = URL + "files/terminos.html";

    protected static final String WS_USER_PROFILES = "mobileUserProfiles_list.json";
    protected static final String WS_LOGIN_USUARIO = "musers_login.json";
    protected static final String WS_LIST_IGLESIAS = "churches_list.json";
    protected static final String WS_VER_IGLESIA = "churches_view.json";
    protected static final String WS_RECORDAR_PWD = "musers_rememberpwd.json";
    protected static final String WS_ADD_USER = "musers_add.json";
    protected static final String WS_ADD_CHURCH = "churches_add.json";
    protected static final String WS_ADD_FAVORITE = "favorites_add.json";
    protected static final String WS_FAVORITES = "favorites_list.json";
    protected static final String WS_REMOVE_FAVORITE = "favorites_delete.json";
    protected static final String WS_CHAT_LISTS = "conversations_list.json";
    protected static final String WS_CHAT_LISTS_UNANSWERED = "conversations_unanswered.json";
    protected static final String WS_CHAT_VIEW = "conversations_view.json";
    protected static final String WS_EDIT_CHURCH = "churches_edit.json";
    protected static final String WS_BLOCK_USER = "musers_blockuser.json";
    protected static final String WS_ADD_SCHEDULE_CHURCH = "schedules_add.json";
    protected static final String WS_EDIT_SCHEDULE_CHURCH = "schedules_edit.json";
    protected static final String WS_TIPO_ORACIONES_LIST = "prayerstype_list.json";
    protected static final String WS_ORACIONES_LIST = "prayers_list.json";
    protected static final String WS_ORACIONES_BUSCAR = "prayers_search.json";
    protected static final String WS_ORACIONES_ADD = "prayers_add.json";
    protected static final String WS_ORACIONES_EDIT = "prayers_edit.json";
    protected static final String WS_ORACIONES_BORRAR = "prayers_delete.json";
    protected static final String WS_VER_ORACION = "prayer_view.json";
    protected static final String WS_MENSAJESDELDIA_LIST = "daily_message_list.json";
    protected static final String WS_MENSAJESDELDIA_VIEW = "daily_message_view.json";
    protected static final String WS_MENSAJES_CONVERSACION= "messages_list.json";
    protected static final String WS_MENSAJESDELDIA_EDIT= "daily_message_edit.json";
    protected static final String WS_MENSAJESDELDIA_ADD = "daily_message_add.json";
    protected static final String WS_MENSAJESDELDIA_DELETE = "daily_message_delete.json";
    protected static final String WS_SEARCH_MENSAJESDELDIA = "daily_message_search.json";
    protected static final String WS_LECTURADELDIA = "readings_view.json";
    protected static final String WS_LECTURADELDIA_LIST = "readings_list.json";
    protected static final String WS_LECTURADELDIA_EDIT = "readings_edit.json";
    protected static final String WS_LECTURADELDIA_ADD = "readings_add.json";
    protected static final String WS_LECTURADELDIA_DELETE = "readings_delete.json";
    protected static final String WS_LECTURADELDIA_SEARCH = "readings_search.json";

    public static final String WS_CONVERSATION_UPDATE = "conversations_update.json";
    public static final String WS_CONVERSATION_ENDING = "conversations_finish.json";
    public static final String WS_CONVERSATION_ADD_MESSAGE = "conversations_messages.json";
    public static final String WS_CONVERSATION_ADD_MESSAGE_ACTION = "conversations_messages";
    public static final String WS_ACTUALIZAR_USUARIO = "musers_edit.json";
    public static final String WS_DELETE_USUARIO = "musers_deleteaccount.json";
    public static final String WS_DONATION = "musers_digital_apostle.json";
    /**
     * Callers append to this prefix to build an image URL.
     */
    public static final String WS_DONATION_IMG = URL + "img/donate_";

    //*****************************************************************************************
    //POST REQUEST METHODS
    //*****************************************************************************************

    /**
     * read the inputstream sent from server into a String
     * @param restUrl
     *              URL del WebService
     * @param params
     *              Parametros a enviar el serviodr
     * @param withBackup
     *              Se guarda una copia almacenada
     * @param baseurl
     *              se usa la URL base de WebServices
     */
    protected static String executePostRequest(String restUrl, List<NameValuePair> params, boolean withBackup, boolean baseurl) {
        String result=null;
        if (params == null)
            params = new ArrayList<NameValuePair>();

        // The version is added to the caller's list itself, before any backup step, so it becomes
        // part of the backup file name. A stored copy therefore only matches requests sent with
        // the same APPVERSION.
        params.add(new BasicNameValuePair("appversion", APPVERSION));

        try {
            // When offline, no request is made and control goes to the backup fallback below.
            if (Utils.isOnline()) {
                HttpPost post;
                // When baseurl is false, restUrl must be a full URL. It is used as is for the
                // request, but it is still the key for the backup file.
                if (baseurl)
                    post = new HttpPost(BASE_URL + restUrl);
                else
                    post = new HttpPost(restUrl);
                BasicHttpParams httpParameters = new BasicHttpParams();
                // Set the timeout in milliseconds until a connection is established.
                HttpConnectionParams.setConnectionTimeout(httpParameters, TIMEOUT);
                // Set the default socket timeout (SO_TIMEOUT) in milliseconds which is the timeout for waiting for data.
                HttpConnectionParams.setSoTimeout(httpParameters, TIMEOUT);

                post.setParams(httpParameters);

                // The parameters are sent form-encoded as UTF-8, including appversion.
                post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
                HttpClient client = new DefaultHttpClient();
                HttpResponse response = client.execute(post);

                // An error status carries an error page, not data, so it is handled like no answer.
                if (response != null && response.getStatusLine().getStatusCode() < 400) {
                    result = EntityUtils.toString(response.getEntity());
                    if (result != null) {
                        if (withBackup)
                            saveToFile(restUrl, params, result);
                        return result;
                    }
                }
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
        System.gc();
        // This is reached when the device is offline, when the request throws, when the server
        // answers with an error status, or when the body is null. With withBackup it returns the
        // last stored copy for the same URL and parameter values, or null if there is none.
        return (withBackup?loadFromFile(restUrl, params):null);
    }

    /**
     * subir fichero al servidor
     * @param restUrl
     *              URL del WebService
     * @param pathToOurFile
     *              Ruta del fichero a enviar
     * @param param
     *              Nombre del parametro a enviar con el fichero
     * @param value
     *              Valor del parametro
     *
     */
    protected static String doFileUpload(String restUrl, String pathToOurFile, String param, String value) throws Exception{
        String lineEnd = "\r\n";
        String twoHyphens = "--";
        String boundary =  "*****";


        // Uploads always go to BASE_URL, with no offline check, no appversion and no backup.
        String urlServer = BASE_URL + restUrl;

        int bytesRead, bytesAvailable, bufferSize;
        byte[] buffer;
        // Files are read and written in chunks of at most 1 MiB, which is 1048576 bytes.
        int maxBufferSize = 1*1024*1024;
        String sResponse="";

        try
        {
            // A missing file throws FileNotFoundException. It is an IOException, so it is caught
            // below and an empty string is returned.
            FileInputStream fileInputStream = new FileInputStream(new File(pathToOurFile) );


            URL url = new URL(urlServer);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setConnectTimeout(TIMEOUT);
            conn.setRequestMethod("POST");

            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("Content-Type", "multipart/form-data;boundary="+boundary);

            DataOutputStream outputStream = new DataOutputStream( conn.getOutputStream() );
            outputStream.writeBytes(twoHyphens + boundary + lineEnd);
            // The filename field carries the whole local path that was passed in.
            outputStream.writeBytes("Content-Disposition: form-data; name=\"uploadedfile\";filename=\"" + pathToOurFile +"\"" + lineEnd);
            outputStream.writeBytes(lineEnd);

            // Each chunk size comes from available(), so the loop ends once read returns 0 or -1.
            bytesAvailable = fileInputStream.available();

            bufferSize = Math.min(bytesAvailable, maxBufferSize);
            buffer = new byte[bufferSize];

            bytesRead = fileInputStream.read(buffer, 0, bufferSize);

            while (bytesRead > 0){
                outputStream.write(buffer, 0, bufferSize);
                bytesAvailable = fileInputStream.available();
                bufferSize = Math.min(bytesAvailable, maxBufferSize);
                bytesRead = fileInputStream.read(buffer, 0, bufferSize);
            }
            outputStream.writeBytes(lineEnd);
            outputStream.writeBytes(twoHyphens + boundary + lineEnd);

            //params
            outputStream.writeBytes("Content-Disposition: form-data; name=\""+param+"\"" + lineEnd);

            outputStream.writeBytes(lineEnd);
            outputStream.writeBytes(value);
            outputStream.writeBytes(lineEnd);
            outputStream.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);

            // Reading the response is what completes the request. Any answer lines are joined
            // without line breaks.
            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null)
                sResponse+= line;

            fileInputStream.close();
            outputStream.flush();
            outputStream.close();
        }
        catch (MalformedURLException ex)    {
            ex.printStackTrace();
        }
        catch (IOException ioe)             {
            ioe.printStackTrace();
        }
        // After an IO failure this returns whatever was read so far, often "". Exceptions other
        // than the two caught here propagate to the caller.
        return sResponse;
    }

    //*****************************************************************************************
    //GET REQUEST METHODS
    //*****************************************************************************************

    /**
     * Devuelve una cadena leida del servicio web via GET
     * @param restUrl
     *              URL del WebService
     * @param withBackup
     *              Se guarda una copia almacenada
     * @param baseurl
     *              se usa la URL base de WebServices
     */
    protected static String executeGetRequest(String restUrl, boolean withBackup, boolean baseurl) {
        String result=null;
        try{
            if (Utils.isOnline()) {
                HttpGet get;
                if (baseurl)
                    get = new HttpGet(BASE_URL + restUrl);
                else
                    get = new HttpGet(restUrl);
                BasicHttpParams httpParameters = new BasicHttpParams();
                // Set the timeout in milliseconds until a connection is established.
                HttpConnectionParams.setConnectionTimeout(httpParameters, TIMEOUT);
                // Set the default socket timeout (SO_TIMEOUT) in milliseconds which is the timeout for waiting for data.
                HttpConnectionParams.setSoTimeout(httpParameters, TIMEOUT);

                get.setParams(httpParameters);

                HttpClient client = new DefaultHttpClient();
                HttpResponse response = client.execute(get);

                if (response != null && response.getStatusLine().getStatusCode() < 400) {
                    result = EntityUtils.toString(response.getEntity());
                    if (result != null) {
                        if (withBackup)
                            saveToFile(restUrl, null, result);
                        return result;
                    }
                }
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
        System.gc();
        // Without withBackup this returns result, which is always null here, because every
        // non-null body is returned earlier.
        return (withBackup?loadFromFile(restUrl, null):result);
    }

    //*****************************************************************************************
    //SUPPORT METHODS
    //*****************************************************************************************

    /**
     * Copia la cadena al almacenamiento interno
     * @param restUrl identificador URL del fichero con los datos
     * @param param parametros de la peticion
     * @param res cadena con la informacion
     */
    private static void saveToFile(final String restUrl, final List<NameValuePair> param, final String res) {
        // Actualizo la fecha de carga de datos del sistema
        StaticData.pref.edit().putLong(restUrl, System.currentTimeMillis()).commit();

        // Proceso de almacenamiento en disco
        new Thread(() -> {
            try {
                File file = getFile(restUrl, param);
                // The write runs on a separate thread, so a loadFromFile right after saveToFile
                // may still read the previous content.
                DataOutputStream outStream = new DataOutputStream(new FileOutputStream(file));
                // writeUTF stores a two-byte length prefix, so at most 65535 encoded bytes fit. A
                // longer response throws inside this thread, is caught, and leaves the file empty
                // or holding the old copy.
                outStream.writeUTF(res);
                outStream.flush();
                outStream.close();
            }catch(Exception e) {
                e.printStackTrace();
            }
        }).start();

    }

    /**
     * Obtiene el fichero de backup
     * @param restUrl identificador URL del fichero con los datos
     * @param param parametros de la peticion
     * @return Informacion Grabada
     */
    private static String loadFromFile(String restUrl, List<NameValuePair> param) {
        try {
            File file = getFile(restUrl, param);
            DataInputStream inStream = new DataInputStream(new FileInputStream(file));
            String res = inStream.readUTF();
            inStream.close();
            // An empty stored string is reported as null, the same as having no copy.
            return (res != null && res.length() == 0)?null:res;
        }catch(Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Obtiene el fichero con informacion de respuesta
     * @param restUrl URL WebServices
     * @param param Parametros del WebServices
     * @return Fichero fisico con la informacion de respuesta
     * @throws IOException Fallo al crear el fichero
     */
    private static final File getFile(String restUrl, List<NameValuePair> param) throws IOException {
        // With a null list, as in GET, the file name is just restUrl.
        StringBuffer fileName = new StringBuffer(restUrl);
        if (param != null) {
            for (NameValuePair nvp : param)
                fileName.append("/"+nvp.getValue());
        }
        // The name is restUrl followed by "/" and each parameter value in list order. For example,
        // "churches_view.json" with values "12" and "20211001" gives
        // "churches_view.json/12/20211001". Uri.encode escapes the slashes, so this maps to one
        // flat file in Const.WEB_DIR, "churches_view.json%2F12%2F20211001", rather than to
        // subfolders. Parameter names are not part of the name, so lists with the same values in
        // the same order share one file.
        File file = new File(Const.WEB_DIR, Uri.encode(fileName.toString()));
        // An empty file is created even when only reading. In loadFromFile, readUTF then hits end
        // of file, the exception is caught, and the method returns null.
        if (!file.exists())
            file.createNewFile();
        return file;
    }
}
