import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.Map;

/**
 * HTTP POST request wrapper class
 */
public class HttpForm {
    private String baseUrl;
    private String path;
    private Map params;
    private String cookie;
    private String responseText;
    private int responseCode;
    private String error;
    private Exception exception;

    private boolean useCaches = false;
    private boolean followRedirects = true;

    /**
     * Default constructor using <code>http://localhost:8080</code>
     */
    public HttpForm() {
        this("http://localhost:8080");
    }

    /**
     * Constuctor with base URL.
     *
     * @param hostName HTTP hostname with protocol
     */
    public HttpForm(String hostName) {
        this(hostName, null);
    }

    /**
     * Constructor with host URL and provider script.
     *
     * @param hostName   HTTP hostname with protocol
     * @param scriptName path to webprovider like <code>scripts/somescript.ext</code>
     */
    public HttpForm(String hostName, String scriptName) {
        this(hostName, scriptName, null);
    }

    /**
     * Constructor with host URL, provider script and POST parameters.
     *
     * @param hostName   HTTP hostname with protocol
     * @param scriptName path to webprovider like <code>scripts/somescript.ext</code>
     * @param params     Parameters in a Map
     */
    public HttpForm(String hostName, String scriptName, Map params) {
        this.baseUrl = hostName;
        this.setPath(scriptName);
        this.params = params;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public String getPath() {
        return path;
    }

    public Map getParams() {
        return params;
    }

    /**
     * Sets webprovider to execute
     *
     * @param scriptName path to webprovider like <code>scripts/somescript.ext</code>
     */
    public void setPath(String scriptName) {
        String actionParameter;
        if ((scriptName == null) || (scriptName.length() < 1)) {
            actionParameter = "/";
        } else {
            if ('/' != scriptName.charAt(0)) {
                actionParameter = "/" + scriptName;
            } else {
                actionParameter = scriptName;
            }
        }
        this.path = actionParameter;
    }

    /**
     * Sets webprovider to execute and it's parameters.
     *
     * @param scriptName path to webprovider like <code>scripts/somescript.ext</code>
     * @param params     The parameters for webprovider
     */
    public void setPathAndParams(String scriptName, Map params) {
        setPath(scriptName);
        setParams(params);
    }

    /**
     * Sets parameter for webprovider script as a <code>Map</code>
     *
     * @param params The parameters for webprovider
     */
    public void setParams(Map params) {
        this.params = params;
    }

    public String getCookie() {
        return cookie;
    }

    /**
     * Returns error message.
     *
     * @return the error message or null if no error occure
     */
    public String getError() {
        return error;
    }

    /**
     * Returns HTTP return code.
     *
     * @return the HTTP status code, or -1 if the last request failed before a response was received
     */
    public int getResponseCode() {
        return responseCode;
    }

    /**
     * Returns the html output from last request.
     *
     * @return the html or <code>null</code> if no request send or error occured
     */
    public String getResponseText() {
        return responseText;
    }

    public Exception getException() {
        return exception;
    }

    public boolean isFollowRedirect() {
        return followRedirects;
    }

    public boolean isUseCache() {
        return useCaches;
    }

    /**
     * Set if followRedirects will be set
     *
     * @param b false if you won't follow auto redirects or true if you will do so
     */
    public void setFollowRedirect(boolean b) {
        followRedirects = b;
    }

    /**
     * Set if use caches will be set
     *
     * @param b false if you won't use caches or true if you will do so
     */
    public void setUseCache(boolean b) {
        useCaches = b;
    }

    /**
     * Encodes the parameters
     *
     * @return The encoded parameters
     */
    public String encodeParams() {
        if (this.params == null) {
            return "";
        }
        StringBuffer buffer = new StringBuffer(4096);
        synchronized (buffer) {
            Object[] keyObjects = params.keySet().toArray();
            if (keyObjects != null) {
                int len = keyObjects.length;
                for (int i = 0; i < len; i++) {
                    if (keyObjects[i] instanceof String) {
                        String tempKey;
                        try {
                            tempKey = URLEncoder.encode((String) keyObjects[i]);
                        } catch (Exception ex) {
                            continue;
                        }
                        Object value = params.get(keyObjects[i]);
                        if (value instanceof String) {
                            String tempValue;
                            try {
                                tempValue = URLEncoder.encode((String) value);
                            } catch (Exception ex) {
                                continue;
                            }
                            buffer.append('&');
                            buffer.append(tempKey);
                            buffer.append('=');
                            buffer.append(tempValue);
                        } else if (value instanceof Collection) {
                            Object list[] = ((Collection) value).toArray();
                            for (int j = 0; j < list.length; j++) {
                                if (list[j] instanceof String) {
                                    String tempValue;
                                    try {
                                        tempValue = URLEncoder.encode((String) list[j]);
                                    } catch (Exception ex) {
                                        continue;
                                    }
                                    buffer.append('&');
                                    buffer.append(tempKey);
                                    buffer.append('=');
                                    buffer.append(tempValue);
                                }
                            }
                        }
                    }
                }
            }
        }
        if (buffer.length() == 0) {
            return "";
        } else {
            return buffer.toString();
        }
    }

    /**
     * Performes an HTTP POST request
     *
     * @return true if no error occured false otherwise. The error mesage can be recieved by <code>getError()</code>
     */
    public boolean post() {
        responseText = null;
        responseCode = -1;
        error = null;
        exception = null;
        HttpURLConnection con = null;
        String paramBuffer = encodeParams();
        URL url;
        try {
            url = new URL(this.getBaseUrl() + this.getPath());
        } catch (Exception ex) {
            error = ex.getMessage();
            exception = ex;
            return false;
        }
        try {
            con = (HttpURLConnection) url.openConnection();
            con.setRequestMethod("POST");
            con.setDoOutput(true);
            con.setDoInput(true);
            con.setUseCaches(useCaches);
            con.setInstanceFollowRedirects(followRedirects);
            con.setRequestProperty("Content-type",
                    "application/x-www-form-urlencoded");
            if (cookie != null) {
                con.setRequestProperty("Cookie", cookie); // Re-send captured cookie(s) from previous session
            }
            con.setRequestProperty("Content-length", String.valueOf(paramBuffer.length()));

            // send params
            PrintStream ps = new PrintStream(new BufferedOutputStream(
                    con.getOutputStream(), 8192));

            paramBuffer = encodeParams();
            if (paramBuffer != null) {
                ps.println();
                ps.print(paramBuffer);
            }
            ps.flush();
            ps.close();
            con.getResponseMessage();
            responseCode = con.getResponseCode();
            String s = con.getHeaderField("Set-Cookie");
            if (s != null) {
                cookie = s;
            }
            InputStream is = new BufferedInputStream(con.getInputStream(),
                    32768);
            ByteArrayOutputStream response = new ByteArrayOutputStream(is.available());
            byte[] inbuf = new byte[16384];
            int rlen;
            while ((rlen = is.read(inbuf, 0, inbuf.length)) != -1) {
                response.write(inbuf, 0, rlen);
            }
            responseText = response.toString();
            return true;
        } catch (Exception ex) {
            error = ex.getMessage();
            exception = ex;
            return false;
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }
    }

    /**
     * Creats String representation of this instance.
     *
     * @return Contains hostename, scriptname, parameters, HTTP status code and if occured an error message.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer(8192);
        synchronized (sb) {
            sb.append("Cokie: ").append(this.getCookie());
            sb.append("\nError: ").append(this.getError());
            sb.append("\nException: ").append(this.getException());
            sb.append("\nFollowRedirect: ").append(this.isFollowRedirect());
            sb.append("\nHostName: ").append(this.getBaseUrl());
            sb.append("\nHttpReturnCode: ").append(this.getResponseCode());
            sb.append("\nParameter: ").append(this.encodeParams());
            sb.append("\nRequestParams: ").append(this.getParams());
            sb.append("\nRequestUrl: ").append(this.getPath());
            sb.append("\nUseCache: ").append(this.isUseCache());
        }
        return sb.toString();
    }
}
