package se.elnolia.cello.neal;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import se.elnolia.cello.neal.internal.NealLog;

/**
 * Plain HTTP beside {@link HttpsClient}. Usage:
 * <pre>
 * HttpClient client = null;
 * try {
 *   client = new HttpClient("http://203.0.113.2:80/cello/corbasecurity");
 *   if (client.getResponseCode() == 200) {
 *     InputStream in = client.getInputStream();
 *   }
 * } finally {
 *   if (client != null) {
 *     client.close();
 *   }
 * }
 * </pre>
 */
class HttpClient {

  /**
   * Method used to connect
   */
  private static final String METHOD = "GET";

  /**
   * Null after close() or a failed constructor; getInputStream then throws NullPointerException.
   */
  private HttpURLConnection connection = null;
  // cached values from the connection
  private int responseCode = -1;
  /**
   * Kept here so that the status survives close().
   */
  private String reasonPhrase = null;

  /**
   * Create a new connection to a URL.
   *
   * @param urlStr the url to connect to
   * @throws IOException if there is a problem connecting
   */
  public HttpClient(String urlStr) throws IOException {
    this(new URL(urlStr));
  }

  /**
   * Create a new connection to a URL. An answer other than 200 does not throw here.
   *
   * @param url the url to connect to
   * @throws IOException if there is a problem connecting
   */
  public HttpClient(URL url) throws IOException {
    NealLog.fine("Connect to URL " + url);
    try{
      connection = (HttpURLConnection) url.openConnection();
      connection.setRequestMethod(METHOD);
      // getResponseCode sends the request; per HttpURLConnection, -1 means the reply was not valid
      // HTTP.
      responseCode = connection.getResponseCode();
      reasonPhrase = connection.getResponseMessage();
    }catch(IOException e){
      // Disconnects before rethrowing, because the caller gets no object to close.
      close();
      throw e;
    }
  }

  /**
   * closes this connection
   */
  public void close() {
    if(connection != null){
      connection.disconnect();
      // Nulled so that a second close() does nothing.
      connection = null;
    }
  }

  /**
   * @return the responseCode
   */
  public int getResponseCode(){
    return responseCode;
  }

  /**
   * @return the reason phrase of the status line
   */
  public String getReasonPhrase(){
    return reasonPhrase;
  }

  /**
   * @return the body
   * @throws IOException if the answer is an error status
   */
  public InputStream getInputStream() throws IOException {
    // Usable only before close().
    return connection.getInputStream();
  }
}
