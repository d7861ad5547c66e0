/*
 * Drives the browser's address bar: an EditText, one button that acts as clear, stop or reload,
 * and a Suggest list below it. Typing into or focusing the field shows suggestions for the current
 * text. Pressing Enter, an IME action or a suggestion sends either a URL or plain search text to
 * the OnAddressBarActionListener and hides the keyboard. invalidateAddressBarButton recomputes the
 * button's role from the text, the loading flag set by setLoading, the focus flag and the last URL
 * given to setUrl. setUrl also decides what the field shows for a page: its query, nothing, or the
 * address without its scheme.
 */
package ru.pelraro.search.addressbar;

import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import java.net.IDN;

import ru.pelraro.search.MainActivity;
import ru.pelraro.search.R;
import ru.pelraro.search.util.DebugLog;
import ru.pelraro.search.util.KeyboardUtils;
import ru.pelraro.search.util.UrlUtils;

public class AddressBar {
  private OnAddressBarActionListener mAddressBarActionListener;

  public static final String TAG = "AddressBar";

  /**
   * The button's possible roles; the click handler acts only on the three non-negative ones, so a
   * click in INVISIBLE_STATE does nothing.
   */
  public static final int INVISIBLE_STATE = -1;
  public static final int CLEAR_BUTTON_STATE = 0;
  public static final int STOP_LOADING_BUTTON_STATE = 1;
  public static final int UPDATE_BUTTON_STATE = 2;

  /**
   * Public, but written only by invalidateAddressBarButton; the click handler reads it to choose
   * which listener method to call.
   */
  public int mClearUpdateStopButtonState = INVISIBLE_STATE;
  private boolean mIsLoading = false;
  private Suggest mSuggest = null;
  private ImageButton mClearUpdateStopButtonView;
  private EditText mEditTextView;
  /**
   * Set only through onFocusChanged, so it tracks what was last reported to the listener rather
   * than the view's actual focus.
   */
  private boolean mHasFocus = false;
  private String mUrl;

  /**
   * Callbacks to the host; every call site checks for a null listener, so the bar works before a
   * listener is set.
   */
  public interface OnAddressBarActionListener {
    void onClearPressed();
    void onReloadPressed();
    void onStopLoadingPressed();
    void onSearchUrl(String url);
    void onSearchText(String text);
    void getMyFocus();
    void onFocusChanged(boolean hasFocus);
  }

  public AddressBar(final MainActivity mainActivity) {
    
    // Suggestion clicks are routed like a submitted search: text goes to onSearchText, links go to
    // onSearchUrl, and the keyboard is hidden in both cases.
    mSuggest = new Suggest(mainActivity, mEditTextView);
    mSuggest.setOnSuggestClickedListener(new Suggest.OnSuggestClickedListener() {
      
      @Override
      public void onTextClicked(String text) {
        if (mAddressBarActionListener != null) {
          mAddressBarActionListener.onSearchText(text);
        }
        hideKeyboard();
      }
      
      @Override
      public void onLinkClicked(String url) {
        if (mAddressBarActionListener != null) {
          mAddressBarActionListener.onSearchUrl(url);
        }
        hideKeyboard();
      }
    });

    mClearUpdateStopButtonView = (ImageButton) mainActivity.findViewById(R.id.clearBtn);
    mClearUpdateStopButtonView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // invalidateAddressBarButton sets the icon and the state together, so a click does what
        // the icon shows; clearing also empties the field, which makes the text watcher hide the
        // button.
        switch (mClearUpdateStopButtonState) {
          case CLEAR_BUTTON_STATE:
            mEditTextView.setText("");
            if (mAddressBarActionListener != null) {
              mAddressBarActionListener.onClearPressed();
            }
            break;
          case STOP_LOADING_BUTTON_STATE:
            if (mAddressBarActionListener != null) {
              mAddressBarActionListener.onStopLoadingPressed();
            }
            break;
          case UPDATE_BUTTON_STATE:
            if (mAddressBarActionListener != null) {
              mAddressBarActionListener.onReloadPressed();
            }
            break;
          default:
            break;
        }
      }
    });

    mEditTextView = (EditText) mainActivity.findViewById(R.id.addressBar);
    mEditTextView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE);
    mEditTextView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        DebugLog.log(TAG, "setOnEditorActionListener: onEditorAction");
        // Any of these three IME actions submits the search; the listener returns true for every
        // action, so the IME's default handling never runs.
        if (actionId == EditorInfo.IME_ACTION_NEXT
            || actionId == EditorInfo.IME_ACTION_SEARCH
            || actionId == EditorInfo.IME_ACTION_DONE) {
          startSearch();
        }
        return true;
      }
    });
    mEditTextView.setOnKeyListener(new View.OnKeyListener() {

      @Override
      public boolean onKey(View v, int keyCode, KeyEvent event) {
        DebugLog.log(TAG, "setOnKeyListener: onKey");
        // Back leaves edit mode but stays on the page: loss of focus is reported, the host is
        // asked to take focus, and the button returns to its unfocused role, such as reload on a
        // normal page.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
          onFocusChanged(false);
          if (mAddressBarActionListener != null) {
            mAddressBarActionListener.getMyFocus();
          }
          invalidateAddressBarButton(false);
          return true;
        }

        // Enter searches on key up only; key down is consumed too, or the field would hand it to
        // the editor-action listener as its IME action and search twice.
        if (keyCode == KeyEvent.KEYCODE_ENTER) {
          if (event.getAction() == KeyEvent.ACTION_UP) {
            startSearch();
          }
          return true;
        }
        return false;
      }
    });
    
    // Gaining focus shows suggestions for the text already in the field; losing focus hides them.
    mEditTextView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      
      @Override
      public void onFocusChange(View v, boolean hasFocus) {
        onFocusChanged(hasFocus);
        invalidateAddressBarButton(hasFocus);
        
        if (hasFocus) {
          mSuggest.show(mEditTextView.getText().toString());
        } else {
          mSuggest.hide();
        }
      }
    });
    
    // A long press counts as gaining focus, so the button becomes clear; returning false lets the
    // default long-click handling, such as text selection, still run.
    mEditTextView.setOnLongClickListener(new View.OnLongClickListener() {
      
      @Override
      public boolean onLongClick(View v) {
        onFocusChanged(true);
        invalidateAddressBarButton(true);
        return false;
      }
    });
    
    mEditTextView.addTextChangedListener(new TextWatcher() {

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {

      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {

      }

      @Override
      public void afterTextChanged(Editable s) {
        // This always passes true, so after any edit the button becomes clear whenever the text is
        // non-empty and no page is loading, even without focus.
        invalidateAddressBarButton(true);
        
        // Only a focused field asks for suggestions, so setText calls from setUrl or autoCorrect
        // made while unfocused just hide the list.
        if (mHasFocus) {
          mSuggest.show(mEditTextView.getText().toString());
        } else {
          mSuggest.hide();
        }
      }
    });
  }

  public void setOnAddressBarActionListener(OnAddressBarActionListener addressBarActionListener) {
    mAddressBarActionListener = addressBarActionListener;
  }

  /**
   * The button is refreshed at once, so it switches between stop and clear or reload as loading
   * starts and ends.
   */
  public void setLoading(boolean isLoading) {
    mIsLoading = isLoading;
    invalidateAddressBarButton(mHasFocus);
  }

  public String getText() {
    return mEditTextView.getText().toString();
  }

  /**
   * Stores the URL for the system-page check in invalidateAddressBarButton, then fills the field:
   * a go-search URL shows its query, a system page shows nothing, and other URLs lose their scheme
   * and show the host in Unicode form.
   */
  public void setUrl(String url) {
    mUrl = url;
    if (UrlUtils.isGoMailRu(url)) {
      String query = UrlUtils.getQueryFromGoMailRuUrl(url);
      mEditTextView.setText(query);
    } else if (UrlUtils.isSystemPage(url)) {
      mEditTextView.setText("");
    } else {
      Uri uri = Uri.parse(url);
      if (uri.getHost() != null) {
        String part = uri.getEncodedSchemeSpecificPart(); // //www.example.com:8012/index%20%26.php 
        // java.net.IDN is available from API 9; on older versions the host stays in its ASCII
        // form.
        String unicodeHost = Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD ? IDN.toUnicode(uri.getHost()) : uri.getHost();
        // Only the leading "//" goes; one in the path stays.
        String domain = part.replaceFirst("//", "").replace(uri.getHost(), unicodeHost);
        mEditTextView.setText(domain);
      } else {
        // A URL without a host, such as a mailto: link, is shown exactly as given.
        mEditTextView.setText(url);
      }
    }
  }

  private void startSearch() {
    String url = mEditTextView.getText().toString();
    if (UrlUtils.isUrl(url)) {
      if (UrlUtils.isAddPref(url)) {
        url = "http://" + url;
      }
      if (mAddressBarActionListener != null) {
        mAddressBarActionListener.onSearchUrl(url);
      }

      hideKeyboard();
    } else {
      if (mAddressBarActionListener != null) {
        mAddressBarActionListener.onSearchText(url);
      }

      hideKeyboard();
    }
  }

  /**
   * Replaces the field text; the text watcher then refreshes the button and, if the field has
   * focus, the suggestions.
   */
  public void autoCorrect(String pattern) {
    mEditTextView.setText(pattern);
  }

  /**
   * The listener is told of the change before mHasFocus is updated.
   */
  public void onFocusChanged(boolean hasFocus) {
    if (mAddressBarActionListener != null) {
      mAddressBarActionListener.onFocusChanged(hasFocus);
    }
    
    mHasFocus = hasFocus;
  }

  /**
   * Rules in priority order: empty text hides the button; otherwise loading gives stop, then focus
   * gives clear, then a non-system page gives reload, and a system page without focus hides it.
   * For example, text "example.com", no loading, no focus and a normal page give
   * UPDATE_BUTTON_STATE.
   */
  public void invalidateAddressBarButton(boolean hasFocus) {
    if (mEditTextView.getText().toString().equals("")) {
      mClearUpdateStopButtonState = INVISIBLE_STATE;
      mClearUpdateStopButtonView.setVisibility(View.GONE);
    } else {
      mClearUpdateStopButtonView.setVisibility(View.VISIBLE);
      if (mIsLoading) {
        mClearUpdateStopButtonState = STOP_LOADING_BUTTON_STATE;
        mClearUpdateStopButtonView.setImageResource(R.drawable.erase_icon);
      } else if (hasFocus) {
        mClearUpdateStopButtonState = CLEAR_BUTTON_STATE;
        mClearUpdateStopButtonView.setImageResource(R.drawable.clear_icon);
      } else if (!UrlUtils.isSystemPage(mUrl)) {
        mClearUpdateStopButtonState = UPDATE_BUTTON_STATE;
        mClearUpdateStopButtonView.setImageResource(R.drawable.update_icon);
      } else {
        mClearUpdateStopButtonState = INVISIBLE_STATE;
        mClearUpdateStopButtonView.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Focuses the field and then opens the keyboard after a delay.
   */
  public void requestFocus() {
    mEditTextView.requestFocus();
    mEditTextView.requestFocusFromTouch();
    showKeyboard();
  }

  public void showKeyboard() {
    // The keyboard opens 250 ms later through a Handler on the calling thread's Looper, after the
    // focus change; the calling thread must therefore have a Looper, such as the UI thread.
    new Handler().postDelayed(new Runnable() {
      public void run() {
        KeyboardUtils.showKeyboard(mEditTextView);
      }
    }, 250);
  }

  public void hideKeyboard() {
    KeyboardUtils.hideKeyboard(mEditTextView);
  }
}
