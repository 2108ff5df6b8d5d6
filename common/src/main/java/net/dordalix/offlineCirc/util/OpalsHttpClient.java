package net.dordalix.offlineCirc.util;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * Posts forms to the library server's services.
 */
public class OpalsHttpClient {

  /**
   * Posts params as a URL-encoded form, with the session id as the field ssid when it is not
   * empty. An I/O failure is thrown to the caller.
   */
  public OpalsHttpResponse post(String url, List<NameValuePair> params, String ssid) throws IOException {
    List<NameValuePair> form = new ArrayList<NameValuePair>(params);
    if (ssid != null && !ssid.isEmpty()) {
      form.add(new BasicNameValuePair("ssid", ssid));
    }
    HttpPost httpPost = new HttpPost(url);
    httpPost.setEntity(new UrlEncodedFormEntity(form, StandardCharsets.UTF_8));
    try (CloseableHttpClient client = HttpClients.createDefault();
        CloseableHttpResponse resp = client.execute(httpPost)) {
      HttpEntity entity = resp.getEntity();
      String content = entity == null ? "" : EntityUtils.toString(entity, StandardCharsets.UTF_8);
      return new OpalsHttpResponse(resp.getStatusLine().getStatusCode(), content);
    }
  }
}
