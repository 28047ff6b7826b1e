/*
 * Two blocking HTTP helpers that each return the whole response body as bytes, or null when the
 * request fails. doConnect uses URLConnection and sends an optional string body; sendFile uses the
 * Apache HttpClient to post a file with extra headers, then shuts its connection manager down.
 */
package org.syrorel.utils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.FileEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class NetUtils {

	public static byte[] doConnect(String aurl, String post) {
		try {
			URL url = new URL(aurl);
			URLConnection	urlConn = url.openConnection();
			urlConn.setRequestProperty("User-Agent", "MGB Client");
			urlConn.setRequestProperty("Connection", "close");

			// A null post means no body is written; otherwise the string is written in the
			// platform default charset before connect, and setDoOutput(true) makes an HTTP
			// connection send it as a POST.
			if (post != null) {
				urlConn.setDoOutput(true);
				urlConn.setRequestProperty("METHOD", "POST");
				urlConn.setRequestProperty("Content-Type", "application/octet-stream");
				OutputStreamWriter wr = new OutputStreamWriter(urlConn.getOutputStream());
				wr.write(post);
				wr.flush();
				wr.close();
			}

			urlConn.connect();
			byte[] fileBin = new byte[4096];
			BufferedInputStream dis = new BufferedInputStream(urlConn.getInputStream());

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// The body is gathered in 4096-byte reads until read returns 0 or -1; any exception
			// along the way, including one for an HTTP error status, makes the method return null.
			for (int count = 0; (count = dis.read(fileBin)) > 0; baos.write(fileBin, 0, count));
			byte[] ret = baos.toByteArray();
			baos.close();
			dis.close();
			return ret;
		} catch (Exception e) {}
		return null;
	}

	public static byte[] sendFile(String aurl, File file, String mime, HashMap<String, String> map) {
		HttpClient httpclient = new DefaultHttpClient();
		HttpParams httpParameters = httpclient.getParams();
		// Connecting may take up to 3 seconds and each wait for data up to 10 seconds before the
		// request fails.
		HttpConnectionParams.setConnectionTimeout(httpParameters, 3000);
		HttpConnectionParams.setSoTimeout(httpParameters, 10000);
		httpParameters.setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
		
		
		byte[] ret = null;
		try {
			HttpPost httppost = new HttpPost(aurl);
			if (file != null) {
				// With no file, the post has no body; with a file but no type, it is sent as
				// application/octet-stream.
				if (mime==null) mime = "application/octet-stream";
				FileEntity fentity = new FileEntity(file, mime); 
				httppost.setEntity(fentity);
			}
			if (map != null) {
				Iterator<Map.Entry<String, String>> iter = map.entrySet().iterator();
				while (iter.hasNext()) {
					Map.Entry<String, String> entry = iter.next();
					httppost.addHeader(entry.getKey(), entry.getValue());
				}
			}
			HttpResponse response = httpclient.execute(httppost);
			HttpEntity resEntity = response.getEntity();
			if (resEntity != null) {
				InputStream is = resEntity.getContent();

				// The body is read to its end, so a reply without a length (chunked) comes whole.
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				FileUtils.copyStream(is, body);
				ret = body.toByteArray();
				is.close();
				resEntity.consumeContent();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		// Exceptions are caught above, so the connection manager is shut down whether the request
		// succeeded or not.
		if (httpclient != null) httpclient.getConnectionManager().shutdown();
		return ret;
	}
}
