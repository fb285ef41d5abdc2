/*
 * Builds an HTTP POST to a licensing server and extracts tagged values from its reply. The
 * constructor fixes the request type and the initial query string, and addParameter appends
 * further pairs. validateLicense picks the servlet path from the request type, posts through
 * HttpForm, and stores the VALIDATION value, the LICENSE_KEY value only when validation equals
 * "VALID", and the COMMENT value into responseValues, which getValue reads afterwards.
 */
import java.util.Hashtable;

public class LicenseActivator {

  // business Request Type Codes
  public static final int TYPE_ACTIVATE = 0;
  public static final int TYPE_PRODUCT_LOG = 1;

  // business Request Parameter Codes
  public static final String PRODUCT_ID_TAG = "<PRODUCT_ID>";
  public static final String CUSTOMER_PIN_TAG = "<CUSTOMER_PIN>";
  public static final String CUSTOMER_SERIAL_TAG = "<CUSTOMER_SERIAL>";
  public static final String COMMENT_TAG = "<COMMENT>";
  public static final String LICENSE_KEY_TAG = "<LICENSE_KEY>";

  public static final String PRODUCT_VERSION_TAG = "<PRODUCT_VERSION>";
  public static final String PRODUCT_TYPE_TAG = "<PRODUCT_TYPE>";
  public static final String VALIDATION_TAG = "<VALIDATION>";

  // Communication Protocol members
  private String requestPath = "";
  private String basePath = "";
  private String serverHost = "";

  // data members
  private Hashtable responseValues = null;
  private String queryParams = "";
  private String serverDomain;
  private String productCode;
  private String customerInfo;
  private int requestType = TYPE_ACTIVATE;

  // communication module
  private HttpForm httpClient;

  public LicenseActivator(int requestType, String customerInfo) {
    this.requestType = requestType;
    serverDomain = "licensing.example";
    // productCode and customerInfo start empty; the customerInfo argument becomes the initial
    // query string instead.
    productCode = "";
    this.customerInfo = "";

    if (customerInfo != null) {
      this.queryParams = customerInfo;
    }

    responseValues = new Hashtable(20);
  }

  public void validateLicense() throws Exception {

    // reset dirty data
    basePath = "";
    serverHost = "" + this.serverDomain;

    // calculate base path based on request type
    switch (this.requestType) {
      case TYPE_ACTIVATE:
        basePath = "/activation";
        requestPath = basePath + "/servlet/ActivationServlet";
        break;
      case TYPE_PRODUCT_LOG:
        basePath = "/activation";
        requestPath = basePath + "/servlet/ProductLogServlet";
        break;
    }

    // append parameters
    requestPath += ((queryParams.length() > 0) ? "?" : "") + queryParams;

    // prepare http request
    httpClient = new HttpForm("http://" + serverHost, requestPath);

    // The query is appended with "?" only when non-empty, e.g.
    // "/activation/servlet/ActivationServlet?&customer_pin=42" after one addParameter call.
    httpClient.post();

    // A null reply is treated as no connection; the user-facing comment is stored before throwing
    // so getValue(COMMENT_TAG) can still show it.
    if (httpClient.getResponseText() == null) {
      responseValues.put(COMMENT_TAG,
                         "Al momento non risultano connessioni Internet disponibili.<br>Attivare una connessione Internet e riprovare");
      throw new Exception("Connection Unaivailable");
    }

    String responseText = httpClient.getResponseText();

    // An empty reply leaves every stored value as it was.
    if (responseText != null && responseText.length() > 0) {
      extractTagValue(responseText, VALIDATION_TAG);
      // When validation is not "VALID", the LICENSE_KEY entry keeps any earlier value, or reads as
      // null if never set.
      if (getValue(VALIDATION_TAG) != null &&
          getValue(VALIDATION_TAG).equals("VALID")) {
        extractTagValue(responseText, LICENSE_KEY_TAG);

      }
      extractTagValue(responseText, COMMENT_TAG);
    }
  }

  public void addParameter(String paramName, String paramValue) {
    // Strips the angle brackets and lowercases the name, e.g. ("<CUSTOMER_PIN>", "42") appends
    // "&customer_pin=42"; the value is appended as given.
    queryParams += ("&" + paramName.replaceAll("<", "").replaceAll(">", "").toLowerCase() +
                    "=" +  paramValue);
  }

  private void extractTagValue(String responseText, String tag) {
    // Takes the text between the first and last occurrence of the tag; for "<COMMENT>hi<COMMENT>"
    // the last index 11 exceeds the tag length 9, giving "hi", while an absent tag (-1) or
    // "<COMMENT><COMMENT>" (9) stores "".
    if (responseText.lastIndexOf(tag) > tag.length()) {
      responseValues.put(tag,
                         responseText.substring(responseText.indexOf(tag) + tag.length(),
          responseText.lastIndexOf(tag)));
    }
    else {
      responseValues.put(tag, "");
    }
  }

  public String getValue(String tagName) {
    try {
      // Only strings are stored, so the cast holds; a tag never extracted returns null.
      return (String) responseValues.get(tagName);
    }
    catch (Exception e) {
      return null;
    }
  }

}
