package ru.pelraro.search.util;

import android.content.Context;
import android.content.res.Resources;

public class ResourceUtil {

    private static final String STRING_REF = "@string/";

    /**
     * Resolves a string reference, either the literal "@string/name" that XML text nodes keep or
     * the compiled attribute form "@1234567"; any other text comes back unchanged.
     */
    public static String getStringResource(Context context, String text) {
        if (text == null)
            return null;
        Resources res = context.getResources();
        if (text.startsWith(STRING_REF)) {
            int id = res.getIdentifier(text.substring(STRING_REF.length()), "string", context.getPackageName());
            if (id != 0)
                return res.getString(id);
        } else if (text.matches("@\\d+")) {
            return res.getString(Integer.parseInt(text.substring(1)));
        }
        return text;
    }
}
