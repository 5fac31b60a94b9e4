package cn.com.ralvivan.sdkupdate;

import java.net.MalformedURLException;
import java.net.URL;

final class IdCardUrlBuilder {
    static boolean enabled = false;

    // The service is reached on the port after the given one.
    static URL buildIdCardVersionUrl(String serverIp, int port) throws MalformedURLException {
        // Surrounding whitespace is dropped so a padded host still parses, and a null serverIp
        // throws NullPointerException here.
        String cleanIp = serverIp.trim();
        int portPlusOne = port + 1;
        String urlString = "http://" + cleanIp + ":" + portPlusOne + "/wltbmp/IdCardVersion";
        return new URL(urlString);
    }

    static URL buildIdCardUrl(String serverIp, int port) throws MalformedURLException {
        String cleanIp = serverIp.trim();
        int portPlusOne = port + 1;
        String urlString = "http://" + cleanIp + ":" + portPlusOne + "/wltbmp/IdCard";
        return new URL(urlString);
    }
}
