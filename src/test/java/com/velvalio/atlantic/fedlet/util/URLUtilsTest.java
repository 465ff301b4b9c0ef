package com.velvalio.atlantic.fedlet.util;

import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.Mockito.*;

import com.velvalio.atlantic.fedlet.saml.SAMLMetaData;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.Test;

class URLUtilsTest {

    @Test
    void validateURLRemovesScriptAndLineBreaks() {
        assertEquals("http://sp/a?x=&lt;script&gt;", URLUtils.validateURL("http://sp/a?x=<script>"));
        // The eval(...) call is removed entirely, leaving the parameter empty.
        assertEquals("http://sp/a?x=", URLUtils.validateURL("http://sp/a?x=eval(alert(1))"));
        // The single quotes become double quotes, and the javascript: content between them is
        // removed.
        assertEquals("http://sp/a?x=\"\"", URLUtils.validateURL("http://sp/a?x='javascript:alert(1)'"));
        // Both the encoded CR LF (in either letter case) and the raw CR LF are removed, so the
        // result holds no line break.
        assertEquals("http://sp/aSet-Cookie:x", URLUtils.validateURL("http://sp/a%0d%0ASet-Cookie:\r\nx"));
    }

    @Test
    void currentRequestURLDropsDoSessionCheckAndFollowsTheHttpsOfTheMetadata() {
        // doSessionCheck goes with its value and one joining &, leaving a=1&b=2.
        assertEquals("http://sp/app/page?a=1&b=2", URLUtils.getCurrentRequestURL(request("http://sp/app", "a=1&doSessionCheck=true&b=2")));
        // When it is the only parameter, the ? goes as well.
        assertEquals("http://sp/app/page", URLUtils.getCurrentRequestURL(request("http://sp/app", "doSessionCheck")));
        // The request URL is http, but the result takes https from spBaseUrl.
        assertEquals("https://sp/app/page?a=1", URLUtils.getCurrentRequestURL(request("https://sp/app", "a=1")));
    }

    @Test
    void noSessionCheckIsAppendedForUrlsOfThisContextAlsoWhenTheServletPathIsEmpty() {
        // The query string is null. Server name and context path match the target URL, and an
        // empty servlet path must still count as this context, so ?noSessionCheck is added.
        HttpServletRequest request = request("http://sp/app", null);
        when(request.getServerName()).thenReturn("sp");
        when(request.getContextPath()).thenReturn("/app");
        when(request.getServletPath()).thenReturn("");
        assertEquals("http://sp/app/home?noSessionCheck", URLUtils.appendNoSessionCheckParamToUrlIfNecessary(request, "http://sp/app/home"));
    }

    private static HttpServletRequest request(String spBaseUrl, String queryString) {
        SAMLMetaData metaData = mock(SAMLMetaData.class);
        when(metaData.getSpBaseUrl()).thenReturn(spBaseUrl);
        FedletConfiguration configuration = mock(FedletConfiguration.class);
        when(configuration.getSamlMetadata()).thenReturn(metaData);
        ServletContext context = mock(ServletContext.class);
        when(context.getAttribute(FedletConfiguration.SERVLET_CONTEXT_ATTRIBUTE_FEDLET_CONFIG)).thenReturn(configuration);
        HttpServletRequest request = mock(HttpServletRequest.class);
        when(request.getServletContext()).thenReturn(context);
        when(request.getRequestURL()).thenReturn(new StringBuffer("http://sp/app/page"));
        when(request.getQueryString()).thenReturn(queryString);
        return request;
    }
}
