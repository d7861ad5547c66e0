package ru.pelraro.search.util;

public class Telemetry {

    /**
     * Value of one cookie in a Cookie header such as "a=1; mrcu=XYZ"; null when cookies is null
     * or has no cookie with exactly that name.
     */
    public static String getCookieValue(String cookies, String name) {
        if (cookies == null)
            return null;
        for (String part : cookies.split(";")) {
            String cookie = part.trim();
            int eq = cookie.indexOf('=');
            if (eq > 0 && cookie.substring(0, eq).trim().equals(name)) {
                return cookie.substring(eq + 1).trim();
            }
        }
        return null;
    }
}
