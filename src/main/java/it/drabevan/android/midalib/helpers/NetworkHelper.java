package it.drabevan.android.midalib.helpers;

import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.apache.commons.io.IOUtils;

/**
 * Static helpers around HttpURLConnection. The request methods never throw: they return null on
 * any failure or non-200 status and print the exception. The GET variants print nothing for
 * interruptions and timeouts.
 */
public class NetworkHelper {
	private static final String MULTIPART_BOUNDARY = "*****AndroidMultipartBoundary*****";
	private static final String MULTIPART_ENDLINE = "\r\n";
	/**
	 * Closing delimiter: the boundary with two dashes before and after. It must be the last thing
	 * written to a multipart body.
	 */
	private static final String MULTIPART_END_LINE = "--" + MULTIPART_BOUNDARY + "--" + MULTIPART_ENDLINE;
	/**
	 * Opens each part. The Content-Type header carries the boundary without the leading dashes, as
	 * multipart framing requires.
	 */
	private static final String MULTIPART_SPLIT_LINE = "--" + MULTIPART_BOUNDARY + MULTIPART_ENDLINE;

	/**
	 * Dato un URL, rimuove tutti i campi /query parameters/ il cui nome sta nell'array passato come
	 * secondo parametro.
	 * @param url l'URL
	 * @param paramsToRemove l'array dei nomi dei parametri di query da rimuovere dall'url
	 * @return l'url "ripulito"
	 */
	public static String removeQueryParameters(String url, String[] paramsToRemove){
		// Any failure returns the input unchanged. Examples are an opaque URI such as "mailto:x",
		// whose query cannot be read, or a null paramsToRemove when the URL has a query.
		try {
			// Ricostruisco l'URI senza query e vi riaggiungo i soli parametri da mantenere
			Uri uri = Uri.parse(url);
			// Each name comes back once, in order of appearance, so a repeated parameter keeps
			// only its first value: "a=1&a=2" becomes "a=1".
			Set <String> queryParameterNames = uri.getQueryParameterNames();
			Uri.Builder uriBuilder = uri.buildUpon();
			uriBuilder.clearQuery();

			// Ciclo sui queryParameter dell'uri
			for (String queryParameterName : queryParameterNames){
				// Verifico che l'attuale queryParameterName sia da escludere
				boolean bExclude = false;
				// The match is exact and case-sensitive, and the loop stops at the first hit.
				for (int i = 0; !bExclude && i < paramsToRemove.length; i++){
					bExclude = queryParameterName.equals(paramsToRemove[i]);
				}

				// Se non ho trovato il parametro lo aggiungo al nuovo URI
				if (!bExclude)
					uriBuilder.appendQueryParameter(queryParameterName, uri.getQueryParameter(queryParameterName));
			}

			// Ricostruisco il nuovo url
			String toRet = uriBuilder.build().toString();

			return toRet;
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		return url;
	}

	/**
	 * Esegue una richiesta GET ad un server tramite il protocollo HTTPS
	 *
	 * @param url URL della richiesta
	 * @return la risposta del server
	 */
	public static String httpsGetRequest(final String url) {
		return httpsGetRequest(url, 0, null);
	}

	/**
	 * Esegue una richiesta GET ad un server tramite il protocollo HTTPS
	 *
	 * @param url URL della richiesta
	 *  @param authorization header da preimpostare
	 * @return la risposta del server
	 */
	public static String httpsGetRequest(final String url,final String authorization) {
		return httpsGetRequest(url, 0, authorization);
	}

	/**
	 * Esegue una richiesta GET ad un server tramite il protocollo HTTPS
	 *
	 * @param url URL della richiesta
	 *  @param lastModifiedDate if (lastModifiedDate > 0) conditional GET enabled (req will return 304 Not Modified if the
	 *  input stream doesnt have an update after lastModifiedDate)
	 * @return la risposta del server
	 */
	public static String httpsGetRequest(final String url,final long lastModifiedDate) {
		return httpsGetRequest(url, lastModifiedDate, null);
	}

	/**
	 * Esegue una richiesta GET ad un server tramite il protocollo HTTPS
	 *
	 * @param url URL della richiesta
     *  @param authorization header da preimpostare
	 *  @param lastModifiedDate if (lastModifiedDate > 0) conditional GET enabled (req will return 304 Not Modified if the
	 *  input stream doesnt have an update after lastModifiedDate)
	 * @return la risposta del server
	 */
	public static String httpsGetRequest(final String url,final long lastModifiedDate, final String authorization) {

		// Result contract: "" for 304 Not Modified, body text for 200, null for any other status
		// or failure. An empty 200 body also yields "", the same as 304.
		HttpURLConnection conn = null;
		InputStream inputStream;
		String toRet = null;

		// The InterruptedIOException catch also covers SocketTimeoutException. It has to stay
		// above the generic catch, or Java rejects it as unreachable.
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();

			// Preimposto (eventualmente) un header
			if (authorization != null)
				conn.setRequestProperty("Authorization", authorization);

			// Sends If-Modified-Since from a millisecond epoch timestamp. Zero or negative leaves
			// the request unconditional.
			if (lastModifiedDate > 0)
				conn.setIfModifiedSince(lastModifiedDate);

			// getResponseCode sends the request and caches the status, so the second call does not
			// go to the network again.
			if (conn.getResponseCode()== HttpURLConnection.HTTP_NOT_MODIFIED) {//NOT MODIFIED SINCE LAST QUERY
				toRet = "";
			} else
			if (conn.getResponseCode () == HttpURLConnection.HTTP_OK) {
				inputStream = conn.getInputStream();

				toRet = IOUtils.toString(inputStream);

				inputStream.close();
			}
		}
		catch (InterruptedIOException e) {
			// interruzione o timeout: nessuna segnalazione
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally{
			if(conn !=null)
			conn.disconnect();
		}

		return toRet;
	}

	/**
	 * Esegue una richiesta GET di recupero byte-array a un server tramite il protocollo HTTPS
	 *
	 * @param url URL della richiesta
	 * @return la risposta del server
	 */
	public static byte[] httpsGetRawRequest(final String url) {
		return httpsGetRawRequest(url, 0, null);
	}


	/**
	 * Esegue una richiesta GET di recupero byte-array a un server tramite il protocollo HTTPS
	 *
	 * @param url URL della richiesta
	 * @return la risposta del server
	 */
	public static byte[] httpsGetRawRequest(final String url, String authorization) {
		return httpsGetRawRequest(url, 0, authorization);
	}

	/**
	 * Esegue una richiesta GET di recupero byte-array a un server tramite il protocollo HTTPS
	 *
	 * @param url URL della richiesta
	 * @param lastModifiedDate if (lastModifiedDate > 0) conditional GET enabled (req will return 304 Not Modified if the
	 *  input stream doesnt have an update after lastModifiedDate)
	 * @return la risposta del server
	 */
	public static byte[] httpsGetRawRequest(final String url, long lastModifiedDate) {
		return httpsGetRawRequest(url, lastModifiedDate, null);
	}
		/**
	 * Esegue una richiesta GET di recupero byte-array a un server tramite il protocollo HTTPS
	 *
	 * @param url URL della richiesta
	 * @param lastModifiedDate if (lastModifiedDate > 0) conditional GET enabled (req will return 304 Not Modified if the
	 *  input stream doesnt have an update after lastModifiedDate)
     * *  @param authorization header da preimpostare
	 * @return la risposta del server
	 */
	public static byte[] httpsGetRawRequest(final String url, long lastModifiedDate, String authorization) {

		HttpURLConnection conn = null;
		InputStream inputStream;
		// Here a 304 is signalled by a one-byte array holding 0. An empty 200 body gives a
		// zero-length array, and null still means another status or a failure.
		byte[] toRet = null;

		try {
			conn = (HttpURLConnection) new URL(url).openConnection();

			// Preimposto (eventualmente) un header
			if (authorization != null)
				conn.setRequestProperty("Authorization", authorization);

			if(lastModifiedDate>0)
				conn.setIfModifiedSince(lastModifiedDate);

			if (conn.getResponseCode()== HttpURLConnection.HTTP_NOT_MODIFIED) {//NOT MODIFIED SINCE LAST QUERY
				toRet = new byte[]{0};
			} else
			if (conn.getResponseCode () == HttpURLConnection.HTTP_OK) {
				inputStream = conn.getInputStream();

				toRet = IOUtils.toByteArray(inputStream);

				inputStream.close();
			}
		}
		catch (InterruptedIOException e) {
			// interruzione o timeout: nessuna segnalazione
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally{
			if(conn !=null)
			conn.disconnect();
		}

		return toRet;
	}


	/**
	 * Esegue una richiesta POST ad un server tramite il protocollo HTTPS
	 *
	 * @param url URL della richiesta
	 * @param postData coppie parametro/valore
	 * @return la risposta del server
	 */
	public static String httpsPostRequest(final String url, final String postData) {
		return httpsPostRequest(url, postData, (String)null);
	}

	/**
	 * Esegue una richiesta POST ad un server tramite il protocollo HTTPS
	 *
	 * @param url URL della richiesta
	 * @param postData coppie parametro/valore
     * @param authorization header da preimpostare
	 * @return la risposta del server
	 */
	public static String httpsPostRequest(final String url, final String postData, final String authorization) {
		String toRet = null;
		HttpURLConnection urlConnection = null;

		try {
			InputStream inputStream;

			// Content-Length must be the UTF-8 byte count, not postData.length(): "città" is 5
			// chars but 6 bytes. A null postData throws here and the method returns null.
			byte[] postDataBytes = postData.getBytes(StandardCharsets.UTF_8);

			URL uconn = new URL(url);
			urlConnection = (HttpURLConnection) uconn.openConnection();

			// Preimposto (eventualmente) un header
			if (authorization != null)
				urlConnection.setRequestProperty("Authorization", authorization);

			// Method and headers must be set before getOutputStream, which connects; after that
			// they can no longer be changed.
			urlConnection.setRequestMethod("POST");
			urlConnection.setDoInput(true);
			urlConnection.setDoOutput(true);

			urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			urlConnection.setRequestProperty("Content-Length", String.valueOf(postDataBytes.length));

			// The whole body is written before getResponseCode, which completes the request and
			// reads the status.
			urlConnection.getOutputStream().write(postDataBytes);

			if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				inputStream = urlConnection.getInputStream();

				toRet = IOUtils.toString(inputStream);

				inputStream.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			if(urlConnection !=null)
				urlConnection.disconnect();
		}

		return toRet;
	}

	/**
	 * Esegue una richiesta POST (formato json) ad un server tramite il protocollo HTTPS
	 *
	 * @param url URL della richiesta
	 * @param postData corpo JSON della richiesta
	 * @return la risposta del server
	 */
	public static String httpsPostJSONRequest(final String url, final String postData) {
		return httpsPostJSONRequest(url, postData, null);
	}

	/**
	 *  Esegue una richiesta POST (formato json) ad un server tramite il protocollo HTTPS
	 *
	 * @param url URL della richiesta
	 * @param postData corpo JSON della richiesta
     * @param authorization header da preimpostare
	 * @return la risposta del server
	 */
	public static String httpsPostJSONRequest(final String url, final String postData, final String authorization) {
		String toRet = null;
		HttpURLConnection urlConnection = null;
		try {
			InputStream inputStream;
			// Same sequence as the form POST; only the Content-Type differs.
			byte[] postDataBytes = postData.getBytes(StandardCharsets.UTF_8);

			URL uconn = new URL(url);
			urlConnection = (HttpURLConnection) uconn.openConnection();

			// Preimposto (eventualmente) un header
			if (authorization != null)
				urlConnection.setRequestProperty("Authorization", authorization);

			urlConnection.setRequestMethod("POST");
			urlConnection.setDoInput(true);
			urlConnection.setDoOutput(true);

			urlConnection.setRequestProperty("Content-Type", "application/json");
			urlConnection.setRequestProperty("Content-Length", String.valueOf(postDataBytes.length));

			urlConnection.getOutputStream().write(postDataBytes);

			if (urlConnection.getResponseCode() ==HttpURLConnection.HTTP_OK) {
				inputStream = urlConnection.getInputStream();

				toRet = IOUtils.toString(inputStream);

				inputStream.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		finally{
			if(urlConnection!=null)
			urlConnection.disconnect();
		}
		return toRet;
	}

	/**
	 * Turns "a=1&b=2" into {a=1, b=2} with no URL decoding. Every token needs an '=' followed by
	 * text, so "k=", "k" or an empty postData throws, and the multipart request then returns null.
	 * Text after a second '=' is dropped, and a repeated name keeps its last value.
	 */
	private static Map<String, String>extractParams(String postData){
		Map<String, String> paramTokens = new HashMap<>();
		String[] paramsLst = postData.split("&");
		for(String paramValue:paramsLst){
			String[] pairs= paramValue.split("=");
			paramTokens.put(pairs[0],pairs[1]);
		}
		return paramTokens;
	}

	/**
	 * Esegue una richiesta POST di tipo multipart-data, ovvero la piu' idonea nel caso di upload file
	 * @param url URL della richiesta
	 * @param postData coppie param/value per la richiesta normale
	 * @param miPartItems lista dei file binari da uploadare
	 * @return la risposta del server
	 */
	public static String httpsPostRequest(final String url,final String postData, final MultiPartBinaryItem[] miPartItems) {
		return httpsPostRequest(url,postData,miPartItems,null);
	}
		/**
     * Esegue una richiesta POST di tipo multipart-data, ovvero la piu' idonea nel caso di upload file
	 *
	 * @param url URL della richiesta
	 * @param postData coppie param/value per la richiesta normale
	 * @param miPartItems lista dei file binari da uploadare
     * @param authorization header da preimpostare
	 * @return la risposta del server
	 */
	public static String httpsPostRequest(final String url,final String postData, final MultiPartBinaryItem[] miPartItems, String authorization) {
		String toRet= null;

		HttpURLConnection conn = null;

		try {
			URL url2 = new URL(url);
			conn = (HttpURLConnection)url2.openConnection();

			// Preimposto (eventualmente) un header
			if (authorization != null)
				conn.setRequestProperty("Authorization", authorization);

			conn.setRequestMethod("POST");
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + MULTIPART_BOUNDARY);

			// writeBytes emits only the low byte of each char. Keys, values and file names
			// therefore survive only up to U+00FF; higher characters lose their high byte.
			final DataOutputStream dos = new DataOutputStream(conn.getOutputStream());

			Map<String,String>paramsMap = extractParams(postData);

			// Text fields go first, in HashMap order rather than postData order, then files in
			// array order.
			for(String key:paramsMap.keySet()){
				dos.writeBytes(MULTIPART_SPLIT_LINE);
				dos.writeBytes("Content-Disposition: form-data; name=\"" + key + "\"" + MULTIPART_ENDLINE);
				dos.writeBytes("Content-Type: text/plain" + MULTIPART_ENDLINE);
				dos.writeBytes(MULTIPART_ENDLINE);
				// The boundary string must not occur inside any value or file content, or the
				// server will split the part there.
				dos.writeBytes(paramsMap.get(key));
				dos.writeBytes(MULTIPART_ENDLINE);

			}

			for(MultiPartBinaryItem item: miPartItems) {
				dos.writeBytes(MULTIPART_SPLIT_LINE);
				dos.writeBytes("Content-Disposition: form-data; name=\""+ item.paramName+"\"; filename=\"" + item.fileName + "\"" + MULTIPART_ENDLINE);
				// mimeType() is null for an unknown or missing extension and is then written as
				// the text "null".
				dos.writeBytes("Content-Type: " + item.mimeType() + MULTIPART_ENDLINE);
				dos.writeBytes("Content-Transfer-Encoding: binary" + MULTIPART_ENDLINE);
				dos.writeBytes(MULTIPART_ENDLINE);
				// The raw bytes go straight to the stream; nothing is escaped.
				IOUtils.write(item.rawBytes, dos);
				dos.writeBytes(MULTIPART_ENDLINE);
			}
			dos.writeBytes(MULTIPART_END_LINE);


		  // Reading the status sends the assembled body. A null miPartItems fails earlier and the
		  // method returns null.
		  if (conn.getResponseCode () == HttpURLConnection.HTTP_OK) {
			  InputStream inputStream = conn.getInputStream();

			  toRet = IOUtils.toString(inputStream);

			  inputStream.close();
		  }
		} catch (Exception e) {
			e.printStackTrace();
		}
        finally{
			if(conn !=null)
				conn.disconnect();

		}
		
		return toRet;
	}

	/**
	 * Rappresenta un dato binario da uploadare con la cosiddetta "multiPart upload"
	 */
	public static class MultiPartBinaryItem{
		final String paramName;
		final String fileName;
		final byte[] rawBytes;

		public MultiPartBinaryItem(String paramName, String fileName, byte[] rawBytes){
			this.paramName =paramName;
			this.fileName =fileName;
			this.rawBytes =rawBytes;
		}
		/**
		 * Derived from fileName on each call; a name with no dot gives an empty extension.
		 */
		String  extension(){
		 	return MimeTypeMap.getFileExtensionFromUrl(fileName);
		}
		String mimeType(){
			return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension());
		}
	}

	/**
	 * Replaces the process-wide default socket factory for HttpsURLConnection, so only connections
	 * opened afterwards use it. Null key managers also mean platform defaults. If an exception is
	 * thrown, the previous factory stays in place.
	 */
	public static void acceptFakeSSL() {
		try {
			// Install a TLS context backed by the platform's default trust managers
			SSLContext sslContext = SSLContext.getInstance("TLS");
			sslContext.init( null, null, new SecureRandom());
			HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
		} catch (KeyManagementException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
	}
}
