/*
 * Maps the JSON fields of OAuth client registration to private fields that Jackson reads and
 * writes through their JsonProperty names. Unknown server fields are ignored on reading and null
 * fields are left out on writing, which is how ClientService omits credentials from a new
 * registration and skips missing values when saving properties.
 */
package com.bm.xchange.toolkit.net.auth.oauth.client.endpoint.register;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Client metadata of OAuth 2.0 dynamic client registration (RFC 7591, RFC 7592), as JSON.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ClientBean {
    @JsonProperty("client_id")
    private String clientId;
    @JsonProperty("client_secret")
    private String clientSecret;
    @JsonProperty("client_name")
    private String clientName;
    @JsonProperty("scope")
    private String scope;
    /**
     * A JSON array of URIs; ClientService reads the port of the first one.
     */
    @JsonProperty("redirect_uris")
    private List<String> redirectUris;
    @JsonProperty("registration_access_token")
    private String registrationAccessToken;
    @JsonProperty("registration_client_uri")
    private String registrationClientUri;

    public String getScope() {
        return scope;
    }

    public List<String> getRedirectUris() {
        return redirectUris;
    }

    public String getRegistrationAccessToken() {
        return registrationAccessToken;
    }

    public String getRegistrationClientUri() {
        return registrationClientUri;
    }
}
