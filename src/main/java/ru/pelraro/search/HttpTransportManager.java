/*
 * Static helpers that send blocking HTTP POST and GET requests through the Apache client, with
 * headers given as two parallel lists of names and values, and that read a response body into a
 * string. Each call creates a new DefaultHttpClient. An empty URL, or header lists of unequal
 * length, return null before anything is sent; network and protocol errors reach the caller as
 * exceptions.
 */
package ru.pelraro.search;

import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;

import ru.pelraro.search.util.DebugLog;

public class HttpTransportManager {
    public static final String TAG = "HttpTransportManager";

    public static HttpResponse doPost(String url, String[] headerFields, String[] headerValues, StringEntity requestBody) throws ClientProtocolException, IOException {
        HttpClient client;
        HttpResponse response;
        if (TextUtils.isEmpty(url)) {
            Log.e(TAG, "doPost was called with null or empty url");
            return null;
        }

        client = new DefaultHttpClient();
        // URI.create throws IllegalArgumentException for a malformed URL, which is not among the
        // declared exceptions.
        URI website = URI.create(url);
        HttpPost request = new HttpPost(website);
        // Connection timeout of 50000 ms, fifty seconds; it is set for POST only, while GET keeps
        // the client default.
        request.getParams().setParameter("http.connection.timeout", 50000);

        // Headers are sent only when both lists are given; if either is null, no headers are sent.
        if (headerValues != null && headerFields != null) {
            if (headerFields.length != headerValues.length) {
                Log.e(TAG, "doPost received invalid header fields / values combination.");
                return null;
            }

            // Pairs by index: headerFields[i] goes with headerValues[i].
            for (int i = 0; i < headerFields.length; i++) {
                request.addHeader(headerFields[i], headerValues[i]);
                DebugLog.log(TAG, "header: " + headerFields[i] + " : " + headerValues[i]);
            }
        }

        request.setEntity(requestBody);

        DebugLog.log(TAG, "Sending post request to: " + url);
        DebugLog.log(TAG, "Request body: " + requestBody);

        // Blocks until the server answers; Android throws NetworkOnMainThreadException if this
        // runs on the main thread.
        response = client.execute(request);
        DebugLog.log(TAG, "Response code: " + response.getStatusLine().getStatusCode());

        return response;
    }

    public static HttpResponse doGet(String url, ArrayList<String> headerFields, ArrayList<String> headerValues) throws ClientProtocolException, IOException {
        HttpClient client;
        HttpResponse response;
        if (TextUtils.isEmpty(url)) {
            Log.e(TAG, "doGet was called with null or empty url");
            return null;
        }

        client = new DefaultHttpClient();
        URI website = URI.create(url);
        HttpGet request = new HttpGet(website);


        // Same pairing rules as doPost: both lists or no headers, and unequal sizes return null.
        if (headerValues != null && headerFields != null) {
            if (headerFields.size() != headerValues.size()) {
                Log.e(TAG, "doPost received invalid header fields / values combination.");
                return null;
            }
            for (int i = 0; i < headerFields.size(); i++) {
                request.addHeader(headerFields.get(i), headerValues.get(i));
            }
        }

        DebugLog.log(TAG, "Sending Get request to: " + url);
        response = client.execute(request);
        DebugLog.log(TAG, "Response code: " + response.getStatusLine().getStatusCode());
        return response;
    }

    public static String getResponseBody(HttpResponse response) throws IllegalStateException, IOException {
        InputStream in;
        HttpEntity entity;
        entity = response.getEntity();
        in = entity.getContent();

        // Decodes with the platform default charset, not a charset taken from the response.
        InputStreamReader inputStreamReader = new InputStreamReader(in);
        BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
        String line = null;
        StringBuilder stringBuilder = new StringBuilder();
        // readLine drops line endings, so a body of "a\nb" comes back as "ab".
        while ((line = bufferedReader.readLine()) != null) {
            stringBuilder.append(line);
        }
        return stringBuilder.toString();
    }
}
