package com.talmelix.icslib;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.webkit.WebView;

/**
 * The web view of ICSActivity. A page can ask for the phone keypad instead of the text keyboard
 * when the user searches by number.
 */
public class ICSWebView extends WebView {
    private boolean numberSearch = false;

    public ICSWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setKeypadSearchType(boolean isNumberSearch) {
        numberSearch = isNumberSearch;
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        InputConnection connection = super.onCreateInputConnection(outAttrs);
        if (numberSearch) outAttrs.inputType = InputType.TYPE_CLASS_PHONE;
        return connection;
    }
}
