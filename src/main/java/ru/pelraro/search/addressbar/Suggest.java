/*
 * Fetches search suggestions for the typed text and shows them in a ListView. getSuggest cancels
 * any running task and starts an AsyncTask whose background step downloads JSON, parses it into
 * suggestItems and stores the query the server echoes back. onPostExecute then shows or hides the
 * list and copies the map into the adapter. Asking again for the last answered query reuses the
 * stored items without a request. Tapping a site row passes a redirect link to the listener;
 * tapping any other row passes its text.
 */
package ru.pelraro.search.addressbar;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.search.HttpTransportManager;
import ru.pelraro.search.MainActivity;
import ru.pelraro.search.R;
import ru.pelraro.search.util.DebugLog;

public class Suggest {
  private final String TAG = "Suggest";
  private static final String AUTO_COMPLETE_JSON_URL = "https://suggests.go.pelraro.ru/app?q=";
  private ListView viewSuggest;
  private Context context;
  /**
   * Keyed by display position starting at 0. Site rows hold {type, text, mus flag, favicon, link,
   * sig, site} and other rows hold {type, text, mus}, so only site rows have indices 3 to 6.
   */
  private Map<Integer, String[]> suggestItems = new HashMap<Integer, String[]>();
  private SuggestAdapter adapter;
  /**
   * The query the server reported for the stored items, or null when they answer no known query;
   * it lets a repeated request skip the network.
   */
  private String query = null;
  private AsyncTaskSuggest taskSuggest;
  private OnSuggestClickedListener mOnSuggestClickedListener;

  public interface OnSuggestClickedListener {
    void onTextClicked(String text);
    void onLinkClicked(String url);
  }

  public Suggest(MainActivity mainActivity, EditText editTextView) {
    this.context = mainActivity;

    viewSuggest = (ListView) mainActivity.findViewById(R.id.viewSuggest);
    viewSuggest.setOnItemClickListener(new AdapterView.OnItemClickListener() {

      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        DebugLog.log(TAG, "onItemClick" + position);
        selectedSuggest(position);
      }
    });

    adapter = new SuggestAdapter(this.context, R.layout.suggest_item, suggestItems);
    viewSuggest.setAdapter(adapter);
  }
  
  public void setOnSuggestClickedListener(OnSuggestClickedListener suggestListener) {
    mOnSuggestClickedListener = suggestListener;
  }

  public void hide() {
    suggestToggle(false);
  }

  public void show(String stringQuery) {
    getSuggest(stringQuery);
  }

  /**
   * Runs on the background thread; the query is URL-encoded as UTF-8 and appended to the endpoint,
   * and network exceptions are only printed.
   */
  private void load(String stringQuery) {

    try {
      String url;
      HttpResponse response;

      url = AUTO_COMPLETE_JSON_URL + URLEncoder.encode(stringQuery, "utf-8");
      response = HttpTransportManager.doGet(url, null, null);

      if (response == null) {
        DebugLog.log(TAG, "response==null");
      }

      String json = HttpTransportManager.getResponseBody(response);
      DebugLog.log(TAG, json);
      parseSuggest(json);

    } catch (ClientProtocolException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * Called on the main thread from onPostExecute and from getSuggest. The adapter keeps its own
   * copy of the map, so later clears of suggestItems do not change the list until the next finish.
   */
  private void finish() {
    if (suggestItems.isEmpty()) {
      suggestToggle(false);

    } else {
      suggestToggle(true);
      ((Activity) context).runOnUiThread(new Runnable() {

        @Override
        public void run() {
          adapter.setItems(suggestItems);
        }
      });
    }
  }
  
  private void suggestToggle(boolean showFlag) {
    if (showFlag == true) {
      viewSuggest.setVisibility(View.VISIBLE);
    } else {
      viewSuggest.setVisibility(View.GONE);
    }
  }
  
  /**
   * Empty or whitespace-only text hides the list. For example, typing "ab" after the server has
   * answered "ab" shows the stored rows again, while "abc" starts a new request.
   */
  private void getSuggest(String stringQuery) {
    if (taskSuggest != null){
      // A cancelled AsyncTask does not run its onPostExecute, so the older task never calls
      // finish.
      taskSuggest.cancel(true);
    }
    
    if (stringQuery.trim().length() > 0) {
      if (query != null && query.equals(stringQuery)){
        finish();
      }
      else {
        // The new task clears the items, so they no longer answer the old query.
        query = null;
        taskSuggest = new AsyncTaskSuggest();
        taskSuggest.execute(stringQuery);
      }
    } else {
      suggestToggle(false);
    }
  }
  
  /**
   * Site rows come first, followed only by items of type "lite". A missing key throws
   * JSONException, which is printed and keeps the rows parsed so far; query stays null if the
   * exception comes before "terms" is read.
   */
  private void parseSuggest(String response) {
    DebugLog.log(TAG, "parseSuggest");
    suggestItems.clear();
    int i = 0;
    query = null;
    
    JSONObject jsonObject;
    
    try {
      jsonObject = new JSONObject(response);
      JSONArray arraySite = jsonObject.getJSONArray("sites");
      JSONArray arrayItems = jsonObject.getJSONArray("items");
      
      JSONObject terms = jsonObject.getJSONObject("terms");
      query = terms.getString("query");
      
      for (int z = 0; z < arraySite.length(); z++) {
        
        String favicon = arraySite.getJSONObject(z).getString("favicon");
        String link = arraySite.getJSONObject(z).getString("link");
        String sig = arraySite.getJSONObject(z).getString("sig");
        String site = arraySite.getJSONObject(z).getString("site");
        String text = arraySite.getJSONObject(z).getString("text");
        String type = arraySite.getJSONObject(z).getString("type");

        suggestItems.put(i, new String[] {
            type, text, "false", favicon, link, sig, site
        });

        i++;
      }

      for (int z = 0; z < arrayItems.length(); z++) {
        String type = arrayItems.getJSONObject(z).getString("type");
        if (type.equals("lite")) {
          String text = arrayItems.getJSONObject(z).getString("text");
          // This reads "type" again, so the stored type of these rows is always "lite".
          String mobile = arrayItems.getJSONObject(z).getString("type");
          String mus = "false";
          if (arrayItems.getJSONObject(z).has("mus")) {
            mus = arrayItems.getJSONObject(z).getString("mus");
          } else {
            mus = "false";
          }

          suggestItems.put(i, new String[] {
              mobile, text, mus
          });

          i++;
        }
      }

    } catch (JSONException e) {
      e.printStackTrace();
    }
  }
  
  /**
   * position is used directly as the map key; a row with no entry just hides the list.
   */
  private void selectedSuggest(int position) {
    String[] selectedSuggest = (String[]) adapter.getItem(position);

    if (selectedSuggest == null) {
      suggestToggle(false);
      return;
    }

    String text = selectedSuggest[1];
    if (selectedSuggest[0].equals("site")) {
      String link_addr = selectedSuggest[4];
      String sig = selectedSuggest[5];
      // Site rows open a redirect link built from the encoded text, the encoded target link and
      // the server's signature, which is not encoded.
      String go_redir = String.format("https://go.pelraro.ru/redir?q=%s&type=sg&via_page=1&redir=%s&sig=%s",
          Uri.encode(text),
          Uri.encode(link_addr),
          sig);
      
      if (mOnSuggestClickedListener != null) {
        mOnSuggestClickedListener.onLinkClicked(go_redir);
      }
      
    } else {
      if (mOnSuggestClickedListener != null) {
        mOnSuggestClickedListener.onTextClicked(text);
      }
    }
    
    suggestToggle(false);
  }

  /**
   * doInBackground clears and refills the shared map off the main thread; onPostExecute then runs
   * finish on the main thread.
   */
  private class AsyncTaskSuggest extends AsyncTask<String, Integer, Void> {

    @Override
    protected void onPreExecute() {
      super.onPreExecute();
    }

    @Override
    protected Void doInBackground(String... params) {
      suggestItems.clear();
      load(params[0]);
      return null;
    }

    @Override
    protected void onPostExecute(Void result) {
      super.onPostExecute(result);
      finish();
    }
  }
}
