package jp.co.fenrovex.oip.android.opal.ccsatp.deviceregistration;

import android.text.TextUtils;

import jp.co.fenrovex.oip.android.opal.ccsatp.cloud.connect.ATPCloudConstants;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What a device registration asks for: the application it belongs to, how the client is named and
 * described, and its scopes.
 */
public class ATPDeviceRegistrationRequest {

    private String _applicationId;
    private String _clientName;
    private String _clientDescription;
    private String[] _scopes;
    private String[] _defaultScopes;

    public void setApplicationId(String applicationId) {
        _applicationId = applicationId;
    }

    public void setClientName(String clientName) {
        _clientName = clientName;
    }

    public void setClientDescription(String clientDescription) {
        _clientDescription = clientDescription;
    }

    public void setScopes(String[] scopes) {
        _scopes = scopes;
    }

    public void setDefaultScopes(String[] defaultScopes) {
        _defaultScopes = defaultScopes;
    }

    /**
     * The JSON body of the registration request. Scopes are sent space-separated, as in the token
     * request.
     *
     * @param clientId the client id this device registers under
     * @return request body
     * @throws JSONException never for string values
     */
    public JSONObject toJSON(String clientId) throws JSONException {
        return new JSONObject()
                .put(ATPCloudConstants.HTTP_BODY_NAME_APPLICATION_ID, _applicationId)
                .put(ATPCloudConstants.HTTP_BODY_NAME_CLIENT_ID, clientId)
                .put("client_name", _clientName)
                .put("client_description", _clientDescription)
                .put(ATPCloudConstants.HTTP_BODY_NAME_SCOPE, TextUtils.join(" ", _scopes))
                .put("default_scope", TextUtils.join(" ", _defaultScopes));
    }
}
