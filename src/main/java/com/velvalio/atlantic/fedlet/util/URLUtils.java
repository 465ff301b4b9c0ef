package com.velvalio.atlantic.fedlet.util;

import javax.servlet.http.HttpServletRequest;

/**
 * Static helpers only; the private constructor prevents instantiation.
 */
public class URLUtils {

    private URLUtils() {
    }

    //This method validates URLs to protect from Cross-site scripting.
    public static String validateURLAgainstCrossSiteScriptingAttacks(String url) {
        // _ Prevent Cross-site scripting attacks
        // Replace < and > by html entity.
        url = url.replaceAll("<", "&lt;").replaceAll(">", "&gt;");

        // _ Prevent javascript execution by removing eval() from url.
        url = url.replaceAll("eval\\((.*)\\)", "");

        // _ Prevent cross-site script vulnerabilities. Removes any javascript:()
        // (or javascript:[])
        // to prevent inline script execution.
        url = url.replaceAll("[\\\"\\'][\\s]*((?i)javascript):(.*)[\\\"\\']", "\"\"");

        return url;
    }

    //This method validates URLs to protect from CRLF Injection.
    public static String validateURLAgainstCRLFInjection(String url) {
        // _ Protect against and HTTP Response Splitting/CRLF injection attacks
        // Remove /r and /n from the url.
        url = url.replace("\r", "");
        url = url.replace("\n", "");
        // Remove URL encoded %0d and %0a
        url = url.replaceAll("(?i)%0d", "");
        url = url.replaceAll("(?i)%0a", "");
        // Remove other combinations
        url = url.replace('\n', '\0');
        url = url.replace('\r', '\0');
        return url;
    }

    public static String validateURL(String url) {
        // url must not be null; cross-site scripting filtering runs before CRLF removal.
        url = validateURLAgainstCrossSiteScriptingAttacks(url);
        url = validateURLAgainstCRLFInjection(url);
        return url;
    }

    /**
     * Returns the request url encoded in the current request adjusted to fit the samlMetadata, that the probe was initiated with the correct SSL configuration
     * and removing the doSessionCheck param
     */
    public static String getCurrentRequestURL(HttpServletRequest request) {
        String currentRequestURL = request.getRequestURL().toString();

        if (request.getQueryString() != null) {
            String queryString = request.getQueryString();
            // Removes only the first doSessionCheck parameter with its value and the & that joins it
            // to the others, e.g. "a=1&doSessionCheck=true&b=2" and "doSessionCheck=true&a=1&b=2"
            // become "a=1&b=2". The name is hard-coded and must match
            // FedletConstants.REQUEST_PARAM_FORCE_SESSIONCHECK.
            String cleanedQueryString = queryString.replaceFirst("^doSessionCheck[^&]*&?|&doSessionCheck[^&]*", "");
            // If doSessionCheck was the only parameter, no trailing '?' is appended.
            if (!cleanedQueryString.isEmpty()) {
                currentRequestURL += '?' + cleanedQueryString;
            }
        }

        // Needs a FedletConfiguration in the servlet context, otherwise getInstance throws
        // IllegalStateException.
        if (FedletConfiguration.getInstance(request).getSamlMetadata().getSpBaseUrl().startsWith("https://")
                && currentRequestURL.startsWith("http://")) {
            // request was http, metadata are https --> fix the scheme only, not URLs in the query
            currentRequestURL = currentRequestURL.replaceFirst("http://", "https://");
        }

        return currentRequestURL;
    }

    public static String getCurrentRequestHostname(HttpServletRequest request) {

        String requestURL = getCurrentRequestURL(request);
        // Host and port up to the end of the context path, which starts at the first '/' after the
        // host; the servlet path can be empty, so it does not mark the end.
        int hostStart = requestURL.indexOf(request.getServerName());
        return requestURL.substring(hostStart, requestURL.indexOf('/', hostStart) + request.getContextPath().length());
    }

    public static String appendNoSessionCheckParamToUrlIfNecessary(HttpServletRequest request, String url) {

        // The noSessionCheck flag is only added for URLs pointing at this host and context path.
        if (url.contains(getCurrentRequestHostname(request))) {
            url = appendParamToUrl(url, FedletConstants.REQUEST_PARAM_NO_SESSIONCHECK, null);
        }

        return url;
    }

    public static String appendParamToUrl(String url, String paramName, String paramValue) {

        if (url == null) {
            throw new IllegalArgumentException("missing parameter url.");
        }

        if (paramName == null) {
            throw new IllegalArgumentException("missing parameter paramName.");
        }

        //If no query string parameters are available add a ?.
        if (url.contains("?")) {
            url = url + "&";
        } else {
            url = url + "?";
        }

        url = url + paramName;

        // A null value appends the bare name, e.g. "x?a=1" plus noSessionCheck gives
        // "x?a=1&noSessionCheck".
        if (paramValue != null) {
            url = url + "=" + paramValue;
        }

        return url;
    }
}
