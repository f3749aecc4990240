/*
 * Defines the form-field names, response-header names and result values used with the portal over
 * HTTP, and reports simulation state changes to the portal. updateSimStateOnPortal builds a URL
 * from two injected properties, the simulation id and the state name. It can attach the scores as
 * a JSON form field, then POSTs the request. Because it is @Async, a call through a Spring proxy
 * runs on a task executor and returns at once. IOExceptions and non-200 replies are only logged.
 */
package ai.bradalix.crisis.game_engine;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.log4j.Logger;
import org.codehaus.jackson.map.ObjectMapper;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;

@Component
public class PortalProtocol {

  public static final String AUTHENTICATE_USERNAME = "screenName";

  public static final String AUTHENTICATE_PASSWORD = "password";

  public static final String AUTHENTICATE_SIMID = "simulationId";  

  public static final String RENAME_OLD_NAME = "oldName";

  public static final String RENAME_NEW_NAME = "newName";

  public static final String RENAME_SIMID = "simulationId";

  public static final String RENAME_PORTAL_USER = "portalUser";

  public static final String AUTHENTICATE_RESULT_HEADER = "x-regResult";

  public static final String CHECK_RESULT_HEADER = "x-checkResult";

  public static final String RENAME_RESULT_HEADER = "x-renameResult";

  public static final String RENAME_RESULT_OLD_NAME_NOT_FOUND = "400";

  public static final String AUTHENTICATE_RESULT_BAD_NAME = "300";

  public static final String RENAME_RESULT_BAD_NAME = "300";

  public static final String AUTHENTICATE_RESULT_NAME_ALREADY_IN_USE = "200";

  public static final String RENAME_RESULT_NAME_ALREADY_IN_USE = "200";

  /**
   * The authenticate and rename results are String values, not ints as in ClientProtocol. Both
   * operations use 0, 200 and 300 with the same meanings.
   */
  public static final String AUTHENTICATE_RESULT_FAILURE = "100";

  public static final String AUTHENTICATE_RESULT_SUCCESS = "0";

  public static final String RENAME_RESULT_SUCCESS = "0";

  static final String PREPARESIMULATION_HEADER_RESULT_MESSAGE = "X-PETIIResultMessage";

  static final String PREPARESIMULATION_HEADER_RESULT_CODE = "X-PETIIResultCode";

  static final String PREPARESIMULATION_RESULT_SUCCESS = "Success";

  static final String PREPARESIMULATION_RESULT_NO_MODELFAMILY = "MissingModelFamily";

  static final String PREPARESIMULATION_RESULT_SIMULATIONID_ALREADY_EXISTS = "SimulationIdAlreadyExists";

  static final String PREPARESIMULATION_RESULT_NO_MODEL = "MissingModel";

  static final String PREPARESIMULATION_RESULT_CANNOT_INSTANTIATE_MODEL = "ModelInstantiationError";

  static final String PREPARESIMULATION_RESULT_MISCELLANEOUS_ERROR = "Miscellaneous";

  static final String SYNCHRONIZE_RESULT_HEADER_STATE = "x-simState";

  private Logger log = Logger.getLogger(getClass());

  /**
   * Injected from the portal.baseurl property. The URL is built by plain concatenation, so any
   * slash between the base, the path and simId must already be in the property values.
   */
  @Value("${portal.baseurl}")
  private String portalBaseUrl;

  @Value("${portal.updatestate.path}")
  private String updateStateUrlPath;

  @Async
  public void updateSimStateOnPortal(int simId, SimulationInfo.SimulationState state, Map<String, Map<String, ? extends Number>> scores) {
    try {
      StringBuilder url = new StringBuilder();
      // For example, with a path property ending in a slash, simId 7 and state RUNNING, the URL
      // ends in "7/RUNNING". Only the slash between the id and the state is added here.
      url.append(portalBaseUrl).append(updateStateUrlPath).append(simId).append("/").append(state.name());

      HttpPost httpPost = new HttpPost(url.toString());

      // Without scores the POST has no body. With scores, Jackson serializes the whole nested map
      // into one JSON string, sent URL-encoded as the single form field "scores".
      if (scores != null) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        ObjectMapper objectMapper = new ObjectMapper();

        params.add(new BasicNameValuePair("scores", objectMapper.writeValueAsString(scores)));

        httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
      }

      // A new client is created for each call, and its connection manager is shut down after
      // execute. The status line is read only afterwards; the response body is never used.
      HttpClient httpClient = new DefaultHttpClient();
      HttpResponse response = httpClient.execute(httpPost);
      httpClient.getConnectionManager().shutdown();

      // Any status other than 200 is logged as a failure, including other 2xx codes.
      if (response.getStatusLine().getStatusCode() != 200) {
        log.error("Could not report the state (" + state + ") of simulation '" + simId + "'. Received http response: "
            + response.getStatusLine());
      }
    } catch (IOException e) {
      // This catches connection failures, the encoding exception from UrlEncodedFormEntity and
      // Jackson serialization errors, all of which are IOExceptions here. Nothing is rethrown, so
      // the caller never learns that the report failed.
      log.error("Could not report the state (" + state + ") of the simulation '" + simId + "'.", e);
    }
  }
}
