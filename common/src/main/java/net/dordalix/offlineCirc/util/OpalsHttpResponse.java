package net.dordalix.offlineCirc.util;

/**
 * The status code and body text of one reply from the library server.
 */
public class OpalsHttpResponse {
  private final int statusCode;
  private final String content;

  public OpalsHttpResponse(int statusCode, String content) {
    this.statusCode = statusCode;
    this.content = content;
  }

  public int getStatusCode() {
    return statusCode;
  }

  /**
   * The body as text, "" when the reply has none.
   */
  public String getContent() {
    return content;
  }
}
