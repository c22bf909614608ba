/*
 * Builds a RestTemplate that reads and writes JSON bodies through Gson and, for the two known
 * request factory types, sets connect and read timeouts of 30 seconds.
 */
package mong.moptt.service;

import org.springframework.http.client.ClientHttpRequestFactory;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.http.converter.json.GsonHttpMessageConverter;
import org.springframework.web.client.RestTemplate;

public abstract class RestTemplateFactory {
    public static synchronized RestTemplate createRestTemplate() {
        RestTemplate restTemplate = new RestTemplate();
        // Bodies are JSON, read and written with Gson (this RestTemplate starts with no converters).
        restTemplate.getMessageConverters().add(new GsonHttpMessageConverter());

        final ClientHttpRequestFactory requestFactory = restTemplate.getRequestFactory();
        // 30 * 1000 is in milliseconds, which is 30 seconds; any other request factory type keeps
        // its own defaults.
        if (requestFactory instanceof SimpleClientHttpRequestFactory) {
            ((SimpleClientHttpRequestFactory) requestFactory).setReadTimeout(30 * 1000);
            ((SimpleClientHttpRequestFactory) requestFactory).setConnectTimeout(30 * 1000);
        } else if (requestFactory instanceof HttpComponentsClientHttpRequestFactory) {
            ((HttpComponentsClientHttpRequestFactory) requestFactory).setReadTimeout(30 * 1000);
            ((HttpComponentsClientHttpRequestFactory) requestFactory).setConnectTimeout(30 * 1000);
        }

        return restTemplate;
    }
}
