/*
 * Sends the app's requests to its web service as form-encoded POSTs, plus one GET, and turns the
 * JSON replies into model objects. Public methods choose an action name, shift page numbers and
 * pass their arguments to a private builder. Each builder fills a NameValuePair list, calls
 * executePostRequest from WebAccess and hands the reply text to a parser. Most parsers use
 * getResponse to unwrap the {"response": {...}} envelope, then replace the raw JSON in
 * Response.data with typed models. Errors are caught and printed, so callers get null or a partly
 * filled Response rather than an exception, and any "subscriptionid" that getResponse parses is
 * also written to InstanciaDatosModelo.
 */
package com.torronex.amenapp.web;

import com.torronex.amenapp.models.Church;
import com.torronex.amenapp.models.Conversation;
import com.torronex.amenapp.models.DailyMessage;
import com.torronex.amenapp.models.Favorite;
import com.torronex.amenapp.models.InfoReading;
import com.torronex.amenapp.models.InstanciaDatosModelo;
import com.torronex.amenapp.models.Item;
import com.torronex.amenapp.models.Message;
import com.torronex.amenapp.models.MobileUser;
import com.torronex.amenapp.models.MobileUserProfile;
import com.torronex.amenapp.models.Prayer;
import com.torronex.amenapp.models.PrayerType;
import com.torronex.amenapp.models.PushResponse;
import com.torronex.amenapp.models.ReadingV2;
import com.torronex.amenapp.models.Response;
import com.torronex.amenapp.models.Schedule;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.TreeSet;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

import static com.torronex.amenapp.utils.StringUtilsKt.isNotNullOrEmpty;
import static com.torronex.amenapp.utils.StringUtilsKt.isNotNullOrEmptyOrNullString;

/**
 * Every member is static and the class declares no fields of its own. The request plumbing
 * (executePostRequest, executeGetRequest and the WS_ action names) is inherited from WebAccess, so
 * callers use WebHelper directly and never create an instance.
 */
public class WebHelper extends WebAccess {
    /**
     * Posts the card and identity fields for a donation to the action
     * "musers_digital_apostle.json", which is written here as a literal rather than as a WS_
     * constant. Every argument is sent as given, including null or empty values. The reply is only
     * unwrapped by getResponse, so its data stays raw JSON. The result is null when the request or
     * the JSON parse throws, or when the reply has no "response" key.
     */
    public static Response getInfoMuserDonation(String mobile_user_id, String card_name, String card_email, String card_number, String card_exp_month, String card_exp_year, String card_cvc, String doc_type, String doc_number, String ip_address, String address, String phone) {
        return getMuserDonation("musers_digital_apostle.json", mobile_user_id, card_name, card_email, card_number, card_exp_month, card_exp_year, card_cvc, doc_type, doc_number, ip_address, address, phone);
    }

    /**
     * Callers count pages from zero and the server counts from one, so page 0 goes out as "page"=1
     * and page 2 as "page"=3. A page of -1 becomes 0, which getIglesias drops, so no "page" key is
     * sent; a pageSize of 0 or less sends no "limit". The churches come back in server order. The
     * list is empty when the reply can't be read and null only when the request itself throws.
     */
    public static ArrayList<Church> getListadoIglesias(int page, int pageSize, String mobile_user_id, String latitude, String longitude, String radius, String keyword) {
        return getIglesias(WS_LIST_IGLESIAS, page + 1, pageSize, mobile_user_id, latitude, longitude, radius, keyword);
    }

    /**
     * The user id is sent even when it is null or empty. The result is an empty list when the
     * reply is unreadable or not a success, and null only when executePostRequest throws.
     */
    public static ArrayList<Favorite> getListadoFavoritos(String mobile_user_id) {
        return getFavorites(WS_FAVORITES, mobile_user_id);
    }

    /**
     * Pages are shifted from zero-based to one-based, as in getListadoIglesias. On success the
     * Response data is an ArrayList<Conversation> with the sender and receiver users attached
     * whenever the reply carries them.
     */
    public static Response getListadoConversaciones(int page, int pageSize, String mobile_user_id) {
        return getConversaciones(WS_CHAT_LISTS, page + 1, pageSize, mobile_user_id);
    }

    /**
     * Uses the same builder and parser as getListadoConversaciones, only against the action for
     * unanswered conversations, so the data has the same shape.
     */
    public static Response getListadoConversacionesSinResponder(int page, int pageSize, String mobile_user_id) {
        return getConversaciones(WS_CHAT_LISTS_UNANSWERED, page + 1, pageSize, mobile_user_id);
    }

    /**
     * The Response data becomes an ArrayList<Message> in server order, each message carrying its
     * author when the item has a MobileUser object. Unlike most requests here, the locale is added
     * even when it is null.
     */
    public static Response getListadoMensajesConversacion(int page, int pageSize, String mobile_user_id, String conversation_id, String locale) {
        return getMensajesConversacionRequest(WS_MENSAJES_CONVERSACION, page + 1, pageSize, mobile_user_id, conversation_id, locale);
    }

    /**
     * Lists daily messages and passes null as search_criteria, so no "criteria" key is sent. The
     * coordinates and locale reach the server only when mobile_user_id is empty, because
     * getMensajesdeldiaRequest sends either the user id or the location, never both.
     */
    public static Response getListadoMensajesdeldia(int page, int pageSize, String mobile_user_id, String date, String radius, String locale, String latitud, String longitud) {
        return getMensajesdeldiaRequest(WS_MENSAJESDELDIA_LIST, page + 1, pageSize, mobile_user_id, date, radius, locale, latitud, longitud, null);
    }

    /**
     * Search reuses the daily-message builder with null date, radius, locale and coordinates. The
     * request therefore carries only the user id when it is present, plus "criteria", "page" and
     * "limit".
     */
    public static Response buscarMensajesdeldia(int page, int pageSize, String mobile_user_id, String search_criteria) {
        return getMensajesdeldiaRequest(WS_SEARCH_MENSAJESDELDIA, page + 1, pageSize, mobile_user_id, null, null, null, null, null, search_criteria);
    }

    /**
     * The Response data becomes an ArrayList<Prayer>. When isNotNullOrEmpty rejects
     * prayer_type_id, no type key is sent. The locale is used only when there is no user id.
     */
    public static Response getListadoOraciones(int page, int pageSize, String mobile_user_id, String prayer_type_id, String locale) {
        return getOracionesRequest(WS_ORACIONES_LIST, page + 1, pageSize, mobile_user_id, prayer_type_id, locale);
    }

    /**
     * Prayer types follow the same rule as prayers: a non-empty user id is sent by itself, and
     * otherwise the locale is sent. On success the data is an ArrayList<PrayerType>.
     */
    public static Response getListadoTipoOraciones(int page, int pageSize, String mobile_user_id, String locale) {
        return getTipoOracionesRequest(WS_TIPO_ORACIONES_LIST, page + 1, pageSize, mobile_user_id, locale);
    }

    /**
     * On success the Response data becomes a single Conversation with its sender and receiver
     * attached. If that mapping throws, the data keeps the raw JSON from the reply.
     */
    public static Response getConversacion(String mobile_user_id, String conversation_id) {
        return getConversacion(WS_CHAT_VIEW, mobile_user_id, conversation_id);
    }

    /**
     * Posts the same two ids as getConversacion to the update action. The reply is parsed by
     * parseConversacion, so a successful call returns the Conversation as the server reports it
     * afterwards.
     */
    public static Response updateConversacion(String mobile_user_id, String conversation_id) {
        return updateConversation(WS_CONVERSATION_UPDATE, mobile_user_id, conversation_id);
    }

    /**
     * The user id goes out under "muser_id", not "mobile_user_id", and only when it is non-empty.
     * The result is null when the reply is not a success or lacks the Church object.
     */
    public static Church getDetallesIglesia(String mobile_user_id, String church_id) {
        return getIglesia(WS_VER_IGLESIA, mobile_user_id, church_id);
    }

    /**
     * The detail request sends "muser_id" the same way as church details. Its reply is read by
     * parseOracion, which skips getResponse, so no subscription id is stored on this path.
     */
    public static Prayer getDetallesOracion(String mobile_user_id, String prayer_id) {
        return getPrayerRequest(WS_VER_ORACION, mobile_user_id, prayer_id);
    }

    /**
     * Returns a DailyMessage with its author attached when the reply data has a MobileUser object.
     * The result is null on a failed or empty reply.
     */
    public static DailyMessage getDetallesMensajeDelDia(String mobile_user_id, String daily_message_id) {
        return getDailyMessageRequest(WS_MENSAJESDELDIA_VIEW, mobile_user_id, daily_message_id);
    }

    /**
     * Returns one reading built by parseReading(JSONObject). That parser reads fewer fields than
     * parseInfoReading, which handles reading lists, so the liturgical cycle, user id and creation
     * time are not filled in here.
     */
    public static ReadingV2 getLecturaDelDia(String mobile_user_id, String reading_id, String locale) {
        return getReading(WS_LECTURADELDIA, mobile_user_id, reading_id, locale);
    }

    /**
     * The locale is lowercased before it is sent, as loginUsuario also does; a null locale is left
     * out. The profiles come back in server order.
     */
    public static ArrayList<MobileUserProfile> getListadoPerfilesUsuario(String mobile_user_id, String locale) {
        return getPerfilesUsuario(WS_USER_PROFILES, mobile_user_id, locale);
    }

    /**
     * Passes null as church_id, so addOrEditChurch sends no "church_id" key and the same builder
     * serves both add and edit.
     */
    public static Response addChurch(String mobile_user_id, String name, String address, String phones, String email,
                                     String latitude, String longitude, String observaciones, String city, String country, String countryCode,
                                     String website, String comunity, String locale, String imageBase64) {
        return addOrEditChurch(WS_ADD_CHURCH, mobile_user_id, null, name, address, phones, email, latitude, longitude, observaciones, city, country,
                countryCode, website, comunity, locale, imageBase64);
    }

    /**
     * Shares the builder with addChurch. church_id is sent only when it is non-null and non-empty,
     * so an empty id makes this an edit request with no id in it.
     */
    public static Response editChurch(String mobile_user_id, String church_id, String name, String address, String phones, String email,
                                      String latitude, String longitude, String observaciones, String city, String country, String countryCode,
                                      String website, String comunity, String locale, String imageBase64) {
        return addOrEditChurch(WS_EDIT_CHURCH, mobile_user_id, church_id, name, address, phones, email, latitude, longitude, observaciones, city, country,
                countryCode, website, comunity, locale, imageBase64);
    }

    /**
     * On success the Response data becomes the Favorite parsed from the reply's Favorite object.
     */
    public static Response addFavorite(String mobile_user_id, String type_id, String favorite_id, String titulo) {
        return addOrRemoveFavorite(WS_ADD_FAVORITE, mobile_user_id, type_id, favorite_id, titulo);
    }

    /**
     * Removal passes null for titulo, so no "titulo" key is sent. type_id and favorite_id are
     * likewise left out when they are null or empty.
     */
    public static Response removeFavorite(String mobile_user_id, String type_id, String favorite_id) {
        return addOrRemoveFavorite(WS_REMOVE_FAVORITE, mobile_user_id, type_id, favorite_id, null);
    }

    /**
     * The user id and the message text are always sent. private_message, conversation_id, sos and
     * force_rotation are left out when null or empty. On success the data becomes the Conversation
     * in the reply.
     */
    public static Response addMessageToConversation(String mobile_user_id, String message, String private_message, String conversation_id, String sos, String force_rotation) {
        return addMessageToConversationRequest(WS_CONVERSATION_ADD_MESSAGE, mobile_user_id, message, private_message, conversation_id, sos, force_rotation);
    }

    /**
     * The action depends only on whether the id is null: null picks the add action, and any
     * non-null id, even "", picks the edit action. The reply is only unwrapped by getResponse, so
     * the data stays raw JSON.
     */
    public static Response addOrEditDailyMessage(String mobile_user_id, String daily_message_id, String date, String title, String message, String private_message, String imagenBase64, String audioBase64) {
        return addOrEditDailyMessageRequest((daily_message_id == null ? WS_MENSAJESDELDIA_ADD : WS_MENSAJESDELDIA_EDIT), mobile_user_id, daily_message_id, date, title, message, private_message, imagenBase64, audioBase64);
    }

    /**
     * disable_messages is optional, while both ids are always sent. The Response comes back
     * exactly as getResponse builds it.
     */
    public static Response endingConversation(String mobile_user_id, String conversation_id, String disable_messages) {
        return endingConversationRequest(WS_CONVERSATION_ENDING, mobile_user_id, conversation_id, disable_messages);
    }

    /**
     * Both ids are sent as given, and the reply data stays raw JSON.
     */
    public static Response deleteDailyMessage(String mobile_user_id, String daily_message_id) {
        return deleteDailyMessageRequest(WS_MENSAJESDELDIA_DELETE, mobile_user_id, daily_message_id);
    }

    /**
     * The request carries only the caller's user id and the conversation id, both as given, and no
     * separate id for the user being blocked.
     */
    public static Response blockUser(String mobile_user_id, String conversation_id) {
        return blockUserRequest(WS_BLOCK_USER, mobile_user_id, conversation_id);
    }

    /**
     * Turns the server envelope {"response": {...}} into a Response. Returns null when json is null
     * or has no "response" key. Any field that fails to read stops the reading of the later fields
     * but keeps what was already set, so a Response can come back half filled.
     */
    private static Response getResponse(JSONObject json) {
        Response res = null;
        try {
            if (json != null && json.has("response")) {
                res = new Response();

                JSONObject jsResp = json.getJSONObject("response");
                try {
                    if (jsResp.has("success"))
                        res.setSuccess(jsResp.getBoolean("success"));
                    if (jsResp.has("message"))
                        res.setMessage(jsResp.getString("message"));
                    // The subscriptionid value is both stored on the Response and pushed into
                    // InstanciaDatosModelo.
                    if (jsResp.has("subscriptionid")) {
                        res.setSubscriptionId(jsResp.getInt("subscriptionid"));
                        // Side effect: every reply parsed through getResponse that carries
                        // "subscriptionid" overwrites the value held by InstanciaDatosModelo,
                        // whichever request it answered.
                        InstanciaDatosModelo.setSubscriptionId(null, res.getSubscriptionId());
                    }
                    // data is kept as whatever object org.json returns. Callers cast it to
                    // JSONObject or JSONArray, and they treat a cast failure like any other parse
                    // error.
                    if (jsResp.has("data") && jsResp.get("data") != null) {
                        res.setData(jsResp.get("data"));
                    }
                } catch (Exception ex) {
                }
            }
        } catch (Exception ex) {
        }
        return res;
    }

    /**
     * Builder shared by addChurch and editChurch. Name, address, coordinates, phones, email,
     * notes, website and community are always sent, null included. User id, city, country, country
     * code and locale are sent only when isNotNullOrEmpty accepts them, and the image only when
     * isNotNullOrEmptyOrNullString accepts it.
     */
    private static Response addOrEditChurch(String accion, String mobile_user_id, String church_id, String name, String address, String phones, String email,
                                            String latitude, String longitude, String observaciones, String city, String country, String countryCode,
                                            String website, String comunity, String locale, String imageBase64) {
        Response res = null;
        try {
            List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();

            if (church_id != null && !church_id.equals("")) {
                nameValuePair.add(new BasicNameValuePair("church_id", church_id));
            }
            nameValuePair.add(new BasicNameValuePair("nombre", name));
            nameValuePair.add(new BasicNameValuePair("direccion", address));
            nameValuePair.add(new BasicNameValuePair("latitud", latitude));
            nameValuePair.add(new BasicNameValuePair("longitud", longitude));
            nameValuePair.add(new BasicNameValuePair("telefonos", phones));
            nameValuePair.add(new BasicNameValuePair("email", email));
            nameValuePair.add(new BasicNameValuePair("observaciones", observaciones));
            if (isNotNullOrEmpty(mobile_user_id)) {
                nameValuePair.add(new BasicNameValuePair("mobile_user_id", mobile_user_id));
            }
            if (isNotNullOrEmpty(city)) {
                nameValuePair.add(new BasicNameValuePair("ciudad", city));
            }
            if (isNotNullOrEmpty(country)) {
                nameValuePair.add(new BasicNameValuePair("pais", country));
            }
            if (isNotNullOrEmpty(countryCode)) {
                nameValuePair.add(new BasicNameValuePair("codigopais", countryCode));
            }
            nameValuePair.add(new BasicNameValuePair("direccion_web", website));
            nameValuePair.add(new BasicNameValuePair("comunidad", comunity));
            if (isNotNullOrEmpty(locale)) {
                nameValuePair.add(new BasicNameValuePair("locale", locale));
            }
            if (isNotNullOrEmptyOrNullString(imageBase64)) {
                nameValuePair.add(new BasicNameValuePair("imagen", imageBase64));
            }

            // The reply is unwrapped first, and then its data is replaced with a typed Church.
            String resultado = executePostRequest(accion, nameValuePair, false, true);

            try {
                res = getResponse(new JSONObject(resultado));
                // If getResponse returned null, or the data has no Church object, the exception is
                // swallowed. res is then either null or a Response whose data is still the raw
                // JSON, so callers must check the type of getData before casting.
                res.setData(
                        parseChurch(((JSONObject) res.getData()).getJSONObject(Church.modelName)));
            } catch (Exception e) {
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * Builder for adding and removing favorites. Only mobile_user_id is sent in every case;
     * type_id, titulo and favorite_id are sent only when they are non-null and non-empty.
     */
    private static Response addOrRemoveFavorite(String accion, String mobile_user_id, String type_id, String favorite_id, String titulo) {
        Response res = null;
        try {
            List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();
            nameValuePair.add(new BasicNameValuePair("mobile_user_id", mobile_user_id));

            if (type_id != null && !type_id.equals("")) {
                nameValuePair.add(new BasicNameValuePair("type_id", type_id));
            }
            if (titulo != null && !titulo.equals("")) {
                nameValuePair.add(new BasicNameValuePair("titulo", titulo));
            }
            if (favorite_id != null && !favorite_id.equals("")) {
                nameValuePair.add(new BasicNameValuePair("favorite_id", favorite_id));
            }

            String resultado = executePostRequest(accion, nameValuePair, false, true);

            try {
                res = getResponse(new JSONObject(resultado));
                // Same rule as addOrEditChurch: when the Favorite mapping fails, res keeps the raw
                // data, or is null if there was no envelope.
                res.setData(
                        parseFavorite(((JSONObject) res.getData()).getJSONObject(Favorite.modelName)));
            } catch (Exception e) {
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * Registers a user. The profile id, email, password, name and login_with_facebook flag are
     * always sent; the other fields only when isNotNullOrEmpty accepts them, and the photo only
     * when isNotNullOrEmptyOrNullString accepts it. On success the data becomes the new
     * MobileUser.
     */
    public static Response addUser(String mobileuser_profile_id, String email,
                                   String password, String nombre,
                                   String apellido, String genero,
                                   String fechadenacimiento,
                                   String locale, String latitud, String longitud,
                                   String comunidad, String consagracion,
                                   String login_with_facebook, String ciudad,
                                   String pais, String image,
                                   String tipocoordenadas) {
        Response res = null;
        try {
            List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();

            nameValuePair.add(new BasicNameValuePair("mobileuser_profile_id", mobileuser_profile_id));
            nameValuePair.add(new BasicNameValuePair("email", email));
            nameValuePair.add(new BasicNameValuePair("password", password));
            nameValuePair.add(new BasicNameValuePair("nombre", nombre));
            if (isNotNullOrEmpty(apellido)) {
                nameValuePair.add(new BasicNameValuePair("apellido", apellido));
            }
            if (isNotNullOrEmpty(latitud)) {
                nameValuePair.add(new BasicNameValuePair("latitud", latitud));
            }
            if (isNotNullOrEmpty(longitud)) {
                nameValuePair.add(new BasicNameValuePair("longitud", longitud));
            }
            nameValuePair.add(new BasicNameValuePair("login_with_facebook", login_with_facebook));

            if (isNotNullOrEmpty(locale)) {
                nameValuePair.add(new BasicNameValuePair("locale", locale));
            }
            // The birth date is sent under "fechanacimiento", the same key parseMobileUser reads
            // back.
            if (isNotNullOrEmpty(fechadenacimiento)) {
                nameValuePair.add(new BasicNameValuePair("fechanacimiento", fechadenacimiento));
            }
            if (isNotNullOrEmpty(genero)) {
                nameValuePair.add(new BasicNameValuePair("genero", genero));
            }
            if (isNotNullOrEmpty(comunidad)) {
                nameValuePair.add(new BasicNameValuePair("comunidad", comunidad));
            }
            if (isNotNullOrEmpty(consagracion)) {
                nameValuePair.add(new BasicNameValuePair("consagracion", consagracion));
            }
            if (isNotNullOrEmpty(ciudad)) {
                nameValuePair.add(new BasicNameValuePair("ciudad", ciudad));
            }
            if (isNotNullOrEmpty(pais)) {
                nameValuePair.add(new BasicNameValuePair("pais", pais));
            }
            if (isNotNullOrEmpty(tipocoordenadas)) {
                nameValuePair.add(new BasicNameValuePair("tipocoordenadas", tipocoordenadas));
            }

            if (isNotNullOrEmptyOrNullString(image)) {
                nameValuePair.add(new BasicNameValuePair("foto", image));
            }

            // The request goes to the fixed WS_ADD_USER action rather than an action chosen by the
            // caller.
            String resultado = executePostRequest(WS_ADD_USER, nameValuePair, false, true);

            try {
                res = getResponse(new JSONObject(resultado));
                // If the reply data has no MobileUser object, the exception is swallowed and the
                // data stays raw JSON, so check its type before casting.
                res.setData(
                        parseMobileUser(((JSONObject) res.getData()).getJSONObject(MobileUser.modelName)));
            } catch (Exception e) {
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * The caller supplies the action, but addMessageToConversation is the only caller shown. The
     * user id and the message text are sent even when null.
     */
    private static Response addMessageToConversationRequest(
            String accion, String mobile_user_id, String message,
            String private_message, String conversation_id, String sos, String force_rotation) {
        Response res = null;
        try {
            List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();
            nameValuePair.add(new BasicNameValuePair("mobile_user_id", mobile_user_id));
            nameValuePair.add(new BasicNameValuePair("message", message));

            if (private_message != null && !private_message.equals("")) {
                nameValuePair.add(new BasicNameValuePair("private_message", private_message));
            }
            if (conversation_id != null && !conversation_id.equals("")) {
                nameValuePair.add(new BasicNameValuePair("conversation_id", conversation_id));
            }
            if (sos != null && !sos.equals("")) {
                nameValuePair.add(new BasicNameValuePair("sos", sos));
            }
            if (force_rotation != null && !force_rotation.equals("")) {
                nameValuePair.add(new BasicNameValuePair("force_rotation", force_rotation));
            }

            String resultado = executePostRequest(accion, nameValuePair, false, true);

            try {
                res = getResponse(new JSONObject(resultado));
                // On success the data becomes the Conversation the message was added to. If that
                // fails, res keeps the raw data or is null.
                res.setData(
                        parseConversation(((JSONObject) res.getData()).getJSONObject(Conversation.modelName)));
            } catch (Exception e) {
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * The user id, title, message, private_message and date are always sent. The id is sent only
     * when isNotNullOrEmpty accepts it, and the image and audio only when
     * isNotNullOrEmptyOrNullString accepts them, so an edit without new media leaves both keys
     * out.
     */
    private static Response addOrEditDailyMessageRequest(
            String accion, String mobile_user_id, String daily_message_id, String date, String title,
            String message, String private_message, String imageBase64, String audioBase64) {
        Response res = null;
        try {
            List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();
            nameValuePair.add(new BasicNameValuePair("mobile_user_id", mobile_user_id));

            if (isNotNullOrEmpty(daily_message_id)) {
                nameValuePair.add(new BasicNameValuePair("daily_message_id", daily_message_id));
            }
            nameValuePair.add(new BasicNameValuePair("title", title));
            nameValuePair.add(new BasicNameValuePair("message", message));
            nameValuePair.add(new BasicNameValuePair("private_message", private_message));
            nameValuePair.add(new BasicNameValuePair("date", date));
            if (isNotNullOrEmptyOrNullString(imageBase64)) {
                nameValuePair.add(new BasicNameValuePair("imagen", imageBase64));
            }
            if (isNotNullOrEmptyOrNullString(audioBase64)) {
                nameValuePair.add(new BasicNameValuePair("audio", audioBase64));
            }


            String resultado = executePostRequest(accion, nameValuePair, false, true);

            try {
                // No model mapping is done here; the data stays as getResponse left it.
                res = getResponse(new JSONObject(resultado));
            } catch (Exception e) {
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * Both ids are always sent, and disable_messages only when isNotNullOrEmpty accepts it. The
     * reply is only unwrapped.
     */
    private static Response endingConversationRequest(
            String accion, String mobile_user_id, String conversation_id, String disable_messages
    ) {
        Response res = null;
        try {
            List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();
            nameValuePair.add(new BasicNameValuePair("mobile_user_id", mobile_user_id));
            nameValuePair.add(new BasicNameValuePair("conversation_id", conversation_id));

            if (isNotNullOrEmpty(disable_messages)) {
                nameValuePair.add(new BasicNameValuePair("disable_messages", disable_messages));
            }

            String resultado = executePostRequest(accion, nameValuePair, false, true);

            try {
                res = getResponse(new JSONObject(resultado));
            } catch (Exception e) {
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * Both ids are sent as given, with the message id under "daily_message_id". The reply is only
     * unwrapped.
     */
    private static Response deleteDailyMessageRequest(
            String accion, String mobile_user_id, String dailymsg_id
    ) {
        Response res = null;
        try {
            List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();
            nameValuePair.add(new BasicNameValuePair("mobile_user_id", mobile_user_id));
            nameValuePair.add(new BasicNameValuePair("daily_message_id", dailymsg_id));


            String resultado = executePostRequest(accion, nameValuePair, false, true);

            try {
                res = getResponse(new JSONObject(resultado));
            } catch (Exception e) {
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * Both ids are sent as given, and the reply is only unwrapped.
     */
    private static Response blockUserRequest(
            String accion, String mobile_user_id, String conversation_id) {
        Response res = null;
        try {
            List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();
            nameValuePair.add(new BasicNameValuePair("mobile_user_id", mobile_user_id));
            nameValuePair.add(new BasicNameValuePair("conversation_id", conversation_id));

            String resultado = executePostRequest(accion, nameValuePair, false, true);
            try {
                res = getResponse(new JSONObject(resultado));
            } catch (Exception e) {
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }


    /**
     * Edit and add differ only in the action they pass to addOrEditScheduleChurch.
     */
    public static Response editScheduleChurch(String schedule_type_id, String church_id,
                                              String lunes, String martes, String miercoles, String jueves,
                                              String viernes, String sabado, String domingo, String festivos) {
        return addOrEditScheduleChurch(WS_EDIT_SCHEDULE_CHURCH, schedule_type_id, church_id, lunes, martes, miercoles,
                jueves, viernes, sabado, domingo, festivos);
    }


    /**
     * Same builder as editScheduleChurch, with the add action.
     */
    public static Response addScheduleChurch(String schedule_type_id, String church_id,
                                             String lunes, String martes, String miercoles, String jueves,
                                             String viernes, String sabado, String domingo, String festivos) {
        return addOrEditScheduleChurch(WS_ADD_SCHEDULE_CHURCH, schedule_type_id, church_id, lunes, martes, miercoles,
                jueves, viernes, sabado, domingo, festivos);
    }

    /**
     * schedule_type_id is always sent. church_id, each day string and festivos are sent only when
     * isNotNullOrEmpty accepts them, so a blank day is left out of the request rather than sent
     * empty. The day keys match the ones parseSchedule reads back, and the reply is only
     * unwrapped.
     */
    private static Response addOrEditScheduleChurch(String accion, String schedule_type_id, String church_id,
                                                    String lunes, String martes, String miercoles, String jueves,
                                                    String viernes, String sabado, String domingo, String festivos) {
        Response res = null;
        try {
            List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();

            nameValuePair.add(new BasicNameValuePair("schedule_type_id", schedule_type_id));

            if (isNotNullOrEmpty(church_id)) {
                nameValuePair.add(new BasicNameValuePair("church_id", church_id));
            }

            if (isNotNullOrEmpty(lunes)) {
                nameValuePair.add(new BasicNameValuePair("lunes", lunes));
            }

            if (isNotNullOrEmpty(martes)) {
                nameValuePair.add(new BasicNameValuePair("martes", martes));
            }

            if (isNotNullOrEmpty(miercoles)) {
                nameValuePair.add(new BasicNameValuePair("miercoles", miercoles));
            }

            if (isNotNullOrEmpty(jueves)) {
                nameValuePair.add(new BasicNameValuePair("jueves", jueves));
            }

            if (isNotNullOrEmpty(viernes)) {
                nameValuePair.add(new BasicNameValuePair("viernes", viernes));
            }

            if (isNotNullOrEmpty(sabado)) {
                nameValuePair.add(new BasicNameValuePair("sabado", sabado));
            }

            if (isNotNullOrEmpty(domingo)) {
                nameValuePair.add(new BasicNameValuePair("domingo", domingo));
            }

            if (isNotNullOrEmpty(festivos)) {
                nameValuePair.add(new BasicNameValuePair("festivos", festivos));
            }


            String resultado = executePostRequest(accion, nameValuePair, false, true);


            try {
                res = getResponse(new JSONObject(resultado));
            } catch (Exception e) {
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;

    }

    /**
     * Reads a push payload string directly into a PushResponse; there is no "response" envelope to
     * unwrap here. The result is null only when the text is not valid JSON. If a later field read
     * throws, the fields already set are kept and the partly filled object is returned.
     */
    public static PushResponse parsePush(String json) {
        PushResponse data = null;
        try {
            JSONObject js = new JSONObject(json);
            if (js != null) {
                // The PushResponse is created before any field is read, so a valid JSON object
                // with none of the keys still returns an empty PushResponse rather than null.
                data = new PushResponse();

                if (js.has("action"))
                    data.setAction(js.getString("action"));

                if (js.has("model_id") && js.get("model_id") != null)
                    data.setModel_id(js.getString("model_id"));

                if (js.has("message") && js.get("message") != null)
                    data.setMessage(js.getString("message"));

                if (js.has("title") && js.get("title") != null)
                    data.setTitle(js.getString("title"));

                if (js.has("alert") && js.get("alert") != null)
                    data.setAlert(js.getString("alert"));

            }

        } catch (Exception ex) {
        }

        return data;
    }

    /**
     * Profile update. The user id is sent under "id", not "mobile_user_id". Every other field is
     * left out when empty, so a caller can send only the fields that changed and the server never
     * receives blank values for the rest.
     */
    public static Response actualizarDatosUsuario(String mobile_user_id, String nombre, String apellido,
                                                  String email, String password,
                                                  String genero, String fechadenacimiento, String locale,
                                                  String locale2, String comunidad, String consagracion,
                                                  String telefono, String foto, String pushUserId,
                                                  String latitud, String longitud, String city_id,
                                                  String tipocoordenadas, String localizadoxusuario, String emailnotifications) {

        Response res = null;
        try {
            List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();
            nameValuePair.add(new BasicNameValuePair("id", mobile_user_id));

            if (isNotNullOrEmpty(nombre)) {
                nameValuePair.add(new BasicNameValuePair("nombre", nombre));
            }
            if (isNotNullOrEmpty(apellido)) {
                nameValuePair.add(new BasicNameValuePair("apellido", apellido));
            }

            if (isNotNullOrEmpty(genero)) {
                nameValuePair.add(new BasicNameValuePair("genero", genero));
            }
            if (isNotNullOrEmpty(email)) {
                nameValuePair.add(new BasicNameValuePair("email", email));
            }
            if (isNotNullOrEmpty(password)) {
                nameValuePair.add(new BasicNameValuePair("password", password));
            }

            if (isNotNullOrEmpty(fechadenacimiento)) {
                nameValuePair.add(new BasicNameValuePair("fechanacimiento", fechadenacimiento));
            }
            if (isNotNullOrEmpty(comunidad)) {
                nameValuePair.add(new BasicNameValuePair("comunidad", comunidad));
            }
            if (isNotNullOrEmpty(consagracion)) {
                nameValuePair.add(new BasicNameValuePair("consagracion", consagracion));
            }

            if (isNotNullOrEmpty(telefono)) {
                nameValuePair.add(new BasicNameValuePair("telefono", telefono));
            }

            // The push token is sent under "tokenpush", the key parseMobileUser maps back to
            // pushUserId.
            if (pushUserId != null && !pushUserId.equals("")) {
                nameValuePair.add(new BasicNameValuePair("tokenpush", pushUserId));
            }

            if (isNotNullOrEmpty(locale)) {
                nameValuePair.add(new BasicNameValuePair("locale", locale));
            }

            if (isNotNullOrEmpty(locale2)) {
                nameValuePair.add(new BasicNameValuePair("locale2", locale2));
            }


            if (isNotNullOrEmpty(latitud)) {
                nameValuePair.add(new BasicNameValuePair("latitud", latitud));
            }

            if (isNotNullOrEmpty(longitud)) {
                nameValuePair.add(new BasicNameValuePair("longitud", longitud));
            }

            if (isNotNullOrEmpty(city_id)) {
                nameValuePair.add(new BasicNameValuePair("city_id", city_id));
            }
            if (isNotNullOrEmpty(tipocoordenadas)) {
                nameValuePair.add(new BasicNameValuePair("tipocoordenaas", tipocoordenadas));
            }

            if (isNotNullOrEmpty(localizadoxusuario)) {
                nameValuePair.add(new BasicNameValuePair("localizadoxusuario", localizadoxusuario));
            }

            if (isNotNullOrEmpty(emailnotifications)) {
                nameValuePair.add(new BasicNameValuePair("emailnotifications", emailnotifications));
            }

            // The photo follows the same isNotNullOrEmptyOrNullString rule as images elsewhere, so
            // a photo that fails that check is left out and the server keeps the current one.
            if (isNotNullOrEmptyOrNullString(foto)) {
                nameValuePair.add(new BasicNameValuePair("foto", foto));
            }

            String resultado = executePostRequest(WS_ACTUALIZAR_USUARIO, nameValuePair, false, true);

            try {
                res = getResponse(new JSONObject(resultado));

                // Unlike addUser, the MobileUser mapping is applied only when the data has that
                // key; otherwise the data stays raw JSON. A null or non-object data throws here,
                // and that exception is swallowed the same way.
                JSONObject jsObj = (JSONObject) res.getData();
                if (jsObj.has(MobileUser.modelName)) {
                    res.setData(
                            parseMobileUser(jsObj.getJSONObject(MobileUser.modelName)));
                }
            } catch (Exception e) {
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * Sends the email as given and returns the unwrapped Response; only its success flag and
     * message carry information.
     */
    public static Response recordarPassword(String email, String locale) {
        Response res = null;
        try {
            List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();

            nameValuePair.add(new BasicNameValuePair("email", email));

            // An empty locale is not sent.
            if (locale != null && !locale.equals("")) {
                nameValuePair.add(new BasicNameValuePair("locale", locale));
            }

            String resultado = executePostRequest(WS_RECORDAR_PWD, nameValuePair, false, true);

            try {
                res = getResponse(new JSONObject(resultado));

            } catch (Exception e) {
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * A GET with no parameters whose reply is flat JSON holding "lat" and "lon", not a "response"
     * envelope. The result is null only when the request or the JSON parse throws.
     */
    public static Response apiGps() {
        Response res = null;
        try {
            String resultado = executeGetRequest(WS_API_GPS, false, false);

            try {
                JSONObject json = new JSONObject(resultado);
                // The Response exists as soon as the text parses, so a readable reply without both
                // keys still returns a Response. That Response has no data and a success flag left
                // at its default.
                res = new Response();


                if (json.has("lat") && json.has("lon")) {
                    // data is a String[2] in which index 0 is the latitude and index 1 the
                    // longitude, both kept as strings. For {"lat":"4.6","lon":"-74.1"} it is
                    // {"4.6","-74.1"}.
                    res.setData(new String[]{json.getString("lat"), json.getString("lon")});
                    res.setSuccess(true);
                }

            } catch (Exception e) {
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * Logs a user in. On success the Response data becomes an Object[] holding the user and their
     * favorites.
     */
    public static Response loginUsuario(String email, String password, String locale) {
        Response res = null;
        try {
            List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();

            nameValuePair.add(new BasicNameValuePair("email", email));
            nameValuePair.add(new BasicNameValuePair("password", password));
            // A null locale is left out, an empty one is sent as "", and any other locale is
            // lowercased, so "ES" goes out as "es".
            if (locale != null) {
                nameValuePair.add(new BasicNameValuePair("locale", locale.toLowerCase()));
            }

            String resultado = executePostRequest(WS_LOGIN_USUARIO, nameValuePair, false, true);

            try {
                // If the reply is not JSON, null is returned at once. If it has no envelope, res
                // is null and the isSuccess call below throws, which is caught, so the result is
                // also null.
                res = getResponse(new JSONObject(resultado));
            } catch (Exception e) {
                return res;
            }

            try {
                // On success the data becomes Object[]{MobileUser, ArrayList<Favorite>}, and
                // either slot can be null when its key is missing or JSON null. For example, data
                // with a user and an empty favorites array gives {user, []}.
                if (res.isSuccess() && res.getData() != null) {
                    JSONObject jsObj = (JSONObject) res.getData();
                    MobileUser muser = null;
                    ArrayList<Favorite> favorites = null;
                    if (jsObj.has(MobileUser.modelName) && !jsObj.isNull(MobileUser.modelName)) {
                        muser = parseMobileUser(jsObj.getJSONObject(MobileUser.modelName));
                    }
                    if (jsObj.has(Favorite.modelNames) && !jsObj.isNull(Favorite.modelNames)) {
                        favorites = new ArrayList<>();
                        JSONArray jsFavorites = jsObj.getJSONArray(Favorite.modelNames);
                        // Each array element wraps its favorite under Favorite.modelName. If any
                        // element fails to parse, the setData below is skipped, so the data stays
                        // the raw JSONObject instead of a half-built pair.
                        for (int i = 0; i < jsFavorites.length(); i++) {
                            JSONObject jsFav = jsFavorites.getJSONObject(i);
                            Favorite fav = parseFavorite(jsFav.getJSONObject(Favorite.modelName));
                            favorites.add(fav);
                        }
                    }
                    res.setData(new Object[]{muser, favorites});
                }
            } catch (Exception e) {
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * Posts an id under a key chosen by the caller, with the base64 image under "file". The
     * envelope is parsed here without getResponse, so no subscription id is stored, and "data" is
     * read with getString instead of being kept as JSON.
     */
    private static Response subirImagen(String accion, String idKey, String id, String imagenBase64) {
        Response res = null;
        try {
            List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();

            nameValuePair.add(new BasicNameValuePair(idKey, id));

            nameValuePair.add(new BasicNameValuePair("file", imagenBase64));

            String resultado = executePostRequest(accion, nameValuePair, false, true);

            try {
                JSONObject json = new JSONObject(resultado);

                // A reply without "response" leaves res null. A field that fails to read keeps the
                // fields set before it, as in getResponse.
                if (json.has("response")) {
                    res = new Response();

                    JSONObject jsResp = json.getJSONObject("response");
                    try {

                        if (jsResp.has("success")) {
                            res.setSuccess(
                                    jsResp.getBoolean("success"));
                        }
                        if (jsResp.has("message")) {
                            res.setMessage(
                                    jsResp.getString("message"));
                        }
                        if (jsResp.has("data")) {
                            res.setData(
                                    jsResp.getString("data"));
                        }

                    } catch (Exception ex) {
                    }
                }
            } catch (Exception ex) {
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * The coordinates are always sent, even when null. The radius goes out as "radio" and the
     * keyword as "criterio", and each is left out when null or empty.
     */
    private static ArrayList<Church> getIglesias(
            String accion, int pageNumber, int pageSize, String mobile_user_id, String latitude, String longitude,
            String radius, String keyword) {
        ArrayList<Church> listIglesias = null;
        try {
            List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();

            nameValuePair.add(new BasicNameValuePair("latitud", latitude));
            nameValuePair.add(new BasicNameValuePair("longitud", longitude));

            if (mobile_user_id != null && !mobile_user_id.equals("")) {
                nameValuePair.add(new BasicNameValuePair("mobile_user_id", mobile_user_id));
            }
            if (radius != null && !radius.equals("")) {
                nameValuePair.add(new BasicNameValuePair("radio", radius));
            }
            if (keyword != null && !keyword.equals("")) {
                nameValuePair.add(new BasicNameValuePair("criterio", keyword));
            }

            // pageNumber is already one-based here; a value of 0 or below, like a pageSize of 0 or
            // below, means no key is sent and the server's defaults apply.
            if (pageNumber > 0) {
                nameValuePair.add(new BasicNameValuePair("page", pageNumber + ""));
            }
            if (pageSize > 0) {
                nameValuePair.add(new BasicNameValuePair("limit", pageSize + ""));
            }

            String resultado = executePostRequest(accion, nameValuePair, true, true);

            // parseIglesias catches every parse error itself, so from here on the only null result
            // comes from executePostRequest throwing.
            listIglesias = parseIglesias(resultado);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return listIglesias;
    }

    /**
     * Sends only the user id and returns parseFavorites' list: empty on a bad or failed reply,
     * null only when the request throws.
     */
    private static ArrayList<Favorite> getFavorites(
            String accion, String mobile_user_id) {
        ArrayList<Favorite> list = null;
        try {
            List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();

            nameValuePair.add(new BasicNameValuePair("mobile_user_id", mobile_user_id));

            String resultado = executePostRequest(accion, nameValuePair, true, true);

            list = parseFavorites(resultado);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }


    /**
     * Sends the church id as given and the user id under "muser_id" only when it is non-empty.
     */
    private static Church getIglesia(
            String accion, String mobile_user_id, String church_id) {
        Church iglesia = null;
        try {
            List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();

            nameValuePair.add(new BasicNameValuePair("church_id", church_id));

            if (mobile_user_id != null && !mobile_user_id.equals("")) {
                nameValuePair.add(new BasicNameValuePair("muser_id", mobile_user_id));
            }

            String resultado = executePostRequest(accion, nameValuePair, true, true);

            iglesia = parseIglesia(resultado);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return iglesia;
    }

    /**
     * Same shape as getIglesia, with "prayer_id". Any exception from parseOracion, including bad
     * JSON, is caught below and gives null.
     */
    private static Prayer getPrayerRequest(
            String accion, String mobile_user_id, String prayer_id) {
        Prayer oracion = null;
        try {
            List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();

            nameValuePair.add(new BasicNameValuePair("prayer_id", prayer_id));

            if (mobile_user_id != null && !mobile_user_id.equals("")) {
                nameValuePair.add(new BasicNameValuePair("muser_id", mobile_user_id));
            }

            String resultado = executePostRequest(accion, nameValuePair, true, true);

            oracion = parseOracion(resultado);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return oracion;
    }


    /**
     * Sends the message id as given and the user id under "muser_id" when non-empty, then parses
     * one DailyMessage with its author.
     */
    private static DailyMessage getDailyMessageRequest(
            String accion, String mobile_user_id, String daily_msg_id
    ) {
        DailyMessage msg = null;
        try {
            List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();


            nameValuePair.add(new BasicNameValuePair("daily_message_id", daily_msg_id));

            if (mobile_user_id != null && !mobile_user_id.equals("")) {
                nameValuePair.add(new BasicNameValuePair("muser_id", mobile_user_id));
            }
            String resultado = executePostRequest(accion, nameValuePair, true, true);

            msg = parseDailyMessage(resultado);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return msg;
    }

    /**
     * reading_id is always sent; the user id and the locale only when isNotNullOrEmpty accepts
     * them.
     */
    private static ReadingV2 getReading(
            String accion, String mobile_user_id, String reading_id, String locale
    ) {
        ReadingV2 reading = null;
        try {
            List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();


            nameValuePair.add(new BasicNameValuePair("reading_id", reading_id));
            if (isNotNullOrEmpty(mobile_user_id)) {
                nameValuePair.add(new BasicNameValuePair("mobile_user_id", mobile_user_id));
            }
            if (isNotNullOrEmpty(locale)) {
                nameValuePair.add(new BasicNameValuePair("locale", locale));
            }
            String resultado = executePostRequest(accion, nameValuePair, true, true);

            reading = parseReading(resultado);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return reading;
    }

    /**
     * The date and the reading type are always sent, even when null. The user id, locale and
     * paging are optional, with the same page and limit rules as the church list. Returns
     * parseReadings' list, which is empty on a bad reply.
     */
    private static ArrayList<ReadingV2> getReadings(
            String accion, String mobile_user_id, String reading_type_id,
            String date, String locale, int pageNumber, int pageSize
    ) {
        ArrayList<ReadingV2> listReadings = null;
        try {
            List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();


            nameValuePair.add(new BasicNameValuePair("date", date));
            nameValuePair.add(new BasicNameValuePair("reading_type_id", reading_type_id));
            if (isNotNullOrEmpty(mobile_user_id)) {
                nameValuePair.add(new BasicNameValuePair("mobile_user_id", mobile_user_id));
            }
            if (isNotNullOrEmpty(locale)) {
                nameValuePair.add(new BasicNameValuePair("locale", locale));
            }
            if (pageNumber > 0) {
                nameValuePair.add(new BasicNameValuePair("page", pageNumber + ""));
            }
            if (pageSize > 0) {
                nameValuePair.add(new BasicNameValuePair("limit", pageSize + ""));
            }
            String resultado = executePostRequest(accion, nameValuePair, true, true);

            listReadings = parseReadings(resultado);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return listReadings;
    }

    private static ArrayList<ReadingV2> parseReadings(String res) {

        // compare always returns 1, so each new element is placed after every existing one and no
        // two elements ever count as equal. The TreeSet therefore keeps server order and keeps
        // duplicates, acting as an ordered list.
        TreeSet<ReadingV2> readings = new TreeSet<>(new Comparator<ReadingV2>() {
            @Override
            public int compare(ReadingV2 o1, ReadingV2 o2) {
                return 1;
            }
        });

        try {
            Response response = getResponse(new JSONObject(res));
            // If getResponse returns null, the NullPointerException is caught and the list comes
            // back empty. An item that fails stops the loop but keeps the items before it: five
            // items with the third malformed give two readings.
            if (response.isSuccess() && response.getData() != null) {
                JSONArray jsArr = (JSONArray) response.getData();
                for (int i = 0; i < jsArr.length(); i++) {
                    JSONObject jsItem = jsArr.getJSONObject(i);
                    InfoReading reading = parseInfoReading(jsItem.getJSONObject(ReadingV2.modelName));
                    // Each item's fields are read by parseInfoReading and wrapped in a ReadingV2.
                    readings.add(new ReadingV2(reading));
                }
            }
        } catch (Exception e) {
        }

        return new ArrayList<>(readings);
    }


    /**
     * Returns parseConversaciones' result directly. That is null when the request throws or when
     * the reply has no envelope.
     */
    private static Response getConversaciones(
            String accion, int pageNumber, int pageSize, String mobile_user_id
    ) {
        try {
            List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();

            nameValuePair.add(new BasicNameValuePair("mobile_user_id", mobile_user_id));

            if (pageNumber > 0) {
                nameValuePair.add(new BasicNameValuePair("page", pageNumber + ""));
            }
            if (pageSize > 0) {
                nameValuePair.add(new BasicNameValuePair("limit", pageSize + ""));
            }

            String resultado = executePostRequest(accion, nameValuePair, false, true);

            return parseConversaciones(resultado);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Both ids are always sent, and the reply is parsed into a single Conversation.
     */
    private static Response getConversacion(
            String accion, String mobile_user_id, String conversation_id
    ) {
        try {
            List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();

            nameValuePair.add(new BasicNameValuePair("mobile_user_id", mobile_user_id));
            nameValuePair.add(new BasicNameValuePair("conversation_id", conversation_id));

            String resultado = executePostRequest(accion, nameValuePair, true, true);

            return parseConversacion(resultado);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Same two parameters as getConversacion, listed in the opposite order, with the same parser
     * for the reply.
     */
    private static Response updateConversation(
            String accion, String mobile_user_id, String conversation_id
    ) {
        try {
            List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();

            nameValuePair.add(new BasicNameValuePair("conversation_id", conversation_id));
            nameValuePair.add(new BasicNameValuePair("mobile_user_id", mobile_user_id));

            String resultado = executePostRequest(accion, nameValuePair, false, true);

            return parseConversacion(resultado);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * The user id, conversation id and locale are always added, even when null; paging follows the
     * usual positive-only rule.
     */
    private static Response getMensajesConversacionRequest(
            String accion, int pageNumber, int pageSize, String mobile_user_id, String conversation_id, String locale
    ) {
        try {
            List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();

            nameValuePair.add(new BasicNameValuePair(
                    "mobile_user_id", mobile_user_id));
            nameValuePair.add(new BasicNameValuePair(
                    "conversation_id", conversation_id));
            nameValuePair.add(new BasicNameValuePair(
                    "locale", locale));

            if (pageNumber > 0) {
                nameValuePair.add(new BasicNameValuePair("page", pageNumber + ""));
            }
            if (pageSize > 0) {
                nameValuePair.add(new BasicNameValuePair("limit", pageSize + ""));
            }

            String resultado = executePostRequest(accion, nameValuePair, true, true);

            return parseMessages(resultado);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Shared by the daily-message list and search. Which keys are sent depends on which arguments
     * are non-empty, as described below.
     */
    private static Response getMensajesdeldiaRequest(
            String accion, int pageNumber, int pageSize, String mobile_user_id, String date, String radius,
            String locale, String latitude, String longitude, String search_criteria
    ) {
        try {
            List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();

            // The caller is identified either by user id or by location. Example: user "7" with
            // lat "4.6" sends only mobile_user_id. User "" with lat "4.6", lon "-74.1" and locale
            // "es" sends latitud, longitud and locale instead.
            if (isNotNullOrEmpty(mobile_user_id)) {
                nameValuePair.add(new BasicNameValuePair("mobile_user_id", mobile_user_id));
            } else {
                if (isNotNullOrEmpty(latitude)) {
                    nameValuePair.add(new BasicNameValuePair("latitud", latitude));
                }
                if (isNotNullOrEmpty(longitude)) {
                    nameValuePair.add(new BasicNameValuePair("longitud", longitude));
                }
                if (isNotNullOrEmpty(locale)) {
                    nameValuePair.add(new BasicNameValuePair("locale", locale));
                }
            }
            // The date and the criteria are independent of the user-or-location choice and are
            // sent whenever isNotNullOrEmpty accepts them.
            if (isNotNullOrEmpty(date)) {
                nameValuePair.add(new BasicNameValuePair("date", date));
            }
            if (isNotNullOrEmpty(search_criteria)) {
                // The search term is sent as "criteria", whereas the church list uses "criterio".
                nameValuePair.add(new BasicNameValuePair("criteria", search_criteria));
            }

            // The radius is sent in both cases under "radio", the same key the church list uses.
            if (radius != null && !radius.equals("")) {
                nameValuePair.add(new BasicNameValuePair("radio", radius));
            }
            if (pageNumber > 0) {
                nameValuePair.add(new BasicNameValuePair("page", pageNumber + ""));
            }
            if (pageSize > 0) {
                nameValuePair.add(new BasicNameValuePair("limit", pageSize + ""));
            }

            String resultado = executePostRequest(accion, nameValuePair, true, true);

            return parseDailyMessages(resultado);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * A non-empty user id is sent alone; otherwise the locale is sent. The type filter and paging
     * are optional. The result is parsePrayers' Response, whose data is an ArrayList<Prayer>.
     */
    private static Response getOracionesRequest(
            String accion, int pageNumber, int pageSize, String mobile_user_id, String prayer_type_id,
            String locale
    ) {
        try {
            List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();

            if (isNotNullOrEmpty(mobile_user_id)) {
                nameValuePair.add(new BasicNameValuePair("mobile_user_id", mobile_user_id));
            } else {
                if (isNotNullOrEmpty(locale)) {
                    nameValuePair.add(new BasicNameValuePair("locale", locale));
                }
            }
            if (isNotNullOrEmpty(prayer_type_id)) {
                nameValuePair.add(new BasicNameValuePair("prayer_type_id", prayer_type_id));
            }

            if (pageNumber > 0) {
                nameValuePair.add(new BasicNameValuePair("page", pageNumber + ""));
            }
            if (pageSize > 0) {
                nameValuePair.add(new BasicNameValuePair("limit", pageSize + ""));
            }


            String resultado = executePostRequest(accion, nameValuePair, true, true);

            return parsePrayers(resultado);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * The result is parsePrayerTypes' Response. parsePrayerTypes catches its own parse errors, so
     * the outer catch here handles failures of the request itself.
     */
    private static Response getTipoOracionesRequest(
            String accion, int pageNumber, int pageSize, String mobile_user_id, String locale) {
        try {
            List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();

            // An empty user id counts as absent, so the locale is sent instead.
            if (mobile_user_id != null && !mobile_user_id.equals("")) {
                nameValuePair.add(new BasicNameValuePair("mobile_user_id", mobile_user_id));
            } else {
                if (locale != null && !locale.equals("")) {
                    nameValuePair.add(new BasicNameValuePair("locale", locale));
                }
            }
            if (pageNumber > 0) {
                nameValuePair.add(new BasicNameValuePair("page", pageNumber + ""));
            }
            if (pageSize > 0) {
                nameValuePair.add(new BasicNameValuePair("limit", pageSize + ""));
            }

            String resultado = executePostRequest(accion, nameValuePair, false, true);

            return parsePrayerTypes(resultado);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns the MobileUser found under MobileUser.modelName in the reply data. The result is
     * null when the reply has no envelope or no data, or when any step throws.
     */
    private static MobileUser getUsuario(
            String accion, String mobile_user_id) {
        try {
            List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();

            nameValuePair.add(new BasicNameValuePair("mobile_user_id", mobile_user_id));

            String resultado = executePostRequest(accion, nameValuePair, true, true);

            try {
                Response res = getResponse(new JSONObject(resultado));

                if (res != null && res.getData() != null) {
                    return parseMobileUser(((JSONObject) res.getData()).getJSONObject(MobileUser.modelName));
                }

            } catch (Exception e) {
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Every donation field is sent as given, with no empty checks, and the reply is only
     * unwrapped.
     */
    private static Response getMuserDonation(
            String accion, String mobile_user_id, String card_name, String card_email, String card_number,
            String card_exp_month, String card_exp_year, String card_cvc, String doc_type, String doc_number, String ip_address, String address, String phone
    ) {
        try {
            List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();

            nameValuePair.add(new BasicNameValuePair("mobile_user_id", mobile_user_id));
            nameValuePair.add(new BasicNameValuePair("card_name", card_name));
            nameValuePair.add(new BasicNameValuePair("card_email", card_email));
            nameValuePair.add(new BasicNameValuePair("card_number", card_number));
            nameValuePair.add(new BasicNameValuePair("card_exp_month", card_exp_month));
            nameValuePair.add(new BasicNameValuePair("card_exp_year", card_exp_year));
            nameValuePair.add(new BasicNameValuePair("card_cvc", card_cvc));
            nameValuePair.add(new BasicNameValuePair("doc_type", doc_type));
            nameValuePair.add(new BasicNameValuePair("doc_number", doc_number));
            nameValuePair.add(new BasicNameValuePair("ip_address", ip_address));
            nameValuePair.add(new BasicNameValuePair("address", address));
            nameValuePair.add(new BasicNameValuePair("phone", phone));

            String resultado = executePostRequest(accion, nameValuePair, true, true);

            // getResponse can itself return null, so a null here means either a failed request or
            // a reply without "response".
            return getResponse(new JSONObject(resultado));

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    private static ArrayList<MobileUserProfile> getPerfilesUsuario(
            String accion, String mobile_user_id, String locale) {
        try {
            List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();

            if (mobile_user_id != null && !mobile_user_id.equals("")) {
                nameValuePair.add(new BasicNameValuePair("mobile_user_id", mobile_user_id));
            }

            // A null locale is left out; any other locale, including "", is sent lowercased.
            if (locale != null) {
                nameValuePair.add(new BasicNameValuePair("locale", locale.toLowerCase()));
            }

            String resultado = executePostRequest(accion, nameValuePair, true, true);

            return parsePerfilesUsuarios(resultado);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Sends only the user id and maps each "Country" entry to an Item.
     */
    private static ArrayList<Item> getPaises(
            String accion, String mobile_user_id) {
        try {
            List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();

            nameValuePair.add(new BasicNameValuePair("mobile_user_id", mobile_user_id));

            String resultado = executePostRequest(accion, nameValuePair, true, true);

            return parsePaises(resultado);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Sends the user and country ids as given and maps each "City" entry to an Item.
     */
    private static ArrayList<Item> getCiudades(
            String accion, String mobile_user_id, String country_id) {
        try {
            List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();

            nameValuePair.add(new BasicNameValuePair("mobile_user_id", mobile_user_id));
            nameValuePair.add(new BasicNameValuePair("country_id", country_id));

            String resultado = executePostRequest(accion, nameValuePair, true, true);

            return parseCiudades(resultado);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private static ArrayList<Church> parseIglesias(String res) throws Exception {
        // Same always-1 comparator as parseReadings: server order is kept and duplicates are not
        // dropped.
        TreeSet<Church> iglesias = new TreeSet<>(new Comparator<Church>() {
            @Override
            public int compare(Church o1, Church o2) {
                return 1;
            }
        });

        try {
            Response response = getResponse(new JSONObject(res));
            if (response.isSuccess() && response.getData() != null) {
                JSONArray jsArr = (JSONArray) response.getData();
                if (jsArr != null && jsArr.length() > 0) {
                    for (int i = 0; i < jsArr.length(); i++) {
                        JSONObject jsItem = jsArr.getJSONObject(i);
                        // An item without a Church object throws and ends the loop; the churches
                        // already added are still returned.
                        Church iglesia = parseChurch(jsItem.getJSONObject(Church.modelName));
                        iglesias.add(iglesia);
                    }
                }
            }
        } catch (Exception e) {
        }

        return new ArrayList<>(iglesias);
    }

    private static ArrayList<Favorite> parseFavorites(String res) {
        // Same always-1 comparator: favorites keep the server's order.
        TreeSet<Favorite> favorites = new TreeSet<>(new Comparator<Favorite>() {
            @Override
            public int compare(Favorite o1, Favorite o2) {
                return 1;
            }
        });

        try {
            Response response = getResponse(new JSONObject(res));
            if (response.isSuccess() && response.getData() != null) {
                JSONArray jsArr = (JSONArray) response.getData();
                if (jsArr != null && jsArr.length() > 0) {
                    for (int i = 0; i < jsArr.length(); i++) {
                        JSONObject jsItem = jsArr.getJSONObject(i);
                        Favorite favorite = parseFavorite(jsItem.getJSONObject(Favorite.modelName));
                        favorites.add(favorite);
                    }
                }
            }
        } catch (Exception e) {
        }

        return new ArrayList<>(favorites);
    }

    /**
     * Returns null unless the reply is a success whose data object holds a Church; every exception
     * is caught here.
     */
    private static Church parseIglesia(String res) {
        Church iglesia = null;

        try {
            Response response = getResponse(new JSONObject(res));
            if (response.isSuccess() && response.getData() != null) {
                JSONObject jsObj = (JSONObject) response.getData();
                iglesia = parseChurch(jsObj.getJSONObject(Church.modelName));
            }
        } catch (Exception e) {
        }

        return iglesia;
    }

    /**
     * Parses the envelope and delegates to the JSONObject overload. The two share a name but
     * differ in argument type, so this one does the unwrapping and that one reads the fields.
     */
    private static ReadingV2 parseReading(String res) {
        ReadingV2 reading = null;

        try {
            Response response = getResponse(new JSONObject(res));
            if (response.isSuccess() && response.getData() != null) {
                JSONObject jsObj = (JSONObject) response.getData();
                reading = parseReading(jsObj.getJSONObject(ReadingV2.modelName));
            }
        } catch (Exception e) {
        }

        return reading;
    }

    private static Response parseMessages(String res) {
        // Same always-1 comparator: messages keep the server's order.
        TreeSet<Message> messages = new TreeSet<>(new Comparator<Message>() {
            @Override
            public int compare(Message o1, Message o2) {
                return 1;
            }
        });

        Response response = null;

        try {
            response = getResponse(new JSONObject(res));
            if (response.isSuccess() && response.getData() != null) {
                JSONArray jsArr = (JSONArray) response.getData();
                if (jsArr != null && jsArr.length() > 0) {
                    for (int i = 0; i < jsArr.length(); i++) {
                        JSONObject jsItem = jsArr.getJSONObject(i);
                        Message message = parseMessage(jsItem.getJSONObject(Message.modelName));
                        // The author is attached only when the item has a non-null MobileUser
                        // object; otherwise the message's user is left unset.
                        if (jsItem.has(MobileUser.modelName) && !jsItem.isNull(MobileUser.modelName)) {
                            message.setMuser(parseMobileUser(jsItem.getJSONObject(MobileUser.modelName)));
                        }
                        messages.add(message);
                    }
                }
            }
        } catch (Exception e) {
        }

        // The data is replaced with the list even when the reply is not a success, which then
        // gives an empty list. Callers should read isSuccess and getMessage rather than rely on
        // the data being absent.
        if (response != null) {
            response.setData(new ArrayList<>(messages));
        }
        return response;
    }

    private static Response parseDailyMessages(String res) {
        // Same always-1 comparator: daily messages keep the server's order.
        TreeSet<DailyMessage> dailyMessages = new TreeSet<>(new Comparator<DailyMessage>() {
            @Override
            public int compare(DailyMessage o1, DailyMessage o2) {
                return 1;
            }
        });

        Response response = null;

        try {
            response = getResponse(new JSONObject(res));
            if (response.isSuccess() && response.getData() != null) {
                JSONArray jsArr = (JSONArray) response.getData();
                if (jsArr != null && jsArr.length() > 0) {
                    for (int i = 0; i < jsArr.length(); i++) {
                        JSONObject jsItem = jsArr.getJSONObject(i);
                        DailyMessage message = parseDailyMessage(jsItem.getJSONObject(DailyMessage.modelName));
                        if (jsItem.has(MobileUser.modelName) && !jsItem.isNull(MobileUser.modelName)) {
                            message.setMuser(parseMobileUser(jsItem.getJSONObject(MobileUser.modelName)));
                        }
                        dailyMessages.add(message);
                    }
                }
            }
        } catch (Exception e) {
        }

        // As in parseMessages, a failed reply still returns a Response whose data is an empty
        // list, and a reply without an envelope returns null.
        if (response != null) {
            response.setData(new ArrayList<>(dailyMessages));
        }
        return response;
    }

    /**
     * Overload for a full reply string. It unwraps the envelope, then parses the DailyMessage
     * object and attaches its author.
     */
    private static DailyMessage parseDailyMessage(String res) throws Exception {
        DailyMessage message = null;

        try {
            Response response = getResponse(new JSONObject(res));
            if (response.isSuccess() && response.getData() != null) {
                JSONObject jsObj = (JSONObject) response.getData();
                // An empty data object is treated like a failure and gives null, without trying to
                // read a DailyMessage key.
                if (jsObj != null && jsObj.length() > 0) {
                    message = parseDailyMessage(jsObj.getJSONObject(DailyMessage.modelName));
                    if (jsObj.has(MobileUser.modelName) && !jsObj.isNull(MobileUser.modelName)) {
                        message.setMuser(parseMobileUser(jsObj.getJSONObject(MobileUser.modelName)));
                    }
                }
            }
        } catch (Exception e) {
        }

        return message;
    }

    private static Response parsePrayers(String res) {
        // Same always-1 comparator: prayers keep the server's order.
        TreeSet<Prayer> prayers = new TreeSet<>(new Comparator<Prayer>() {
            @Override
            public int compare(Prayer o1, Prayer o2) {
                return 1;
            }
        });

        Response response = null;

        try {
            response = getResponse(new JSONObject(res));
            if (response.isSuccess() && response.getData() != null) {
                JSONArray jsArr = (JSONArray) response.getData();
                if (jsArr != null && jsArr.length() > 0) {
                    for (int i = 0; i < jsArr.length(); i++) {
                        JSONObject jsItem = jsArr.getJSONObject(i);
                        Prayer prayer = parsePrayer(jsItem.getJSONObject(Prayer.modelName));
                        prayers.add(prayer);
                    }
                }
            }
        } catch (Exception e) {
        }

        if (response != null) {
            // A failed reply still ends with an empty ArrayList as data.
            response.setData(new ArrayList<>(prayers));
        }
        return response;
    }

    /**
     * Prayer types are parsed like prayers, and a failed reply likewise ends with an empty list as
     * data.
     */
    private static Response parsePrayerTypes(String res) throws Exception {

        TreeSet<PrayerType> prayerTypes = new TreeSet<>(new Comparator<PrayerType>() {
            @Override
            public int compare(PrayerType o1, PrayerType o2) {
                return 1;
            }
        });
        Response response = null;

        try {
            response = getResponse(new JSONObject(res));
            if (response.isSuccess() && response.getData() != null) {
                JSONArray jsArr = (JSONArray) response.getData();
                if (jsArr != null && jsArr.length() > 0) {
                    for (int i = 0; i < jsArr.length(); i++) {
                        JSONObject jsItem = jsArr.getJSONObject(i);
                        PrayerType prayerType = parsePrayerType(jsItem.getJSONObject(PrayerType.modelName));
                        prayerTypes.add(prayerType);
                    }
                }
            }
        } catch (Exception e) {
        }

        if (response != null) {
            response.setData(new ArrayList<>(prayerTypes));
        }
        return response;
    }

    private static Response parseConversaciones(String res) {
        // Same always-1 comparator: conversations keep the server's order.
        TreeSet<Conversation> conversations = new TreeSet<>(new Comparator<Conversation>() {
            @Override
            public int compare(Conversation o1, Conversation o2) {
                return 1;
            }
        });
        Response response = null;

        try {
            response = getResponse(new JSONObject(res));
            if (response.isSuccess() && response.getData() != null) {
                JSONArray jsArr = (JSONArray) response.getData();
                if (jsArr != null && jsArr.length() > 0) {
                    for (int i = 0; i < jsArr.length(); i++) {
                        JSONObject jsItem = jsArr.getJSONObject(i);
                        Conversation conversation = parseConversation(jsItem.getJSONObject(Conversation.modelName));
                        // The sender and receiver are read from keys beside the Conversation
                        // object, MobileUser.modelNameSender and MobileUser.modelNameReceiver, and
                        // each is skipped when missing or JSON null.
                        if (jsItem.has(MobileUser.modelNameSender) && !jsItem.isNull(MobileUser.modelNameSender)) {
                            conversation.setSender(parseMobileUser(jsItem.getJSONObject(MobileUser.modelNameSender)));
                        }
                        if (jsItem.has(MobileUser.modelNameReceiver) && !jsItem.isNull(MobileUser.modelNameReceiver)) {
                            conversation.setReceiver(parseMobileUser(jsItem.getJSONObject(MobileUser.modelNameReceiver)));
                        }
                        conversations.add(conversation);
                    }
                }
            }
        } catch (Exception e) {
        }

        if (response != null) {
            response.setData(new ArrayList<>(conversations));
        }
        return response;
    }

    /**
     * Single-conversation counterpart of parseConversaciones. It is used by both the view and the
     * update requests.
     */
    private static Response parseConversacion(String res) {
        Response response = null;

        try {
            response = getResponse(new JSONObject(res));
            if (response.isSuccess() && response.getData() != null) {
                JSONObject jsObj = (JSONObject) response.getData();
                Conversation conversation = parseConversation(jsObj.getJSONObject(Conversation.modelName));
                if (jsObj.has(MobileUser.modelNameSender) && !jsObj.isNull(MobileUser.modelNameSender)) {
                    conversation.setSender(parseMobileUser(jsObj.getJSONObject(MobileUser.modelNameSender)));
                }
                if (jsObj.has(MobileUser.modelNameReceiver) && !jsObj.isNull(MobileUser.modelNameReceiver)) {
                    conversation.setReceiver(parseMobileUser(jsObj.getJSONObject(MobileUser.modelNameReceiver)));
                }
                // The data is replaced only after the whole Conversation is built, so a failure
                // partway leaves the raw JSON data in place.
                response.setData(conversation);
            }
        } catch (Exception e) {
        }

        return response;
    }

    private static ArrayList<MobileUserProfile> parsePerfilesUsuarios(String res) {
        // Same always-1 comparator: profiles keep the server's order.
        TreeSet<MobileUserProfile> perfiles = new TreeSet<>(new Comparator<MobileUserProfile>() {
            @Override
            public int compare(MobileUserProfile o1, MobileUserProfile o2) {
                return 1;
            }
        });

        try {
            Response response = getResponse(new JSONObject(res));
            if (response.isSuccess() && response.getData() != null) {
                JSONArray jsArr = (JSONArray) response.getData();
                if (jsArr != null && jsArr.length() > 0) {
                    for (int i = 0; i < jsArr.length(); i++) {
                        JSONObject jsItem = jsArr.getJSONObject(i);
                        // The profile object is read from the literal key "MobileuserProfile", not
                        // from a modelName constant.
                        JSONObject jsPerfil = jsItem.getJSONObject("MobileuserProfile");
                        MobileUserProfile perfil = parsePerfilUsuarioMovil(jsPerfil);
                        perfiles.add(perfil);
                    }
                }
            }
        } catch (Exception e) {
        }

        return new ArrayList<>(perfiles);
    }

    private static ArrayList<Item> parsePaises(String res) {
        // Same always-1 comparator: countries keep the server's order.
        TreeSet<Item> listItems = new TreeSet<>(new Comparator<Item>() {
            @Override
            public int compare(Item o1, Item o2) {
                return 1;
            }
        });

        try {
            Response response = getResponse(new JSONObject(res));
            if (response.isSuccess() && response.getData() != null) {
                JSONArray jsArr = (JSONArray) response.getData();
                if (jsArr != null && jsArr.length() > 0) {
                    for (int i = 0; i < jsArr.length(); i++) {
                        JSONObject jsItem = jsArr.getJSONObject(i);
                        Item country = parseItem(jsItem.getJSONObject("Country"));
                        listItems.add(country);
                    }
                }
            }
        } catch (Exception e) {
        }

        return new ArrayList<>(listItems);
    }

    private static ArrayList<Item> parseCiudades(String res) {
        // Same always-1 comparator: cities keep the server's order.
        TreeSet<Item> listItems = new TreeSet<>(new Comparator<Item>() {
            @Override
            public int compare(Item o1, Item o2) {
                return 1;
            }
        });

        try {
            Response response = getResponse(new JSONObject(res));
            if (response.isSuccess() && response.getData() != null) {
                JSONArray jsArr = (JSONArray) response.getData();
                if (jsArr != null && jsArr.length() > 0) {
                    for (int i = 0; i < jsArr.length(); i++) {
                        JSONObject jsItem = jsArr.getJSONObject(i);
                        Item city = parseItem(jsItem.getJSONObject("City"));
                        listItems.add(city);
                    }
                }
            }
        } catch (Exception e) {
        }

        return new ArrayList<>(listItems);
    }


    /**
     * Maps one church object field by field and never returns null. Any getString failure
     * propagates to the caller, which in parseIglesias ends the list at that church.
     */
    private static Church parseChurch(JSONObject js) throws Exception {
        Church church = new Church();

        // Each field is copied only when its key is present and getString does not return the text
        // "null"; otherwise the Church keeps its default for that field.
        if (js.has("nombre")
                && js.getString("nombre") != null
                && !js.getString("nombre").equals(null) &&
                !js.getString("nombre")
                        .equals("null")) {
            church.setNombre(js.getString("nombre"));
        }

        if (js.has("id")
                && js.getString("id") != null
                && !js.getString("id").equals(null) &&
                !js.getString("id")
                        .equals("null")) {
            church.setId(js.getString("id"));
        }

        if (js.has("latitud")
                && js.getString("latitud") != null
                && !js.getString("latitud").equals(null) &&
                !js.getString("latitud")
                        .equals("null")) {
            church.setLatitud(js.getString("latitud"));
        }

        if (js.has("longitud")
                && js.getString("longitud") != null
                && !js.getString("longitud").equals(null) &&
                !js.getString("longitud")
                        .equals("null")) {
            church.setLongitud(js.getString("longitud"));
        }

        if (js.has("fechacreacion")
                && js.getString("fechacreacion") != null
                && !js.getString("fechacreacion").equals(null) &&
                !js.getString("fechacreacion")
                        .equals("null")) {
            church.setFechaCreacion(
                    js.getString("fechacreacion"));
        }

        if (js.has("imagen")
                && js.getString("imagen") != null
                && !js.getString("imagen").equals(null) &&
                !js.getString("imagen")
                        .equals("null")) {
            church.setImagen(
                    js.getString("imagen"));
        }
        if (js.has("thumbnail")
                && js.getString("thumbnail") != null
                && !js.getString("thumbnail").equals(null) &&
                !js.getString("thumbnail")
                        .equals("null")) {
            church.setThumbnail(
                    js.getString("thumbnail"));
        }
        if (js.has("observaciones")
                && js.getString("observaciones") != null
                && !js.getString("observaciones").equals("null")
                && !js.getString("observaciones").equals(null))
            church.setDesc(js.getString("observaciones"));
        if (js.has("direccion")
                && js.getString("direccion") != null
                && !js.getString("direccion").equals("null")
                && !js.getString("direccion").equals(null))
            church.setDireccion(js.getString("direccion"));

        if (js.has("distancia")
                && js.getString("distancia") != null
                && !js.getString("distancia").equals("null")
                && !js.getString("distancia").equals(null))
            church.setDistancia(js.getString("distancia"));

        if (js.has("telefonos")
                && js.getString("telefonos") != null
                && !js.getString("telefonos").equals("null")
                && !js.getString("telefonos").equals(null))
            church.setTelefono(js.getString("telefonos"));

        if (js.has("email")
                && js.getString("email") != null
                && !js.getString("email").equals("null")
                && !js.getString("email").equals(null))
            church.setEmail(js.getString("email"));

        if (js.has("comunidad")
                && js.getString("comunidad") != null
                && !js.getString("comunidad").equals("null")
                && !js.getString("comunidad").equals(null))
            church.setComunidad(js.getString("comunidad"));

        if (js.has("direccion_web")
                && js.getString("direccion_web") != null
                && !js.getString("direccion_web").equals("null")
                && !js.getString("direccion_web").equals(null))
            church.setSitioweb(js.getString("direccion_web"));

        // "Schedule" may come either as a single object or as an array of objects
        if (js.has("Schedule") && js.get("Schedule") != null) {
            // Only when "Schedule" exists is a list built and set on the church, so a church
            // without the key keeps whatever horarios the Church constructor gives it.
            ArrayList<Schedule> horarios = new ArrayList<>();
            Schedule schedule;
            if (js.get("Schedule") instanceof JSONArray) {
                JSONArray jsAr = js.getJSONArray("Schedule");

                if (jsAr != null && jsAr.length() > 0) {
                    for (int i = 0; i < jsAr.length(); i++) {
                        // parseSchedule catches its own errors, so a malformed entry is still
                        // added as a partly filled Schedule rather than being skipped.
                        schedule = parseSchedule(jsAr.getJSONObject(i));
                        if (schedule != null)
                            horarios.add(schedule);

                    }
                }
            } else if (js.get("Schedule") instanceof JSONObject) {
                schedule = parseSchedule(js.getJSONObject("Schedule"));
                if (schedule != null)
                    horarios.add(schedule);
            }
            // If "Schedule" is present but is neither an array nor an object, an empty list is
            // still set.
            church.setHorarios(horarios);
        }
        return church;
    }

    /**
     * Maps "titulo" to name, "type_id" to type and "favorite_id" to id, using the same
     * present-and-not-"null" rule as parseChurch.
     */
    private static Favorite parseFavorite(JSONObject js) throws Exception {
        Favorite fav = new Favorite();

        if (js.has("titulo")
                && js.getString("titulo") != null
                && !js.getString("titulo").equals(null) &&
                !js.getString("titulo")
                        .equals("null")) {
            fav.setName(js.getString("titulo"));
        }

        if (js.has("type_id")
                && js.getString("type_id") != null
                && !js.getString("type_id").equals(null) &&
                !js.getString("type_id")
                        .equals("null")) {
            fav.setType(js.getString("type_id"));
        }

        if (js.has("favorite_id")
                && js.getString("favorite_id") != null
                && !js.getString("favorite_id").equals(null) &&
                !js.getString("favorite_id")
                        .equals("null")) {
            fav.setId(js.getString("favorite_id"));
        }

        return fav;
    }

    /**
     * Fills an InfoReading through its setters with id, title, description, date and type only,
     * then wraps it in a ReadingV2. The liturgical cycle, user id and creation time are not read
     * on this path.
     */
    private static ReadingV2 parseReading(JSONObject js) throws Exception {
        InfoReading reading = new InfoReading();

        if (js.has("id")
                && js.getString("id") != null
                && !js.getString("id").equals(null) &&
                !js.getString("id")
                        .equals("null")) {
            reading.setId(js.getString("id"));
        }

        if (js.has("titulo")
                && js.getString("titulo") != null
                && !js.getString("titulo").equals(null) &&
                !js.getString("titulo")
                        .equals("null")) {
            reading.setTitulo(js.getString("titulo"));
        }

        if (js.has("descripcion")
                && js.getString("descripcion") != null
                && !js.getString("descripcion").equals(null) &&
                !js.getString("descripcion")
                        .equals("null")) {
            reading.setDescripcion(js.getString("descripcion"));
        }

        if (js.has("fecha")
                && js.getString("fecha") != null
                && !js.getString("fecha").equals("null") &&
                !js.getString("fecha").equals(null)) {
            reading.setFecha(js.getString("fecha"));
        }

        if (js.has("reading_type_id")
                && js.getString("reading_type_id") != null
                && !js.getString("reading_type_id").equals("null") &&
                !js.getString("reading_type_id").equals(null)) {
            reading.setReadingTypeId(js.getString("reading_type_id"));
        }

        return new ReadingV2(reading);
    }

    /**
     * Reads each field into a local, or null when the key is missing or its text is "null", and
     * builds the InfoReading in one constructor call at the end.
     */
    private static InfoReading parseInfoReading(JSONObject js) throws Exception {
        String id;
        String titulo;
        String descripcion;
        String liturgicalCycleId;
        String date;
        String readingTypeId;
        String mobileUserId;
        String created;

        id = (js.has("id")
                && js.getString("id") != null
                && !js.getString("id").equals(null) &&
                !js.getString("id")
                        .equals("null")) ? js.getString("id") : null;
        titulo = (js.has("titulo")
                && js.getString("titulo") != null
                && !js.getString("titulo").equals(null) &&
                !js.getString("titulo")
                        .equals("null")) ? js.getString("titulo") : null;
        descripcion = (js.has("descripcion")
                && js.getString("descripcion") != null
                && !js.getString("descripcion").equals(null) &&
                !js.getString("descripcion")
                        .equals("null")) ? js.getString("descripcion") : null;
        date = (js.has("fecha")
                && js.getString("fecha") != null
                && !js.getString("fecha").equals("null") &&
                !js.getString("fecha").equals(null)) ? js.getString("fecha") : null;
        readingTypeId = (js.has("reading_type_id")
                && js.getString("reading_type_id") != null
                && !js.getString("reading_type_id").equals("null") &&
                !js.getString("reading_type_id").equals(null)) ? js.getString("reading_type_id") : null;
        liturgicalCycleId = (js.has("liturgical_cycle_id")
                && js.getString("liturgical_cycle_id") != null
                && !js.getString("liturgical_cycle_id").equals("null") &&
                !js.getString("liturgical_cycle_id").equals(null)) ? js.getString("liturgical_cycle_id") : null;
        mobileUserId = (js.has("mobile_user_id")
                && js.getString("mobile_user_id") != null
                && !js.getString("mobile_user_id").equals("null") &&
                !js.getString("mobile_user_id").equals(null)) ? js.getString("mobile_user_id") : null;
        created = (js.has("created")
                && js.getString("created") != null
                && !js.getString("created").equals("null") &&
                !js.getString("created").equals(null)) ? js.getString("created") : null;


        // The constructor takes the liturgical cycle before the date, which is a different order
        // from the reads above. Keep this argument order when adding fields, or values will land
        // in the wrong slots.
        return new InfoReading(id, titulo, descripcion, liturgicalCycleId, date, readingTypeId, mobileUserId, created);
    }

    /**
     * Takes the "MobileuserProfile" object and maps "id" and "titulo" to the profile's id and
     * name.
     */
    private static MobileUserProfile parsePerfilUsuarioMovil(JSONObject js) throws Exception {
        MobileUserProfile perfil = new MobileUserProfile();
        if (js.has("id")
                && js.getString("id") != null
                && !js.getString("id").equals(null) &&
                !js.getString("id")
                        .equals("null")) {
            perfil.setId(js.getString("id"));
        }

        if (js.has("titulo")
                && js.getString("titulo") != null
                && !js.getString("titulo").equals(null) &&
                !js.getString("titulo")
                        .equals("null")) {
            perfil.setName(js.getString("titulo"));
        }

        return perfil;
    }

    /**
     * Shared by countries and cities: "id" and "nombre" become the Item's id and name.
     */
    private static Item parseItem(JSONObject js) throws Exception {
        Item item = new Item();

        if (js.has("id")
                && js.getString("id") != null
                && !js.getString("id").equals(null) &&
                !js.getString("id")
                        .equals("null")) {
            item.setId(js.getString("id"));
        }

        if (js.has("nombre")
                && js.getString("nombre") != null
                && !js.getString("nombre").equals(null) &&
                !js.getString("nombre")
                        .equals("null")) {
            item.setName(js.getString("nombre"));
        }

        return item;
    }

    /**
     * Unlike the other field parsers, this one catches its own exceptions. A bad field stops the
     * reading of the later fields, but a Schedule is always returned and never null.
     */
    private static Schedule parseSchedule(JSONObject jsSch) {
        Schedule sch = new Schedule();
        try {
            if (jsSch.has("id")
                    && jsSch.getString("id") != null
                    && !jsSch.getString("id").equals(null) &&
                    !jsSch.getString("id")
                            .equals("null")) {
                sch.setId(
                        jsSch.getString("id"));
            }

            if (jsSch.has("church_id")
                    && jsSch.getString("church_id") != null
                    && !jsSch.getString("church_id").equals(null) &&
                    !jsSch.getString("church_id")
                            .equals("null")) {
                sch.setChurch_id(
                        jsSch.getString("church_id"));
            }

            if (jsSch.has("schedule_type_id")
                    && jsSch.getString("schedule_type_id") != null
                    && !jsSch.getString("schedule_type_id").equals(null) &&
                    !jsSch.getString("schedule_type_id")
                            .equals("null")) {
                sch.setSchedule_type_id(
                        jsSch.getString("schedule_type_id"));
            }

            if (jsSch.has("lunes")
                    && jsSch.getString("lunes") != null
                    && !jsSch.getString("lunes").equals(null) &&
                    !jsSch.getString("lunes")
                            .equals("null")) {
                sch.setLunes(
                        jsSch.getString("lunes"));
            }

            if (jsSch.has("martes")
                    && jsSch.getString("martes") != null
                    && !jsSch.getString("martes").equals(null) &&
                    !jsSch.getString("martes")
                            .equals("null")) {
                sch.setMartes(
                        jsSch.getString("martes"));
            }

            if (jsSch.has("miercoles")
                    && jsSch.getString("miercoles") != null
                    && !jsSch.getString("miercoles").equals(null) &&
                    !jsSch.getString("miercoles")
                            .equals("null")) {
                sch.setMiercoles(
                        jsSch.getString("miercoles"));
            }

            if (jsSch.has("jueves")
                    && jsSch.getString("jueves") != null
                    && !jsSch.getString("jueves").equals(null) &&
                    !jsSch.getString("jueves")
                            .equals("null")) {
                sch.setJueves(
                        jsSch.getString("jueves"));
            }

            if (jsSch.has("viernes")
                    && jsSch.getString("viernes") != null
                    && !jsSch.getString("viernes").equals(null) &&
                    !jsSch.getString("viernes")
                            .equals("null")) {
                sch.setViernes(
                        jsSch.getString("viernes"));
            }

            if (jsSch.has("sabado")
                    && jsSch.getString("sabado") != null
                    && !jsSch.getString("sabado").equals(null) &&
                    !jsSch.getString("sabado")
                            .equals("null")) {
                sch.setSabado(
                        jsSch.getString("sabado"));
            }

            if (jsSch.has("domingo")
                    && jsSch.getString("domingo") != null
                    && !jsSch.getString("domingo").equals(null) &&
                    !jsSch.getString("domingo")
                            .equals("null")) {
                sch.setDomingo(
                        jsSch.getString("domingo"));
            }

            if (jsSch.has("festivos")
                    && jsSch.getString("festivos") != null
                    && !jsSch.getString("festivos").equals(null) &&
                    !jsSch.getString("festivos")
                            .equals("null")) {
                sch.setFestivos(
                        jsSch.getString("festivos"));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return sch;
    }


    /**
     * Maps the user fields, keeping each only when isNotNullOrEmptyOrNullString accepts its text.
     * Key names differ from some setters: "foto" goes to imagen, "tokenpush" to pushUserId and
     * "gender" to genero.
     */
    private static MobileUser parseMobileUser(JSONObject jsObj) throws Exception {
        MobileUser muser = new MobileUser();

        if (jsObj.has("nombre")
                && isNotNullOrEmptyOrNullString(jsObj.getString("nombre"))) {
            muser.setNombre(jsObj.getString("nombre"));
        }
        if (jsObj.has("apellido")
                && isNotNullOrEmptyOrNullString(jsObj.getString("apellido"))) {
            muser.setApellido(jsObj.getString("apellido"));
        }
        if (jsObj.has("id")
                && isNotNullOrEmptyOrNullString(jsObj.getString("id"))) {
            muser.setId(jsObj.getString("id"));
        }
        if (jsObj.has("foto")
                && isNotNullOrEmptyOrNullString(jsObj.getString("foto"))) {
            muser.setImagen(jsObj.getString("foto"));
        }
        if (jsObj.has("email")
                && isNotNullOrEmptyOrNullString(jsObj.getString("email"))) {
            muser.setEmail(jsObj.getString("email"));
        }
        if (jsObj.has("password")
                && isNotNullOrEmptyOrNullString(jsObj.getString("password"))) {
            muser.setPassword(jsObj.getString("password"));
        }
        if (jsObj.has("fechanacimiento")
                && isNotNullOrEmptyOrNullString(jsObj.getString("fechanacimiento"))) {
            muser.setFechanacimiento(jsObj.getString("fechanacimiento"));
        }
        if (jsObj.has("comunidad")
                && isNotNullOrEmptyOrNullString(jsObj.getString("comunidad"))) {
            muser.setComunidad(jsObj.getString("comunidad"));
        }
        if (jsObj.has("consagracion")
                && isNotNullOrEmptyOrNullString(jsObj.getString("consagracion"))) {
            muser.setConsagracion(jsObj.getString("consagracion"));
        }
        if (jsObj.has("tokenpush")
                && isNotNullOrEmptyOrNullString(jsObj.getString("tokenpush"))) {
            muser.setPushUserId(jsObj.getString("tokenpush"));
        }
        if (jsObj.has("mobileuser_profile_id")
                && isNotNullOrEmptyOrNullString(jsObj.getString("mobileuser_profile_id"))) {
            muser.setMobileuser_profile_id(jsObj.getString("mobileuser_profile_id"));
        }
        if (jsObj.has("locale")
                && isNotNullOrEmptyOrNullString(jsObj.getString("locale"))) {
            muser.setLocale(jsObj.getString("locale"));
        }
        if (jsObj.has("locale2")
                && isNotNullOrEmptyOrNullString(jsObj.getString("locale2"))) {
            muser.setLocale2(jsObj.getString("locale2"));
        }
        if (jsObj.has("city_id")
                && isNotNullOrEmptyOrNullString(jsObj.getString("city_id"))) {
            muser.setCity_id(jsObj.getString("city_id"));
        }
        if (jsObj.has("city_name")
                && isNotNullOrEmptyOrNullString(jsObj.getString("city_name"))) {
            muser.setCity_name(jsObj.getString("city_name"));
        }
        if (jsObj.has("country_id")
                && isNotNullOrEmptyOrNullString(jsObj.getString("country_id"))) {
            muser.setCountry_id(jsObj.getString("country_id"));
        }
        if (jsObj.has("status")
                && isNotNullOrEmptyOrNullString(jsObj.getString("status"))) {
            muser.setStatus(jsObj.getString("status"));
        }
        if (jsObj.has("created")
                && isNotNullOrEmptyOrNullString(jsObj.getString("created"))) {
            muser.setCreated(jsObj.getString("created"));
        }
        // This reads the key "gender", while addUser and actualizarDatosUsuario send the value as
        // "genero".
        if (jsObj.has("gender")
                && isNotNullOrEmptyOrNullString(jsObj.getString("gender"))) {
            muser.setGenero(jsObj.getString("gender"));
        }
        if (jsObj.has("latitud")
                && isNotNullOrEmptyOrNullString(jsObj.getString("latitud"))) {
            muser.setLatitud(jsObj.getString("latitud"));
        }
        if (jsObj.has("longitud")
                && isNotNullOrEmptyOrNullString(jsObj.getString("longitud"))) {
            muser.setLongitud(jsObj.getString("longitud"));
        }
        if (jsObj.has("telefono")
                && isNotNullOrEmptyOrNullString(jsObj.getString("telefono"))) {
            muser.setTelefono(jsObj.getString("telefono"));
        }
        if (jsObj.has("localizadoxusuario")
                && isNotNullOrEmptyOrNullString(jsObj.getString("localizadoxusuario"))) {
            muser.setLocalizadoxusuario(jsObj.getString("localizadoxusuario"));
        }
        if (jsObj.has("emailnotifications")
                && isNotNullOrEmptyOrNullString(jsObj.getString("emailnotifications"))) {
            muser.setEmailnotifications(jsObj.getString("emailnotifications"));
        }
        if (jsObj.has("epayco_subscription_end")
                && isNotNullOrEmptyOrNullString(jsObj.getString("epayco_subscription_end"))) {
            muser.setEpaycoSubscriptionEnd(jsObj.getString("epayco_subscription_end"));
        }

        return muser;
    }

    /**
     * Maps a conversation: "subject" to asunto, "description" to desc, "status" to estado, and
     * "created" and "modified" to the creation and modification dates.
     */
    private static Conversation parseConversation(JSONObject jsObj) throws Exception {
        Conversation conversation = new Conversation();

        if (jsObj.has("sender_id")
                && isNotNullOrEmptyOrNullString(jsObj.getString("sender_id"))) {
            conversation.setSender_id(jsObj.getString("sender_id"));
        }

        if (jsObj.has("receiver_id")
                && isNotNullOrEmptyOrNullString(jsObj.getString("receiver_id"))) {
            conversation.setReceiver_id(jsObj.getString("receiver_id"));
        }

        if (jsObj.has("id")
                && isNotNullOrEmptyOrNullString(jsObj.getString("id"))) {
            conversation.setId(jsObj.getString("id"));
        }

        if (jsObj.has("subject")
                && isNotNullOrEmptyOrNullString(jsObj.getString("subject"))) {
            conversation.setAsunto(jsObj.getString("subject"));
        }

        if (jsObj.has("description")
                && isNotNullOrEmptyOrNullString(jsObj.getString("description"))) {
            conversation.setDesc(jsObj.getString("description"));
        }


        if (jsObj.has("status")
                && isNotNullOrEmptyOrNullString(jsObj.getString("status"))) {
            conversation.setEstado(jsObj.getString("status"));
        }


        if (jsObj.has("last_reply")
                && isNotNullOrEmptyOrNullString(jsObj.getString("last_reply"))) {
            conversation.setLastReply(jsObj.getString("last_reply"));
        }


        if (jsObj.has("created")
                && isNotNullOrEmptyOrNullString(jsObj.getString("created"))) {
            conversation.setFechaCreacion(jsObj.getString("created"));
        }

        if (jsObj.has("modified")
                && isNotNullOrEmptyOrNullString(jsObj.getString("modified"))) {
            conversation.setFechaModificacion(jsObj.getString("modified"));
        }

        // "last_read_p" and "last_read_r" are stored as the parishioner and religious last-read
        // values, and the private replies are read for both sides.
        if (jsObj.has("last_read_p")
                && isNotNullOrEmptyOrNullString(jsObj.getString("last_read_p"))) {
            conversation.setLastReadParishioner(jsObj.getString("last_read_p"));
        }
        if (jsObj.has("last_read_r")
                && isNotNullOrEmptyOrNullString(jsObj.getString("last_read_r"))) {
            conversation.setLastReadReligious(jsObj.getString("last_read_r"));
        }

        if (jsObj.has("private_reply_sender")
                && isNotNullOrEmptyOrNullString(jsObj.getString("private_reply_sender"))) {
            conversation.setPrivate_sender(jsObj.getString("private_reply_sender"));
        }
        if (jsObj.has("private_reply_receiver")
                && isNotNullOrEmptyOrNullString(jsObj.getString("private_reply_receiver"))) {
            conversation.setPrivate_receiver(jsObj.getString("private_reply_receiver"));
        }

        return conversation;
    }

    /**
     * Reads only "reply", "id" and "created"; the author is attached by parseMessages from a
     * separate key.
     */
    private static Message parseMessage(JSONObject js) throws Exception {
        Message msj = new Message();

        if (js.has("reply")
                && js.getString("reply") != null
                && !js.getString("reply").equals(null) &&
                !js.getString("reply")
                        .equals("null")) {
            msj.setReply(js.getString("reply"));
        }

        if (js.has("id")
                && js.getString("id") != null
                && !js.getString("id").equals(null) &&
                !js.getString("id")
                        .equals("null")) {
            msj.setId(js.getString("id"));
        }

        if (js.has("created")
                && js.getString("created") != null
                && !js.getString("created").equals(null) &&
                !js.getString("created")
                        .equals("null")) {
            msj.setCreated(js.getString("created"));
        }

        return msj;
    }

    /**
     * Maps "title" to titulo and "message" to descripcion, plus the location, private message,
     * status, author id and media fields, each under the present-and-not-"null" rule.
     */
    private static DailyMessage parseDailyMessage(JSONObject js) throws Exception {
        DailyMessage msj = new DailyMessage();

        if (js.has("id")
                && js.getString("id") != null
                && !js.getString("id").equals(null) &&
                !js.getString("id")
                        .equals("null")) {
            msj.setId(js.getString("id"));
        }

        if (js.has("title")
                && js.getString("title") != null
                && !js.getString("title").equals(null) &&
                !js.getString("title")
                        .equals("null")) {
            msj.setTitulo(js.getString("title"));
        }

        if (js.has("message")
                && js.getString("message") != null
                && !js.getString("message").equals(null) &&
                !js.getString("message")
                        .equals("null")) {
            msj.setDescripcion(js.getString("message"));
        }

        if (js.has("latitud")
                && js.getString("latitud") != null
                && !js.getString("latitud").equals(null) &&
                !js.getString("latitud")
                        .equals("null")) {
            msj.setLatitud(js.getString("latitud"));
        }

        if (js.has("longitud")
                && js.getString("longitud") != null
                && !js.getString("longitud").equals(null) &&
                !js.getString("longitud")
                        .equals("null")) {
            msj.setLongitud(js.getString("longitud"));
        }


        if (js.has("private_message")
                && js.getString("private_message") != null
                && !js.getString("private_message").equals(null) &&
                !js.getString("private_message")
                        .equals("null")) {
            msj.setPrivate_message(js.getString("private_message"));
        }


        if (js.has("status")
                && js.getString("status") != null
                && !js.getString("status").equals(null) &&
                !js.getString("status")
                        .equals("null")) {
            msj.setStatus(js.getString("status"));
        }

        if (js.has("created")
                && js.getString("created") != null
                && !js.getString("created").equals(null) &&
                !js.getString("created")
                        .equals("null")) {
            msj.setCreated(js.getString("created"));
        }

        if (js.has("mobile_user_id")
                && js.getString("mobile_user_id") != null
                && !js.getString("mobile_user_id").equals(null) &&
                !js.getString("mobile_user_id")
                        .equals("null")) {
            msj.setMobile_user_id(js.getString("mobile_user_id"));
        }

        if (js.has("imagen")
                && js.getString("imagen") != null
                && !js.getString("imagen").equals(null) &&
                !js.getString("imagen")
                        .equals("null")) {
            msj.setImagen(js.getString("imagen"));
        }

        if (js.has("audio")
                && js.getString("audio") != null
                && !js.getString("audio").equals(null) &&
                !js.getString("audio")
                        .equals("null")) {
            msj.setAudio(js.getString("audio"));
        }

        return msj;
    }

    /**
     * Unwraps the envelope by hand instead of calling getResponse, so no subscription id is
     * stored. Bad JSON and missing keys throw out to getPrayerRequest, which prints them and
     * returns null.
     */
    private static Prayer parseOracion(String res) throws Exception {
        Prayer oracion = null;
        JSONObject jobj = new JSONObject(res);
        if (jobj != null && jobj.has("response")) {
            JSONObject jsResp = jobj.getJSONObject("response");
            // Returns null unless the reply has success set to true and a data object. The Prayer
            // object must sit directly under data, keyed by Prayer.modelName.
            if (jsResp != null && jsResp.has("success") &&
                    jsResp.getBoolean("success") && jsResp.has("data")
                    && jsResp.get("data") != null) {
                JSONObject jsData = jsResp.getJSONObject("data");
                oracion = parsePrayer(jsData.getJSONObject(Prayer.modelName));
            }
        }

        return oracion;
    }

    /**
     * Maps a prayer, keeping each field only when isNotNullOrEmptyOrNullString accepts its text.
     * Absent fields keep the Prayer defaults.
     */
    private static Prayer parsePrayer(JSONObject js) throws Exception {
        Prayer oracion = new Prayer();

        if (js.has("id")
                && isNotNullOrEmptyOrNullString(js.getString("id"))) {
            oracion.setId(js.getString("id"));
        }

        if (js.has("prayer_type_id")
                && isNotNullOrEmptyOrNullString(js.getString("prayer_type_id"))) {
            oracion.setPrayer_type_id(js.getString("prayer_type_id"));
        }

        if (js.has("titulo")
                && isNotNullOrEmptyOrNullString(js.getString("titulo"))) {
            oracion.setTitulo(js.getString("titulo"));
        }


        if (js.has("descripcion")
                && isNotNullOrEmptyOrNullString(js.getString("descripcion"))) {
            oracion.setDescripcion(js.getString("descripcion"));
        }


        if (js.has("locale")
                && isNotNullOrEmptyOrNullString(js.getString("locale"))) {
            oracion.setLocale(js.getString("locale"));
        }


        if (js.has("estado")
                && isNotNullOrEmptyOrNullString(js.getString("estado"))) {
            oracion.setEstado(js.getString("estado"));
        }

        if (js.has("created")
                && isNotNullOrEmptyOrNullString(js.getString("created"))) {
            oracion.setCreated(js.getString("created"));
        }

        if (js.has("mobile_user_id")
                && isNotNullOrEmptyOrNullString(js.getString("mobile_user_id"))) {
            oracion.setMobile_user_id(js.getString("mobile_user_id"));
        }

        return oracion;
    }

    /**
     * Reads only "id" and "titulo"; any other keys in the object are ignored.
     */
    private static PrayerType parsePrayerType(JSONObject js) throws Exception {
        PrayerType tipo = new PrayerType();

        if (js.has("id")
                && isNotNullOrEmptyOrNullString(js.getString("id"))) {
            tipo.setId(js.getString("id"));
        }

        if (js.has("titulo")
                && isNotNullOrEmptyOrNullString(js.getString("titulo"))) {
            tipo.setTitulo(js.getString("titulo"));
        }


        return tipo;
    }
}
