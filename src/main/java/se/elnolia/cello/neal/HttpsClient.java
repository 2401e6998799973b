package se.elnolia.cello.neal;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import se.elnolia.cello.neal.internal.NealLog;

/**
 * Usage:
 * <pre>
 * HttpsClient socket = null;
 * try {
 *   socket = new HttpsClient("https://www.yahoo.com");
 *   int rc = socket.getResponseCode();
 *   long length = socket.getContentLength();
 *   InputStream in = socket.getInputStream();
 *   // get more if you like
 * } catch(IOException e) {
 *   // do something with such an error.
 * } finally {
 *   if(socket != null){
 *     socket.close();
 *   }
 * }
 * </pre>
 *
 */
class HttpsClient{

  /**
   * Default timeout value
   */
  public static final int DEFAULT_TIMEOUT = 60000;

  /**
   * SSL/TLS
   */
  private static final String HTTPS = "https";

  /**
   * Method used to connect
   */
  private static final String METHOD = "GET";

  /**
   * Some headers
   */
  private static final String USER_AGENT = "SMO/1.0";

  private URL url = null;
  private HttpsURLConnection connection = null;
  private InputStream inputStream = null;
  // cached values from the connection
  private int responseCode;
  private long contentLength;

  /**
   * Create a client that is not connected.
   */
  public HttpsClient(){
    clearFields();
  }

  /**
   * Create a new connection to a URL.
   *
   * @param urlStr the url to connect to
   * @throws IOException if there is a problem connecting
   */
  public HttpsClient(String urlStr) throws IOException {
    this(new URL(urlStr));
  }

  /**
   * Create a new connection to a URL.
   *
   * @param urlStr the url to connect to
   * @param timeout the timeout for the connection and read
   * @throws IOException if there is a problem connecting
   */
  public HttpsClient(String urlStr, int timeout) throws IOException {
    this(new URL(urlStr), timeout);
  }

  /**
   * Create a new connection to a URL.
   *
   * @param url the url to connect to
   * @throws IOException if there is a problem connecting
   */
  public HttpsClient(URL url) throws IOException {
    connect(url);
  }

  /**
   * Create a new connection to a URL.
   *
   * @param url the url to connect to
   * @param timeout the timeout for the connection and read
   * @throws IOException if there is a problem connecting
   */
  public HttpsClient(URL url, int timeout) throws IOException {
    connect(url, timeout);
  }

  /**
   * gets the url
   *
   * @return the url or null if there isn't one
   */
  public URL getUrl(){
    return url;
  }

  /**
   * @return if connected or not
   */
  public boolean isConnected(){
    if(connection != null){
      return true;
    }
    return false;
  }

  /**
   * Connect to a URL using the default timeout
   *
   * @param url the url to connect to
   * @throws IOException if there is a problem connecting
   */
  public void connect(URL url) throws IOException {
    // 60000 ms, one minute.
    connect(url, DEFAULT_TIMEOUT);
  }

  /**
   * Connect to a URL.
   *
   * @param url the url to connect to
   * @param timeout the timeout for the connection and read
   * @throws IOException if there is a problem connecting
   */
  public void connect(URL url, int timeout) throws IOException {
	NealLog.fine("Connect to URL " + url);
    TimeoutThread t = null;
    // Any previous connection is closed first, because setUrl refuses to change the URL while
    // connected.
    close();
    clearFields();
    try{
      // create a TLS context using the platform's default trust managers
      SSLContext sc = SSLContext.getInstance("TLS");
      // Null key and trust managers make the context use the platform defaults.
      sc.init(null, null, new SecureRandom());

      // set the url
      setUrl(url);

      // open the new connection
      connection = (HttpsURLConnection) url.openConnection();
      // The factory applies to this connection only, not to the global default.
      connection.setSSLSocketFactory(sc.getSocketFactory());
      connection.setRequestMethod(METHOD);
      connection.setDoInput(true);
      connection.setDoOutput(isConnected());
      connection.setRequestProperty("User-Agent", USER_AGENT);

      // start the timeout timer to make sure we don't hang
      t = new TimeoutThread(this, connection, timeout);
      // No other timeouts are set on the connection, so this thread is the only bound on the calls
      // below. It is aborted once the stream is obtained.
      t.start();

      // essentially ignore this, but wait for it if the connection
      // does not input correctly, an exception will be thrown here.
      responseCode = connection.getResponseCode();

      // cache these values
      contentLength = connection.getContentLengthLong();
      // The stream stays open for the caller to read, and close() disconnects it.
      inputStream = connection.getInputStream();


      // kill the timeout timer
      t.abort();
    }catch(NoSuchAlgorithmException e){
      IOException io = new IOException("This JVM doesn't support SSL");
      io.initCause(e);
      throw io;
    }catch(KeyManagementException e){
      IOException io = new IOException("There was a problem trusting the server.");
      io.initCause(e);
      throw io;
    }catch(IOException e){
      // On an I/O failure, the connection is dropped and the watchdog stopped before rethrowing.
      // The other two failures happen before either exists.
      close();
      if(t != null){
        t.abort();
      }
      throw e;
    }
  }

  /**
   * closes this connection
   */
  public void close() {
    // After the first call, repeated calls do nothing.
    if(connection != null){
      connection.disconnect();
      // clear the connection fields
      connection = null;
      inputStream = null;
    }
  }

  /**
   * @return the responseCode
   */
  public int getResponseCode(){
    return responseCode;
  }

  /**
   * @return the contentLength
   */
  public long getContentLength(){
    return contentLength;
  }

  /**
   * @return the input stream or null if there isn't one
   */
  public InputStream getInputStream(){
    return inputStream;
  }

  /**
   * clears all cached values
   */
  private void clearFields(){
    // -1 marks a value not yet read from a connection.
    responseCode = -1;
    contentLength = -1;
  }

  /**
   * sets the url
   *
   * @param url the url to set
   * @throws IOException if the url is unusable
   */
  private void setUrl(URL url) throws IOException {
    if(connection != null){
      throw new IOException("Can not change URL while connected.");
    }
    if(url == null){
      throw new IOException("URL can not be null.");
    }
    // Cleared first so a rejected URL leaves getUrl() returning null.
    this.url = null;

    // check the scheme
    if(! url.getProtocol().equalsIgnoreCase(HTTPS)){
      throw new IOException("Unsupported protocol: " + url.getProtocol());
    }

    // check the port
    int port = url.getPort();
    if(port == -1){
      port = url.getDefaultPort();
    }
    if(port == -1){
      throw new IOException("Unknown default port for protocol in url: " + url);
    }

    // set the url
    this.url = url;
  }

  /**
   * Manual check against a local server, which exits the JVM when done.
   */
  public static void main(String[] args){
    HttpsClient socket = null;
    try{
    	System.out.println("here");
    	socket = new HttpsClient("https://localhost:8080");
      int rc = socket.getResponseCode();
      System.out.println("Response code: " + rc);
      int k = 0;
      InputStream in = socket.getInputStream();
      while(in.read() != -1){
          k++;
      }
      System.out.println("Read " + k + " additional bytes.");
      socket.close();
      System.out.println("done");
    }catch(IOException e){
      e.printStackTrace();
    }
    System.exit(0);
  }

  /**
   * Avoid hanging for ever.
   *
   */
  private static class TimeoutThread extends Thread {

    /**
     * my connection to timeout
     */
    private HttpURLConnection myhttpsConnection;

    /**
     * my timeout value
     */
    private int timeout;

    /**
     * my owner
     */
    private final HttpsClient httpsClient;

    /**
     * A new timeout thread.
     * Once the timeout has expired, the connection will be disconnected.
     *
     * @param client the owning client
     * @param connection the connection to timeout
     * @param timeout the timeout value in milliseconds
     */
    public TimeoutThread(HttpsClient client, HttpURLConnection connection, int timeout){
      super();
      this.httpsClient = client;
      myhttpsConnection = connection;
      this.timeout = timeout;
    }

    /**
     * Disconnects only if the full timeout passes. An abort during the sleep exits without
     * touching the connection.
     */
    public void run()  {
      try{
        sleep(timeout);
        myhttpsConnection.disconnect();
      }catch(InterruptedException e){
        // that's ok. we just exit.
      }
    }
    public void abort(){
      interrupt();
    }
  }
}
