/*
 * Maps the locale code saved by LocaleHelper to a language word once, at construction. "mr"
 * becomes marathi, "hi" becomes hindi, and any other code becomes english, in any letter case.
 */
package com.dalnovan.app.helper;

import android.content.Context;

public class PersistLangHelper {

    Context context;
    String persistLang;
    String currentPersistLang;

    public PersistLangHelper(Context context) {
        this.context = context;

        persistLang = LocaleHelper.getLanguage(context);
        if (persistLang.equalsIgnoreCase("mr")) {
            currentPersistLang = "marathi";
        } else if (persistLang.equalsIgnoreCase("hi")) {
            currentPersistLang = "hindi";
        } else {
            currentPersistLang = "english";
        }
    }

    public String getCurrentPersistLang() {
        return currentPersistLang;
    }

}
